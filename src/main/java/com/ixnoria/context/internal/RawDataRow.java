/*
 * Holds one sample: a LocationRow plus device and context fields, filled in through
 * RawDataRowBuilder. toJson turns it into the per-record object that RawDataBackupHelper stores
 * inside encrypted batches. Location getters ask the wrapped LocationRow on every call instead of
 * keeping their own fields.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.SdkInfo.ClientState;

import org.json.JSONException;
import org.json.JSONObject;

public final class RawDataRow {

  private final long timestamp;

  /**
   * Source of every location-derived getter and JSON field; if it is null, those getters, toJson
   * and toString throw NullPointerException.
   */
  private final LocationRow locationData;

  private final int reasonCode;

  private final int reason2;

  private final int thread;

  private final int electricCurrent;
  private final int batteryLevel;
  private final String wifi;
  private final String motion;
  private final int clientState;

  private final String event;

  /**
   * Only locationData is required up front. Every other field keeps its Java default of 0 or null
   * unless its setter is called, and each setter returns this so calls can be chained.
   */
  public static class RawDataRowBuilder {

    private long timestamp;

    private final LocationRow locationData;

    private int reasonCode;

    private int reason2;

    private int thread;

    private int electricCurrent;
    private int batteryLevel;
    private String wifi;
    private String motion;
    private int clientState;

    private String event;

    public RawDataRowBuilder(final LocationRow locationDataField) {
      locationData = locationDataField;
    }

    public RawDataRowBuilder setReasonCode(final int reason) {
      reasonCode = reason;
      return this;
    }

    public RawDataRowBuilder setReason2(final int reason2) {
      this.reason2 = reason2;
      return this;
    }

    public RawDataRowBuilder setThread(final int thread) {
      this.thread = thread;
      return this;
    }

    public RawDataRowBuilder setElectricCurrent(final int current) {
      electricCurrent = current;
      return this;
    }

    public RawDataRowBuilder setBatteryLevel(final int batteryLevel) {
      this.batteryLevel = batteryLevel;
      return this;
    }

    public RawDataRowBuilder setWifi(final String wifi) {
      this.wifi = wifi;
      return this;
    }

    public RawDataRowBuilder setMotion(final String motion) {
      this.motion = motion;
      return this;
    }

    public RawDataRowBuilder setClientState(final int clientState) {
      this.clientState = clientState;
      return this;
    }

    public RawDataRowBuilder setEvent(final String event) {
      this.event = event;
      return this;
    }

    /**
     * Each call makes a new RawDataRow from the builder's current values, so one builder can
     * produce several rows.
     */
    public RawDataRow build() {
      return new RawDataRow(this);
    }
  }

  private RawDataRow(final RawDataRowBuilder builder) {
    timestamp = builder.timestamp;
    locationData = builder.locationData;
    reasonCode = builder.reasonCode;
    reason2 = builder.reason2;
    thread = builder.thread;
    electricCurrent = builder.electricCurrent;
    batteryLevel = builder.batteryLevel;
    wifi = builder.wifi;
    motion = builder.motion;
    clientState = builder.clientState;
    event = builder.event;
  }

  public int getLocType() {
    return locationData.getLocationType();
  }

  public long getLogTime() {
    return locationData.getLogTimeInUtcSeconds();
  }

  public long getSampleTime() {
    return locationData.getSampleTimeInUtcSeconds();
  }

  public int getLatE6() {
    return locationData.getLatE6();
  }

  public int getLngE6() {
    return locationData.getLngE6();
  }

  public int getAccuracyE3() {
    return locationData.getAccuracyE3();
  }

  public int getSpeedE3() {
    return locationData.getSpeedE3();
  }

  public ClientState getGpsState() {
    return locationData.getGpsState();
  }

  public int getReasonCode() {
    return reasonCode;
  }

  public int getReason2() {
    return reason2;
  }

  public int getThread() {
    return thread;
  }

  public int getElectricCurrent() {
    return electricCurrent;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public String getWifi() {
    return wifi;
  }

  public String getMotion() {
    return motion;
  }

  public int getClientState() {
    return clientState;
  }

  public String getEvent() {
    return event;
  }

  /**
   * These keys are the shape of each stored record. gpsState is written as its getValue() code,
   * not the enum name. JSONObject.put with a null value removes the key, so an unset wifi, motion
   * or event is left out rather than stored as null.
   */
  public JSONObject toJson() throws JSONException {
    final JSONObject json = new JSONObject();
    json.put("locType", locationData.getLocationType());
    json.put("logTime", locationData.getLogTimeInUtcSeconds());
    json.put("sampleTime", locationData.getSampleTimeInUtcSeconds());
    json.put("latE6", locationData.getLatE6());
    json.put("lngE6", locationData.getLngE6());
    json.put("accuracyE3", locationData.getAccuracyE3());
    json.put("speedE3", locationData.getSpeedE3());
    json.put("gpsState", locationData.getGpsState().getValue());
    json.put("reasonCode", reasonCode);
    json.put("reason2", reason2);
    json.put("thread", thread);
    json.put("electricCurrent", electricCurrent);
    json.put("batteryLevel", batteryLevel);
    json.put("wifi", wifi);
    json.put("motion", motion);
    json.put("clientState", clientState);
    json.put("event", event);

    return json;
  }

  /**
   * Used in the backup helper's log when serialization fails. Unlike toJson, it prints gpsState by
   * its enum name and labels longitude lonE6.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder(RawDataRow.class.getSimpleName());
    sb.append("[");

    sb.append("type=");
    sb.append(getLocType());
    sb.append(", logTime=");
    sb.append(getLogTime());
    sb.append(", sampleTime=");
    sb.append(getSampleTime());
    sb.append(", latE6=");
    sb.append(getLatE6());
    sb.append(", lonE6=");
    sb.append(getLngE6());
    sb.append(", accE3=");
    sb.append(getAccuracyE3());
    sb.append(", speedE3=");
    sb.append(getSpeedE3());
    sb.append(", gpsState=");
    sb.append(getGpsState().name());
    sb.append(", reason=");
    sb.append(getReasonCode());
    sb.append(", reason2=");
    sb.append(getReason2());
    sb.append(", thread=");
    sb.append(getThread());
    sb.append(", current=");
    sb.append(getElectricCurrent());
    sb.append(", battery=");
    sb.append(getBatteryLevel());
    sb.append(", wifi=");
    sb.append(getWifi());
    sb.append(", motion=");
    sb.append(getMotion());
    sb.append(", clientState=");
    sb.append(getClientState());
    sb.append(", event=");
    sb.append(getEvent());

    sb.append("]");

    return sb.toString();
  }

}
