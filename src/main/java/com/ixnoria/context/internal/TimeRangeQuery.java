/*
 * Holds the settings for one time-window query: start, end and interval in milliseconds, the
 * UploadScheduler trigger that made the request, and low-power and forced flags. All of these are
 * set through TimeRangeQueryBuilder, and the built object exposes them through getters only.
 */
package com.ixnoria.context.internal;

import static com.ixnoria.context.internal.Preconditions.assertNonNegative;
import static com.ixnoria.context.internal.Preconditions.requireNonNull;

import android.os.SystemClock;

public class TimeRangeQuery {

  private final long startTime;
  private final long endTime;
  private final long interval;

  private final UploadScheduler.UploadTrigger callerType;
  private final boolean lowPower;
  private final boolean forced;

  public static class TimeRangeQueryBuilder {

    private UploadScheduler.UploadTrigger callerType;
    private boolean lowPower;
    private boolean forced;
    private long startTime;
    private long endTime;
    private long interval;

    /**
     * The times start at -1 so that build()'s non-negative checks catch any left unset, and
     * callerType starts null so that its null check does the same; both flags start false.
     */
    public TimeRangeQueryBuilder() {
      callerType = null;
      lowPower = false;
      forced = false;
      startTime = -1;
      endTime = -1;
      interval = -1;
    }

    public TimeRangeQueryBuilder setCallerType(
        final UploadScheduler.UploadTrigger callerType) {
      this.callerType = callerType;
      return this;
    }

    /**
     * The flags can only be switched on; the builder has no way to clear one once it is set.
     */
    public TimeRangeQueryBuilder setLowPower() {
      lowPower = true;
      return this;
    }

    public TimeRangeQueryBuilder setForced() {
      forced = true;
      return this;
    }

    public TimeRangeQueryBuilder setStartTime(final long startTimeInMillis) {
      this.startTime = startTimeInMillis;
      return this;
    }

    public TimeRangeQueryBuilder setEndTime(final long endTimeInMillis) {
      this.endTime = endTimeInMillis;
      return this;
    }

    public TimeRangeQueryBuilder setInterval(final long intervalInMillis) {
      interval = intervalInMillis;
      return this;
    }

    /**
     * Checks callerType with requireNonNull and each of the three times with assertNonNegative.
     * startTime is not compared with endTime, and interval is not compared with the window length.
     */
    public TimeRangeQuery build() {
      requireNonNull(callerType, "callerType");

      assertNonNegative(startTime, "startTime");
      assertNonNegative(endTime, "endTime");
      assertNonNegative(interval, "interval");

      return new TimeRangeQuery(this);
    }
  }

  private TimeRangeQuery(final TimeRangeQueryBuilder builder) {
    callerType = builder.callerType;
    lowPower = builder.lowPower;
    forced = builder.forced;
    startTime = builder.startTime;
    endTime = builder.endTime;
    interval = builder.interval;
  }

  public UploadScheduler.UploadTrigger getCallerType() {
    return callerType;
  }

  public boolean isLowPower() {
    return lowPower;
  }

  public boolean isForced() {
    return forced;
  }

  public long getStartTime() {
    SystemClock.elapsedRealtime();
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getInterval() {
    return interval;
  }

}
