/*
 * Runs one full sync of an Informant account against the server: syncAccount authenticates,
 * applies any pending plan purchases to the expiration date, then, if the plan is still current,
 * opens a server session and calls each model class's sync step in a fixed order, passing this
 * engine so those steps can read its public fields. Between steps it fills the String-to-Long
 * indexes from the content resolver. The session handle in mSessionInfo is shared state:
 * endSession(Collection) closes it after a large batch and startSession() reopens it only when it
 * is null. On success the account's last server change and last sync time are saved.
 */
package com.gardaza.sync.net.pio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.provider.PIProvider;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.BaseSyncEngine;
import com.gardaza.sync.net.pio.model.ModelPIOAlarm;
import com.gardaza.sync.net.pio.model.ModelPIOAttachment;
import com.gardaza.sync.net.pio.model.ModelPIOAttendee;
import com.gardaza.sync.net.pio.model.ModelPIOCalendar;
import com.gardaza.sync.net.pio.model.ModelPIOContact;
import com.gardaza.sync.net.pio.model.ModelPIOContext;
import com.gardaza.sync.net.pio.model.ModelPIOEvent;
import com.gardaza.sync.net.pio.model.ModelPIOEventTemplate;
import com.gardaza.sync.net.pio.model.ModelPIOFolder;
import com.gardaza.sync.net.pio.model.ModelPIOLocation;
import com.gardaza.sync.net.pio.model.ModelPIONote;
import com.gardaza.sync.net.pio.model.ModelPIOSmartGroup;
import com.gardaza.sync.net.pio.model.ModelPIOTag;
import com.gardaza.sync.net.pio.model.ModelPIOTask;
import com.gardaza.sync.net.pio.model.ModelPIOTaskTemplate;
import com.gardaza.sync.net.pio.model.ModelPIOVoiceNote;
import com.gardaza.sync.net.pio.model.ModelSession;
import com.gardaza.sync.net.pio.model.ModelUser;

import java.util.Collection;

public class PIOSyncEngine extends BaseSyncEngine {

	/**
	 * A batch of 6 or more items passed to endSession closes the session; a batch of 5 or fewer
	 * leaves it open.
	 */
	private static final int TOO_MANY_CHANGES = 5;	// We restart sessions with more than this many server changes
	
	/** Informant user ID */
	public String						mUserId;
	
	/** The current server session */
	public ModelSession					mSessionInfo;

	/** Sync indexes **/
	public BiMap<String, Long>			mCalendarIndex;
	/**
	 * Each index maps a String key to a Long id and stays null until syncAccount reaches the step
	 * that builds it, so code reading one must run after that step.
	 */
	public BiMap<String, Long>			mContactIndex;
	public BiMap<String, Long>			mContextIndex;
	public BiMap<String, Long>			mEventIndex;
	public BiMap<String, Long>			mEventTemplateIndex;
	public BiMap<String, Long>			mFolderIndex;
	public BiMap<String, Long>			mNoteIndex;
	public BiMap<String, Long>			mTagIndex;
	public BiMap<String, Long>			mTaskIndex;
	public BiMap<String, Long>			mTaskTemplateIndex;
	
	/** Error info */
	public PIONetUtils.ErrorContext		mErrorContext;

