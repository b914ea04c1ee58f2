package com.ixnoria.context.internal;

import org.json.JSONObject;

/**
 * Metric named upload_analytics, built after each upload attempt. All six keys are checked with
 * requireStringKey, so numeric values are put as strings.
 */
public class UploadAnalyticsEvent extends BaseMetric
{
  public static UploadAnalyticsEvent create(final JSONObject content)
  {
    Preconditions.requireNonNull(content, "content");

    UploadAnalyticsEvent.checkRequiredFields(content);
    return new UploadAnalyticsEvent(content);
  }

  private UploadAnalyticsEvent(final JSONObject content)
  {
    // The timestamp is the moment create() runs, not the moment of the upload.
    super(System.currentTimeMillis(), "upload_analytics", content);
  }

  private static void checkRequiredFields(final JSONObject content)
  {
    BaseMetric.requireStringKey(content, NETWORK);
    BaseMetric.requireStringKey(content, RESULT);
    BaseMetric.requireStringKey(content, COUNT);
    BaseMetric.requireStringKey(content, CONTENT_BYTES);
    BaseMetric.requireStringKey(content, SENT_BYTES);
    BaseMetric.requireStringKey(content, DURATION_MILLISECONDS);
  }

  /* network type. */
  public static final String NETWORK = "network";

  /* result. success or an error code. */
  public static final String RESULT = "result";

  /* number of events included in the upload request. */
  public static final String COUNT = "count";

  /* content size in bytes. */
  public static final String CONTENT_BYTES = "content_bytes";

  /* sent size in bytes. */
  public static final String SENT_BYTES = "sent_bytes";

  /* time spent in sending request and getting response, in milliseconds. */
  public static final String DURATION_MILLISECONDS = "duration_in_ms";
}
