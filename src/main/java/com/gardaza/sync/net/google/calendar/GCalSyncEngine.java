/*
 * Runs one Google Calendar sync pass for an account. It builds an OAuth2-authenticated Calendar
 * client, lets ModelGCalCalendar sync the calendar list, then builds the calendar and event
 * indexes and lets ModelGCalEvent sync events. Finally it stores the server time and the start
 * time on the account. The public fields are state shared with the model classes during the pass:
 * mCalendars and mCalendarRemindersIndex must exist before syncCalendars runs, and mCalendarIndex
 * and mEventCalendarIndex before syncEvents. Once the try block is entered, any exception ends the
 * pass with an error broadcast, and the finally block reports finish and calls endSync.
 */
package com.gardaza.sync.net.google.calendar;

import android.content.Context;
import android.content.Intent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.gardaza.sync.ui.google.GoogleAuth;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.EventReminder;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.google.calendar.model.ModelGCalCalendar;
import com.gardaza.sync.net.google.calendar.model.ModelGCalEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class GCalSyncEngine extends BaseSyncEngine {
	public Calendar mClient; // Google Calendar client
	public ArrayList<CalendarListEntry> mCalendars;
	// Mapping between server ids and Android internal ids
	public BiMap<String, Long> mCalendarIndex;
	public HashMap<String, String> mEventCalendarIndex;
	public HashMap<String, List<EventReminder>> mCalendarRemindersIndex;

	public GCalSyncEngine(Context pContext) {
		super(pContext);
	}

	@Override
	public void syncAccount(SyncAccount pAccount) {
		// The early return comes before startSync and the try block, so a skipped call neither
		// starts nor ends a sync for this account id.
		if (isSyncing(pAccount.mId)) {
			return;
		}
		super.syncAccount(pAccount);
		startSync(pAccount.mId);

		try {
			GardaZaLog.logError("PIA3", "GCal sync started");

			reportProgress(R.string.message_sync_authenticating, -1, -1);
			// The timestamp is taken before any server call and is stored as mLastSync only when
			// the whole pass completes without an exception.
			long ts = System.currentTimeMillis();
			HashSet<String> scopes = new HashSet<String>();
			scopes.add("https://www.googleapis.com/auth/calendar");
			GoogleAccountCredential credential = GoogleAccountCredential
					.usingOAuth2(mCtx, scopes);
			credential.setSelectedAccountName(pAccount.mUsername);
			mClient = new Calendar.Builder(AndroidHttp
					.newCompatibleTransport(), new JacksonFactory(), credential)
					.setApplicationName("GardaZaAndroid/4.0")
					.setRootUrl(GoogleAuth.getRootUrl(Calendar.DEFAULT_ROOT_URL)).build();

			// Sync calendars first, then events
			reportProgress(R.string.message_sync_projects, -1, -1);
			// Both collections are recreated on every pass. The calendar-list batch callback in
			// syncCalendars fills them, keying default reminders by the calendar's server id.
			mCalendars = new ArrayList<CalendarListEntry>();
			mCalendarRemindersIndex = new HashMap<String, List<EventReminder>>();
			ModelGCalCalendar.syncCalendars(this);
			GardaZaLog.logError("PIA3", "GCal: Calendars synced");
			// Build the calendars Id index (Android id is the value);
			mCalendarIndex = ModelGCalCalendar.buildCalendarIndex(mCtx
					.getContentResolver());
			// Build the event to calendar index
			mEventCalendarIndex = new HashMap<String, String>();
			reportProgress(R.string.message_sync_events, -1, -1);
			ModelGCalEvent.syncEvents(this);
			GardaZaLog.logError("PIA3", "GCal: Events synced");

			// Save server time
			pAccount.mLastServerChange = getServerTime();
			pAccount.mLastSync = ts;
			SyncPrefs.getInstance(mCtx).updateAccount(pAccount);

			GardaZaLog.logError("PIA3", "GCal sync finished");

		} catch (Exception ex) {
			GardaZaLog.logError("PIA3", "GCal sync exception", ex);
			// The broadcast carries the localized error text with the exception message
			// substituted, plus the account username and the type "GCal".
			mCtx.sendBroadcast(new Intent(
					"com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
					.putExtra(
							"text",
							String.format(
									mCtx.getString(R.string.error_google_calendar_sync),
									ex.getLocalizedMessage()))
					.putExtra("email", mAccount.mUsername).putExtra("type",
							"GCal"));

		} finally {
			reportFinish();
			endSync(pAccount.mId);
		}
	}

	/**
	 * Sends an unparsed calendar-list request only to read the HTTP Date header. The header is
	 * parsed with an RFC 1123-style pattern in Locale.US so that English day and month names parse
	 * whatever the device locale. The response is disconnected in finally even if parsing throws.
	 */
	public long getServerTime() throws Exception {
		HttpResponse res = mClient.calendarList().list().executeUnparsed();
		try {
			String date = res.getHeaders().getDate();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"EEE, d MMM yyyy HH:mm:ss z",
					Locale.US);
			return sdf.parse(date).getTime();
		} finally {
			res.disconnect();
		}
	}

}
