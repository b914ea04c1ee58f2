/*
 * Runs a background thread with its own Looper whose handler executes service work chosen by
 * message code. WorkerThread prepares the looper, creates the WorkerHandler on that thread and
 * then loops; the handler reaches the service through its looper's thread. Code 1 feeds a location
 * from the provider named by arg1, 3 builds the controller, 4 to 7 start and stop auto check-in
 * and hot GPS using Bundle values, and 8 processes Wi-Fi. The handler field stays null until run
 * has begun, so messages can be posted only after that.
 */
package com.ixnoria.context.core;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.internal.Logger;

import org.json.JSONException;

public class WorkerThreads {
	private static String tag = "ALThreads";

	
	
	protected static class WorkerThread extends Thread {
		AcxCoreService service = null;
		
		public WorkerHandler handler;
		
		public WorkerThread(AcxCoreService service) {
			this.setName("IxnoriaWorkerThread" + 0);			
			this.service = service;
		}
		
	    public void run() {
	          Looper.prepare();
	          // Created after prepare, so the handler binds to this thread's looper; loop then
	          // blocks until the looper quits.
	          handler = new WorkerHandler();
	          Looper.loop();
	    }
	       
		
	}

	protected static class WorkerHandler extends Handler {
		@Override
		public void handleMessage(Message input) {

			// The cast holds only because this handler is created inside WorkerThread.run; a
			// WorkerHandler bound to another looper would throw ClassCastException here.
			AcxCoreService service = ((WorkerThread) getLooper().getThread()).service;
			Bundle data = input.getData();
			
			switch (input.what) {
			case 0:
				Logger.writeLog(tag, "Worker Processing Message (Dummy) " + Integer.toString(input.what));
				break;

			// process a location
			case 1:
            	Logger.writeLog(tag, "Worker Processing Message " + Integer.toString(input.what));
                
				Location location = (Location)input.obj;
				AutoCheckinLocationListener listener = null;
				
				// arg1 carries the ProviderType ordinal, and an out-of-range value throws.
				// EXTERNAL uses the network listener, and the listener serves only as a non-null
				// check before processing.
				AcxCoreService.ProviderType type = AcxCoreService.ProviderType.values()[input.arg1];
				
				switch (type) {
					case GPS:
						listener = service.gpsListener;
						break;
					case NETWORK:
						listener = service.networkListener;
						break;
					case PASSIVE:
						listener = service.passiveListener;
						break;
					case EXTERNAL:
						listener = service.networkListener;
						break;
					default:
						break;
				}
				
				if (listener != null && location != null && service != null) {
					
					try {
						// Every location is inserted with false; external ones are inserted again
						// with true after becoming the last known location.
						service.insertLocation(location, false);
						
						// external locations also become the last known location
						if (type == AcxCoreService.ProviderType.EXTERNAL) {
							
							if (location != null)
									service.lastKnownLocation = location;
							try {
								service.insertLocation(location, true);
							} catch (Exception e) {
								Logger.logError(tag, e.getMessage());
							}
							
						}
					
						
					} catch (JSONException e) {
						Logger.logError(tag, "error inserting external location: " + e.getMessage());
					}
					
					
					// Runs even when an insert threw a JSONException.
					service.recordLocation(location);
				}
				else {
					Logger.logError(tag, "error processing location: NPE");
				}
	            
				break;

				// set up the controller
				case 3: {
                	Logger.writeLog(tag, "Worker Processing Message " + Integer.toString(input.what));
	                // create a new controller
	                service.controller = new AlarmHandler(service);     
	                
									
				} break;
	            
				case 4:
					Logger.logWithThread(tag, "[autocheckin] received MSG_START_AUTO_CHECKIN");
					// Missing keys read as 0 for longs and false for booleans.
					long autoCheckinSampleRateInMillis = data.getLong("auto_checkin_sample_rate");
					long autoCheckinDurationInMillis = data.getLong("auto_checkin_duration");
					boolean isTriggerBackend = data.getBoolean("auto_checkin_trigger_backend");
					service.startAutoCheckinImpl(autoCheckinSampleRateInMillis, autoCheckinDurationInMillis, isTriggerBackend);
					break;
					
				case 5:
					Logger.logWithThread(tag, "[autocheckin] received MSG_STOP_AUTO_CHECKIN");
					boolean isForced = data.getBoolean("auto_checkin_forced");
					service.stopAutoCheckinImpl(isForced);
					break;
					
				case 6:
					Logger.logWithThread(tag, "[autocheckin] received MSG_START_HOT_GPS");
					long hotGpsSampleRateInMillis = data.getLong("hot_gps_sample_rate");
					long hotGpsDurationInMillis = data.getLong("hot_gps_duration");
					service.startHotGpsImpl(hotGpsSampleRateInMillis, hotGpsDurationInMillis);
					break;
					
				case 7:
					Logger.logWithThread(tag, "[autocheckin] received MSG_STOP_HOT_GPS");
					service.stopHotGpsImpl();
					break;
				case 8:
					Logger.logWithThread(tag, "[wifi] received MSG_PROCESS_WIFI");
					
					// The GPS state is read first and passed in for the Wi-Fi processing.
					SdkInfo.ClientState prevGpsClientState = AcxCoreService.getGpsState();
					
					service.wifiScanManager.updateAndProcessWifiContext(prevGpsClientState);
					break;
				default:
					break;
				}
		
			
		}
	}

	
}
