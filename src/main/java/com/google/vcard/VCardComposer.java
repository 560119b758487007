/*
 * Turns contacts from the contacts provider into vCard 3.0 text, one contact per call. init
 * queries only the contact ids of the given uri and leaves the cursor on the first one. Each
 * createOneEntry call takes the current id and advances the cursor, closing it after the last id.
 * It then reads every data row of that contact and turns each known mimetype into a property line
 * through line, escape and typeParam. When there is no usable structured name, the name falls back
 * to the contact's display name. Call init first, createOneEntry until it returns null, then
 * terminate.
 */
package com.google.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

/**
 * Writes contacts of the contacts provider as vCard 3.0 text, one contact per
 * {@link #createOneEntry()} call. {@link #init} picks the contacts: the rows of the given
 * contacts uri, e.g. Contacts.CONTENT_URI/&lt;id&gt; or the uri a contact picker returns.
 */
public class VCardComposer {
	/**
	 * Every line written ends with CRLF, the line ending vCard text uses, including the END:VCARD
	 * line.
	 */
	private static final String CRLF = "\r\n";

	private final ContentResolver mResolver;
	/**
	 * Set by init and kept on the id of the next contact to write; createOneEntry sets it to null
	 * once the last contact has been taken.
	 */
	private Cursor mCursor;

	/** Only vCard 3.0 is written, whatever the type flags ask for. */
	public VCardComposer(Context context, int vcardType) {
		mResolver = context.getContentResolver();
	}

	/**
	 * The projection holds only the id column, so createOneEntry can read the id as column 0.
	 * Returns false when the query returns null or no rows; the cursor opened then stays open
	 * until terminate.
	 */
	public boolean init(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
		mCursor = mResolver.query(contentUri, new String[] { Contacts._ID }, selection, selectionArgs, sortOrder);
		return mCursor != null && mCursor.moveToFirst();
	}