	public PIOSyncEngine(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void syncAccount(SyncAccount account) {
		// Returns at once if this account is already syncing, the device is offline or the account
		// is disabled; none of these paths reaches startSync, so there is nothing to undo.
		if (isSyncing(account.mId))
			return;
		
		// Only do online syncing
		if (!Utils.isOnline(mCtx))
			return;
		
		if (!account.mEnabled)
			return;
		
		Log.d("PIA3", "PIOSyncEngine.syncAccount() START");
		
		super.syncAccount(account);
		
		// startSync marks the account busy; the finally block's endSync releases it on every later
		// exit, including the early returns inside the try.
		startSync(account.mId);
		
		ContentResolver resolver;
		long syncStartMillis;
		
		try {
			reportProgress(R.string.message_sync_authenticating, -1, -1);
			
			// Database change notifications stay suppressed for the whole sync and are re-enabled
			// in the finally block.
			if (PIProvider.getInstance() != null)
				PIProvider.getInstance().setSuppressDBNotifications(true);
			
			final boolean fForceRestore = account.mLastServerChange < 0;
			final boolean fOverwrite = account.mLastServerChange == 0;
			final long lastSyncTime = account.mLastSync;
			// Captured before any network work, so the saved last-sync time marks the start of
			// this run, not its end.
			syncStartMillis = System.currentTimeMillis();
			
			// A fresh error context for each run; authenticate and the later session calls record
			// their error text and id in it, and the error broadcasts show them.
			mErrorContext = new PIONetUtils.ErrorContext() {
				@Override
				public void reportError() {
					super.reportError();
				}
			};

			ModelUser userInfo = PIONetUtils.authenticate(mCtx, account.mUsername, account.mPassword, mErrorContext);
			// A null user means authentication failed; the broadcast carries the message and id
			// recorded in mErrorContext, and the finally block still runs after the return.
			if (userInfo == null) {
				Log.e("PIA3", "PIOSyncEngine.syncAccount() Unable to retrieve user info");
				mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
						.putExtra("text",
								String.format(mCtx.getString(R.string.error_informant_sync),
										mErrorContext.mError + " (" + mErrorContext.mErrorId + ")"))
						.putExtra("email", mAccount.mUsername)
						.putExtra("type", "Informant"));
				return;
			}

			mUserId = userInfo.getUID();
			
			// Fetch the task email if we haven't got it on this end
			if (TextUtils.isEmpty(account.mExtraParams.optString("taskMail"))) {
				String taskMail = PIONetUtils.getTaskMail(account.mUsername, account.mPassword, mErrorContext, false);
				if (!TextUtils.isEmpty(taskMail)) {
					account.mExtraParams.put("taskMail", taskMail);
					SyncPrefs.getInstance(mCtx).updateAccount(account);
				}
			}
			
			// Check plan status
			boolean fValid = false;
			
			// Check for pending 1 month prepurchase
			if (Prefs.getInstance(mCtx).getBoolean("appPio1MonthPending")) {
				// Add 1 month: 60 * 60 * 24 * 31 * 1000 = 2678400000
				long newExpiration = userInfo.getExpirationDate() + 2678400000l;
				
				// The pending flag is cleared only when the server accepts the new date, so a
				// failed call is retried on the next sync. Both purchases can apply in one run,
				// and then the year is added on top of the already extended month.
				if (PIONetUtils.prolongAccount(account.mUsername, account.mPassword, mErrorContext, false, newExpiration)) {
					userInfo.setExpirationDate(newExpiration);
					Prefs.getInstance(mCtx).setBoolean("appPio1MonthPending", false);
				}
			}
			
			// Check for pending 1 year purchase
			if (Prefs.getInstance(mCtx).getBoolean("appPio1YearPending")) {
				// Add 1 year: 60 * 60 * 24 * 365 * 1000 = 31536000000
				long newExpiration = userInfo.getExpirationDate() + 31536000000l;
				
				if (PIONetUtils.prolongAccount(account.mUsername, account.mPassword, mErrorContext, true, newExpiration)) {
					userInfo.setExpirationDate(newExpiration);
					Prefs.getInstance(mCtx).setBoolean("appPio1YearPending", false);
				}
			}
			
			// Save account's PIO expiration date
			Prefs.getInstance(mCtx).setLong("appLastPioExpiration", userInfo.getExpirationDate());
			
			// Broadcast intent for expiration date
			Intent intent = new Intent("com.gardaza.sync.net.SyncService.ACTION_PIO_EXPIRATION");
			intent.putExtra("date", userInfo.getExpirationDate());
			intent.putExtra("userId", mUserId);
			mCtx.sendBroadcast(intent);
			
			// The plan counts as valid only when the expiration, after any extension above, is
			// strictly later than the current time.
			if (userInfo.getExpirationDate() > System.currentTimeMillis()) {
				fValid = true;
			}
			
			if (fValid) {
				// Without a session nothing can be synced, so a fatal error or a null session ends
				// the run here.
				mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
				if (mErrorContext.isFatal() || mSessionInfo == null) {
					mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
							.putExtra("text",
									String.format(mCtx.getString(R.string.error_informant_sync),
											mErrorContext.mError + " (" + mErrorContext.mErrorId + ")"))
							.putExtra("email", mAccount.mUsername)
							.putExtra("type", "Informant"));
					return;
				}

				resolver = mCtx.getContentResolver();
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Calendars");
				reportProgress(R.string.message_sync_calendars, -1, -1);
				// Calendars, folders, contexts and tags are synced first, and each index is
				// rebuilt right after its step, so these index fields are filled before events,
				// tasks and notes are synced.
				ModelPIOCalendar.syncEventCalendars(this);
				mCalendarIndex = ModelPIOCalendar.buildCalendarIndex(resolver);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Contexts");
				reportProgress(R.string.message_sync_contexts, -1, -1);
				ModelPIOFolder.syncFolders(this);
				mFolderIndex = SyncUtils.buildFolderIndex(resolver, mAccount.mId);
				
				reportProgress(R.string.message_sync_contexts, -1, -1);
				ModelPIOContext.syncContexts(this);
				mContextIndex = SyncUtils.buildContextIndex(resolver, mAccount.mId);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Tags");
				reportProgress(R.string.message_sync_tags, -1, -1);
				ModelPIOTag.syncTags(this);
				mTagIndex = SyncUtils.buildTagIndex(resolver, mAccount.mId);

				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Events");
				reportProgress(R.string.message_sync_events, -1, -1);
				ModelPIOEvent.syncEvents(this);
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Event Deletes");
				// Calendar deletions are synced only after the events have been synced.
				ModelPIOCalendar.syncEventCalendarDeletes(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Tasks");
				reportProgress(R.string.message_sync_tasks, -1, -1);
				ModelPIOTask.syncTasks(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Notes");
				reportProgress(R.string.message_sync_notes, -1, -1);
				ModelPIONote.syncNotes(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Voice Notes");
				ModelPIOVoiceNote.syncVoiceNotes(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Event Templates");
				ModelPIOEventTemplate.syncEventTemplates(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Task Templates");
				ModelPIOTaskTemplate.syncTaskTemplates(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Building indexes");
				// These indexes are built after notes, tasks, events and templates are synced, so
				// they include the rows just pulled before the alarm, location, attendee, contact,
				// attachment and smart group steps run.
				mNoteIndex = ModelPIONote.buildNoteIndex(resolver);
				mTaskIndex = ModelPIOTask.buildTaskIndex(resolver);
				mEventIndex = ModelPIOEvent.buildEventIndex(resolver);
				mTaskTemplateIndex = ModelPIOTaskTemplate.buildTaskTemplateIndex(resolver);
				mEventTemplateIndex = ModelPIOEventTemplate.buildEventTemplateIndex(resolver);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Alarms");
				ModelPIOAlarm.syncAlarms(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Locations");
				ModelPIOLocation.syncLocations(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Attendees");
				ModelPIOAttendee.syncAttendees(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Contacts");
				ModelPIOContact.syncContacts(this);
				mContactIndex = ModelPIOContact.buildContactIndex(resolver);

				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Attachments");
				ModelPIOAttachment.syncAttachments(this);
				
				Log.d("PIA3", "PIOSyncEngine.syncAccount() Syncing Smart Groups");
				ModelPIOSmartGroup.syncSmartGroups(this);

				// The session info returned by a clean end supplies the last modification date for
				// the next run; if ending fails, the field is cleared and the run returns without
				// saving the sync markers, so the next sync starts again from the old ones.
				mSessionInfo = PIONetUtils.endSession(mSessionInfo.getSessionId(),  mErrorContext);
				if (mSessionInfo == null || mErrorContext.isFatal()) {
					if (mErrorContext != null) {
						Log.d("PIA3", "PIOSyncEngine.syncAccount() Error: " +
								mErrorContext.mError + " [" + mErrorContext.mErrorId + "]");
					} else {
						Log.d("PIA3", "PIOSyncEngine.syncAccount() Error encountered");
					}
					mSessionInfo = null;
					return;
				}
				
				// One second is added to the server's last modification time, so 5000 becomes
				// 6000. The field is cleared afterwards so the finally block does not end the
				// session a second time.
				account.mLastServerChange = mSessionInfo.getLastModDate() + 1000l;
				account.mLastSync = syncStartMillis;
				Log.d("PIA3", "Updating LastSyncTime: " + account.mLastSync);
				mSessionInfo = null;
				SyncPrefs.getInstance(mCtx).updateAccount(account);
			} else {
				// Plan has expired: report it and disable the account
				mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
						.putExtra("text",
								String.format(mCtx.getString(R.string.error_informant_sync),
										mCtx.getString(R.string.error_26)))
						.putExtra("email", mAccount.mUsername)
						.putExtra("type", "Informant"));
				// With the account disabled, later syncAccount calls return at the enabled check
				// until it is enabled again.
				account.mEnabled = false;
				SyncPrefs.getInstance(mCtx).updateAccount(account);
			}
		} catch (Exception e) {
			Log.e("PIA3", "PIO sync exception", e);
			mCtx.sendBroadcast(new Intent("com.gardaza.sync.net.SyncService.ACTION_SHOW_ERROR")
					.putExtra("text", String.format(mCtx.getString(R.string.error_informant_sync), e.getLocalizedMessage()))
					.putExtra("email", mAccount.mUsername)
					.putExtra("type", "Informant"));
		} finally {
			// Only a session that is still open here, such as after an exception mid-sync, is
			// ended; the success and failure paths above have already cleared the field.
			if (mSessionInfo != null)
				PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
			
			reportFinish();
			endSync(account.mId);
			
			// Unsuppress database notifications
			if (PIProvider.getInstance() != null)
				PIProvider.getInstance().setSuppressDBNotifications(false);
		}
		
		Log.d("PIA3", "PIOSyncEngine.syncAccount() END");
	}
	
	/**
	 * Authenticates, opens a session and asks the server to reset, running this whole sequence
	 * five times; each pass ends its own session in finally. A fatal error or a missing session
	 * returns at once and skips reportFinish, while an exception is only logged before the next
	 * pass.
	 */
	public void resetServer(final String email, final String password) {
		for (int i = 0; i < 5; i++) {
			try {
				mErrorContext = new PIONetUtils.ErrorContext() {
					@Override
					public void reportError() {
						super.reportError();
					}
				};
				
				ModelUser userInfo = PIONetUtils.authenticate(mCtx, email, password, mErrorContext);
				mUserId = userInfo.getUID();
				mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
				if (mErrorContext.isFatal() || mSessionInfo == null)
					return;

				PIONetUtils.resetServer(mUserId, mSessionInfo.getSessionId());
			} catch (Exception e) {
				Log.e("PIA3", "PIO sync exception", e);
			} finally {
				if (mSessionInfo != null) {
					PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
					mSessionInfo = null;
				}
			}
		}
		reportFinish();
	}
	
	/**
	 * Closes the shared session only when a batch holds more than TOO_MANY_CHANGES items; the
	 * field is then null, so startSession opens a new one. Does nothing when no session is open.
	 */
	public void endSession(Collection<?> items) {
		// End the session once a batch holds many changes
		if (mSessionInfo != null) {
			if (items.size() > TOO_MANY_CHANGES) {
				PIONetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
				
				mSessionInfo = null;
			}
		}
	}
	
	/**
	 * Opens a session only when none is held, so repeated calls reuse the same one.
	 */
	public void startSession() {
		if (mSessionInfo == null) {
			mSessionInfo = PIONetUtils.startSession(mCtx, mUserId, mErrorContext);
		}
	}

}
