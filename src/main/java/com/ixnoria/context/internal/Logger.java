/*
 * Appends timestamped lines to a daily debug log file under external storage, in a directory named
 * by setDirectoryName. Until that name is set, writeLog silently drops everything. Each write
 * checks the date and rolls over to a new ixnoria_debug_<date>.log when the day changes, flushing
 * after every line. The error-log writer and the flush and close helpers share the same static
 * writers, while logError itself only goes to the Android log. Write failures are counted rather
 * than thrown.
 */
package com.ixnoria.context.internal;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class Logger {
	
	static String logTag = Logger.class.getSimpleName();
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

	private static BufferedWriter debugWriter = null;
	private static BufferedWriter errorWriter = null;
	
	/**
	 * Read once when the class loads; all log paths are built under it.
	 */
	private static final String externalStorageDir = Environment.getExternalStorageDirectory().toString();

	/**
	 * Date of the open debug file; every write compares against it to detect a change of day.
	 */
	private static String currentDate = null;
	private static long startTime = 0;
	
	private static String debugLogPath = null;

	private static int errorCount = 0;

	private static String directoryName = null;

    public static void setDirectoryName(String directoryName) {
        Logger.directoryName = directoryName;
    }

    public static String getCurrentDate() {
		return currentDate;
	}
	
	public static String getLogDirectory() {
		// For example, the name "app" gives <external storage>/Ixnoria/app; with no name set,
		// callers get null and logging stays off.
		if (Logger.directoryName != null) {
			return String.format("%s/%s/%s", externalStorageDir, "Ixnoria", Logger.directoryName);			
		} else {
			return null;
		}
	}
	
	private static void ensureDirectory(String directoryFullPath) {
		File dirFile = new File(directoryFullPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
	}
	
	/**
	 * currentDate and startTime are set before the directory check, so getCurrentDate reflects
	 * this date even when false is returned. With a yyyy-MM-dd date the file is
	 * ixnoria_debug_<date>.log, opened in append mode so a reopen on the same day extends it.
	 */
	private static boolean createDebugLogFile(String dateInFormat) {
		
		currentDate = dateInFormat;
		startTime = System.currentTimeMillis();
		String fullDirectoryPath = Logger.getLogDirectory();
		if (fullDirectoryPath == null) {
			return false;
		}
		
		ensureDirectory(fullDirectoryPath);

		debugLogPath = String.format("%s/%s%s.log", fullDirectoryPath, "ixnoria_debug_", dateInFormat);

		try {
			
			debugWriter = new BufferedWriter(new FileWriter(debugLogPath, true));
			
		} catch (IOException e) {
			recordFailure(String.format(" createDebugLogFile failed: %s", e.toString()));
		}
		
		// true only means a directory path was available; the writer can still be null after an
		// IOException, and writeLog checks for that.
		return true;
	}
	
	public static void logFormatted(String tag, String msg, Object... args) {
		writeLog(tag, String.format(msg, args));
	}
	
	public static synchronized void writeLog(String tag, String msg) {
		if (getLogDirectory() == null) {
			return;
		}
		java.util.Date now = new java.util.Date();
		String date = dateFormat.format(now);
		// Reopens when no file is open or the day has changed; for example, the first write on a
		// new date closes the old file and opens ixnoria_debug_<new date>.log.
		if (debugWriter == null || !date.equals(currentDate)) {
			closeDebugLog();
			createDebugLogFile(date);
		}
		// Opening the file can fail and leave the writer null; the line is then dropped.
		if (debugWriter == null) {
			return;
		}
		try {
			debugWriter.write(String.format("%s %s: %s", timeFormat.format(now), tag, msg));
			debugWriter.newLine();
			// Flushing each line keeps the file complete on disk for LogPostManager, which zips it
			// from its own thread.
			debugWriter.flush();
		} catch (IOException e) {
			recordFailure(String.format("writeLog failed: %s", e.toString()));
		}
	}
	
	public static void logWithThread(String tag, String msg) {
		String threadName = Thread.currentThread().getName();
		msg = String.format("{%s} %s", threadName, msg);
		writeLog(tag, msg);
	}
	
	private static boolean createErrorLogFile() {
		String logDirectoryFullPath = Logger.getLogDirectory();
		if (logDirectoryFullPath == null) {
			return false;
		}
		ensureDirectory(logDirectoryFullPath);
		try {
			String fullFileName = String.format("%s/%s", logDirectoryFullPath, "ixnoria_error.log");
			errorWriter = new BufferedWriter(new FileWriter(fullFileName, true));
		} catch (IOException e) {
			recordFailure(e.toString());
		}
		return true;
	}
	
	/**
	 * Goes only to the Android log, not to ixnoria_error.log.
	 */
	public static void logError(String tag,String msg){
			Log.e(tag, msg);
	}
	
	public static void flushLogs() {
		if(debugWriter != null) {
			try {
				debugWriter.flush();
			} catch (Exception e) {}
		}
		if(errorWriter != null) {
			try {
				errorWriter.flush();
			} catch (Exception e) {}
		}
	}

	public static void closeLogs() {
		closeDebugLog();
		closeErrorLog();
	}
	
	private static void closeDebugLog() {
		try {
			if (debugWriter != null) {
				debugWriter.flush();
				debugWriter.close();
				// Setting the writer to null lets the next writeLog open a file again.
				debugWriter = null;
			}
		} catch (IOException e) {
			recordFailure(String.format("close debug log failed: %s", e.toString()));
			return;
		}
	}
	
	private static void closeErrorLog() {
		try {
			if (errorWriter != null) {
				errorWriter.flush();
				errorWriter.close();
				errorWriter = null;
			}
		} catch (IOException e) {
			recordFailure(String.format("close error log failed: %s", e.toString()));
			return;
		}
	}
	
	private static void recordFailure(String errorMessage){
		errorCount++;
	}
}