	/** Closes the contacts cursor that init opened, if it is still open. */
	public void terminate() {
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.close();
		}
	}

	/**
	 * The next contact as a vCard, or null when init found none or all were written.
	 */
	public String createOneEntry() {
		// Returns null when init was not called, found no rows, or every contact has been written.
		if (mCursor == null || mCursor.isAfterLast() || mCursor.getCount() == 0) {
			return null;
		}
		// The id is read before the cursor moves on. After the last row the cursor is closed and
		// set to null, so the next call stops at the null check and terminate has nothing left to
		// close.
		long contactId = mCursor.getLong(0);
		mCursor.moveToNext();
		if (mCursor.isAfterLast()) {
			mCursor.close();
			mCursor = null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("BEGIN:VCARD").append(CRLF).append("VERSION:3.0").append(CRLF);
		// displayName starts as the structured name's DATA1. hasName records that a
		// structured-name row was seen, which keeps the fallback N line below from being added.
		String displayName = null;
		boolean hasName = false;
		// A null projection returns all columns, so the per-mimetype columns read below exist
		// whatever the row's kind. The id goes in as a bound argument.
		Cursor c = mResolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		try {
			while (c != null && c.moveToNext()) {
				String mime = c.getString(c.getColumnIndexOrThrow(Data.MIMETYPE));
				// DATA1, DATA2 and DATA3 are the generic value, type and label columns, read once
				// for every row whatever its mimetype.
				String d1 = get(c, Data.DATA1);
				int type = c.getInt(c.getColumnIndexOrThrow(Data.DATA2));
				String label = get(c, Data.DATA3);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
					displayName = d1;
					hasName = true;
					// The N components come in vCard order: family;given;middle;prefix;suffix.
					// Each is escaped so that a ";" inside a name does not start a new component.
					line(sb, "N", null, escape(get(c, StructuredName.FAMILY_NAME)) + ";" + escape(get(c, StructuredName.GIVEN_NAME))
							+ ";" + escape(get(c, StructuredName.MIDDLE_NAME)) + ";" + escape(get(c, StructuredName.PREFIX))
							+ ";" + escape(get(c, StructuredName.SUFFIX)));
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
					// Known phone types map to TYPE values and every other type becomes VOICE. For
					// example, TYPE_FAX_WORK gives "TEL;TYPE=WORK,FAX:<number>".
					String t = type == Phone.TYPE_HOME ? "HOME" : type == Phone.TYPE_MOBILE ? "CELL"
							: type == Phone.TYPE_WORK ? "WORK" : type == Phone.TYPE_FAX_WORK ? "WORK,FAX"
							: type == Phone.TYPE_FAX_HOME ? "HOME,FAX" : type == Phone.TYPE_PAGER ? "PAGER"
							: type == Phone.TYPE_MAIN ? "MAIN" : "VOICE";
					line(sb, "TEL", typeParam(type, label, t), escape(d1));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
					String t = type == Email.TYPE_HOME ? "INTERNET,HOME" : type == Email.TYPE_WORK ? "INTERNET,WORK"
							: type == Email.TYPE_MOBILE ? "INTERNET,CELL" : "INTERNET";
					line(sb, "EMAIL", typeParam(type, label, t), escape(d1));
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
					String t = type == StructuredPostal.TYPE_HOME ? "HOME" : type == StructuredPostal.TYPE_WORK ? "WORK" : "POSTAL";
					String street = get(c, StructuredPostal.STREET);
					// An ADR has seven components:
					// pobox;extended;street;city;region;postcode;country, and the extended one is
					// always written empty. If street, city and country are all empty, the
					// formatted address fills the street component, and escape turns its newlines
					// into \n.
					boolean parts = !TextUtils.isEmpty(street) || !TextUtils.isEmpty(get(c, StructuredPostal.CITY))
							|| !TextUtils.isEmpty(get(c, StructuredPostal.COUNTRY));
					// Only a formatted address: it goes whole into the street component.
					line(sb, "ADR", typeParam(type, label, t), escape(get(c, StructuredPostal.POBOX)) + ";;"
							+ escape(parts ? street : get(c, StructuredPostal.FORMATTED_ADDRESS)) + ";"
							+ escape(get(c, StructuredPostal.CITY)) + ";" + escape(get(c, StructuredPostal.REGION)) + ";"
							+ escape(get(c, StructuredPostal.POSTCODE)) + ";" + escape(get(c, StructuredPostal.COUNTRY)));
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
					// ORG is written when there is a company or a department; the department, when
					// present, becomes the second component after ";". TITLE gets its own line.
					if (!TextUtils.isEmpty(d1) || !TextUtils.isEmpty(get(c, Organization.DEPARTMENT)))
						line(sb, "ORG", null, escape(d1) + (TextUtils.isEmpty(get(c, Organization.DEPARTMENT)) ? ""
								: ";" + escape(get(c, Organization.DEPARTMENT))));
					if (!TextUtils.isEmpty(get(c, Organization.TITLE)))
						line(sb, "TITLE", null, escape(get(c, Organization.TITLE)));
				} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
					line(sb, "NOTE", null, escape(d1));
				} else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
					line(sb, "URL", null, escape(d1));
				} else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
					line(sb, "NICKNAME", null, escape(d1));
				} else if (Event.CONTENT_ITEM_TYPE.equals(mime) && type == Event.TYPE_BIRTHDAY) {
					line(sb, "BDAY", null, escape(d1));
				}
			}
		} finally {
			// The data cursor is closed in finally, so it is closed even when
			// getColumnIndexOrThrow throws.
			if (c != null)
				c.close();
		}
		// With no structured name, or an empty one, the name comes from the contact row itself.
		if (TextUtils.isEmpty(displayName)) {
			displayName = contactName(contactId);
		}
		if (!hasName) {
			// The display name goes into the given-name component: "Ann" gives "N:;Ann;;;". If no
			// name was found, the value is ";;;;" and line drops it.
			line(sb, "N", null, ";" + escape(displayName) + ";;;");
		}
		// FN is written last, before END:VCARD. line skips it when the display name is empty or
		// null.
		line(sb, "FN", null, escape(displayName));
		sb.append("END:VCARD").append(CRLF);
		return sb.toString();
	}

	/**
	 * Returns the contact's DISPLAY_NAME, or null when the query returns null or finds no row.
	 */
	private String contactName(long contactId) {
		Cursor c = mResolver.query(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId)),
				new String[] { Contacts.DISPLAY_NAME }, null, null, null);
		try {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		} finally {
			if (c != null)
				c.close();
		}
	}

	// A custom type (0) with a label is written as X-<label>.
	private static String typeParam(int type, String label, String types) {
		// With type 0 and a label, the label is written as X-<label>, with ; : , and " replaced by
		// spaces so they cannot break the parameter syntax. For example, type 0 with "Boat" gives
		// "TYPE=X-Boat". Type 0 with an empty label falls back to the mapped types.
		return "TYPE=" + (type == 0 && !TextUtils.isEmpty(label) ? "X-" + label.replaceAll("[;:,\"]", " ") : types);
	}

	private static void line(StringBuilder sb, String name, String params, String value) {
		// Skips empty values and values made only of separators. For example, an N whose parts are
		// all empty becomes ";;;;" and no line is written.
		if (TextUtils.isEmpty(value) || value.replace(";", "").length() == 0)
			return;
		sb.append(name);
		if (params != null)
			sb.append(';').append(params);
		sb.append(':').append(value).append(CRLF);
	}

	/**
	 * A missing column gives null instead of an exception, and escape then turns that null into
	 * "".
	 */
	private static String get(Cursor c, String column) {
		int index = c.getColumnIndex(column);
		return index < 0 ? null : c.getString(index);
	}

	private static String escape(String value) {
		if (value == null)
			return "";
		// Backslashes are escaped first so the backslashes added by the later replacements are not
		// doubled. CRLF is replaced before a bare LF so that it becomes a single \n. For example,
		// "a;b,c" becomes "a\;b\,c".
		return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
	}
}
