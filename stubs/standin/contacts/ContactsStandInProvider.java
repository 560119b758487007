/*
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Tests that need contacts register it with
 * Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY).
 * It keeps raw contacts, data rows and groups in SQLite under the table and view names the app's
 * selections use (raw_contacts, data with mimetype_id, mimetypes, groups, view_raw_contacts,
 * view_contacts, view_data). Each raw contact is its own aggregate contact: contact_id == _id.
 * The display name follows the structured name row, or else the first e-mail, phone or company.
 */
package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Maps each contacts URI to one of its tables or views, and adds the id from the path as an extra
 * _id clause for single-row URIs. Writes go to the base tables, with a mime type turned into a
 * mimetypes row id first. Each insert, update or delete of data rows recomputes the names of the
 * raw contacts it touches, and each write that does not throw ends with a change notification on
 * the authority URI. The helper has no database file name, so the contacts live in memory and are
 * lost with the provider, unlike the system provider, which keeps them on disk.
 */
public class ContactsStandInProvider extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_FILTER = 4, CONTACT_PHOTO = 5,
			RAW_CONTACTS = 10, RAW_CONTACT_ID = 11, DATA = 20, DATA_ID = 21, GROUPS = 30, GROUP_ID = 31;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACT_ID);
		sMatcher.addURI(a, "contacts/lookup/*/#", CONTACT_LOOKUP);
		sMatcher.addURI(a, "contacts/filter/*", CONTACT_FILTER);
		sMatcher.addURI(a, "contacts/filter", CONTACTS);
		sMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/#", DATA_ID);
		sMatcher.addURI(a, "groups", GROUPS);
		sMatcher.addURI(a, "groups/#", GROUP_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder dataColumns = new StringBuilder();
				for (int i = 1; i <= 14; i++)
					dataColumns.append(", data").append(i).append(" TEXT");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " sourceid TEXT, starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
						+ " times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, display_name TEXT, display_name_alt TEXT)");
				db.execSQL("CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT NOT NULL UNIQUE)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype_id INTEGER NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0"
						+ dataColumns + ", data15 BLOB)");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT, account_name TEXT,"
						+ " account_type TEXT, sourceid TEXT, system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 1,"
						+ " deleted INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)");
				db.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id, display_name AS display_name_source"
						+ " FROM raw_contacts WHERE deleted=0");
				db.execSQL("CREATE VIEW view_contacts AS SELECT _id, _id AS name_raw_contact_id, display_name, display_name_alt,"
						+ " display_name AS sort_key, display_name_alt AS sort_key_alt, starred, times_contacted, last_time_contacted,"
						+ " CAST(_id AS TEXT) AS lookup, NULL AS photo_id, NULL AS photo_uri, NULL AS photo_thumb_uri,"
						+ " 1 AS in_visible_group, (SELECT COUNT(*)>0 FROM data d JOIN mimetypes m ON d.mimetype_id=m._id"
						+ " WHERE d.raw_contact_id=raw_contacts._id AND m.mimetype='vnd.android.cursor.item/phone_v2') AS has_phone_number"
						+ " FROM raw_contacts WHERE deleted=0");
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, mimetypes.mimetype AS mimetype, data.raw_contact_id AS contact_id,"
						+ " r.account_name, r.account_type, r.display_name, r.display_name_alt, r.starred,"
						+ " CAST(data.raw_contact_id AS TEXT) AS lookup,"
						+ " (SELECT g.sourceid FROM groups g WHERE mimetypes.mimetype='vnd.android.cursor.item/group_membership'"
						+ " AND g._id=data.data1) AS group_sourceid"
						+ " FROM data JOIN mimetypes ON data.mimetype_id=mimetypes._id JOIN raw_contacts r ON data.raw_contact_id=r._id"
						+ " WHERE r.deleted=0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String and(String selection, String clause) {
		return TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND " + clause;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		switch (sMatcher.match(uri)) {
		case CONTACTS:
			table = "view_contacts";
			break;
		case CONTACT_ID:
		case CONTACT_LOOKUP:
			table = "view_contacts";
			selection = and(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case CONTACT_FILTER: {
			// Matches the name, an e-mail or a phone number of the contact.
			String f = like(uri.getLastPathSegment());
			table = "view_contacts";
			selection = and(selection, "(display_name LIKE " + f + " OR display_name_alt LIKE " + f
					+ " OR _id IN (SELECT contact_id FROM view_data WHERE mimetype IN"
					+ " ('vnd.android.cursor.item/email_v2','vnd.android.cursor.item/phone_v2') AND data1 LIKE " + f + "))");
			break;
		}
		case CONTACT_PHOTO: // the contact's photo row (data15 holds the image), as Contacts.Photo reads it
			table = "view_data";
			selection = and(selection, "contact_id=" + uri.getPathSegments().get(1) + " AND mimetype='vnd.android.cursor.item/photo'");
			break;
		case RAW_CONTACTS:
			table = "view_raw_contacts";
			break;
		case RAW_CONTACT_ID:
			table = "view_raw_contacts";
			selection = and(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case DATA:
			table = "view_data";
			break;
		case DATA_ID:
			table = "view_data";
			selection = and(selection, "_id=" + ContentUris.parseId(uri));
			break;
		case GROUPS:
			table = "groups";
			break;
		case GROUP_ID:
			table = "groups";
			selection = and(selection, "_id=" + ContentUris.parseId(uri));
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues(values);
		long id;
		switch (sMatcher.match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", null, cv);
			break;
		case DATA: {
			cv.put("mimetype_id", mimetypeId(db, cv.getAsString("mimetype")));
			cv.remove("mimetype");
			id = db.insertOrThrow("data", null, cv);
			refreshName(db, cv.getAsLong("raw_contact_id"));
			break;
		}
		case GROUPS:
			id = db.insertOrThrow("groups", null, cv);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues cv = new ContentValues(values);
		int count;
		switch (sMatcher.match(uri)) {
		case CONTACTS:
		case CONTACT_ID:
		case RAW_CONTACTS:
		case RAW_CONTACT_ID: {
			int match = sMatcher.match(uri);
			if (match == CONTACT_ID || match == RAW_CONTACT_ID)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			count = db.update("raw_contacts", cv, "_id IN (SELECT _id FROM "
					+ (match == CONTACTS || match == CONTACT_ID ? "view_contacts" : "view_raw_contacts")
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")", selectionArgs);
			break;
		}
		case DATA:
		case DATA_ID: {
			if (sMatcher.match(uri) == DATA_ID)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			if (cv.containsKey("mimetype")) {
				cv.put("mimetype_id", mimetypeId(db, cv.getAsString("mimetype")));
				cv.remove("mimetype");
			}
			String where = "_id IN (SELECT _id FROM view_data" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
			Cursor raw = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE " + where, selectionArgs);
			count = db.update("data", cv, where, selectionArgs);
			while (raw.moveToNext())
				refreshName(db, raw.getLong(0));
			raw.close();
			break;
		}
		case GROUPS:
		case GROUP_ID:
			if (sMatcher.match(uri) == GROUP_ID)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			count = db.update("groups", cv, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		int match = sMatcher.match(uri);
		switch (match) {
		case CONTACTS:
		case CONTACT_ID:
		case CONTACT_LOOKUP:
		case RAW_CONTACTS:
		case RAW_CONTACT_ID: {
			// A contact goes with its raw contact and all its data rows.
			if (match != CONTACTS && match != RAW_CONTACTS)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			String where = "_id IN (SELECT _id FROM " + (match <= CONTACT_FILTER ? "view_contacts" : "view_raw_contacts")
					+ (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
			// Data rows and raw contacts are removed outright here for any caller, unlike the
			// system provider, which only sets deleted=1 on the raw contact when the caller is not
			// a sync adapter.
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", selectionArgs);
			count = db.delete("raw_contacts", where, selectionArgs);
			break;
		}
		case DATA:
		case DATA_ID: {
			if (match == DATA_ID)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			String where = "_id IN (SELECT _id FROM view_data" + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection) + ")";
			Cursor raw = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE " + where, selectionArgs);
			count = db.delete("data", where, selectionArgs);
			while (raw.moveToNext())
				refreshName(db, raw.getLong(0));
			raw.close();
			break;
		}
		case GROUPS:
		case GROUP_ID:
			if (match == GROUP_ID)
				selection = and(selection, "_id=" + ContentUris.parseId(uri));
			// Groups are removed outright here, unlike the system provider, which only sets
			// deleted=1 on the group when the caller is not a sync adapter.
			count = db.delete("groups", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case CONTACTS:
		case CONTACT_FILTER:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACT_ID:
		case CONTACT_LOOKUP:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACT_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		default:
			return null;
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	private static long mimetypeId(SQLiteDatabase db, String mimetype) {
		Cursor c = db.rawQuery("SELECT _id FROM mimetypes WHERE mimetype=?", new String[] { mimetype });
		try {
			if (c.moveToFirst())
				return c.getLong(0);
		} finally {
			c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put("mimetype", mimetype);
		return db.insertOrThrow("mimetypes", null, cv);
	}

	// display_name is "Given Family" (display_name_alt "Family, Given") from the structured name row;
	// without one, the first e-mail, phone or company.
	private static void refreshName(SQLiteDatabase db, Long rawContactId) {
		if (rawContactId == null)
			return;
		String name = null, alt = null;
		Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM view_data WHERE raw_contact_id=? ORDER BY"
				+ " CASE mimetype WHEN 'vnd.android.cursor.item/name' THEN 0 WHEN 'vnd.android.cursor.item/email_v2' THEN 1"
				+ " WHEN 'vnd.android.cursor.item/phone_v2' THEN 2 WHEN 'vnd.android.cursor.item/organization' THEN 3 ELSE 4 END, _id",
				new String[] { String.valueOf(rawContactId) });
		try {
			while (c.moveToNext() && name == null) {
				String mime = c.getString(0);
				if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
					String given = c.getString(2), family = c.getString(3);
					name = !TextUtils.isEmpty(c.getString(1)) ? c.getString(1)
							: TextUtils.isEmpty(given) ? family : TextUtils.isEmpty(family) ? given : given + " " + family;
					alt = !TextUtils.isEmpty(given) && !TextUtils.isEmpty(family) ? family + ", " + given : name;
				} else if (!TextUtils.isEmpty(c.getString(1))
						&& (mime.endsWith("email_v2") || mime.endsWith("phone_v2") || mime.endsWith("organization"))) {
					name = alt = c.getString(1);
				}
			}
		} finally {
			c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put("display_name", name);
		cv.put("display_name_alt", alt);
		db.update("raw_contacts", cv, "_id=" + rawContactId, null);
	}

	private static String like(String text) {
		return DatabaseUtils.sqlEscapeString("%" + (text == null ? "" : text) + "%");
	}
}
