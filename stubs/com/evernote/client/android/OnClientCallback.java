/*
 * Stand-in for the Evernote Android SDK's OnClientCallback (the SDK is not served by any registry):
 * the result callback of the asynchronous store clients.
 */
package com.evernote.client.android;

public abstract class OnClientCallback<T> {

    public abstract void onSuccess(T data);

    public abstract void onException(Exception exception);
}
