/*
 * Keeps one process-wide instance built from the first context passed in. refreshCellInfo polls
 * the telephony service, remembers the text form of the serving cell and replaces the cached JSON
 * snapshot, which callers read through getCellInfo. All state changes happen under the instance
 * lock or the class lock.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import com.ixnoria.context.core.MonitorFlags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the serving cell when asked and raises MonitorFlags.cellIdChangedFlag when it changes.
 */
public class CellInfoManager {
    private static final String TAG = CellInfoManager.class.getSimpleName();
    private static CellInfoManager instance = null;

    private final TelephonyManager telephonyManager;
    private JSONObject cellInfo = new JSONObject();
    /**
     * Null until the first successful read, so that first read never raises the flag.
     */
    private String servingCell = null;

    private CellInfoManager(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized CellInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new CellInfoManager(context);
        }
        return instance;
    }

    public synchronized JSONObject getCellInfo() {
        return cellInfo;
    }

    @SuppressWarnings("deprecation")
    public synchronized void refreshCellInfo() {
        CellLocation location;
        try {
            location = telephonyManager.getCellLocation();
        } catch (SecurityException e) {
            Logger.writeLog(TAG, "[cell] no permission: " + e.getMessage());
            return;
        }
        if (location == null) {
            return;
        }
        // Cells are compared by the text of CellLocation.toString, so any change in that text
        // counts as a cell change.
        String cell = location.toString();
        if (servingCell != null && !servingCell.equals(cell)) {
            MonitorFlags.cellIdChangedFlag.set(true);
            Logger.writeLog(TAG, "[cell] serving cell changed: " + servingCell + " -> " + cell);
        }
        servingCell = cell;
        try {
            // The time is in seconds, and a new object replaces the old one, so a snapshot already
            // handed out never changes.
            cellInfo = new JSONObject().put("time", System.currentTimeMillis() / 1000)
                    .put("cell", cell).put("operator", telephonyManager.getNetworkOperator());
        } catch (JSONException e) {
            Logger.logError(TAG, "[cell] " + e.getMessage());
        }
    }

    public void stopListening() {
        synchronized (CellInfoManager.class) {
            // Dropping the instance also drops servingCell, so the next instance starts without a
            // cell to compare against.
            instance = null;
        }
    }
}
