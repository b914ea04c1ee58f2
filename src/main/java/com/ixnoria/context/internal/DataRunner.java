/*
 * Queues each request on a single background thread, so requests run one after another in the
 * order they were submitted, and the listener is called on that thread.
 */
package com.ixnoria.context.internal;

import android.os.Bundle;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs legacy requests one at a time off the caller's thread and answers through the listener.
 */
public class DataRunner {
    private static DataRunner instance = null;
    private final AlohaNetwork network;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private DataRunner(AlohaNetwork network) {
        this.network = network;
    }

    public static synchronized DataRunner getInstance(AlohaNetwork network) {
        if (instance == null) {
            // Only the network from the first call is kept; later arguments are ignored.
            instance = new DataRunner(network);
        }
        return instance;
    }

    public void request(final String path, final Bundle params, final String method,
            final ResponseListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A runtime exception thrown inside onResponse is caught below and reported
                    // through onException.
                    listener.onResponse(network.sendRequest(path, params, method));
                } catch (IOException e) {
                    // IOExceptions go to their own callback, apart from every other exception.
                    listener.onIoException(e);
                } catch (Exception e) {
                    listener.onException(e);
                }
            }
        });
    }
}
