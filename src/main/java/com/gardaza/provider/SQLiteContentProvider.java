/*
 * Wraps every insert, update and delete in a transaction on the helper's writable database, and
 * leaves the actual work to subclasses through the InTransaction methods, which use mDb. Observers
 * are notified through notifyChange only after the transaction has ended and only when something
 * changed. A caller that marks itself as a sync adapter through a URI query parameter gets
 * notifyChange(false); other callers get notifyChange(true).
 */
package com.gardaza.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: each insert, update and delete runs in its own
 * transaction, and observers are told once the transaction has ended with changes.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	private SQLiteOpenHelper mOpenHelper;
	/**
	 * Set at the start of each insert, update and delete, so subclasses read it inside the
	 * InTransaction methods.
	 */
	protected SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mOpenHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	public SQLiteOpenHelper getDatabaseHelper() {
		return mOpenHelper;
	}

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values, boolean callerIsSyncAdapter);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs,
			boolean callerIsSyncAdapter);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter);

	protected abstract void notifyChange(boolean syncToNetwork);

	private boolean isCallerSyncAdapter(Uri uri) {
		// A missing parameter counts as false.
		return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		Uri result;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			// If this throws, the transaction is not marked successful, endTransaction rolls it
			// back, the exception propagates and no notification is sent.
			result = insertInTransaction(uri, values, callerIsSyncAdapter);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		// A null result means nothing was inserted, so observers are not told.
		if (result != null)
			notifyChange(!callerIsSyncAdapter);
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		int count;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			count = updateInTransaction(uri, values, selection, selectionArgs, callerIsSyncAdapter);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		if (count > 0)
			notifyChange(!callerIsSyncAdapter);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		boolean callerIsSyncAdapter = isCallerSyncAdapter(uri);
		int count;
		mDb = mOpenHelper.getWritableDatabase();
		mDb.beginTransaction();
		try {
			count = deleteInTransaction(uri, selection, selectionArgs, callerIsSyncAdapter);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
		if (count > 0)
			notifyChange(!callerIsSyncAdapter);
		return count;
	}
}
