/*
 * Keeps one process-wide monitor that records device settings and network changes as timestamped
 * events through ApiLogger. init builds the single instance with seven sub-monitors, and
 * getInstance returns it but throws until init has run. startMonitoring first logs a snapshot of
 * airplane mode, connectivity, location mode, location providers and WiFi state, then attaches a
 * listener to each sub-monitor. Those listeners log each change again, ask UserStayBroadcaster for
 * settings checks when location or WiFi settings fall short, and may start a raw-data upload
 * through UploadScheduler when WiFi connects. stopMonitoring detaches every listener.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.ixnoria.context.core.ApiLogger;
import com.ixnoria.context.core.MonitorFlags;

import java.util.List;
import java.util.Locale;

public final class DeviceMonitor {
	
	static final String TAG = DeviceMonitor.class.getSimpleName();
    
	//
	// Class variables
    //
	private static DeviceMonitor instance;
	public static void init(Context context) {
		Preconditions.requireNonNull(context, "context");
		// Later init calls keep the first instance and ignore their context.
		if (instance == null) {
			instance = new DeviceMonitor(context);
		}
	}
	public static DeviceMonitor getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Not initialized.");
		}
		return instance;
	}
	
	//
	// instance variables
	//
	private final Context context;
	private final AirplaneModeMonitor airplaneMonitor;
	private final PowerMonitor powerMonitor;
	private final ConnectivityDetailMonitor connectivityMonitor;
    private final LocationModeMonitor locationModeMonitor;
    private final ProviderChangeMonitor locationProviderMonitor;
	private final WifiStateMonitor wifiStateMonitor;
	private final WifiConnectionMonitor wifiConnectivityMonitor;

	/**
	 * Set by the power listener: true after a power-connected broadcast, false after a disconnect;
	 * it starts false whatever the real charging state is.
	 */
	private boolean charging = false;
	private boolean wifiConnected  = false;
	
	/**
	 * Every sub-monitor is created up front, but none of them listens until startMonitoring
	 * attaches the listeners.
	 */
	private DeviceMonitor(Context context) {
		Preconditions.assertNotNull(context, "context");
		this.context = context;
		this.airplaneMonitor = AirplaneModeMonitor.create(context);
		this.powerMonitor = PowerMonitor.create(context);
		this.connectivityMonitor = ConnectivityDetailMonitor.create(context);
        this.locationModeMonitor = LocationModeMonitor.create(context);
        this.locationProviderMonitor = ProviderChangeMonitor.create(context);
		this.wifiStateMonitor = WifiStateMonitor.create(context);
		this.wifiConnectivityMonitor = WifiConnectionMonitor.create(context);
	}
	
	public void startMonitoring() {
		Logger.writeLog(TAG, "[devmonitor] start device monitor.");
		// The snapshot is taken before the listeners are registered, so the event log holds a
		// baseline value for each setting before any change event arrives.
		saveCurrentState();
		this.airplaneMonitor.register(airplaneListener);
		this.powerMonitor.register(powerListener);
		this.connectivityMonitor.startListening(connectivityListener);
        this.locationModeMonitor.startListening(locationModeListener);
        this.locationProviderMonitor.startListening(locationProviderListener);
		this.wifiStateMonitor.startListening(wifiStateListener);
		this.wifiConnectivityMonitor.startListening(wifiConnectivityListener);
	}
	
	public void stopMonitoring() {
		Logger.writeLog(TAG, "[devmonitor] stop device monitor.");
		// Unregistering the airplane and power monitors when they were never registered does
		// nothing, since their unregister methods check for a stored listener first.
		this.airplaneMonitor.unregister();
		this.powerMonitor.unregister();
		this.connectivityMonitor.stopListening();
        this.locationModeMonitor.stopListening();
        this.locationProviderMonitor.stopListening();
		this.wifiStateMonitor.stopListening();
		this.wifiConnectivityMonitor.stopListening();
	}
	
	private void saveCurrentState() {
		Logger.writeLog(TAG, "[devmonitor] save current state.");
		saveAirplaneMode(SettingsUtil.isAirplaneModeOn(this.context));
		saveConnectivity(ConnectivityUtil.getActiveNetworkInfo(context));
        saveLocationMode();
        saveLocationProviders();
		saveWifiState(WifiStateUtil.getWifiState(context));
	}

	///////////////////////////////////////////////////
    //  airplane mode change
    ///////////////////////////////////////////////////
	
	private AirplaneModeMonitor.AirplaneModeListener airplaneListener = new AirplaneModeMonitor.AirplaneModeListener() {
		@Override
		public void onAirplaneModeChanged(boolean isOn) {
			Logger.writeLog(TAG, "[devmonitor] [onChanged] Airplane Mode");
			saveAirplaneMode(isOn);
		}
	};
	
	/**
	 * Logs "on" or "off" under the AM endpoint with the current time.
	 */
	private void saveAirplaneMode(boolean isOn) {
		String text = isOn ? "on" : "off";
		Logger.writeLog(TAG, "[devmonitor] save Airplane Mode (AM) : " + text);
		ApiLogger.logEvent(currentTime(), ApiLogger.ApiEndpoints.AM, text);
	}

    ///////////////////////////////////////////////////
    //  charging change
    ///////////////////////////////////////////////////
	
	private PowerMonitor.PowerListener powerListener = new PowerMonitor.PowerListener() {

		@Override
		public void onConnected() {
			Logger.logWithThread(TAG, "[devmonitor] charging conntected.");
			charging = true;
		}
		
		@Override
		public void onDisconnected() {
			Logger.logWithThread(TAG, "[devmonitor] charging disconntected.");
			charging = false;
		}
		
	};
	
	///////////////////////////////////////////////////
    //  connectivity change
    ///////////////////////////////////////////////////
	
	private ConnectivityDetailMonitor.ConnectivityListener connectivityListener = new ConnectivityDetailMonitor.ConnectivityListener() {
		
		@Override
		public void onConnectivityChanged (NetworkInfo triggerNetwork, NetworkInfo otherNetwork, NetworkInfo activeNetwork, 
										   boolean isFailover, boolean noConnectivity, String extraInfo, String reason) {
			// skip when there is no trigger, or the trigger is available but not connected
			if (triggerNetwork == null) {
				Logger.writeLog(TAG, "[devmonitor] connectivity changed, but triggerNetwork is null, skip.");
			} else if (!triggerNetwork.isConnectedOrConnecting() && triggerNetwork.isAvailable()) {
				Logger.writeLog(TAG, "[devmonitor] connectivity changed, but trigger:" + triggerNetwork.toString());
			} else {
				Logger.writeLog(TAG, "[devmonitor] connectivity changed, save. ");
				saveConnectivity(triggerNetwork);
			}
		}
	};
	
	/**
	 * Builds "type:subtype,extra,state,mobileData,airplane"; with no network, mobile data off and
	 * airplane mode on it gives "N/A,N/A,N/A,false,true". A null extra-info string from a present
	 * network prints as "null". Mobile data and airplane mode are read fresh here, not taken from
	 * the broadcast.
	 */
	private void saveConnectivity(NetworkInfo ni) {
		String networkType = (ni != null) ? (ni.getTypeName() + ":" + ni.getSubtypeName()) : "N/A";
		String extraInfo = (ni != null) ? ni.getExtraInfo() : "N/A";
		String state = (ni != null) ? ni.getState().name() : "N/A";
		boolean mobileDataEnabled = ConnectivityUtil.isMobileDataEnabled(context);
		boolean airplaneModeOn = SettingsUtil.isAirplaneModeOn(context);
		
		String text = String.format("%s,%s,%s,%b,%b", networkType, extraInfo, state, mobileDataEnabled, airplaneModeOn);
		Logger.writeLog(TAG, "[devmonitor] save Connectivity (C) : " + text);
		ApiLogger.logEvent(currentTime(), ApiLogger.ApiEndpoints.C, text);
	}
	
	///////////////////////////////////////////////////
    //  location mode change
    ///////////////////////////////////////////////////

    private LocationModeMonitor.ModeListener locationModeListener = new LocationModeMonitor.ModeListener() {

        @Override
        public void onModeChanged() {
            Logger.writeLog(TAG, "[devmonitor] Location Mode changed.");
            saveLocationMode();
        }
    };

    private void saveLocationMode() {
        String mode = SettingsUtil.getLocationMode(context);
        Logger.writeLog(TAG, "[devmonitor] save Location Mode (LM) : " + mode);
        ApiLogger.logEvent(currentTime(), ApiLogger.ApiEndpoints.LM, mode);
    }

    ///////////////////////////////////////////////////
    //  location provider change
    ///////////////////////////////////////////////////

    private ProviderChangeMonitor.ProvidersListener locationProviderListener = new ProviderChangeMonitor.ProvidersListener() {

        @Override
        public void onProvidersChanged() {
            Logger.writeLog(TAG, "[devmonitor] Location Provider changed.");
            saveLocationProviders();

            // After the providers are logged, a disabled network location provider sends a
            // settings-check broadcast through UserStayBroadcaster.
            if (!SettingsUtil.isNetworkLocationEnabled(context)) {
                Logger.logWithThread(TAG, "[devmonitor] required location settings NOT enabled.");
                UserStayBroadcaster.getInstance().sendSettingsCheck();
            } else {
                Logger.logWithThread(TAG, "[devmonitor] required location settings are enabled.");
            }

        }
    };

    /**
     * Produces a "name=enabled," pair for each provider the monitor reports, e.g.
     * "gps=true,network=false," with a trailing comma; an empty provider list logs an empty text.
     */
    private void saveLocationProviders() {
        StringBuilder sb = new StringBuilder();
        List<String> providers = locationProviderMonitor.getProviders();
        for (String lp : providers) {
            boolean isActive = locationProviderMonitor.isProviderEnabled(lp);
            String text = String.format("%s=%b,", lp, isActive);
            sb.append(text);
        }
        Logger.writeLog(TAG, "[devmonitor] save Location Provider (LP) : " + sb.toString());
        ApiLogger.logEvent(currentTime(), ApiLogger.ApiEndpoints.LP, sb.toString());
    }

	///////////////////////////////////////////////////
    //  wifi state change
    ///////////////////////////////////////////////////
	
	private WifiStateMonitor.WifiStateListener wifiStateListener = new WifiStateMonitor.WifiStateListener() {

		@Override
		public void onWifiStateChanged(WifiStateUtil.WifiState state) {
			Logger.writeLog(TAG, String.format("[devmonitor] WiFi state changed to %s.", state.name()));
			saveWifiState(state);
			
			// The state is saved before the settings check, so the event is logged even when the
			// check then sends the legacy settings-check broadcast.
			if (!SettingsUtil.isWifiSettingOk(context)) {
                Logger.logWithThread(TAG, "[devmonitor] required WIFI settings NOT enabled.");
                UserStayBroadcaster.getInstance().sendLegacySettingsCheck();
            } else {
                Logger.logWithThread(TAG, "[devmonitor] required WIFI settings are enabled.");
			}
		}
	};
	
	/**
	 * Logs the lowercase state name plus whether scan-always is available, e.g. "disabled,true".
	 */
	private void saveWifiState(WifiStateUtil.WifiState state) {
		String name = state.name().toLowerCase(Locale.US);
		boolean alwaysAvailable = WifiUtil.isScanAlwaysAvailable(context);
		String text = name + "," + alwaysAvailable;
		Logger.writeLog(TAG, String.format("[devmonitor] save Wifi StayStateType (WI) : %s", text));
		ApiLogger.logEvent(currentTime(), ApiLogger.ApiEndpoints.WI, text);
	}

    ///////////////////////////////////////////////////
    //  wifi connectivity change
    ///////////////////////////////////////////////////
	
	private WifiConnectionMonitor.WifiConnectionListener wifiConnectivityListener = new WifiConnectionMonitor.WifiConnectionListener() {
		// Holds the BSSID recorded at the last detected change; only isBssidChanged reads or
		// updates it.
		private String lastBssid = "";
		@Override public void onWifiDisconnected() {
			Logger.logWithThread(TAG, "[devmonitor] WIFI disconntected.");
			wifiConnected = false;
		}
		
		@Override public void onWifiConnected() {
			Logger.logWithThread(TAG, "[devmonitor] WIFI conntected.");
			wifiConnected = true;
			// Only a connect event can start an upload; a disconnect just clears the flag.
			uploadRawDataOnWifi();
		}
		
		private void uploadRawDataOnWifi() {
			UploadScheduler mgr = UploadScheduler.getInstance();
			Logger.writeLog(TAG, String.format("[devmonitor,rawdata] WiFi Connectivity, upload raw data."));
			
			long lastAttempt = mgr.getLastUploadAttemptTime();
			long elapsed = System.currentTimeMillis() - lastAttempt;
			
			// Checked before the elapsed-time test, so lastBssid is updated on every connect even
			// when the upload is then skipped.
			boolean bssidChanged = isBssidChanged();
			// Example: 15 minutes since the last upload attempt uploads after a BSSID change (over
			// 10 minutes) but is skipped on the same BSSID (under 30 minutes).
			long minTime = bssidChanged ? 10 * 60 * 1000L /* 10 min */ : 30 * 60 * 1000L /* 30 min */;
			if (elapsed > minTime) {
				Logger.logWithThread(TAG, String.format("[devmonitor,rawdata] WIFI upload: elapsed=%d (bssidChanged=%b, minTime=%dms)", elapsed, bssidChanged, minTime));
				try {
				    // When raw data may go over any network, any connect past the minimum time
				    // uploads; in WiFi-only mode an upload also needs at least one hour since the
				    // last successful upload.
				    if (!MonitorFlags.uploadRawDataOnlyOnWifi) {
	                    Logger.logWithThread(TAG, "[devmonitor,rawdata] (not only on wifi) upload on wifi.");
	                    mgr.upload(UploadScheduler.UploadTrigger.WIFI_CONNECT, true, false, null);
	                } else {
	                    long lastSuccess = System.currentTimeMillis() - mgr.getLastUploadSuccessTime();
	                    if (lastSuccess >= 60 * 60 * 1000L /* 1 hour */) {
	                        Logger.logWithThread(TAG, "[devmonitor,rawdata,wifionly] upload on wifi. success since " + lastSuccess);
	                        mgr.upload(UploadScheduler.UploadTrigger.WIFI_CONNECT, true, false, null);
	                    } else {
	                        Logger.logWithThread(TAG, "[devmonitor,rawdata,wifionly] uploaded recently, skip. success since " + lastSuccess);
	                    }
	                }
				} catch (IllegalStateException e) {
					// An IllegalStateException from the upload path is logged and the connect
					// event is otherwise dropped.
					Logger.writeLog(TAG, "[devmonitor,rawdata] raw data manager not initalized.");
				}
			} else {
				Logger.logWithThread(TAG, String.format("[devmonitor,rawdata] WIFI upload (skip): elapsed=%d (bssidChanged=%b, minTime=%dms)", elapsed, bssidChanged, minTime));
			}
		}
		
		// Reports a change when the connection's BSSID differs from lastBssid, and also whenever
		// the BSSID is null; with no connection info at all it reports no change, which selects
		// the longer 30-minute wait.
		private boolean isBssidChanged() {
			boolean rc = false;
			WifiInfo wifi = WifiStateUtil.getConnectionInfo(context);
			if (wifi != null) {
				String bssid = wifi.getBSSID();
				if (bssid != null) {
					if (!bssid.equals(lastBssid)) {
						lastBssid = bssid;
						rc = true;
					}						
				} else {
					rc = true;
				}
			} else {
				Logger.logWithThread(TAG, "[rawdata] no WiFi info, assume it hasn't changed.");
			}
			return rc;
		}
		
	};
	
	/**
	 * Single time source for every event logged here, in epoch milliseconds.
	 */
	private long currentTime() {
		return System.currentTimeMillis();
	}
	
}
