/*
 * Holds one eagerly created instance through which apps read the signed-in account's app id, and
 * declares AcxServerCallback as the success-or-error shape of server replies.
 */
package com.ixnoria.context.api;

import com.ixnoria.context.api.model.AcxError;
import com.ixnoria.context.core.AccountManager;

/**
 * The SDK's service-level API: server callbacks and the signed-in app.
 */
public class AcxServiceManager {
    private static final AcxServiceManager instance = new AcxServiceManager();

    public interface AcxServerCallback<T> {
        void onSuccess(T result);

        void onError(AcxError error);
    }

    public static AcxServiceManager getInstance() {
        return instance;
    }

    /**
     * The app id of the signed-in account.
     */
    public int getAppId() {
        // Nothing is cached here; each call reads through AccountManager.
        return AccountManager.getInstance().getAccount().getAppId();
    }
}
