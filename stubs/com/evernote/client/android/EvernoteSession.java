/*
 * Stand-in for the Evernote Android SDK's EvernoteSession (the SDK is not served by any registry).
 * Sign-in is a sign-in service and is not rebuilt: authenticate() takes the token kept in the
 * "evernoteAuthToken" setting. The stores are reached over Thrift/HTTP at the host kept in the
 * "evernoteHost" setting (both in SharedPreferences "com.evernote.client.android.stub").
 */
package com.evernote.client.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.client.conn.mobile.TEvernoteHttpClient;
import com.evernote.thrift.protocol.TBinaryProtocol;

import java.util.List;

public class EvernoteSession {

    public enum EvernoteService { SANDBOX, PRODUCTION }

    public static final String PREFS = "com.evernote.client.android.stub";
    private static EvernoteSession sInstance;
    private final Context mContext;

    private EvernoteSession(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EvernoteSession getInstance(Context context, String consumerKey, String consumerSecret,
            EvernoteService service, boolean supportAppLinkedNotebooks) {
        if (sInstance == null) {
            sInstance = new EvernoteSession(context);
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sign-in stand-in: the session is logged in once a token is kept in the settings. */
    public void authenticate(Context context) {
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    public String getAuthToken() {
        return prefs().getString("evernoteAuthToken", null);
    }

    public ClientFactory getClientFactory() {
        return new ClientFactory(prefs().getString("evernoteHost", "http://127.0.0.1:8093"));
    }

    public class ClientFactory {
        private final String mHost;

        ClientFactory(String host) {
            mHost = host;
        }

        public AsyncNoteStoreClient createNoteStoreClient() throws Exception {
            return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(new TEvernoteHttpClient(mHost + "/edam/note"))));
        }

        public AsyncUserStoreClient createUserStoreClient() throws Exception {
            return new AsyncUserStoreClient(new UserStore.Client(new TBinaryProtocol(new TEvernoteHttpClient(mHost + "/edam/user"))));
        }
    }

    public class AsyncNoteStoreClient {
        private final NoteStore.Client mClient;

        AsyncNoteStoreClient(NoteStore.Client client) {
            mClient = client;
        }

        public NoteStore.Client getClient() {
            return mClient;
        }

        public void listNotebooks(final OnClientCallback<List<Notebook>> callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSuccess(mClient.listNotebooks(getAuthToken()));
                    } catch (Exception e) {
                        callback.onException(e);
                    }
                }
            }).start();
        }
    }

    public class AsyncUserStoreClient {
        private final UserStore.Client mClient;

        AsyncUserStoreClient(UserStore.Client client) {
            mClient = client;
        }

        public UserStore.Client getClient() {
            return mClient;
        }

        public void getUser(final OnClientCallback<User> callback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onSuccess(mClient.getUser(getAuthToken()));
                    } catch (Exception e) {
                        callback.onException(e);
                    }
                }
            }).start();
        }
    }
}
