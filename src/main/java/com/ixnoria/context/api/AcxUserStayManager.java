/*
 * Declares the callback through which an app receives each user-stay update.
 */
package com.ixnoria.context.api;

import com.ixnoria.context.api.model.AcxUserStay;

/**
 * The SDK's user-stay API: the callback an app sets for user stays.
 */
public class AcxUserStayManager {
    public interface AcxUserStayCallback {
        void onUserStayUpdate(AcxUserStay userStay);
    }
}
