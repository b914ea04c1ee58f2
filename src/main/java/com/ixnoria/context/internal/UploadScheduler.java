package com.ixnoria.context.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.core.AcxBroadcastReceiver;
import com.ixnoria.context.core.ApiLogger;
import com.ixnoria.context.core.Config;
import com.ixnoria.context.core.MonitorFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages raw data capture, caching, and uploading operations for the SDK.
 * <p>
 * This class handles the following tasks:
 * <ul>
 * 		<li>buffer and store raw data locally</li>
 * 		<li>persist stored raw data to database for durability</li>
 * 		<li>upload stored raw data to the server</li>
 * 		<li>track the recent location data</li>
 * </ul>
 * <p>
 * On internal implementation, it uses a {@link ManagerThread} to intake
 * and process raw data and queuing it up for storage and upload. Callers
 * can send messages through the {@link ManagerHandler} to
 * the thread by posting a {@link Message}.
 */
public class UploadScheduler
    {
    	// Specifies the reason why we trigger an upload call.
    	public enum UploadTrigger {
    		APPLICATION		(1, "app"),
    		PLACE_ARRIVAL	(2, "arrive"),
    		SERVICE_BOOT	(3, "boot"),
    		OTG				(4, "otg"),
    		PERIODIC_TIMER	(5, "timer"),
    		WIFI_CONNECT	(6, "wifi"),
    		RETRY_ON_CONNECTION	(7, "retry"),
    		SERVICE_RESTART	(8, "restart"),
    		;
    		
    	    /**
    	     * Lookup from code to trigger. Codes must stay unique, and they are declared in
    	     * ascending order, so each append goes to the end.
    	     */
    	    private static final SparseArray<UploadTrigger> byCode = new SparseArray<UploadTrigger>();

    	    static {
    	    	for (UploadTrigger trigger : values()) {
    	            byCode.append(trigger.getCode(), trigger);
    	        }
    	    }

    	    private final int code;
    	    private final String description;

    	    UploadTrigger (int code, String description) {
    	        this.code = code;
    	        this.description = description;
    	    }

    	    public String getDescription() {
    	        return description;
    	    }

    	    public int getCode() {
    	        return code;
    	    }
    		
    	}
    	
		// Log tag.
		static final String TAG = UploadScheduler.class.getSimpleName();

		// The singleton manager instance.
		private static volatile UploadScheduler instance = null;

		// Lock for waiting the thread to start.
		private static final Object lock = new Object();

		// Max number of database rows peeked per upload batch.
		private static final int defaultBatchSize = Config.sampleDelayMs / 100;

		// The context this manager is running under.
		private final Context context;

		// Cache the last N seconds location.
		private final LocationCache locationDataManager;

		// The in-memory buffer that buffers intaken raw data.
		private final RawDataBuffer buffer;

		// The thread that is responsible for the actual operation of persisting and uploading data.
		private ManagerThread managerThread;

		/**
		 * Written on the manager thread and read by the synchronized getters on other threads,
		 * hence volatile.
		 */
		private volatile boolean uploadFailed = false;
		private volatile long 	 lastUploadAttemptTime = 0;
		private volatile long 	 lastUploadSuccessTime = 0;
		private volatile int   	 invalidJsonCount = 0;

		/**
		 * Read and changed only from performUpload, which runs on the manager thread.
		 */
		private boolean receiverRegistered = false;
		private final ConnectivityMonitor connectionMonitor;
		
		private final AlarmManager alarmManager;
		private PendingIntent alarmIntent;
		private TimeRangeQuery repeatingRequest = null;
		private boolean backendTriggerFailed;

		/**
		 * Initializes the manager for next data collection session.
		 * <p>
		 * Should always invoke this static method before retrieving the
		 * managed instance. Otherwise, an {@link IllegalStateException} will
		 * be thrown when retrieving the instance before initialization.
		 * <p>
		 * The manager is meant to be shared across the whole session
		 * collection service.
		 *
		 * @param context The context that owns this manager.
		 */
		public synchronized static void start(Context context) {
			Preconditions.requireNonNull(context, "context");
			// A second start keeps the existing instance and ignores the new context.
			if (instance == null) {
				Logger.logWithThread(UploadScheduler.TAG, "[rawdata] start manager.");
				instance = new UploadScheduler(context);
			} else
				Logger.logWithThread(UploadScheduler.TAG, "[rawdata] start manager, already started.");
		}

		/**
		 * Closes all resources and resets to the initialization state.
		 */
		public synchronized static void stop() {
			if (instance != null) {
				Logger.logWithThread(UploadScheduler.TAG, "[rawdata] stop manager.");
				// Quitting only ends the loop. The buffer is closed later on the manager thread
				// itself.
				instance.stopThread();
				instance = null;
			} else
				Logger.logWithThread(UploadScheduler.TAG, "[rawdata] stap manager, already stopped.");
		}

		/**
		 * Gets the managed instance.
		 * <p>
		 * This method can only be called if the manager has been properly
		 * initialized. Otherwise, an {@link IllegalStateException} will
		 * be thrown.
		 *
		 * @return The manager instance.
		 * @throws IllegalStateException if manager is not initialized.
		 */
		public synchronized static UploadScheduler getInstance() throws IllegalStateException {
			if (instance == null)
				throw new IllegalStateException("The manager is not started yet.");
			return instance;
		}

		/**
		 * Checks if the raw data manager has been started.
		 * @return True if started.
		 */
		public static boolean isStarted() {
			return instance == null ? false : true;
		}

		/**
		 * Constructs the manager.
		 *
		 * @param context The context that owns this manager.
		 */
		private UploadScheduler(Context context) {
			Logger.logWithThread(TAG, "[rawdata] instantiate raw data manager.");
			
			Preconditions.assertNotNull(context, "context");
			this.context = context;
			// Up to 100 raw rows per database row and at most 30 minutes (1800000 ms) in memory.
			// One peek covers defaultBatchSize database rows, so up to 100 × defaultBatchSize raw
			// rows per upload.
			this.buffer = new RawDataBuffer(this.context, 100,
						defaultBatchSize, 1800000L);
			this.locationDataManager = LocationCache.create();
			
			connectionMonitor = ConnectivityMonitor.create(context);
			backendTriggerFailed = PreferenceStore.getInstance().getBoolean("is_backend_triggered", false);
			
			Intent intent = new Intent(this.context, AcxBroadcastReceiver.class);
			intent.putExtra("com.ixnoria.sdk.extra.alarm_type", "rawdata_upload");
			// cancelAlarm() relies on this same PendingIntent (request code 0, same extra) to
			// match and remove the repeating alarm.
			alarmIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			startThread();
			try {
				// Waits the thread to start before continuing.
				synchronized(UploadScheduler.lock) {
					if (!managerThread.isRunning()) {
						Logger.logWithThread(UploadScheduler.TAG, "[rawdata] waiting the thread to loop.");
						// Waits at most 2000 ms. On timeout the handler may still be null; the
						// send methods then return false, which makes record/upload restart the
						// thread.
						UploadScheduler.lock.wait(2000);
					} else
						Logger.logWithThread(UploadScheduler.TAG, "[rawdata] thread is running the loop.");
				}
			} catch (InterruptedException e) {
				Logger.writeLog(UploadScheduler.TAG, "[rawdata] WARNING, exception while waiting the thread to run: " + e.getMessage());
			}
		}

		private void startThread() {
			Logger.logWithThread(UploadScheduler.TAG, "[rawdata] start thread.");
			managerThread = new ManagerThread(this);
			managerThread.start();
		}

		private void restartThreadIfDead(boolean status) {
			if (!status) {
				Logger.logWithThread(UploadScheduler.TAG, String.format("[rawdata] WARNING, thread is dead, try to restart (state=%s).", managerThread.getState()));
				if (managerThread != null) {
					Logger.logWithThread(UploadScheduler.TAG, "[rawdata] WARNING, stoping the thread.");
					// The new thread keeps using the buffer, so the old one leaves it open.
					managerThread.replaced = true;
					managerThread.quitLooper();
				}
				startThread();
			}
		}

		private void stopThread() {
			// Ends the thread loop and closes all resources.
			if (managerThread != null)
				managerThread.quitLooper();
		}

		/**
		 * Sends a new row of raw data to the manager thread.
		 *
		 * @param rawDataRow	The row to be added.
		 */
		public synchronized void record(RawDataRow rawDataRow) {
			Preconditions.requireNonNull(rawDataRow, "rawDataRow");
			Logger.logWithThread(TAG, "[rawdata] record.");
			
			// A reference obtained before stop() can still be used. This check turns such calls
			// into no-ops.
			if (instance == null) {
				Logger.logWithThread(TAG, "[rawdata] WARNING, manager is closed, abort.");
				return;
			}

			// false means the handler was not yet built or the message was not queued. Either way
			// the thread is replaced.
			boolean status = managerThread.sendRawDataRow(rawDataRow);
			restartThreadIfDead(status);
		}

		private void storeRawDataRow(RawDataRow rawDataRow) {
			Preconditions.assertNotNull(rawDataRow, "rawDataRow");
			
			buffer.enqueue(rawDataRow);
			locationDataManager.addRow(rawDataRow);
		}
		
		/**
		 * Sends an upload request to the manager thread.
		 *
		 * @param callerType The type of caller.
		 * @param isBackendTriggered	Whether to request a backend trigger on the last batch.
		 * @param isRetryOn	Whether to retry the upload once a connection is available.
		 * @param callback	A callback for notifying the caller of the result.
		 *
		 * @throws IllegalArgumentException	if caller type is null.
		 */
		public synchronized void upload(UploadTrigger callerType, boolean isBackendTriggered, boolean isRetryOn, AcxServiceManager.AcxServerCallback<Void> callback) throws IllegalArgumentException {
			Preconditions.requireNonNull(callerType, "callerType");
			Logger.logWithThread(TAG, "[rawdata] upload: " + callerType.name());
			
			if (instance == null) {
				Logger.logWithThread(TAG, "[rawdata] WARNING, manager is closed, abort.");
				return;
			}

			boolean status = managerThread.sendUploadRequest(callerType, isBackendTriggered, isRetryOn, callback);
			restartThreadIfDead(status);
		}

		private void uploadWithThrottle(UploadTrigger callerType, boolean isBackendTriggered, boolean retryOnInternalError, AcxServiceManager.AcxServerCallback<Void> callback) {
			Preconditions.assertNotNull(callerType, "callerType");
			
			// Resets error state.
			uploadFailed = false;

			// Throttles uploading call.
			long durationInMillis = (System.currentTimeMillis() - lastUploadAttemptTime);
			// Calls within 1000 ms of the last attempt are dropped, and the callback hears an
			// error. uploadFailed has already been cleared at this point.
			if (durationInMillis < 1000) {
				Logger.logWithThread(TAG, String.format("[rawdata] attempted upload less than 1 second ago, abort. (%dms)", durationInMillis));
				if (callback != null)
					callback.onError(new AcxError.Builder(AcxError.AcxErrorType.UNKNOWN).build());
				return;
			}

			performUpload(callerType, isBackendTriggered, retryOnInternalError, callback);
		}
		
		private void resetHealthCounters() {
			Logger.logWithThread(TAG, "[rawdata,health,lifecycle] reset SDK health ");

			SharedPreferences prefs = PreferenceStore.getInstance().getSharedPreferences();
			prefs.edit()
				.putInt("deleted_rawdata_count", 0)
				.putInt("restart_count", 0)
				.putLong("last_sh_upload_time_in_millis", System.currentTimeMillis())
				.commit();			
		}
		
		private JSONObject createSdkHealthEvent(JSONObject originalJsonObj) throws JSONException {
			// The row is copied through its string form so that adding "event" does not change the
			// row in the peeked array.
			JSONObject jObj = new JSONObject(originalJsonObj.toString());
			
			PreferenceStore storage = PreferenceStore.getInstance();
			long lastUploadTime = storage.getLong("last_sh_upload_time_in_millis", 0);
			long sinceLastUploadInMillis = System.currentTimeMillis() - lastUploadTime;
			// Health counters are reported at most once per 12 hours. They are measured from the
			// last successful health upload, or from 0 if none was ever stored.
			if (sinceLastUploadInMillis > 43200000) { // 12 hours = 12 * 60 * 60 * 1000 = 43200000
				Logger.logWithThread(TAG, "[rawdata,health,lifecycle] time to upload " + sinceLastUploadInMillis);
				int deletedRawDataCount = storage.getInt("deleted_rawdata_count", 0);
				int restartCount = storage.getInt("restart_count", 0);

				// Locale.US keeps the numbers in the comma-separated message as ASCII digits on
				// every device locale.
				String eventMessage = String.format(Locale.US, "%s,%d,%d,%d,%d", ApiLogger.ApiEndpoints.SH, lastUploadTime, System.currentTimeMillis(), deletedRawDataCount, restartCount);
				try {
					jObj.put("event", eventMessage);
					Logger.logWithThread(TAG, "[rawdata,health,lifecycle] created a rawdata copy: " + jObj.toString());
					return jObj;
				} catch (JSONException e) {
					Logger.logWithThread(TAG, "[rawdata,health,lifecycle] JSON error while adding SH event.");
					return null;
				}
			}
			
			Logger.logWithThread(TAG, "[rawdata,health,lifecycle] don't upload yet " + sinceLastUploadInMillis);
			return null;
		}
		
		private void performUpload(UploadTrigger callerType, boolean isBackendTriggerRequested, boolean retryOnInternalError, AcxServiceManager.AcxServerCallback<Void> callback) {
			Preconditions.assertNotNull(callerType, "callerType");
			
			int tryCount = 1;
			int batchCount = 0;
			boolean isDataActuallyUploaded = false;
			boolean isSdkHealthEventAdded = false;
			
			Logger.logWithThread(TAG, "[rawdata,upload] (did BE trigger failed previously?) = " + backendTriggerFailed);
			
			while (true) {
				// Updated on every batch and every retry. The 1-second throttle therefore measures
				// from the last attempt of the previous run, not from its start.
				lastUploadAttemptTime = System.currentTimeMillis();
				boolean networkNotAppropriate = false;
				
				boolean isWiFiConnected = false;
				// The Wi-Fi-only flag does not apply to APPLICATION triggers, which accept any
				// data connection.
				if (MonitorFlags.uploadRawDataOnlyOnWifi && callerType != UploadTrigger.APPLICATION) {
					Logger.logWithThread(TAG, "[rawdata,upload] check only WIFI connection.");
					isWiFiConnected = ConnectivityUtil.isWifiConnected(context);					
				}
				else {
					Logger.logWithThread(TAG, "[rawdata,upload] check Mobile/WIFI connection.");
					isWiFiConnected = ConnectivityUtil.isConnected(context);					
				}
				
				Logger.logWithThread(TAG, "[rawdata,upload] network connection => " + isWiFiConnected);
				if (!isWiFiConnected) {
					networkNotAppropriate = true;
					ApiLogger.logEvent(System.currentTimeMillis(), ApiLogger.ApiEndpoints.NPR, "no_data_network");
				} else {
					boolean hasIpTraffic = ConnectivityUtil.hasIpTraffic(context);
					Logger.logWithThread(TAG, "[rawdata,upload] network connected, IP traffic => " + hasIpTraffic);
					if (!hasIpTraffic) {
						networkNotAppropriate = true;
						ApiLogger.logEvent(System.currentTimeMillis(), ApiLogger.ApiEndpoints.NPR, "no_ip_traffic");
					}
				}
				
				if (networkNotAppropriate) {
					Logger.logWithThread(TAG, "[rawdata,upload] network condition not appropriate, abort.");
	
					// Check if retry on error is needed.
					if (retryOnInternalError) {
						// A reconnect retry is registered only when rows are waiting. The listener
						// then re-enters upload() with RETRY_ON_CONNECTION.
						JSONArray jArr = buffer.peekRows();
						if (jArr.length() > 0) {
							Logger.logWithThread(TAG, "[rawdata,upload] retry is requested, has data to send.");
							registerConnectionReceiver();						
						} else
							Logger.logWithThread(TAG, "[rawdata,upload] retry is requested, but no data to send.");
					}	
					
					// Invokes the failure callback.
					if (callback != null) {
						AcxError error = new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION).build();
						callback.onError(error);
					}
					
					break;
				}
				
				JSONArray jArr = buffer.peekRows();
				boolean isLastBatch = buffer.isLastBatch();
				
				// Delays the upload until there is a sufficient batch of data.
				int minimumAcceptableRowCount = 0;
				if (MonitorFlags.uploadRawDataOnlyOnWifi)
					minimumAcceptableRowCount = 10;
				
				// Check for last batch.
				if (batchCount != 0 && isLastBatch) {
					Logger.logWithThread(TAG, "[rawdata,upload] is not first but last batch.");
					minimumAcceptableRowCount = 0;
				}

				// An empty peek always stops the loop, because the threshold is never below 0.
				// With the Wi-Fi-only flag, the first batch needs more than 10 rows: 10 rows is
				// skipped, 11 is uploaded. A later batch that is the last one is sent whatever its
				// size. This path reports success to the callback and drops any pending connection
				// retry.
				if (jArr.length() <= minimumAcceptableRowCount) {
					Logger.logWithThread(TAG, "[rawdata,upload] has less than " + minimumAcceptableRowCount + " to upload, skip.");
					unregisterConnectionReceiver();

					// Calls success callback.
					if (callback != null)
						callback.onSuccess(null);

					break;
				}

				if (batchCount == 0) {
					try {						
						// The health event is built only for the first batch. It is based on the
						// last peeked row and appended to the array. jArr is non-empty here
						// because the check above passed.
						JSONObject sdkHealthRawDataJsonObj = createSdkHealthEvent(jArr.getJSONObject(jArr.length() - 1));
						if (sdkHealthRawDataJsonObj != null) {
							Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] first batch, adding sdk health rawdata");
							jArr.put(sdkHealthRawDataJsonObj);
							isSdkHealthEventAdded = true;
						}
						else 
							Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] first batch, but no sdk health to add.");
					} catch (JSONException e) {
						Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] JSON error while adding SH.");
					}
				}
				else {
					Logger.writeLog(TAG, "[rawdata,upload,lifecycle] not the first batch, no SH, #batch=" + batchCount);
				}
				
				// Only the last batch carries the caller's backend-trigger request. Earlier
				// batches are sent with false, so the trigger follows the final data.
				boolean uploadTrigger = isLastBatch? isBackendTriggerRequested : false;
				if (isLastBatch)
					Logger.logWithThread(TAG, "[rawdata,upload] last batch, set to requested BE trigger = " + uploadTrigger);
				else 
					Logger.logWithThread(TAG, "[rawdata,upload] not last batch, set BE trigger to false = " + uploadTrigger);
				
				// A trigger that failed on a previous run is persisted under
				// "is_backend_triggered" and restored in the constructor. The first batch of the
				// next upload run therefore requests a backend trigger even when this call did not
				// ask for one.
				if (backendTriggerFailed && batchCount == 0) {
					uploadTrigger = true;
					Logger.logWithThread(TAG, "[rawdata,upload] if previous upload failed, first batch set to trigger");
				}
				
				int errorCount = buffer.getJsonErrorCount();
				String activeNetworkType = ConnectivityUtil.getActiveNetworkTypeName(context);
				boolean uploadResult = RawDataUploader.sendRawData(jArr, errorCount, uploadTrigger, activeNetworkType, callerType);
				if (uploadResult) {
					Logger.logWithThread(TAG, "[rawdata,upload] upload success.");
					batchCount ++;
					
					// Counters are reset only after a batch that contained the health event was
					// accepted. On failure they are kept, so the next first batch reports them
					// again.
					if (isSdkHealthEventAdded) {
						Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] success sending SH, reset.");
						isSdkHealthEventAdded = false;
						resetHealthCounters();
					}
					else {
						Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] success, but no need to reset SH.");
					}
					
					if (uploadTrigger) {
						PreferenceStore.getInstance().putBoolean("is_backend_triggered", false);
						backendTriggerFailed = false;
						Logger.logWithThread(TAG, "[rawdata,upload] set first batch BE trigger false.");
					}
					
					isDataActuallyUploaded = true;
					lastUploadSuccessTime = System.currentTimeMillis();
					buffer.deletePeekedRows();
					
					// Resets pointer and counters.
					invalidJsonCount = 0;
					tryCount = 1;
					
					// Tries to upload further.
					continue;
				}
							
				// Handle error.
				Logger.logWithThread(TAG, String.format("[rawdata,upload] upload failure."));
				
				if (isSdkHealthEventAdded) {
					Logger.logWithThread(TAG, "[rawdata,upload,lifecycle] upload error, no SH reset.");
					isSdkHealthEventAdded = false;
				}
				
				// If a batch that carried the trigger fails, the flag is persisted so that the
				// first batch of a later run retries the trigger. This holds across process
				// restarts.
				if (uploadTrigger) {
					PreferenceStore.getInstance().putBoolean("is_backend_triggered", true);
					backendTriggerFailed = true;
					Logger.logWithThread(TAG, "[rawdata] set first batch BE trigger true.");
				}
				
				uploadFailed = true;
				
				// Checks if invalid json is in the response.
				int errorCode = RawDataUploader.getLastErrorCode();
				// Error code 2 has its own path. invalidJsonCount is a field, so it counts across
				// upload runs and is reset only on success or after deletion. The second such
				// failure in a row deletes the peeked rows, so one batch that is always rejected
				// cannot block everything queued behind it. tryCount is reset here, so this path
				// never ends the loop by itself.
				if (errorCode == 2) {
					invalidJsonCount ++;
					// Checks to see if it's the n-th retry, which means data is corrupted in a way that will always fail.
					// In this case, removes the corrupted data.
					if (invalidJsonCount >= 2) {
						// Deletes the raw data.
						Logger.logWithThread(TAG, "[rawdata,upload] response with invalid json >= 2 times, delete rows.");
						buffer.deletePeekedRows();	
						// Resets error count.
						invalidJsonCount = 0;						
					}
					// Resets pointer and counters.
					tryCount = 1;
				} else {
					// Any other failure gets one retry of the same batch (tryCount 1 then 2). The
					// second failure ends the run with an UNKNOWN error.
					if (tryCount < 2) {
						Logger.logWithThread(TAG, String.format("[rawdata,upload] upload failed, retry (#tried=%d)", tryCount));
						tryCount++;
					} else {
						Logger.logWithThread(TAG, String.format("[rawdata,upload] upload failed > %d times, stop retying.", 2));
	
						// Invokes callback.
						if (callback != null) {
							AcxError error = new AcxError.Builder(AcxError.AcxErrorType.UNKNOWN).build();
							callback.onError(error);
						}
	
						break;
					}					
				}
			}

			Intent intent = new Intent("com.ixnoria.sdk.storage.rawdata.UPLOAD_RAWDATA_SUCCESS");
			// The broadcast is sent at the end of every run that passes the throttle. It reports
			// "upload" only when a batch succeeded and a backend trigger was requested.
			if (isDataActuallyUploaded && isBackendTriggerRequested) {
				Logger.logWithThread(TAG, "[rawdata] uploaded raw data, broadcast.");
				intent.putExtra("result", "upload");
			}
			else
				intent.putExtra("result", "no_upload");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}

		private void registerConnectionReceiver() {
			if (!receiverRegistered) {
				Logger.logWithThread(TAG, "[rawdata] register on connection broadcast receiver.");
				receiverRegistered = true;
				connectionMonitor.register(connectionListener);
			} else
				Logger.logWithThread(TAG, "[rawdata] on connection broadcast receiver already registered, skip register.");
		}

		private void unregisterConnectionReceiver() {
			if (receiverRegistered) {
				Logger.logWithThread(TAG, "[rawdata] unregister on connection broadcast receiver.");
				receiverRegistered = false;
				connectionMonitor.unregister();
			}
		}
		
		private final ConnectivityMonitor.ConnectivityListener connectionListener = new ConnectivityMonitor.ConnectivityListener() {
			@Override
			public void onConnectivityChanged() {
				Logger.logWithThread(TAG, "[rawdata] on connected, retry upload.");
				// This runs on the monitor's callback thread and goes through the synchronized
				// upload(). It always asks for both a backend trigger and a further retry.
				upload(UploadTrigger.RETRY_ON_CONNECTION, true, true, null);
			}
		};

		public void scheduleRepeatingUpload(TimeRangeQuery request) {
			Preconditions.requireNonNull(request, "request");
			// While a request is active, a new request is ignored. It is not queued and does not
			// replace the old one.
			if (repeatingRequest == null) {
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] schedule repeating upload.");
				
				// Hold the request before setting the alarm.
				repeatingRequest = request;
				// Start the alarm.
				setRepeatingAlarm();
			}
			else
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] schedule repeating upload, already in progress.");
		}
		
		public void cancelRepeatingUpload() {
			if (repeatingRequest != null) {
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] cancel repeating upload.");
				cancelAlarm();
			}
			else 
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] cancel repeating upload, already not running.");
		}
		
		private void setRepeatingAlarm() {
			Logger.logWithThread(TAG, "[rawdata][arrival] set alarm for repeating upload.");
			// Start and end times must be on the elapsedRealtime clock, matching the check in
			// runRepeatingUpload.
			alarmManager.setRepeating(	AlarmManager.ELAPSED_REALTIME_WAKEUP, 
										repeatingRequest.getStartTime(),
										repeatingRequest.getInterval(),
										alarmIntent);
		}
		
		private void cancelAlarm() {
			Logger.logWithThread(TAG, "[rawdata,upload,arrival] cancel alarm for repeating upload.");
			
			alarmManager.cancel(alarmIntent);
			repeatingRequest = null;
		}

		/**
		 * isLowPower is passed as the backend-trigger flag and isForced as the retry flag. The
		 * alarm is cancelled once the next firing would pass the end time. For example, at elapsed
		 * 1000000 with interval 60000 and end 1050000, the next firing would be 1060000, so the
		 * alarm stops.
		 */
		public void runRepeatingUpload() {
			if (repeatingRequest != null) {
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] run repeating upload task, upload raw data.");
				upload(repeatingRequest.getCallerType(), repeatingRequest.isLowPower(), repeatingRequest.isForced(), null);
				
				long nextTimeInMillis = SystemClock.elapsedRealtime() + repeatingRequest.getInterval();
				if (repeatingRequest.getEndTime() < nextTimeInMillis) {
					Logger.logWithThread(TAG, "[rawdata,upload,arrival] time to finish the alarm for repeating upload.");
					cancelAlarm();
				}
							
			}
			else 
				Logger.logWithThread(TAG, "[rawdata,upload,arrival] run repeating upload task, has no request, ignore.");
		}

		private void flushBuffer() {
			buffer.flushToDatabase();
		}


		/**
		 * @return The last upload request attempt time.
		 */
		public synchronized long getLastUploadAttemptTime() {
			return lastUploadAttemptTime;
		}

		/**
		 * @return The last successful upload request time.
		 */
		public synchronized long getLastUploadSuccessTime() {
			return lastUploadSuccessTime;
		}

		/**
		 * @return True if has upload failure.
		 */
		public synchronized boolean isUploadFailed() {
			return uploadFailed;
		}

		/**
		 * Gets the recent location data for the specified seconds.
		 *
		 * @param durationInSeconds Number of seconds to turn back from the current time.
		 * @param isGpsRequired True if GPS location data is required.
		 * @return The list of location data.
		 */
		public synchronized List<LocationRow> getRecentLocationData(int durationInSeconds, boolean isGpsRequired) {
			return locationDataManager.getRows(durationInSeconds, isGpsRequired);
		}

		/**
		 * Resizes the location data manager.
		 */
		public synchronized void resizeLocationData() {
			Logger.logWithThread(TAG, "[rawdata] resize cached location data.");
			
			if (instance == null) {
				Logger.logWithThread(TAG, "[rawdata] manager is closed, abort.");
				return;
			}
			
			boolean status = managerThread.sendClearLocationRequest();
			restartThreadIfDead(status);
		}

		private void clearLocationData() {
			locationDataManager.trimToLimit();
		}

		private void clearBuffer() {
			buffer.clearAll();
		}

		/**
		 * A specialized Thread used for executing
		 * the SQLite get and reports upload operations asynchronously agaist the UI.
		 */
		private static class ManagerThread extends Thread {

			// The manager.
			private final UploadScheduler manager;

			// The handler.
			private volatile ManagerHandler handler;
			
			private volatile boolean ready = false;

			// Set when a new thread takes over the buffer.
			private volatile boolean replaced = false;

			/**
			 * Instantiates a ManagerThread.
			 *
			 * @param dataManager The calling data manager.
			 */
			public ManagerThread(UploadScheduler dataManager) {
				setName(ManagerThread.class.getSimpleName());
				this.manager = dataManager;

				Logger.logWithThread(TAG, "[rawdata] thread.construct()");
			}
			
			public boolean isRunning() {
				return ready;
			}

			/**
			 * The entry point for the thread.
			 * This method runs the main message loop.
			 * <p>
			 * When an incoming message is received by the loop, invoke the
			 * thread handler's handleMessage(Message) method with the received
			 * message argument. You can use getData() of the retrieved
			 * message to extract the data.
			 */
			@Override
			public void run() {
				// Prepares looper for use by thread
				Looper.prepare();

				// Instantiate handler.
				handler = new ManagerHandler(manager);
				// The handler is created before the notify. A constructor woken here sees a
				// non-null handler when it sends. ready is set under the lock too, so the
				// constructor either sees it or is notified.
				synchronized(lock) {
					Logger.logWithThread(TAG, "[rawdata] thread.run()");
					ready = true;
					lock.notifyAll();
				}
				
				Logger.logWithThread(TAG, String.format("[event] thread.run(): starting to loop. (ID=%d name=%s)", getId(), getName()));
				// Starts the loop.
				Looper.loop();

				// Runs once the looper quits on stop (a replaced thread leaves the buffer to the new
				// one). close() calls clearAll(), so rows still in memory and in the database are
				// deleted at this point, and a pending connection retry is dropped.
				if (!replaced) {
					manager.unregisterConnectionReceiver();
					manager.buffer.close();
				}
			}

			/**
			 * Ends the thread looper and stops processing event messages.
			 */
			public void quitLooper() {
				Logger.logWithThread(TAG, "[rawdata] thread.quit()");
				if (handler != null && handler.getLooper() != null)
					handler.getLooper().quit();
			}

			public boolean sendRawDataRow(RawDataRow rawDataRow) {
				if (handler == null) {
					Logger.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
					return false;
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = rawDataRow;
					return handler.sendMessage(msg);
				}
			}

			public boolean sendUploadRequest(UploadTrigger callerType, boolean isBackendTriggered, boolean retryOnInternalError, AcxServiceManager.AcxServerCallback<Void> callback) {
				if (handler == null) {
					Logger.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
					return false;
				} else {
					Message msg = new Message();
					msg.what = 2;
					UploadMessage uploadMsg = new UploadMessage();
					uploadMsg.callerType = callerType;
					uploadMsg.backendTriggered = isBackendTriggered;
					uploadMsg.retryOn = retryOnInternalError;
					uploadMsg.callback = callback;
					msg.obj = uploadMsg;
					return handler.sendMessage(msg);
				}
			}
			
			public boolean sendClearLocationRequest() {
				if (handler == null) {
					Logger.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
					return false;
				} else {
					Message msg = new Message();
					msg.what = 3;
					return handler.sendMessage(msg);
				}
			}
		}

		/**
		 * Used to store upload message.
		 */
		private static class UploadMessage {
			public UploadTrigger callerType;
			public boolean backendTriggered;
			public boolean retryOn;	
			public AcxServiceManager.AcxServerCallback<Void> callback;
		}

		/**
		 * Handler to process messages sent to the ManagerThread.
		 */
		private static class ManagerHandler extends Handler {

			// The manager.
			private final UploadScheduler manager;

			/**
			 * Instantiates a ManagerHandler.
			 *
			 * @param dataManager The calling data manager.
			 */
			public ManagerHandler(UploadScheduler dataManager) {
				this.manager = dataManager;
			}

			/*
			 * handleMessage() defines the operations to perform when
			 * the Handler receives a new Message to process.
			 */
			@Override
			public void handleMessage(Message input) {
				// Message codes: 1 row, 2 upload, 3 location trim, 4 flush, 5 clear buffer. The
				// send methods must use the same numbers.
				switch(input.what) {
				case 1:
					this.handleRawDataRow(input);
					break;
				case 2:
					this.handleUpload(input);
					break;
				case 3:
					this.handleClearLocation(input);
					break;
				case 4:
					this.handleFlush(input);
					break;
				case 5:
					this.handleClearBuffer(input);
				default:
					Logger.logWithThread(TAG, "[rawdata] WARNING, RawDataManagerThreadHandler: unknown message.");
				}
			}

			private void handleRawDataRow(Message input) {
				RawDataRow rawDataRow = (RawDataRow) input.obj;
				manager.storeRawDataRow(rawDataRow);
			}

			private void handleUpload(Message input) {
				UploadMessage uploadMsg = (UploadMessage)input.obj;
				UploadTrigger callerType = uploadMsg.callerType;
				boolean isBackendTriggered = uploadMsg.backendTriggered;
				boolean retryOnInternalError = uploadMsg.retryOn;
				AcxServiceManager.AcxServerCallback<Void> callback = uploadMsg.callback;
				manager.uploadWithThrottle(callerType, isBackendTriggered, retryOnInternalError, callback);
			}

			private void handleClearLocation(Message input) {
				manager.clearLocationData();
			}

			private void handleFlush(Message input) {
				manager.flushBuffer();
			}

			private void handleClearBuffer(Message input) {
				manager.clearBuffer();
			}
		}


		/**
		 * Caches raw data rows intaken from the sensors into memory before writing them
		 * into database.
		 * <p>
		 * Use {@link #enqueue(RawDataRow)} to buffer new row, {@link #peekRows()} to
		 * get the buffered data as a JSON array for uploading, {@link #deletePeekedRows()}
		 * to delete rows that have been successfully uploaded, and {@link #flushToDatabase()}
		 * to flush the un-deleted rows to database.
		 */
		private static class RawDataBuffer {
			// The buffer of collected rawdata.
			private final List<RawDataRow> rows;

			// The max number of raw data rows we put into one DATABASE row.
			private final int maxRowsPerDbRow;
			
			// The database that houses raw data files.
			private final RawDataBackupHelper database;

			// Determines the max number of data rows we retrieve at once from
			// the database. This determines the max number of rows will be
			// sent to the server.
			private final int maxDbRowsPerPeek;

			// The maximum number of milliseconds to host the data in the buffer.
			// Use this to cap the max amount of time hosting the data before flushing.
			private final long maxBufferTimeInMillis;

			// The number of raw data rows in the last database row.
			// If zero, a new row is inserted on the next flush.
			private int rowCapacityLeft;

			// The number of in-memory rows the last peek included.
			private int peekedMemRows;

			// The last time the data is flushed to database.
			private long lastFlushTime;

			/**
			 * Constructs the raw data manager.
			 *
			 * @param context Context calling this manager.
			 * @param maxRawDataRowCountPerDatabaseRow The max number of raw data rows per database row.
			 * @param maxDatabaseRowCountPerPeek The max number of database rows retrieved per peek.
			 * @param maxBufferTimeInMillis The time to host raw data in memory without committing to database.
			 */
			public RawDataBuffer(Context context, int maxRawDataRowCountPerDatabaseRow,
					int maxDatabaseRowCountPerPeek, long maxBufferTimeInMillis) {
				this.database = new RawDataBackupHelper(context);
				this.rows =  new ArrayList<RawDataRow>();
				this.maxRowsPerDbRow = maxRawDataRowCountPerDatabaseRow;
				this.maxDbRowsPerPeek = maxDatabaseRowCountPerPeek;
				this.maxBufferTimeInMillis = maxBufferTimeInMillis;
				this.rowCapacityLeft = countRowsInLastDbRow();
				this.lastFlushTime = System.currentTimeMillis();
			}

			/**
			 * Checks to see if this is the last batch to be uploaded.
			 * <p>
			 * This can be achieved by noticing that if the accumulated number
			 * of rawdata rows cannot fill up the buffer.
			 * <p>
			 * To prevent the case that the previous upload attempt was failed and
			 * there are exactly same number of rows for the second upload attempt,
			 * see if the last two database rows have the same number of rows, and
			 * if the raw data buffer has been flushed clean.
			 * <p>
			 * This method is a double-say YES on "is last batch?".
			 *
			 * @return True if it is.
			 */
			public boolean isLastBatch() {
				final int maxRowCount = maxRowsPerDbRow * maxDbRowsPerPeek;
				// peekRows() runs again here, so each batch re-reads the database and
				// re-serializes memory rows a second time after the caller's peek.
				int peakRowCount = peekRows().length();				
				
				// Uses != rather than <. peekRows appends memory rows whenever the database part
				// is short, so the total can exceed the maximum.
				if (peakRowCount != maxRowCount) {
					Logger.logWithThread(TAG, String.format("[rawdata,upload] isLastBatch: peek()=%d <> maxRowCount=%d => last batch.", peakRowCount, maxRowCount));
					return true;
				}
				
				int lastBatchRowCount = countRowsInDbRow(1);
				int secondToLastBatchRowCount = countRowsInDbRow(2);
				int bufferRowCount = rows.size();
				
				// A peek that exactly fills the batch is still taken as the last one when the
				// counts for the first one and first two database rows match and nothing is left
				// in memory.
				if (lastBatchRowCount == secondToLastBatchRowCount && bufferRowCount == 0) {
					Logger.logWithThread(TAG, String.format("[rawdata,upload] isLastBatch: (peaked=maxrowcount) last=%d second=%d buffer=%d => last batch.",
							lastBatchRowCount, secondToLastBatchRowCount, bufferRowCount));
					return true;
				}
				Logger.logWithThread(TAG, String.format("[rawdata,upload] isLastBatch: (peaked==maxrowcount) last=%d second=%d buffer=%d => not last batch.",
						lastBatchRowCount, secondToLastBatchRowCount, bufferRowCount));
				return false;
			}
			
			private int countRowsInLastDbRow() {
				int count = database.getLastNRowCount(1);
				// A full last row is reported as 0, so the next flush inserts a new row instead of
				// appending past the per-row limit.
				if (count >= maxRowsPerDbRow) {
					Logger.logWithThread(TAG, "[rawdata] getRawDataRowCountOfLastRow(): adjust to 0 to enforce insert row.");
					count = 0;
				}
				return count;
			}
			
			private int countRowsInDbRow(int N) {
				return database.getFirstNRowCount(N);
			}

			/**
			 * Adds a new row of raw data.
			 *
			 * @param rawDataRow The row to be added.
			 */
			public void enqueue(RawDataRow rawDataRow) {
				Logger.logWithThread(TAG, "[rawdata] enqueue: totalDb = " + database.getTotalRowCount());
				
				rows.add(rawDataRow);
				// rowCapacityLeft holds the number of rows already in the last database row. With
				// 100 per row and 40 already stored, a flush happens after 60 buffered rows,
				// filling that row. With 0, it waits for 100.
				int batchSize = maxRowsPerDbRow - rowCapacityLeft;
				if (rows.size() >= batchSize) {
					Logger.logWithThread(TAG, String.format("[rawdata] buffer.enqueue(): count=%d (%d), flush.", rows.size(), batchSize));
					boolean clearBuffer = flushToDatabase();

					if (!clearBuffer) {
						// Removes old data from buffer.
						Logger.logWithThread(TAG, "[rawdata] buffer.enqueue(): flush failed, adjust buffer size.");
						// After a failed flush, the oldest rows are dropped until batchSize
						// remain. This keeps memory bounded while the database refuses writes.
						while (rows.size() > batchSize) {
							rows.remove(0);
							Logger.logWithThread(TAG, String.format("[rawdata] buffer.enqueue(): make space, drop first row (%d/%d)",
									rows.size(), batchSize));
						}
					}
				} else {
					long elapsedTime = System.currentTimeMillis() - lastFlushTime;
					// The time limit (30 minutes from the constructor) is checked only when a row
					// arrives. An idle buffer is not flushed by time.
					if (maxBufferTimeInMillis < elapsedTime) {
						Logger.logWithThread(TAG, String.format("[rawdata] buffer.enqueue(): count=%d, time=%ds (%ds), flush.",
								rows.size(), elapsedTime/1000, maxBufferTimeInMillis/1000));
						flushToDatabase();
					} else
						Logger.logWithThread(TAG, String.format("[rawdata] buffer.enqueue(): count=%d (%d) time=%ds (%ds)",
								rows.size(), batchSize, elapsedTime/1000, maxBufferTimeInMillis/1000));
				}
			}

			/**
			 * Writes the buffered data to database.
			 *
			 * @return True if successfully written to DB, false otherwise.
			 */
			public boolean flushToDatabase() {
				// Makes space before sending data to the database.
				ensureFreeSpace();

				// Re-read before choosing between insert and append, because uploads and trimming
				// may have deleted or changed the last row since the previous flush.
				rowCapacityLeft = countRowsInLastDbRow();
				int count = rows.size();
				if (rowCapacityLeft == 0) {
					// Inserts a new row.
					long rowId = database.insertRows(rows);
					Logger.logWithThread(TAG, String.format("[rawdata] buffer.flushToDatabase(): inserted rowId=%d", rowId));					
					if (rowId < 0)
						count = 0;
				} else {
					// Updates the last row with data appended.
					long rowCount = database.appendToLastRow(rows);
					Logger.logWithThread(TAG, String.format("[rawdata] buffer.flushToDatabase(): updated #rows=%d.", rowCount));
					if (rowCount <= 0)
						count = 0;
				}

				lastFlushTime = System.currentTimeMillis();
				// Updates the number of rows in the last database row.
				rowCapacityLeft = countRowsInLastDbRow();
				Logger.logWithThread(TAG, String.format("[rawdata] buffer.flushToDatabase(): flushed %d rows.(flushTime=%d, lastRow=%d)",
						count, lastFlushTime, rowCapacityLeft));

				
				// Determines whether to empty the buffer or keep them.
				if (count > 0) {
					Logger.logWithThread(TAG, "[rawdata] buffer.flushToDatabase(): successful, clearing buffered data.");
					rows.clear();
					// Truncates the rows if necessary to better manage the size.
					trimToLimit();
					return true;
				} else {
					Logger.logWithThread(TAG, "[rawdata] buffer.flushToDatabase(): failed, keep buffered data.");
					return false;
				}
			}

			private void ensureFreeSpace() {
				long freeSpace = StorageInfo.getAvailableDataBytes();
				Logger.logWithThread(TAG, "[rawdata,lifecycle] available bytes " + freeSpace + " B");
				// While free space is under 100000 bytes, each flush first discards the single
				// oldest database row.
				if (freeSpace < 100000L) {
					Logger.logWithThread(TAG, "[rawdata,lifecycle] below 100000 B, try delete.");
					deleteOldestRows(1);
				}
				else 
					Logger.logWithThread(TAG, "[rawdata,lifecycle] above 100000 B, have enough.");
			}

			/**
			 * Truncates the oldest rows above the limit.
			 * <p>
			 * The number of raw data rows on the database is limited to 50000.
			 */
			private void trimToLimit() {
				int dbRowCount = database.getTotalRowCount();
				// Assumes every database row is full. With 100 per row, 501 rows gives 50100,
				// which is over 50000, so rowLimit is 500 and 1 row is deleted.
				int rawDataRowCount = dbRowCount * maxRowsPerDbRow;
				
				// If row count is larger than the limit, deletes the oldest rows.
				if (rawDataRowCount > 50000) {
					Logger.logWithThread(TAG, "[rawdata,lifecycle] (hit limit) #row=" + dbRowCount + " #rawdata=" + rawDataRowCount);
				
					int rowLimit = 50000 / maxRowsPerDbRow;
					// Verbose print out for database size.
					Logger.logWithThread(TAG, "[rawdata,lifecycle] before db #row=" + dbRowCount + ", db size = " + database.getDatabaseFileSize() + " B");

					int nRowsToDelete = dbRowCount - rowLimit;
					deleteOldestRows(nRowsToDelete);
				}
				else
					Logger.logWithThread(TAG, "[rawdata,wifionly] (under limit) #rawdata=" + rawDataRowCount + ", db size = " + database.getDatabaseFileSize() + " B");
			}
			
			private void deleteOldestRows(int nRowsToDelete) {
				// The raw count is read before deleting. It adds to "deleted_rawdata_count", which
				// the health event later reports.
				int rawdataCountToDelete = database.getRowCountOfFirstRows(nRowsToDelete);
								
				Logger.logWithThread(TAG, "[rawdata,lifecycle] try to delete " + nRowsToDelete + " db rows.");
				Logger.logWithThread(TAG, "[rawdata,lifecycle] delete " + rawdataCountToDelete + " rawdata rows.");
				database.deleteFirstRows(nRowsToDelete);
				Logger.logWithThread(TAG, "[rawdata,lifeycycle] after db #row=" + database.getTotalRowCount() + ", db size = " + database.getDatabaseFileSize() + " B");
				
				PreferenceStore storage = PreferenceStore.getInstance();
				int deleteCount = storage.getInt("deleted_rawdata_count", 0);
				storage.putInt("deleted_rawdata_count", deleteCount + rawdataCountToDelete);
				Logger.logWithThread(TAG, "[rawdata,lifecycle] delete count (before) = " + deleteCount);
				
				int updatedDeleteCount = storage.getInt("deleted_rawdata_count", 0);
				Logger.logWithThread(TAG, "[rawdata,lifecycle] delete count (after) = " + updatedDeleteCount);
			}

			/**
			 * Gets all data rows from both database and in-memory buffer.
			 * <p>
			 * This method doesn't check if total number of rows has reached the batch limit.
			 * The caller should always check against the batch limit when it sends the data.
			 *
			 * @return A JSON array of rows.
			 */
			public JSONArray peekRows() {
				// Pulls the first n rows from database.
				JSONArray jArr = database.getFirstRowsJsonArray(maxDbRowsPerPeek);
				int dbRows = jArr.length();
				
				int memRows = 0;
				// Memory rows are added only when the database part is short of a full batch. Rows
				// that fail to serialize are skipped, so the array can be shorter than database
				// plus memory.
				if (jArr.length() < maxRowsPerDbRow * maxDbRowsPerPeek) {
					memRows = rows.size();
					// Adds in memory data.
					for (RawDataRow rawDataRow : rows) {
						try {
							jArr.put(rawDataRow.toJson());
						} catch (JSONException e) {
							Logger.logWithThread(TAG, "[rawdata] buffer.peek(): error in serializing raw data to JSON.");
						}
					}
				}

				Logger.logWithThread(TAG, String.format("[rawdata] buffer.peek(): #rows=%d (db=%d mem=%d).", jArr.length(),
						dbRows, memRows));
				peekedMemRows = memRows;
				return jArr;
			}

			/**
			 * Gets the error count on the last peek operation.
			 *
			 * @return The JSON error count.
			 */
			public int getJsonErrorCount() {
				int errorCount = database.getJsonErrorCount();
				Logger.logWithThread(TAG, String.format("[rawdata] buffer.getJsonErrorCountOnLastPeek() #errors=%d", errorCount));
				return errorCount;
			}

			/**
			 * Delete the first n rows where n is {@code maxDatabaseRowCountPerPeek}.
			 * <p>
			 * These rows were retrieved from the database and is sent to the upload
			 * procedure. All retrieved rows will be deleted because they either have
			 * been successfully uploaded or corrupted.
			 * <p>
			 * On some occasions, the number of rows will be less than the limit. This can happen
			 * when there are data in the memory buffer but there isn't that much in the database
			 * to fill up the peek limit. When that happens, we will remove all the data in the buffer.
			 */
			public void deletePeekedRows() {
				// The memory buffer is cleared when the peek included its rows.
				int dbRows = database.deleteFirstRows(this.maxDbRowsPerPeek);
				rowCapacityLeft = countRowsInLastDbRow();
				
				int memRows = 0;
				if (peekedMemRows > 0) {
					memRows = rows.size();
					// We always remove all retrieved rows from the buffer.
					rows.clear();
				}

				Logger.logWithThread(TAG, String.format("[rawdata] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).",
						dbRows + memRows, dbRows, memRows));
			}

			/**
			 * Clears all intaken data from both buffer and database.
			 */
			public void clearAll() {
				Logger.logWithThread(TAG, "[rawdata] buffer.clear(): clear all buffered data.");
				database.clearAllRows();
				rows.clear();
				rowCapacityLeft = countRowsInLastDbRow();
				lastFlushTime = System.currentTimeMillis();
				database.deleteAllRows();
			}

			/**
			 * Closes all resources related to the buffer including the database.
			 */
			public void close() {
				Logger.logWithThread(TAG, "[rawdata] buffer.close(): clear and close db.");
				clearAll();
				database.close();
			}

		}


    }
