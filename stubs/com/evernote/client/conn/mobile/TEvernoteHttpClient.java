/*
 * Stand-in for the Evernote Android SDK's TEvernoteHttpClient (the SDK is not served by any registry):
 * the Thrift HTTP transport that the note store and user store clients talk through.
 */
package com.evernote.client.conn.mobile;

import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

public class TEvernoteHttpClient extends THttpClient {

    public TEvernoteHttpClient(String url) throws TTransportException {
        super(url);
    }
}
