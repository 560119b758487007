/*
 * Exchanges a Toodledo OAuth authorization code for an access and refresh token pair, then stores
 * the pair on a new sync account or on an existing one. Both public entry points go through
 * getAccessTokens, which posts the code to the token endpoint on a background thread. For a new
 * account, the result moves to getAccountInfoSync to read the user's email. A dialog then asks
 * about syncing completed tasks before two calendar rows and a SyncAccount are stored. For an
 * existing account, the tokens are written into that account's extras. A failure in the token or
 * email step shows a connection-error dialog and ends the chain.
 */
package com.gardaza.sync.ui.toodledo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.widget.Toast;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsNet;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.toodledo.ToodledoURL;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import junit.framework.Assert;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class ToodledoAuth {

	/**
	 * Passing a null account makes onPostExecute take the create path; onCreate runs only if the
	 * token exchange and the email lookup succeed and the user presses a dialog button.
	 */
	public static void createAccount(final Context context, final String code, final Runnable onCreate) {
		getAccessTokens(context, code, null, onCreate);
	}

	/**
	 * account is the stored account id as a decimal string (it is later parsed with Long.valueOf);
	 * no callback follows an update.
	 */
	public static void updateAccount(final Context context, final String code, final String account) {
		getAccessTokens(context, code, account, null);
	}

	/**
	 * Runs the authorization-code grant off the UI thread; account only selects the branch taken
	 * once tokens arrive: null creates an account, non-null updates one.
	 */
	private static void getAccessTokens(final Context ctx, final String code, final String account, final Runnable onCreate) {
		new AsyncTask<String, Void, Pair<String, String>>() {
	        @Override
	        protected Pair<String, String> doInBackground(final String... params) {
	        	String accessToken = null;
	        	String refreshToken = null;
	        	
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("grant_type", "authorization_code"));
	        	// params[0] is the code handed to execute(code) below.
	        	nvps.add(new BasicNameValuePair("code", params[0]));
	        	
	        	try {
	        		final String userpass = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";
	        		// HTTP Basic client authentication is built here; NO_WRAP keeps Base64 from
	        		// appending a newline that would end up inside the header value.
	        		final String base64Auth = Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
	        		final Header basicHeader = new BasicHeader("Authorization", "Basic " + base64Auth);
		        	
		        	// grant_type and code travel as a form-encoded POST body; a null json leaves
		        	// both tokens null.
		        	PIJSONObject json = UtilsNet.getJSON(ToodledoURL.getBaseSecureUrl() + "account/token.php", new UrlEncodedFormEntity(nvps), "POST", basicHeader);
		        	if (json != null) {
		        		accessToken = json.getString("access_token");
		        		refreshToken = json.getString("refresh_token");
		        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	
	        	// Both tokens are required, so a response carrying only one counts as a failure.
	        	return accessToken != null && refreshToken != null ?
	        			new Pair<String, String>(accessToken, refreshToken) :
	        				null;
	        }

	        @Override
	        protected void onPostExecute(final Pair<String, String> tokens) {
	        	// This also rejects empty token strings, which doInBackground lets through as
	        	// non-null.
	        	if (tokens != null && !TextUtils.isEmpty(tokens.first) && !TextUtils.isEmpty(tokens.second)) {
		        	if (account == null) {				
						getAccountInfoSync(ctx, tokens.first, tokens.second, onCreate);
		        	}
		        	else {
		        		updateAccount(ctx, account, tokens.first, tokens.second);
		        	}
	        	}
	        	else {
                    Utils.showOkDialog(ctx, R.string.title_connection_error, R.string.message_toodledo_connection_problem);
	        	}
	        }
	    }.execute(code);
	}

	/**
	 * Reads the "email" field of the account that owns the new access token; that email becomes
	 * the SyncAccount username and the owner_account of both calendar rows.
	 */
	private static void getAccountInfoSync(final Context ctx, final String accessToken, final String refreshToken, final Runnable onCreate) {
		// Obtain the username from the toodledo server and create the account
		new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(final Void... params) {
	        	String username = null;

	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("access_token", accessToken));

	        	// The access token goes URL-encoded in the query string of a GET with no body and
	        	// no extra header.
	        	PIJSONObject json = UtilsNet.getJSON(ToodledoURL.getBaseSecureUrl() + "account/get.php?" + URLEncodedUtils.format(nvps, "UTF-8"), null, "GET", null);

	        	if (json != null) {
		        	try {
						username = json.getString("email");
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	}
	        	
	        	// This is null when the request or the "email" lookup fails; onPostExecute then
	        	// shows an error instead of creating the account.
	        	return username;
	        }

	        @Override
	        protected void onPostExecute(final String username) {
	        	if (username != null) {
	        		createAccount(ctx, username, accessToken, refreshToken, onCreate);
	        	}
	        	else {
	        		Utils.showOkDialog(ctx, R.string.title_connection_error, R.string.message_toodledo_connection_problem);
	        	}
	        }
	    }.execute();
	}

	/**
	 * Asks whether completed tasks should be synced; the answer becomes the "completed" extra.
	 * Nothing is stored until a button is pressed, so a dialog dismissed without a choice creates
	 * no account.
	 */
	private static void createAccount(final Context context, final String username, final String accessToken, final String refreshToken, final Runnable onCreate) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.title_sync_completed_tasks);
		dialog.setMessage(R.string.message_sync_completed_tasks);
		dialog.setInverseBackgroundForced(true);
		dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createAccount(context, username, accessToken, refreshToken, onCreate, true);
			}
		});
		dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createAccount(context, username, accessToken, refreshToken, onCreate, false);
			}
		});
		dialog.show();
	}

	/**
	 * Only the two token extras of the account with this id are replaced; other extras, such as
	 * "completed", stay as they were before the prefs are updated.
	 */
	private static void updateAccount(final Context context, final String account, final String accessToken, final String refreshToken) {
		SyncPrefs prefs = SyncPrefs.getInstance(context);
		SyncAccount sa = prefs.getAccount(Long.valueOf(account));
		try {
			sa.mExtraParams.put("accessToken", accessToken);
			sa.mExtraParams.put("refreshToken", refreshToken);
		} catch (JSONException e) {
			GardaZaLog.logError("PIA3", "", e);
		}
		prefs.updateAccountExtras(sa);
		Toast.makeText(context, R.string.toast_account_updated, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Inserts two calendar rows that share name, color and owner but differ in item_type (0 and
	 * then 1) and each get a random _sync_id; the two new row ids tie the SyncAccount to them.
	 */
	private static void createAccount(final Context context, final String username, final String accessToken, final String refreshToken, final Runnable onCreate, final boolean completed) {
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
	    cv.put("calendar_displayName", context.getString(R.string.label_toodledo));
	    cv.put("calendar_color", 0xff4488aa);
	    cv.put("owner_account", username);
	    cv.put("_sync_id", UUID.randomUUID().toString());
	    cv.put("item_type", 0);
	    cv.put("account_type", 2);
	    Uri uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
	    Assert.assertNotNull(uri);
	    // The new row id is the last path segment of the returned URI, so a URI ending in "/12"
	    // gives 12.
	    long eventId = Long.parseLong(uri.getLastPathSegment());
	    
	    // cv is reused, so only _sync_id and item_type change for the second row; a fresh UUID
	    // keeps the two sync ids distinct.
	    cv.put("_sync_id", UUID.randomUUID().toString());
	    cv.put("item_type", 1);
	    uri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
	    Assert.assertNotNull(uri);
	    long taskId = Long.parseLong(uri.getLastPathSegment());
	    
	    SyncAccount sa = new SyncAccount(7, eventId, taskId);
	    sa.mUsername = username;
	    sa.mPassword = "1";
	    // Same color as the two calendar rows inserted above.
	    sa.mColor = 0xff4488aa;

		try {
			sa.mExtraParams.put("accessToken", accessToken);
			sa.mExtraParams.put("refreshToken", refreshToken);
			sa.mExtraParams.put("completed", completed);
		} catch (JSONException e) {
			GardaZaLog.logError("PIA3", "", e);
		}

	    SyncPrefs prefs = SyncPrefs.getInstance(context);
	    prefs.addAccount(sa);
	    
	    // The caller's callback runs only after the account has been added to SyncPrefs.
	    onCreate.run();
	}
}
