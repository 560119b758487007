/*
 * Application subclass that runs once per process and sets up shared services before any screen or
 * widget starts. onCreate loads the sync preferences, starts one background expiry check per
 * account of type 1, saves the travel calendar id off the main thread, installs Helpshift and
 * registers the FCM token with it, then registers six widget update receivers for app, navigation,
 * system time, calendar provider, data change and scheduled update broadcasts. It finally stores
 * the internal task calendar id as the default task calendar when none is saved. checkSubscription
 * reads the accounts from prefs, so prefs must be assigned before it runs.
 */
package com.gardaza;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.multidex.MultiDex;

import com.helpshift.Helpshift;
import com.helpshift.UnsupportedOSVersionException;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.fcm.FCMUtil;
import com.gardaza.homewidgets.widget.InformantWidgetProvider;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelUser;

import java.util.HashMap;

public class InformantApp extends Application {

	SyncPrefs prefs;

	/**
	 * SQL defining a view that joins each folder to its sync account, adding the account's task
	 * and note calendar ids and account type, and keeping only rows whose deleted flag is 0.
	 */
	String createFoldersViewSql = "CREATE VIEW view_folders AS SELECT folders._id AS _id,folders.dirty AS dirty,folders.createdDate AS createdDate,folders.deleted AS deleted,folders._sync_id AS _sync_id,folders.folder_title AS folder_title,folders.folder_account_id AS folder_account_id,folders.seq AS seq,folders.completed AS completed,folders.folder_type AS folder_type,taskCalendarId,noteCalendarId,account_type FROM folders INNER JOIN sync_accounts ON (sync_accounts._id=folder_account_id) WHERE deleted = 0";
	
	/**
	 * Runs before onCreate; super must attach the base context first so that MultiDex.install has
	 * a context to load the extra dex files from.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		
		// enable multi-dex support: https://developer.android.com/studio/build/multidex.html#mdex-issue
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		// Must be assigned before checkSubscription, which iterates prefs.getAccounts().
		prefs = SyncPrefs.getInstance(this);

		checkSubscription();

		// get the travel calendar id and save it
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// AsyncTask.execute uses the shared serial executor, so this lookup runs only
				// after the expiry tasks queued by checkSubscription have finished.
				long calendarId = TravelAssist.getCalendar(InformantApp.this);
				Prefs.getInstance(InformantApp.this).setLong("travelcalendar", calendarId);
			}
		});

		// An unsupported OS version is only logged; startup carries on and the push token is still
		// passed to Helpshift below.
		try {
			HashMap<String, Object> helpshiftConfig = new HashMap<>();
			helpshiftConfig.put("enableLogging", true);
			helpshiftConfig.put("enableInAppNotification", true);

			Helpshift.install(this, "YOUR_HELPSHIFT_APP_ID", "YOUR_HELPSHIFT_DOMAIN",
					helpshiftConfig);

		} catch(UnsupportedOSVersionException e) {
			GardaZaLog.logError("PIA3", "InformantApp.onCreate()", e);

		}

		String fcmToken = FCMUtil.getFcmToken(this);
		// No token yet means no push registration on this start.
		if(fcmToken != null) {
			Helpshift.registerPushToken(fcmToken);
		}

		// Initialise date receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.gardaza.provider.ACTION_DATA_CHANGED");
		filter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		filter.addAction("com.gardaza.APPWIDGET_UPDATE");
		filter.addAction("com.gardaza.DATA_LOADED_UPDATE");

		// Because this filter declares a data scheme and authority, it matches only intents
		// carrying a content URI with authority com.gardaza; a navigation intent with no data is
		// not delivered here.
		IntentFilter filterNavigate = new IntentFilter();
		filterNavigate.addDataScheme("content");
		filterNavigate.addDataAuthority("com.gardaza", null);

		filterNavigate.addAction("com.gardaza.NEXT_DAY_APPWIDGET_UPDATE");
		filterNavigate.addAction("com.gardaza.PREV_DAY_APPWIDGET_UPDATE");
		filterNavigate.addAction("com.gardaza.NEXT_GRID_APPWIDGET_UPDATE");
		filterNavigate.addAction("com.gardaza.PREV_GRID_APPWIDGET_UPDATE");
		filterNavigate.addAction("com.gardaza.ACTION_NEW_DAY_STARTER");

		IntentFilter systemTimeChangeFilter = new IntentFilter();
		systemTimeChangeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		systemTimeChangeFilter.addAction(Intent.ACTION_DATE_CHANGED);
		systemTimeChangeFilter.addAction(Intent.ACTION_TIME_CHANGED);
		systemTimeChangeFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

		// Matches provider-changed broadcasts for content URIs of the system calendar authority.
		IntentFilter informantCalendarFilter = new IntentFilter();
		informantCalendarFilter.addAction(Intent.ACTION_PROVIDER_CHANGED);
		informantCalendarFilter.addDataScheme("content");
		informantCalendarFilter.addDataAuthority("com.android.calendar", null);

		IntentFilter dataChangedFilter = new IntentFilter();
		// This action is also in the first filter, so one such broadcast reaches two separate
		// receivers.
		dataChangedFilter.addAction("com.gardaza.provider.ACTION_DATA_CHANGED");
		dataChangedFilter.addAction("com.gardaza.informantdemo.provider.ACTION_DATA_CHANGED");

		IntentFilter forceUpdateFilter = new IntentFilter();
		forceUpdateFilter.addAction("com.gardaza.APPWIDGET_SCHEDULED_UPDATE");
		forceUpdateFilter.addDataScheme("content");
		forceUpdateFilter.addDataAuthority("com.gardaza", null);
		// addDataType throws for a malformed MIME type; the filter then keeps its scheme and
		// authority without a type.
		try {
			forceUpdateFilter.addDataType("vnd.pi3.data/update");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}

		// Each filter gets its own receiver instance, so every registration is independent.
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), filter);
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), filterNavigate);
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), systemTimeChangeFilter);
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), informantCalendarFilter);
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), dataChangedFilter);
		registerReceiver(new InformantWidgetProvider.UpdateReceiver(), forceUpdateFilter);

		// get the default task calendar id and save it
		Long calId = Prefs.getInstance(getApplicationContext()).getLong("defaultTaskCalendar");

		if(calId==null) { // If default task calendar is not set
			// getCalendar yields 0 when the provider has no matching row.
			long cal = getCalendar(this); // get the calendar id from database
			if (Prefs.getInstance(getApplicationContext()).getLong("defaultTaskCalendar") != cal)
				Prefs.getInstance(getApplicationContext()).setLong("defaultTaskCalendar", cal); // set the calendar id in prefs
		}
	}

	/**
	 * Queries the calendars provider for the row whose _sync_id is InternalTaskCalendarUID and
	 * account_type is 1, returning its _id. If several rows match, only the first is read; a null
	 * or empty cursor gives 0. The cursor is closed in both non-null cases.
	 */
	public static long getCalendar(Context context) {

		ContentResolver cr = context.getContentResolver();

		String selection = "_sync_id=? AND account_type=?";
		String selectionArgs[] = new String[] { "InternalTaskCalendarUID", "1" };

		Cursor c = cr.query( PIContract.PICalendars.CONTENT_URI, new String[] { "_id" }, selection, selectionArgs, null );

		long calendarId = 0;

		if ( c != null )
		{
			if ( c.moveToFirst() )
				calendarId = c.getLong( 0 );

			c.close();
		}
		return calendarId;
	}

