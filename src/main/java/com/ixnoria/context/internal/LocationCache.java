/*
 * Keeps an in-memory list of recent location rows copied from raw data rows and answers
 * time-window queries over it. addRow appends, so the list stays in insertion order and index 0
 * holds the oldest entry, which trimToLimit relies on when it removes from the front. addRow,
 * getRows and trimToLimit are synchronized on the cache, so their calls from different threads do
 * not interleave.
 */
package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.List;

class LocationCache
{
  static final String TAG = LocationCache.class.getSimpleName();

  private final List<LocationRow> rows;

  public static LocationCache create()
  {
    return new LocationCache();
  }

  private LocationCache()
  {
    this.rows = new ArrayList<LocationRow>();
  }

  /**
   * copies the raw data row into a new cached location row.
   */
  public synchronized void addRow(final RawDataRow row)
  {
    Preconditions.requireNonNull(row, "row");

    LocationRow field = new LocationRow.LocationRowBuilder(row.getLocType())
        .setLogTimeInUtcSeconds(row.getLogTime())
        .setSampleTimeInUtcSeconds(0)// field has no SampleTimeInUTCSeconds.
        .setLatE6(row.getLatE6())
        .setLngE6(row.getLngE6())
        .setAccuracyE3(row.getAccuracyE3())
        .setSpeedE3(row.getSpeedE3())
        .setGpsState(row.getGpsState())
        .build();

    this.rows.add(field);

    Logger.writeLog(TAG, String.format("[rawdata,loc_cache] put(): total %d rows.", this.rows.size()));
  }

  /**
   * returns the rows logged within the last durationInSeconds.
   *
   * @param durationInSeconds
   * @param isGpsRequired - only return rows of GPS type.
   * @return
   */
  public synchronized List<LocationRow> getRows(final long durationInSeconds, final boolean isGpsRequired)
  {
    // The window is [now - durationInSeconds, now) in whole seconds. With now 1000 and duration
    // 60, rows logged at 940 through 999 are kept, and a row logged in the current second is left
    // out.
    final long endTimeInUtcSeconds = System.currentTimeMillis() / 1000L;
    final long startTimeInUtcSeconds = endTimeInUtcSeconds - durationInSeconds;

    // A new list is returned, so callers can keep it after the lock is released, but the row
    // objects in it are shared with the cache.
    List<LocationRow> data = new ArrayList<LocationRow>();

    for (int i = 0; i < this.rows.size(); ++i)
    {
      LocationRow locationDataField = this.rows.get(i);

      // location type 30 is GPS.
      if (locationDataField.getLogTimeInUtcSeconds() >= startTimeInUtcSeconds &&
          locationDataField.getLogTimeInUtcSeconds() < endTimeInUtcSeconds &&
          (!isGpsRequired || locationDataField.getLocationType() == 30))
      {
        data.add(locationDataField);
      }
    }

    Logger.writeLog(TAG, String.format("[rawdata,loc_cache] get(): from %d rows, returned %d rows.", this.rows.size(), data.size()));
    return data;
  }

  /**
   * drops the oldest rows beyond MAX_CACHE_SIZE.
   */
  public synchronized void trimToLimit()
  {
    int oldSize = this.rows.size();

    if (oldSize > MAX_CACHE_SIZE)
    {
      // Removes from the front diff times, so 130 rows lose their 30 oldest. addRow does not call
      // this, so the list grows until trimToLimit runs.
      final int diff = oldSize - MAX_CACHE_SIZE;

      for (int i = 0; i < diff; ++i)
        this.rows.remove(0);
    }

    final int newSize = this.rows.size();
    Logger.writeLog(TAG, String.format("[rawdata,loc_cache] resized (%d->%d)", oldSize, newSize));
  }

  /**
   * how many rows to keep.
   */
  private static final int MAX_CACHE_SIZE = 100;
}
