package com.ixnoria.context.internal;

import android.net.wifi.ScanResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Helpers for Wifi scan results.
 */
public final class WifiUtils {

    static final String TAG = WifiUtils.class.getSimpleName();

    /**
     * Encodes the string to UTF-8 bytes and decodes them again. If the UTF8 charset name is
     * unsupported, the result is the literal "non-utf8". A null input throws NullPointerException.
     */
    public static String normalizeUtf8(String utf8String) {
        String convertedString = null;
        try {
            convertedString = new String(utf8String.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            convertedString = "non-utf8";
        }
        return convertedString;
    }

    /**
     *  make a json row of the BSSID, SSID and strength
     *  [BSSID, SSID, Strength]
     *
     * @param scanResult
     * @return the row; empty if scanResult is null
     */
    public static JSONArray toJsonRow(ScanResult scanResult) {
        JSONArray jArr = new JSONArray();
        if (scanResult != null) {
            jArr.put(scanResult.BSSID);
            jArr.put(WifiUtils.normalizeUtf8(scanResult.SSID));
            jArr.put(scanResult.level);
        }
        return jArr;
    }

    /**
     * Generate a json array representation of a wifi scan list.
     * array format: [
     *  [BSSID1, SSID1, Strength1],
     *  [BSSID2, SSID2, Strength2],
     *  [BSSID3, SSID3, Strength3],
     *  ...
     * ]
     *
     * @param scanResults the results of a scan.
     * @param numApLimit the max number of APs to save to json.
     * @param charLimit the max number of characters of the rows.
     *
     * @throws JSONException
     */
    public static JSONArray toJsonArray(List<ScanResult> scanResults, int numApLimit, int charLimit) throws JSONException {
        // countChar adds up each row's own text length, e.g. with charLimit 100 and 40-character
        // rows: 40, 80, then 120 stops, so two rows are kept.
        int countChar = 0;
        int countAp = 0;
        JSONArray jArr = new JSONArray();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                JSONArray row = toJsonRow(scanResult);
                // Only row text is counted, not the commas and brackets of the outer array, so the
                // serialized array is somewhat longer than countChar.
                countChar += row.toString().length();

                // Cut when maximum number of characters are reached.
                if (countChar >= charLimit) {
                    Logger.writeLog(TAG, String.format( "[wifi] (toJsonArray) cut by char count. (countChar=%d)", countChar));
                    break;
                }

                // Reached only when the running total is still under charLimit; the row that
                // crossed the limit is dropped.
                jArr.put(row);
                countAp++;

                // Cut when a maximum number of APs are reached.
                if (countAp >= numApLimit) {
                    Logger.writeLog(TAG, String.format( "[wifi] (toJsonArray) cut by num AP. (countAp=%d)", countAp));
                    break;
                }
            }
        }
        return jArr;
    }

    /**
     * Scrape all the BSSID in the input scan list.
     *
     * @param scanResultList
     */
    public static Set<String> extractBssids(List<ScanResult> scanResultList) {
        Set<String> bssids = new HashSet<String>();
        if (scanResultList != null) {
            for (ScanResult scanResult : scanResultList) {
                // Duplicate BSSIDs collapse into one entry, and a null BSSID becomes a null
                // element.
                bssids.add(scanResult.BSSID);
            }
        }
        return bssids;
    }



    /**
     * Get all distinct BSSIDs from the buffered WifiContexts scanned within the time limit.
     *
     * @param recentWifiContext
     * @param timeLimitInMillis
     */
    public static Set<String> collectRecentBssids(CircularBuffer<WifiContext> recentWifiContext, long timeLimitInMillis) {
        Set<String> bssids = new HashSet<String>();
        if ((recentWifiContext == null) || recentWifiContext.isEmpty()) {
            return bssids;
        }

        long now = System.currentTimeMillis();

        // Walks every slot up to capacity rather than the filled count; null entries are skipped
        // below.
        int numWifiContext = recentWifiContext.capacity();
        for (int i = 0; i < numWifiContext; i++) {

            WifiContext wifiContext = recentWifiContext.get(i);
            if (wifiContext != null) {

                long time = wifiContext.getTime();
                // Future timestamps are excluded. For example, with now=10000 and limit=5000,
                // time=4000 gives 6000 and is left out.
                if ((time <= now) && (now - time <= timeLimitInMillis)) {
                    bssids.addAll( extractBssids( wifiContext.getScanResults() ));
                }
            }
        }
        return bssids;
    }

    /**
     * Find the max of the signal strength.
     *
     * @param scanResultList
     */
    public static int maxLevel(List<ScanResult> scanResultList) {
        // Empty input throws instead of returning Integer.MIN_VALUE.
        if ((scanResultList == null) || scanResultList.isEmpty()) {
            throw new IllegalArgumentException("scanResultList cannot be null or empty.");
        }

        int max = Integer.MIN_VALUE;
        for (ScanResult scanResult : scanResultList) {
            int str = scanResult.level;
            max = Math.max(max, str);
        }
        return max;
    }

    /**
     * Sorts the caller's list in place.
     */
    public static void sortByLevel(List<ScanResult> scanResultList) {
        if (scanResultList == null) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        // sort the scan list.
        Collections.sort(scanResultList, new SignalLevelComparator());
    }

    // Orders scan results by descending signal level.
    private static class SignalLevelComparator implements Comparator<ScanResult> {
        public int compareByLevel( final ScanResult first, final ScanResult second){
            // Higher level sorts first. For example, compare(-40, -70) = -70 - (-40) = -30, so -40
            // comes before -70.
            return  second.level - first.level ;
        }

        @Override
        public int compare(ScanResult first, ScanResult second) {
            return compareByLevel(first, second);
        }
    }


    /**
     *  filter wifi AP if it is locally administered.
     *
     *  If bit 1 of the first byte is set to 1,
     *          the address is locally administered (not manufacturer-assigned)
     *
     * @param scanResultList
     */
    public static List<ScanResult> filterLocallyAdministered(List<ScanResult> scanResultList) {
        if (scanResultList == null) {
            throw new IllegalArgumentException("scanResultList cannot be null.");
        }

        List<ScanResult> filteredScanList = new ArrayList<ScanResult>();
        for (ScanResult scan : scanResultList) {
            // A null BSSID is kept, because isLocallyAdministered returns false for null.
            if (!isLocallyAdministered(scan.BSSID)) {
                filteredScanList.add(scan);
            }
        }

        Logger.writeLog(TAG, String.format("[wifi] (filter locally administered AP) #before=%d, #after=%d",
                scanResultList.size(), filteredScanList.size()));
        return filteredScanList;
    }

    public static boolean isLocallyAdministered(String bssid) {
        if (bssid == null) return false;

        // Only the first two characters are parsed as hex, e.g. "02:..." gives 0x02 and counts as
        // local, while "00:..." does not. A shorter string throws StringIndexOutOfBoundsException,
        // and non-hex text throws NumberFormatException.
        String msb = "0x" + bssid.substring(0, 2);
        int b1 = Integer.decode(msb);

        /// check if bit 1 of the first byte is set to 1,
        /// the address is locally administered (not manufacturer-assigned)
        ///
        ///  0 0 0 0 | 0 0 1 0  --> 0x02
        if ((b1 & 0x02) == 0x02) {
            return true;
        } else {
            return false;
        }
    }

    public static float cosineSimilarity(List<ScanResult> rs1, List<ScanResult> rs2) {
        // Float.MAX_VALUE marks both null input and a zero vector. A real result lies within
        // -1..1, so callers can tell the sentinel apart.
        if (rs1 == null || rs2 == null) {
            Logger.writeLog(TAG,
                    "[wifi] [consine] input is null, return Float.MAX_VALUE.");
            return Float.MAX_VALUE;
        }
        HashSet<String> allVectorKeys = new HashSet<String>();
        HashMap<String, ScanResult> v1 = new HashMap<String, ScanResult>();
        HashMap<String, ScanResult> v2 = new HashMap<String, ScanResult>();

        // Both calls fill the same key set, so allVectorKeys becomes the union of BSSIDs from both
        // lists.
        float v1Norm = vectorNorm(rs1, allVectorKeys, v1);
        float v2Norm = vectorNorm(rs2, allVectorKeys, v2);

        if (v1Norm != 0f && v2Norm != 0f) {
            float res = 0f;
            for (String dm : allVectorKeys) {
                ScanResult d1 = v1.get(dm);
                ScanResult d2 = v2.get(dm);
                if (d1 != null && d2 != null) {
                    // Only BSSIDs present in both lists add to the dot product, but every BSSID
                    // still counts in its own list's norm.
                    res += d1.level * d2.level;
                }
            }
            // Example: rs1 {A:-50} and rs2 {A:-50, B:-60} give 2500 / 50 / 78.1 ≈ 0.64.
            return res / v1Norm / v2Norm;
        } else {
            Logger.writeLog(TAG, "0 vector");
            return Float.MAX_VALUE;
        }
    }

    /**
     * get the norm for a vector represents <mac, rssi> => norm
     *   here we treat each dimension as a dense representation.
     *
     * vectorNorm
     * @param scanResults The list of WAPs with signal strength
     * @param keys set all the wap ids.
     * @param vector  map mac -> scan result.
     * @return norm
     */
    public static float vectorNorm(List<ScanResult> scanResults, HashSet<String> keys, HashMap<String, ScanResult> vector) {
        // A null set or map is replaced by a local one, so the caller gets nothing back through
        // it.
        if (keys == null) keys = new HashSet<String>();
        if (vector == null) vector = new HashMap<String, ScanResult>();

        double ss = 0.0;
        // A null scanResults throws NullPointerException here.
        for (ScanResult scan : scanResults) {
            String bssid = scan.BSSID;
            keys.add(bssid);

            vector.put(bssid, scan);
            // Example: levels -50 and -60 give ss = 2500 + 3600 = 6100, so the norm is about 78.1.
            ss += scan.level * scan.level;
        }
        float fNorm = (float) Math.sqrt(ss);
        if (fNorm == 0f) {
            Logger.writeLog(TAG, "vector normal is 0");
        }
        return fNorm;
    }


}