	public void checkSubscription() {
		// Starts one task per account of type 1; accounts of any other type are skipped.
		for (final SyncAccount account : prefs.getAccounts()) {
			if(account.mType==1){
				AsyncTask<String, String, ModelUser> task = new AsyncTask<String, String, ModelUser>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						GardaZaLog.logInfo("APP", "Checking expiry date");
					}

					@Override
					protected ModelUser doInBackground(String... params) {
						try {
							// params[0] is the username and params[1] the password, matching the
							// order passed to execute; any exception turns into a null result.
							return PIONetUtils.authenticate(getApplicationContext(), params[0], params[1], new PIONetUtils.ErrorContext());
						} catch (Exception e) {
							GardaZaLog.logError("PIA3", "InformantApp.doInBackground()", e);
							return null;
						}
					}

					@Override
					protected void onPostExecute(ModelUser user) {
						super.onPostExecute(user);
						// On success the expiry date and user id are broadcast and the date is
						// saved. On failure the stored value is reset to 0 only while online, so
						// an offline start keeps the last known expiry.
						if (user!=null) {
							Intent pioExpirationIntent = new Intent("com.gardaza.sync.net.SyncService.ACTION_PIO_EXPIRATION");
							pioExpirationIntent.putExtra("date", user.getExpirationDate());
							pioExpirationIntent.putExtra("userId", user.getUID());
							sendBroadcast(pioExpirationIntent);
							Prefs.getInstance(getApplicationContext()).setLong("appLastPioExpiration", user.getExpirationDate());
						} else if (Utils.isOnline(getApplicationContext())){
							//just clear the last expiration value as there was an error getting the new one
							Prefs.getInstance(getApplicationContext()).setLong("appLastPioExpiration", 0);
						}
					}
				};
				// Argument order must stay username then password to match the params indices in
				// doInBackground.
				task.execute(account.mUsername, account.mPassword);
			}
		}
	}
}
