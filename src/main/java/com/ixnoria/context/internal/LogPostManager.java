/*
 * Uploads the log files written by Logger from a dedicated background thread that has its own
 * Looper. init starts that thread once, and uploadAll then posts message 1 to its handler. The
 * handler zips each ixnoria_*.log file and uploads each resulting or existing ixnoria_*.zip
 * through LogUploader. It deletes what was uploaded and finally reports "ok" or null to the
 * listener. All file work runs on that one thread, so upload requests are handled in the order
 * they were posted.
 */
package com.ixnoria.context.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.sdk.api.datatype.EventType;

import java.io.File;
import java.io.IOException;

public class LogPostManager {
	
	static final String logTag = LogPostManager.class.getSimpleName();
	
	/**
	 * Created once by init; uploadAll does nothing while it is null.
	 */
	private static LogPostManager instance = null;
	/**
	 * The private constructor starts this thread, so it is running as soon as init has run.
	 */
	private final LogPostThread postThread = new LogPostThread();
	
	private LogPostManager() {
		postThread.start();
	}
	
	public static void init() {
		
		if (instance == null) {
			instance = new LogPostManager();
			
		}
		
	}
	
	/**
	 * Zips and uploads the log files on the post thread (message 1); the listener, if any, hears
	 * the result.
	 */
	public static void uploadAll(ValueChangeListener listener) {
		// handler is assigned inside run on the new thread, so a call made right after init can
		// still find it null and skip the upload.
		if (instance == null || instance.postThread.handler == null) {
			Logger.logWithThread(logTag, "[postlog] not started, skip uploading.");
			return;
		}
		Message message = new Message();
		message.what = 1;
		message.obj = listener;
		instance.postThread.handler.sendMessage(message);
	}

	private static class LogPostThread extends Thread {
		
		private LogPostHandler handler;
		
		public LogPostThread() {
			super();
			setName(LogPostThread.class.getSimpleName());
		}
		
		@Override
		public void run() {
			// prepare must come before the Handler is built, because a no-argument Handler binds
			// to the Looper of the thread that constructs it; loop then blocks and dispatches
			// messages for the life of the thread.
			Looper.prepare();
			handler = new LogPostHandler();
			Looper.loop();
		}
	}
	
	private static class LogPostHandler extends Handler {
		
		/**
		 * Counts failed uploads within one handleUploadAll run; it is reset at the start so
		 * failures from an earlier run don't change this run's result.
		 */
		private int uploadFailureCount = 0;
		
		public LogPostHandler() {
			super();
		}
		
		@Override
		public void handleMessage(Message input) {
			
			final int WHAT = input.what;
			switch (WHAT) {
			case 1: // upload all logs
				handleUploadAll(input);
				break;
			default:
				Logger.logWithThread(logTag, "[postlog] LogPostManagerThreadHandler: unknown message.");
				break;
			}
		}
		
		private void handleUploadAll(Message input) {
			
			Logger.logWithThread(logTag, "[postlog] handleUploadAll.");
			ValueChangeListener listener = (ValueChangeListener) input.obj;
			
			uploadFailureCount = 0;
			
			// The trailing slash lets file names be joined directly onto this path below.
			String logPath = Logger.getLogDirectory() + "/";
			
			File directory = new File(logPath);
			
			File[] files = directory.listFiles();
			if (files == null) {
				// directory missing or unreadable: nothing to upload
				files = new File[0];
			}
			
			for (File logFile : files) {
				
				if (!logFile.isFile()) {
					Logger.writeLog(logTag, 
							String.format("[postlog] not a file, skip. (file=%s)", logFile.getName()) );
					continue;
				}
				
				String fileName = logFile.getName();
				
				// Only files with the ixnoria_ prefix are touched; anything else in the directory
				// is left alone.
				if (!fileName.startsWith("ixnoria_")) {
					Logger.writeLog(logTag, 
							String.format("[postlog] does not start with ixnoria_, skip. (file=%s)", logFile.getName()) );
					continue;
				}
				
				if (fileName.endsWith(".log")) {
					
					Logger.logWithThread(logTag, 
							String.format("[postlog] handleUploadAll() handle log file. (file=%s)", logFile.getName()));
					
					// replace changes every ".log" in the name, e.g. ixnoria_debug_x.log becomes
					// ixnoria_debug_x.zip.
					String zipFileName = fileName.replace(".log", ".zip");
					
					String logFullFilePath = logPath + fileName;
					String zipFullFilePath = logPath + zipFileName;
					
					// If zipping fails, the file is skipped: the log is neither deleted nor
					// uploaded.
					try {
						MiscUtils.zipFile(logFullFilePath, zipFullFilePath);
					} catch (IOException e) {
						Logger.logWithThread(logTag, 
								String.format("[postlog] error while ziping log file, skip. (file=%s)", logFile.getName()));
						continue;
					}
					
					Logger.logWithThread(logTag, "[postlog] zip the file.");
					
					String currentDate = Logger.getCurrentDate();
					// Today's debug log is still being appended to, and ixnoria_pu.log is kept too;
					// other logs are deleted once their content is in the zip.
					if ((currentDate != null && fileName.contains(currentDate)) || 
							fileName.equals("ixnoria_pu.log")) {
						Logger.logWithThread(logTag, 
								String.format("[postlog] don't delete the log after zip (file=%s).", logFile.getName()));					
					} else {
						Logger.logWithThread(logTag, 
								String.format("[postlog] delete log after zip (file=%s).", logFile.getName()));
						logFile.delete();
					}
					
					// The zip is uploaded even when the log is kept, so a kept log is zipped and
					// sent again on each later run.
					uploadZip(zipFullFilePath);
					
				} else if (fileName.endsWith(".zip")) {
					
					Logger.logWithThread(logTag, 
							String.format("[postlog] file is a zip already, upload (file=%s).", logFile.getName()));
					
					String zipFullFilePath = logPath + fileName;
					uploadZip(zipFullFilePath);
					
				} else {
					
					Logger.logWithThread(logTag, 
							String.format("[postlog] unhandled file extention, skip (file=%s).", logFile.getName()));
				}
			}
			
			if (listener != null) {
				Logger.logWithThread(logTag, String.format("[postlog] has a listener.") );
				
				String resultCode = null;
				// A single failed upload makes the result null; otherwise "ok" is sent, including
				// when no file was found.
				if (uploadFailureCount > 0) {
					resultCode = null;
				} else {
					resultCode = "ok";
				}
				// The listener is called on the post thread, not on the thread that called
				// uploadAll.
				listener.onValueChanged(EventType.POST_LOG_CALLBACK, resultCode);
			} else {
				Logger.logWithThread(logTag, String.format("[postlog] has NO listener.") );
			}
		}
		
		private void uploadZip(final String fullFilePath) {
			
			boolean isSuccessful;
			
			Logger.logWithThread(logTag, 
					String.format("[postlog] upload file. (name=%s)", fullFilePath));
			
			final File file = new File(fullFilePath);
			
			isSuccessful = LogUploader.uploadLogFile(file);
			
			if (isSuccessful) {
				
				Logger.logWithThread(logTag, 
						String.format("[postlog] post successful, delete the zip (file=%s).", fullFilePath));
				
				// The zip is deleted only after a successful upload; a zip whose upload failed
				// stays in the directory and is picked up by the .zip branch on the next run.
				file.delete();
				
			} else {
				
				Logger.logWithThread(logTag, 
						String.format("[postlog] post failed, skip deleting (file=%s).", fullFilePath));
				
				uploadFailureCount++;
			}
			
		}
		
	}
}
