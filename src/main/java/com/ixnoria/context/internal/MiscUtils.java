/*
 * Static helpers that rank location providers, format timestamps, check whether location sources
 * are switched on, zip files and compare calendar days. The methods do not call one another,
 * except that zipFile hands its single name to zipFiles. The one piece of shared state is the Date
 * that formatDate reuses on every call.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.ixnoria.context.core.SdkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MiscUtils {
	/**
	 * Scores are gps 30, fused 20, network 10 plus a bonus, passive 5, and 0 for any other name; a
	 * null provider throws NullPointerException at the first equals. Network example: apsActive
	 * with offlineLocateResult -1 gives 10 + 2 - 1 = 11, while skyhook alone with 1 gives 10 + 4 +
	 * 1 = 15, so network scores fall between 9 and 15 and always stay below fused.
	 */
	public static int getProviderScore(String provider, boolean apsActive,
			boolean skyhookActive, int offlineLocateResult) {
		int result = 0;
		if (provider.equals("gps"))
			result = 30;
		else if (provider.equals("network")) {
			int accuracyBonus = 0;
			// apsActive takes precedence, so the skyhook bonus applies only when aps is off.
			if (apsActive)
				accuracyBonus = 2;
			else if (skyhookActive)
				accuracyBonus = 4;
			// Only -1 and 1 adjust the bonus; any other result, such as 0 or 2, is ignored.
			if (offlineLocateResult == -1 || offlineLocateResult == 1) 
				accuracyBonus += offlineLocateResult;
			result = 10 + accuracyBonus;
		} else if (provider.equals("passive")) {
			result = 5;
		} else if (provider.equals(SdkInfo.PROVIDER_FUSED)) {
			result = 20;
		}
		return result;
	}
	
	private static Date reusableDate = new Date();
	public static String formatDate(long dateTimeInMillis) {
		// The pattern gives abbreviated weekday, two-digit day, full month name, year and a
		// 12-hour time with AM/PM marker, in English and the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMMM, yyyy h:mma", Locale.US);
		// Each call overwrites the shared Date before formatting, so no value from an earlier call
		// is carried over.
		reusableDate.setTime(dateTimeInMillis);
		return sdf.format(reusableDate);
	}
	
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		WifiManager wifiManager =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		boolean gpsEnabled = locationManager.isProviderEnabled("gps");
		boolean networkEnabled = locationManager.isProviderEnabled("network");
		boolean wifiEnabled = wifiManager.isWifiEnabled();

		// Non-short-circuit & still runs all three queries; the result is true only when gps,
		// network and Wi-Fi are all on.
		return gpsEnabled & networkEnabled & wifiEnabled;
	}

	public static void zipFile(String inFilename, String destZipFilename) throws IOException {
		String[] inFilenames = new String[1];
		inFilenames[0] = inFilename;
        zipFiles(inFilenames, destZipFilename);
	}
	
	public static void zipFiles(String[] inFilenames, String destZipFilename) throws IOException {
		BufferedInputStream origin = null;
		// The destination is opened before any input is read, so a missing input file throws
		// FileNotFoundException after the zip file has been created; the outer finally then closes
		// it.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destZipFilename)));
		
		try {
			byte data[] = new byte[1024];
			for (int i = 0; i < inFilenames.length; i++) {
				FileInputStream fi = new FileInputStream(inFilenames[i]);
				origin = new BufferedInputStream(fi, 1024);
				try {
					// The entry name is the text after the last '/', so "/data/log/a.txt" becomes
					// "a.txt", and a name without '/' is kept whole (lastIndexOf -1 plus 1 gives
					// 0). Two inputs with the same base name make putNextEntry throw ZipException.
					String entry = inFilenames[i].substring(inFilenames[i].lastIndexOf("/") + 1);
					Logger.writeLog("ALUtility", "entry: " + entry + ", from " + inFilenames[i]);
					ZipEntry en = new ZipEntry(entry);
					out.putNextEntry(en);
					int count;
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					while ((count = origin.read(data, 0, 1024)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}
	
	/**
	 * Compares day-of-year and year in the default time zone, so 23:59 and 00:01 the next morning
	 * are different days, while 00:00 and 23:59 on the same date are the same day.
	 */
	public static boolean isSameDay(long time1, long time2) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time1);
		int day1 = calendar.get(Calendar.DAY_OF_YEAR);
		int year1 = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(time2);
		int day2 = calendar.get(Calendar.DAY_OF_YEAR);
		if(day1==day2 && year1==calendar.get(Calendar.YEAR)) {
			return true;
		}
		return false;
	}
}
