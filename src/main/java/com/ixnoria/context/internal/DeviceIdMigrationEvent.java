/*
 * Builds the metric recorded under the name app_device_id_migration. create rejects null content,
 * checks the temp_device_id and device_id keys through BaseMetric.requireStringKey, and then
 * stamps the event with the current wall-clock time.
 */
package com.ixnoria.context.internal;

import org.json.JSONObject;

public class DeviceIdMigrationEvent extends BaseMetric
{
  public static DeviceIdMigrationEvent create(final JSONObject content)
  {
    Preconditions.requireNonNull(content, "content");

    DeviceIdMigrationEvent.checkRequiredFields(content);
    return new DeviceIdMigrationEvent(content);
  }

  private DeviceIdMigrationEvent(final JSONObject content)
  {
    super(System.currentTimeMillis(), "app_device_id_migration", content);
  }

  private static void checkRequiredFields(final JSONObject content)
  {
    BaseMetric.requireStringKey(content, TEMP_DEVICE_ID);
    BaseMetric.requireStringKey(content, DEVICE_ID);
  }

  public static final String TEMP_DEVICE_ID = "temp_device_id";
  public static final String DEVICE_ID = "device_id";
}
