/*
 * Stand-in for the Evernote Android SDK's EvernoteSession (the SDK is not served by any registry).
 * Sign-in is a sign-in service and is not rebuilt: authenticate() opens EvernoteOAuthActivity for
 * REQUEST_CODE_OAUTH, which takes the token kept in the "evernoteAuthToken" setting. The stores are
 * reached over Thrift/HTTP at the host kept in the "evernoteHost" setting (both in SharedPreferences
 * "com.evernote.client.android.stub"). As in the SDK, the asynchronous clients answer on the main thread.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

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
    public static final int REQUEST_CODE_OAUTH = 14390;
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
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(context, EvernoteOAuthActivity.class), REQUEST_CODE_OAUTH);
        }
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

    /** Runs the call on a worker thread and hands its result to the callback on the main thread */
    static <T> void call(final java.util.concurrent.Callable<T> call, final OnClientCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = call.call();
                    main.post(new Runnable() {
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            callback.onException(e);
                        }
                    });
                }
            }
        }).start();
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
            call(() -> mClient.listNotebooks(getAuthToken()), callback);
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
            call(() -> mClient.getUser(getAuthToken()), callback);
        }
    }
}
