/*
 * Creates a Google Tasks sync account. A CreateAccount callback starts an async task that builds a
 * Tasks API client for the chosen account, limited to the tasks scope. The task then checks access
 * in the background by listing the user's task lists. On success it inserts a calendar row and
 * registers a SyncAccount in SyncPrefs before running the caller's continuation. A recoverable
 * auth error starts the consent intent carried by the exception. Any other failure shows an error
 * dialog.
 */
package com.gardaza.sync.ui.google.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.ui.google.GoogleAuth;

import java.util.HashSet;
import java.util.UUID;

import junit.framework.Assert;

public class GTaskAuth {

    /**
     * Returns a new stateless callback on each call, so callers can hold or discard it freely.
     */
    public static GoogleAuth.CreateAccount getAccountContinue() {
        return new GoogleAuth.CreateAccount() {
            @Override
            public void createAccountContinue(Context ctx, String accountName, Runnable onCreate) {
                // A fresh task is built for every request because an AsyncTask instance can be
                // executed only once.
                new TaskAuthAsyncTask(ctx, accountName, onCreate).execute();
            }
        };
    }

    static class TaskAuthAsyncTask extends GoogleAuth.AuthAsyncTask {

        /**
         * Built once in the constructor and only read afterwards in doInBackground.
         */
        final Tasks mClient;

        public TaskAuthAsyncTask(Context ctx, String accountName, Runnable onCreateContinue) {
            super(ctx, accountName, onCreateContinue);

            HashSet<String> scopes = new HashSet<String>();
            scopes.add("https://www.googleapis.com/auth/tasks");
            // The credential gets its tokens for accountName and only for the tasks scope in the
            // set; the client below signs every request with it.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(ctx, scopes);
            credential.setSelectedAccountName(accountName);
            // The root URL comes from GoogleAuth.getRootUrl, which is given the library's default
            // Tasks root as its argument.
            mClient = new Tasks.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new JacksonFactory(),
                    credential)
                .setApplicationName("GardaZaAndroid/4.0")
                .setRootUrl(GoogleAuth.getRootUrl(Tasks.DEFAULT_ROOT_URL))
                .build();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            try {
                if (mClient == null) {
                    GardaZaLog.logError("PIA3", "GTaskAuth.doInBackground() Client is null");
                    return false;
                }
                // Runs off the UI thread. The list request's execute is the real network call, and
                // its result is thrown away: a normal return counts as proof that the credential
                // works.
                GardaZaLog.logDebug("PIA3", "GTaskAuth.doInBackground() Retrieving tasklists");
                Tasks.Tasklists tl = mClient.tasklists();
                if (tl == null) {
                    GardaZaLog.logDebug("PIA3", "GTaskAuth.doInBackground() No tasklists");
                }
                GardaZaLog.logDebug("PIA3", "GTaskAuth.doInBackground() Retrieving list");
                Tasks.Tasklists.List l = tl.list();
                if (l == null) {
                    GardaZaLog.logDebug("PIA3", "GTaskAuth.doInBackground() No list");
                }
                GardaZaLog.logDebug("PIA3", "GTaskAuth.doInBackground() Executing");
                l.execute();
                return true;
            } catch (UserRecoverableAuthIOException e) {
                ((Activity)mCtx).startActivityForResult(e.getIntent(), 303);
            } catch (Exception e) {
                // Any other exception is logged, and the dialog is posted through mHandler so that
                // it is shown from the handler's thread rather than this background thread.
                GardaZaLog.logError("PIA3", "GTasks auth error" + e.getLocalizedMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showOkDialog(mCtx, R.string.title_google_auth_error, R.string.message_google_auth_error);
                    }
                });
            }
            // Reached after either catch, so the recoverable-auth path also yields false and
            // stores no account in this pass.
            return false;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The progress indicator is hidden whatever the result, before any account work.
            hideProgress();

            if (result) {
                // Each successful run inserts a new row, with item type 0, account type 3 and a
                // random UUID as sync id, so two runs never share a sync id.
                ContentResolver cr = mCtx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("calendar_displayName", mCtx.getString(R.string.label_gtask));
                cv.put("calendar_color", -10053172);
                cv.put("owner_account", mAccountName);
                cv.put("_sync_id", UUID.randomUUID().toString());
                cv.put("item_type", 0);
                cv.put("account_type", 3);
                Uri noteUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
                Assert.assertNotNull(noteUri);
                // The new row's id is read from the returned URI's last segment, e.g. a URI ending
                // in /42 gives 42; the assert above throws if insert returned null.
                long calendarId = Long.parseLong(noteUri.getLastPathSegment());

                // The account takes account type 3 and the id of the calendar just inserted, with
                // 0 as the third argument. It uses the same color value written to the calendar
                // row.
                SyncAccount account = new SyncAccount(3, calendarId, 0);
                account.mUsername = mAccountName;
                account.mColor = -10053172;
                SyncPrefs.getInstance(mCtx).addAccount(account);
                // The continuation runs only after the account has been added to SyncPrefs.
                mOnCreate.run();
            }
        }
    }

}
