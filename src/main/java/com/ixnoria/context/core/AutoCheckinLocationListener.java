/*
 * Takes platform location updates, drops null fixes and any fix the core service reports as the
 * same as its last one, and has the service record each new fix before passing it to the service's
 * worker as a message tagged with the provider type. Building a listener makes the shared
 * ObserverHub observe it and at once publishes a MOVEMENT event with value 0. Enabling or
 * disabling a provider only makes the service log its providers. setListenerType must be called
 * before the first new fix, because both the log line and the message read listenerType.
 */
package com.ixnoria.context.core;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

import com.ixnoria.context.internal.EventPayload;
import com.ixnoria.context.internal.EventType;
import com.ixnoria.context.internal.Logger;

import java.util.Observable;

/**
 * Listener class for listening to location updates and sending the information to the core service
 */
class AutoCheckinLocationListener extends Observable implements LocationListener {

    private static final String TAG = AutoCheckinLocationListener.class.getSimpleName();
    private AcxCoreService coreService;
    /**
     * Given by setListenerType; its ordinal goes into arg1 of every worker message, so the
     * receiver can tell which provider type sent the fix.
     */
    private AcxCoreService.ProviderType listenerType;

    /**
     * Constructor for the AutoCheckinLocationListener that notifies observers of a movement event
     * @param coreService the coreService
     */
    public AutoCheckinLocationListener(AcxCoreService coreService) {
        this.coreService = coreService;
        // The shared hub observes the listener, so the movement event below reaches its observers.
        addObserver(ObserverHub.getInstance());

        // java.util.Observable.notifyObservers does nothing unless the changed flag is set first,
        // so without this call the MOVEMENT event would never reach the hub.
        setChanged();
        EventPayload eventPayload = new EventPayload(EventType.MOVEMENT, 0);

        notifyObservers(eventPayload);
    }

    public void setListenerType(AcxCoreService.ProviderType listenerType) {
        this.listenerType = listenerType;
    }

    public void onLocationChanged(Location location) {

        if (location == null)
            return;


        // A null coreService also ends here, so nothing is recorded or sent until a service is
        // given.
        if ((coreService != null) && !coreService.isSameAsLastLocation(location)) {
            Logger.writeLog(TAG, "location " + location.getProvider());
            coreService.recordLocation(location);
            Logger.writeLog(TAG, "[autocheckin] [onLocationChanged] type:" + listenerType.name());
        } else {
            return;
        }

        // Reached only after recordLocation, so the service already holds this fix as its last
        // location when the worker gets it.
        sendLocationMessage(location);
    }

    private void sendLocationMessage(Location loc) {
        Message workerMessage = new Message();
        workerMessage.what = 1;
        workerMessage.obj = loc;
        workerMessage.arg1 = listenerType.ordinal();

        coreService.sendToWorker(workerMessage);
    }

    public void onProviderDisabled(String provider) {
        coreService.logLocationProviders();
    }

    public void onProviderEnabled(String provider) {
        coreService.logLocationProviders();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

}
