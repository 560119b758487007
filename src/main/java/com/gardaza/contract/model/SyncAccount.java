/*
 * Holds one sync account and converts it to and from two forms: a JSON string with only id,
 * password and extras, and ContentValues with the database columns but neither id nor password.
 * The static updateFromDatabase fills the remaining fields of accounts parsed from JSON by
 * matching rows on id. createInDatabase takes mId from the inserted row's URI, and that id is what
 * updateToDatabase and deleteFromDatabase append to the content URI to reach the row.
 */
package com.gardaza.contract.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gardaza.contract.provider.PIContract;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Sync account
 */
public class SyncAccount {
	private static final String KEY_ID = "id";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_EXTRAS = "extras";
	public long mId;
	public int mType;
	public String mUsername;
	public String mPassword;
	public long mLastSync;
	public int mColor;
	public long mLastServerChange;
	public boolean mEnabled;
	public long mNoteCalendarId;
	public long mTaskCalendarId;
	public JSONObject mExtraParams;
	public boolean mSyncPending;

	/**
	 * New account constructor
	 * 
	 * @param type
	 */
	public SyncAccount(int type, long taskCalendarId, long noteCalendarId) {
		mType = type;
		mLastSync = 0;
		mColor = 0xFF336699;
		mLastServerChange = 0;
		mEnabled = true;
		mTaskCalendarId = taskCalendarId;
		mNoteCalendarId = noteCalendarId;
		mExtraParams = new JSONObject();
		mSyncPending = false;
	}

	/**
	 * Reads the form written by toString. Any failure is swallowed and leaves the later fields
	 * unset: if "id" is missing, getLong throws first, so mId stays 0 and mExtraParams stays null.
	 */
	public SyncAccount(String s) {
		try {
			JSONObject json = new JSONObject(s);
			mId = json.getLong(KEY_ID);
			mPassword = json.getString(KEY_PASSWORD);
			if (json.has(KEY_EXTRAS)) {
				mExtraParams = json.getJSONObject(KEY_EXTRAS);
			} else {
				mExtraParams = new JSONObject();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();

		try {
			json.put(KEY_ID, mId);
			json.put(KEY_PASSWORD, mPassword);
			// Empty extras are left out, and the constructor rebuilds an empty object when the key
			// is absent, so both cases read back the same.
			if (mExtraParams != null && mExtraParams.length() != 0) {
				json.put(KEY_EXTRAS, mExtraParams);
			}
		} catch (Exception e) {
		}
		return json.toString();
	}

	/**
	 * Update all the accounts from the database
	 * 
	 * @param resolver The cr to talk to the database
	 * @param accounts The list of accounts which will be updated from the database
	 */
	public static void updateFromDatabase(ContentResolver resolver, ArrayList<SyncAccount> accounts) {
		try {
			// The projection order matters only for _id, which is read by index 0; every other
			// column is looked up by name.
			Cursor cursor = resolver.query(PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id",
					"account_type", "enabled",
					"color", "username",
					"lastSync", "lastServerChange",
					"taskCalendarId", "noteCalendarId",
					"syncPending", }, null, null,
					null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(0);
						// Every list entry with a matching id is updated. Entries whose id has no
						// row keep their current values.
						for (SyncAccount a : accounts) {
							if (a.mId == id) {
								a.updateFromDatabase(cursor);
							}
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (Exception e) {
		}
	}

	private void updateFromDatabase(Cursor cursor) {
		mType = cursor.getInt(cursor.getColumnIndexOrThrow("account_type"));
		// Booleans are stored as integers; any nonzero value reads as true, matching the 1/0
		// written by toContentValues.
		mEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) != 0;
		mColor = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
		mUsername = cursor.getString(cursor.getColumnIndexOrThrow("username"));
		mLastSync = cursor.getLong(cursor.getColumnIndexOrThrow("lastSync"));
		mLastServerChange = cursor.getLong(cursor.getColumnIndexOrThrow("lastServerChange"));
		mTaskCalendarId = cursor.getLong(cursor.getColumnIndexOrThrow("taskCalendarId"));
		mNoteCalendarId = cursor.getLong(cursor.getColumnIndexOrThrow("noteCalendarId"));
		mSyncPending = cursor.getInt(cursor.getColumnIndexOrThrow("syncPending")) != 0;
	}

	/**
	 * Make contentvalues from the account object (for insert/update in database)
	 */
	public ContentValues toContentValues() {
		// The id is not a column here; it travels in the URI path, and the password is not stored
		// in this table.
		ContentValues values = new ContentValues();
		values.put("account_type", mType);
		values.put("enabled", mEnabled ? 1 : 0);
		values.put("color", mColor);
		values.put("username", mUsername);
		values.put("lastSync", mLastSync);
		values.put("lastServerChange", mLastServerChange);
		values.put("taskCalendarId", mTaskCalendarId);
		values.put("noteCalendarId", mNoteCalendarId);
		values.put("syncPending", mSyncPending ? 1 : 0);
		return values;
	}

	public void updateToDatabase(ContentResolver resolver) {
		try {
			ContentValues values = toContentValues();
			if (resolver != null) {
				// An id of 42 targets CONTENT_URI/42. A null resolver makes this a no-op.
				resolver.update(PIContract.PISyncAccounts.CONTENT_URI.buildUpon().appendPath("" + mId).build(), values, null,
						null);
			}
		} catch (Exception e) {
			// Checked or unchecked, every failure reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public static void deleteFromDatabase(ContentResolver resolver, long accountId) {
		resolver.delete(PIContract.PISyncAccounts.CONTENT_URI.buildUpon().appendPath("" + accountId).build(), null,
				null);
	}

	public void createInDatabase(ContentResolver resolver) {
		ContentValues values = toContentValues();
		// As with the update, failures here reach the caller, including a returned URI whose last
		// segment is not a number.
		Uri uri = resolver.insert(PIContract.PISyncAccounts.CONTENT_URI, values);
		// An insert URI ending in "/17" sets mId to 17.
		mId = Long.parseLong(uri.getLastPathSegment());
	}
}
