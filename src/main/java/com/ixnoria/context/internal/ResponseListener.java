/*
 * Callbacks for the outcome of a request: a response string or an exception.
 */
package com.ixnoria.context.internal;

import java.io.IOException;

public interface ResponseListener 
{
    void onResponse(String response);

    void onException(Exception e);

    void onIoException(IOException e);
}
