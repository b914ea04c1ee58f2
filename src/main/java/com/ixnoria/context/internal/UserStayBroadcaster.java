/*
 * Process-wide singleton that turns SDK events into local broadcast Intents with fixed action
 * names. init must run before getInstance, which otherwise returns null, and calling init again
 * replaces the instance. Arrival and departure carry latitude and longitude extras, a user stay
 * carries the AcxUserStay object, and the two settings checks carry no extras. Every send is
 * logged and then delivered through LocalBroadcastManager, so only receivers registered in the
 * same app process receive them.
 */
package com.ixnoria.context.internal;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnoria.context.api.model.AcxUserStay;

/**
 * Tells the embedding app, through local broadcasts, about arrivals, departures, user stays and
 * location or Wi-Fi settings that keep the SDK from working.
 */
public class UserStayBroadcaster {
    public static final String ACTION_ARRIVAL = "com.ixnoria.sdk.userstay.ARRIVAL";
    public static final String ACTION_DEPARTURE = "com.ixnoria.sdk.userstay.DEPARTURE";
    public static final String ACTION_USERSTAY = "com.ixnoria.sdk.userstay.USERSTAY";
    public static final String ACTION_SETTINGS_CHECK = "com.ixnoria.sdk.settings.LOCATION_CHECK";
    public static final String ACTION_LEGACY_SETTINGS_CHECK = "com.ixnoria.sdk.settings.WIFI_CHECK";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_USERSTAY = "userstay";

    private static UserStayBroadcaster instance = null;
    private final Context context;

    private UserStayBroadcaster(Context context) {
        // The application context is kept, so the long-lived singleton does not hold on to
        // whatever context the caller passed.
        this.context = context.getApplicationContext();
    }

    public static synchronized void init(Context context) {
        instance = new UserStayBroadcaster(context);
    }

    public static synchronized UserStayBroadcaster getInstance() {
        return instance;
    }

    /**
     * Despite its name, this method sends ACTION_ARRIVAL.
     */
    public void sendUserStartStart(double latitude, double longitude) {
        send(new Intent(ACTION_ARRIVAL).putExtra(EXTRA_LATITUDE, latitude).putExtra(EXTRA_LONGITUDE, longitude));
    }

    public void sendUserStayEnd(double latitude, double longitude) {
        send(new Intent(ACTION_DEPARTURE).putExtra(EXTRA_LATITUDE, latitude).putExtra(EXTRA_LONGITUDE, longitude));
    }

    /**
     * The stay object itself is the extra; receivers read it back under EXTRA_USERSTAY.
     */
    public void sendUserStay(AcxUserStay userStay) {
        send(new Intent(ACTION_USERSTAY).putExtra(EXTRA_USERSTAY, userStay));
    }

    public void sendSettingsCheck() {
        send(new Intent(ACTION_SETTINGS_CHECK));
    }

    public void sendLegacySettingsCheck() {
        send(new Intent(ACTION_LEGACY_SETTINGS_CHECK));
    }

    private void send(Intent intent) {
        Logger.writeLog("UserStayBroadcaster", "broadcast " + intent.getAction());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
