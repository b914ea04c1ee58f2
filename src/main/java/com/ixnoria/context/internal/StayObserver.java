/*
 * Forwards every notification from an Observable straight to the ArrivalDetector singleton and
 * lets callers install or remove its callbacks. The constructor initializes the detector on first
 * use, so constructing an observer is what makes getInstance usable, and also looks up the place
 * manager and account manager. The setters and clear methods write the detector's fields directly,
 * so every observer instance shares the same listeners and the last one set wins.
 */
package com.ixnoria.context.internal;

import android.content.Context;

import com.ixnoria.context.api.AcxLocationManager;
import com.ixnoria.context.api.AcxUserStayManager;
import com.ixnoria.context.core.AccountManager;
import com.ixnoria.context.core.PersonalPlaceManager;

import java.util.Observable;
import java.util.Observer;

/**
 * On stay update observer
 */
public class StayObserver implements Observer {

    private static final String TAG = StayObserver.class.getSimpleName();

    private final ArrivalDetector detector;
    private final PersonalPlaceManager dataManager;
    private final AccountManager accountManager;

    /**
     * ArrivalDetector.init ignores every call after the first, so later observers share the
     * detector built with the first context and runner.
     */
    public StayObserver(Context context, DataRunner runner) {
        ArrivalDetector.init(context, runner);
        detector = ArrivalDetector.getInstance();
        dataManager = PersonalPlaceManager.getInstance(runner);
        accountManager = AccountManager.getInstance();
    }

    /**
     * Called by the Observable on its notifying thread; the detector decides from the payload type
     * whether it is a place event or a location fix.
     */
    @Override
    public void update(Observable observable, Object o) {
        detector.onDataUpdate(o);
    }

    public PersonalPlaceManager getDataManager() {
        return dataManager;
    }

    /**
     * Passing null has the same effect as clearUserStayCallback.
     */
    public void setUserStayCallback(AcxUserStayManager.AcxUserStayCallback listener) {
        detector.userStayCallback = listener;
    }

    public void clearUserStayCallback(){
        detector.userStayCallback = null;
    }

    public void setPotentialUserStayCallback(AcxLocationManager.AcxPotentialUserStayCallback listener) {
        detector.potentialUserStayCallback = listener;
    }

    public void clearPotentialUserStayCallback() {
        detector.potentialUserStayCallback = null;
    }

    public void setLocationListener(LocationChangeListener listener) {
        detector.locationListener = listener;
    }

    public void clearLocationListener() {
        detector.locationListener = null;
    }
}
