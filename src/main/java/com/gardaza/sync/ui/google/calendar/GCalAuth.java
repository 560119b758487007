/*
 * Checks that a chosen Google account can reach the Calendar API and, on success, saves it as a
 * sync account and hides its calendars. getAccountContinue supplies the CreateAccount callback for
 * GoogleAuth.createAccountStartOld, and that callback starts a CalendarAuthAsyncTask. The task's
 * constructor builds a Calendar client for the account, and its background step lists calendars as
 * an access test. Its post step then saves the account, runs onCreate, and updates the
 * hidden-calendar preferences on the UI thread.
 */
package com.gardaza.sync.ui.google.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.ui.google.GoogleAuth;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GCalAuth {

	static class CalendarAuthAsyncTask extends GoogleAuth.AuthAsyncTask {
		final Calendar mClient;
		

		public CalendarAuthAsyncTask(Context ctx, final String accountName, 
				final Runnable onCreate) {
			super(ctx, accountName, onCreate);

	    // Only the full calendar scope is requested, and the credential is bound to the chosen
	    // account before any call is made.
	    Set<String> scopes = new HashSet<String>();
	    scopes.add("https://www.googleapis.com/auth/calendar");
	    GoogleAccountCredential credential = 
	    		GoogleAccountCredential.usingOAuth2(ctx, scopes);
	    credential.setSelectedAccountName(accountName);
	    HttpTransport transport = AndroidHttp.newCompatibleTransport();
	    JsonFactory jsonFactory = new JacksonFactory();

			// The root URL goes through GoogleAuth.getRootUrl, so the system property can redirect
			// this client.
			mClient = new Calendar.Builder(transport, jsonFactory, credential).
					setApplicationName("GardaZaAndroid/4.0").
					setRootUrl(GoogleAuth.getRootUrl(Calendar.DEFAULT_ROOT_URL)).build();
		}


		@Override
		protected final Boolean doInBackground(Void... params) {
			try {
				// The listing only serves as a probe and its result is discarded. When consent is
				// needed, the consent screen is started with request code 302 and the task returns
				// false, so the account is not saved on this run.
				mClient.calendarList().list().execute();
				return true;
			} catch (UserRecoverableAuthIOException e) {
				((Activity)mCtx).startActivityForResult(e.getIntent(), 302);
	    } catch (Exception e) {
	    	GardaZaLog.logError("PIA3", "GCal auth error", e);
	    	// Other failures show an error dialog, posted through mHandler because this code runs
	    	// off the UI thread.
	    	mHandler.post(new Runnable() {
					@Override
					public void run() {
						Utils.showOkDialog(mCtx, R.string.title_google_auth_error, R.string.message_google_auth_error);
					}});
	    }
		return false;
		}
	
		
		@Override
		protected final void onPostExecute(Boolean success) {
			// The progress dialog closes whatever the outcome; only a true result leads to saving.
			hideProgress();
			
			if (success) {
				SyncAccount account = new SyncAccount(5, 0L, 0L);
				account.mUsername = mAccountName;
				account.mColor = 0xff6699cc;
				SyncPrefs sp = SyncPrefs.getInstance(mCtx);
				sp.addAccount(account);
				mOnCreate.run();
				
				// This work is deferred to a later turn of the UI thread, after onCreate has
				// already returned.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// turn off the default calendar visibility
						Prefs prefs = Prefs.getInstance(mCtx);
						prefs.setBoolean("appUseACalVisibility", false);
						
						// and then explicitly hide the calendars of this specific account
						ContentResolver cr = mCtx.getContentResolver();
						// Selects every calendar owned by this account except the one whose sync
						// id is InternalTravelCalendarUID.
						Cursor cursor = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, new String[] {
										"_id" },
								"ownerAccount=? AND _sync_id!=?", 
								new String[] { mAccountName, "InternalTravelCalendarUID" },
								null // sort order
						);
						// If the query returns no cursor, the hidden list and the notice are
						// skipped, although the visibility flag has already been turned off.
						if (cursor != null) {
							String hidden_calendar_ids = prefs.getString("appHiddenCalendars");
							ArrayList<String> id_list = new ArrayList<String>();
							// appHiddenCalendars is a comma-separated id list, and merging skips
							// ids already present; for example, stored 4,7 plus account calendars
							// 7,9 give 4,7,9.
							if (!TextUtils.isEmpty(hidden_calendar_ids)) {
								String[] ids = hidden_calendar_ids.split(",");
								for (String id : ids) {
									id_list.add(id);
								}
							}
							while (cursor.moveToNext()) {
								String id = cursor.getString(0);
								// add this account's calendar IDs that aren't hidden yet
								if (!id_list.contains(id))
									id_list.add(id);
							}
							prefs.setString("appHiddenCalendars", TextUtils.join(",", id_list));
							cursor.close();
							// notify the user that some calendars are no longer visible
							Utils.showOkDialog(mCtx, R.string.title_calendars_hidden, R.string.message_calendars_hidden);
						}
					}});
			}			
		}
		
	}
	
	/**
	 * Each call returns a new callback, and each createAccountContinue starts a new task; it has
	 * to be called on the UI thread because AsyncTask.execute and the Handler created in
	 * onPreExecute depend on it.
	 */
	public static GoogleAuth.CreateAccount getAccountContinue() {
		return new GoogleAuth.CreateAccount() {

			@Override
			public void createAccountContinue(Context ctx, String accountName, Runnable onCreate) {
				new CalendarAuthAsyncTask(ctx, accountName, onCreate).execute();
			}
		};
	}
}
