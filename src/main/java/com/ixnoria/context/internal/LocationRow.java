/*
 * Holds one immutable cached location sample, built through LocationRowBuilder. Only the location
 * type is required. The builder starts every other number at 0 and the GPS state at
 * ClientState.ON, and build copies the values into final fields, so a row never changes after it
 * is made. LocationCache creates these rows and filters them by log time and location type.
 */
package com.ixnoria.context.internal;

import com.ixnoria.context.core.SdkInfo;
import com.ixnoria.context.core.SdkInfo.ClientState;

/**
 * row of locations in loc_cache.
 */
public final class LocationRow
{
  /**
   * Shared instance carrying location type 0 and every builder default.
   */
  public final static LocationRow EMPTY = new LocationRow.LocationRowBuilder(0).build();

  private final int locationType;
  private final long logTimeInUtcSeconds;
  private final long sampleTimeInUtcSeconds;
  private final int latE6;
  private final int lngE6;
  private final int accuracyE3;
  private final int speedE3;
  private final ClientState gpsState;

  /**
   * Each setter returns the builder so calls can be chained. Each build creates a separate row
   * from the builder's values at that moment, so a builder can be reused.
   */
  public static class LocationRowBuilder
  {
    private final int locationType;
    private long logTimeInUtcSeconds = 0;
    private long sampleTimeInUtcSeconds = 0;
    private int latE6 = 0;
    private int lngE6 = 0;
    private int accuracyE3 = 0;
    private int speedE3 = 0;
    /**
     * Used when setGpsState is never called. setGpsState stores whatever it is given, null
     * included.
     */
    private SdkInfo.ClientState gpsState = ClientState.ON;

    /**
     * The location type is fixed here, and no setter can change it.
     */
    public LocationRowBuilder(final int locationType)
    {
      this.locationType = locationType;
    }

    public LocationRowBuilder setLogTimeInUtcSeconds(long logTimeInUtcSeconds)
    {
      this.logTimeInUtcSeconds = logTimeInUtcSeconds;
      return this;
    }

    public LocationRowBuilder setSampleTimeInUtcSeconds(long sampleTimeInUtcSeconds)
    {
      this.sampleTimeInUtcSeconds = sampleTimeInUtcSeconds;
      return this;
    }

    public LocationRowBuilder setLatE6(int latE6)
    {
      this.latE6 = latE6;
      return this;
    }

    public LocationRowBuilder setLngE6(int lngE6)
    {
      this.lngE6 = lngE6;
      return this;
    }

    public LocationRowBuilder setAccuracyE3(int accuracyE3)
    {
      this.accuracyE3 = accuracyE3;
      return this;
    }

    public LocationRowBuilder setSpeedE3(int speedE3)
    {
      this.speedE3 = speedE3;
      return this;
    }

    public LocationRowBuilder setGpsState(ClientState gpsState)
    {
      this.gpsState = gpsState;
      return this;
    }

    public LocationRow build()
    {
      return new LocationRow(this);
    }
  }

  /**
   * Private, so build is the only way to create a row.
   */
  private LocationRow(final LocationRowBuilder builder)
  {
    locationType = builder.locationType;
    logTimeInUtcSeconds = builder.logTimeInUtcSeconds;
    sampleTimeInUtcSeconds = builder.sampleTimeInUtcSeconds;
    latE6 = builder.latE6;
    lngE6 = builder.lngE6;
    accuracyE3 = builder.accuracyE3;
    speedE3 = builder.speedE3;
    gpsState = builder.gpsState;
  }

  public int getLocationType()
  {
    return this.locationType;
  }

  public long getLogTimeInUtcSeconds()
  {
    return this.logTimeInUtcSeconds;
  }

  public long getSampleTimeInUtcSeconds()
  {
    return this.sampleTimeInUtcSeconds;
  }

  public int getLatE6()
  {
    return this.latE6;
  }

  public int getLngE6()
  {
    return this.lngE6;
  }

  public int getAccuracyE3()
  {
    return this.accuracyE3;
  }

  public int getSpeedE3()
  {
    return this.speedE3;
  }

  public ClientState getGpsState()
  {
    return this.gpsState;
  }
}
