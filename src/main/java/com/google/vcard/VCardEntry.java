/*
 * Collects the properties of one parsed vCard and keeps them as contacts-provider data rows.
 * addProperty is called once per property: FN and N are kept aside, TITLE joins an existing
 * organisation row, and other known properties each add a ContentValues row with a mimetype, a
 * value and, where needed, a type. part and join turn empty components into null and drop them
 * from joined text. getDisplayName picks a name from FN, then N, then the first row that carries a
 * usable value. createEntity writes that name and copies of every row into the entity.
 */
package com.google.vcard;

import android.content.ContentValues;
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

import com.gardaza.contract.shared.ParcelableEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One contact read from a vCard. Its properties are kept as contacts-provider data rows
 * (mimetype + data columns), the form the contact screens read.
 */
public class VCardEntry {
	/**
	 * The last FN seen; a later FN replaces an earlier one.
	 */
	private String mFormattedName;
	/**
	 * The last N row seen, kept out of mRows because createEntity always adds a name row of its
	 * own.
	 */
	private ContentValues mName;
	/**
	 * Data rows in the order their properties were read; getDisplayName's fallback depends on this
	 * order.
	 */
	private final ArrayList<ContentValues> mRows = new ArrayList<ContentValues>();

	/**
	 * values must hold at least one element, because values.get(0) is read before the property
	 * name is checked.
	 */
	void addProperty(String name, Map<String, List<String>> params, List<String> values) {
		// Without a TYPE parameter the list is empty, so every contains check below is false and
		// the OTHER types are chosen.
		List<String> types = params.containsKey("TYPE") ? params.get("TYPE") : Collections.<String>emptyList();
		String value = values.get(0);
		ContentValues cv = new ContentValues();
		if (name.equals("FN")) {
			mFormattedName = value;
			return;
		} else if (name.equals("N")) {
			cv.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			cv.put(StructuredName.FAMILY_NAME, part(values, 0));
			cv.put(StructuredName.GIVEN_NAME, part(values, 1));
			cv.put(StructuredName.MIDDLE_NAME, part(values, 2));
			cv.put(StructuredName.PREFIX, part(values, 3));
			cv.put(StructuredName.SUFFIX, part(values, 4));
			mName = cv;
			return;
		} else if (name.equals("TEL")) {
			cv.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			cv.put(Phone.NUMBER, value);
			// Order matters: CELL is checked first, so "WORK,CELL" gives TYPE_MOBILE. FAX with
			// WORK gives TYPE_FAX_WORK and FAX alone gives TYPE_FAX_HOME; for example, "HOME,FAX"
			// gives TYPE_FAX_HOME.
			int type = types.contains("CELL") ? Phone.TYPE_MOBILE
					: types.contains("FAX") ? (types.contains("WORK") ? Phone.TYPE_FAX_WORK : Phone.TYPE_FAX_HOME)
					: types.contains("PAGER") ? Phone.TYPE_PAGER
					: types.contains("WORK") ? Phone.TYPE_WORK
					: types.contains("HOME") ? Phone.TYPE_HOME
					: types.contains("MAIN") ? Phone.TYPE_MAIN : Phone.TYPE_OTHER;
			putType(cv, types, type);
		} else if (name.equals("EMAIL")) {
			cv.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			cv.put(Email.DATA, value);
			// HOME is checked before WORK, so an e-mail tagged with both is stored as home.
			putType(cv, types, types.contains("HOME") ? Email.TYPE_HOME : types.contains("WORK") ? Email.TYPE_WORK
					: types.contains("CELL") ? Email.TYPE_MOBILE : Email.TYPE_OTHER);
		} else if (name.equals("ADR")) {
			cv.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
			cv.put(StructuredPostal.POBOX, part(values, 0));
			// The extended and street components are joined with a space: ";Apt 4;1 Main St;..."
			// gives the street "Apt 4 1 Main St".
			cv.put(StructuredPostal.STREET, join(" ", part(values, 1), part(values, 2)));
			cv.put(StructuredPostal.CITY, part(values, 3));
			cv.put(StructuredPostal.REGION, part(values, 4));
			cv.put(StructuredPostal.POSTCODE, part(values, 5));
			cv.put(StructuredPostal.COUNTRY, part(values, 6));
			// The formatted address puts pobox, street, "city region postcode" and country on
			// separate lines, dropping empty parts. For example, ["", "", "1 Main St", "Town", "",
			// "12345", "Land"] gives "1 Main St\nTown 12345\nLand".
			cv.put(StructuredPostal.FORMATTED_ADDRESS, join("\n", cv.getAsString(StructuredPostal.POBOX),
					cv.getAsString(StructuredPostal.STREET),
					join(" ", part(values, 3), part(values, 4), part(values, 5)), part(values, 6)));
			putType(cv, types, types.contains("HOME") ? StructuredPostal.TYPE_HOME
					: types.contains("WORK") ? StructuredPostal.TYPE_WORK : StructuredPostal.TYPE_OTHER);
		} else if (name.equals("ORG")) {
			cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			cv.put(Organization.COMPANY, part(values, 0));
			cv.put(Organization.DEPARTMENT, part(values, 1));
			// Every organisation row is stored with the work type.
			cv.put(Organization.TYPE, Organization.TYPE_WORK);
		} else if (name.equals("TITLE")) {
			// The title belongs to the organisation row when there is one.
			for (ContentValues row : mRows) {
				if (Organization.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
					row.put(Organization.TITLE, value);
					return;
				}
			}
			cv.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			cv.put(Organization.TITLE, value);
			cv.put(Organization.TYPE, Organization.TYPE_WORK);
		} else if (name.equals("NOTE")) {
			cv.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);
			cv.put(Note.NOTE, value);
		} else if (name.equals("URL")) {
			cv.put(Data.MIMETYPE, Website.CONTENT_ITEM_TYPE);
			cv.put(Website.URL, value);
			cv.put(Website.TYPE, Website.TYPE_OTHER);
		} else if (name.equals("NICKNAME")) {
			cv.put(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
			cv.put(Nickname.NAME, value);
		} else if (name.equals("BDAY")) {
			cv.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
			cv.put(Event.START_DATE, value);
			cv.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		} else {
			// Unknown properties are dropped without a row.
			return;
		}
		mRows.add(cv);
	}

	// A type written as "X-<label>" is a custom type with that label.
	private static void putType(ContentValues cv, List<String> types, int type) {
		// The first type starting with "X-" wins: "X-Boat" stores type 0 with label "Boat", which
		// is the form the composer's typeParam writes. With no such type, the mapped type is
		// stored.
		for (String t : types) {
			if (t.startsWith("X-")) {
				cv.put(Data.DATA2, 0);
				cv.put(Data.DATA3, t.substring(2));
				return;
			}
		}
		cv.put(Data.DATA2, type);
	}

	private static String part(List<String> values, int index) {
		// An index past the end or an empty component gives null, so later puts store null instead
		// of "".
		return index < values.size() && values.get(index).length() > 0 ? values.get(index) : null;
	}

	/**
	 * Skips null and empty parts and returns null when nothing is left. For example, join(" ",
	 * null, "Ann", "") gives "Ann".
	 */
	private static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			if (!TextUtils.isEmpty(p)) {
				if (sb.length() > 0)
					sb.append(separator);
				sb.append(p);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * FN when given, else the name parts, else the company, a nickname, an e-mail or a phone.
	 */
	public String getDisplayName() {
		if (!TextUtils.isEmpty(mFormattedName))
			return mFormattedName;
		if (mName != null) {
			// The name parts are joined as prefix given middle family suffix, e.g. "Dr Ann Lee";
			// it is null when all parts are empty.
			String name = join(" ", mName.getAsString(StructuredName.PREFIX), mName.getAsString(StructuredName.GIVEN_NAME),
					mName.getAsString(StructuredName.MIDDLE_NAME), mName.getAsString(StructuredName.FAMILY_NAME),
					mName.getAsString(StructuredName.SUFFIX));
			if (name != null)
				return name;
		}
		// The first organisation, nickname, e-mail or phone row, in reading order, with a
		// non-empty DATA1 wins. An organisation row holding only a title has no DATA1 and is
		// skipped.
		for (ContentValues row : mRows) {
			String mime = row.getAsString(Data.MIMETYPE);
			if (Organization.CONTENT_ITEM_TYPE.equals(mime) || Nickname.CONTENT_ITEM_TYPE.equals(mime)
					|| Email.CONTENT_ITEM_TYPE.equals(mime) || Phone.CONTENT_ITEM_TYPE.equals(mime)) {
				if (!TextUtils.isEmpty(row.getAsString(Data.DATA1)))
					return row.getAsString(Data.DATA1);
			}
		}
		return null;
	}

	/**
	 * Puts the display name into the entity's values and the name, phones, e-mails, addresses
	 * and the other properties as data rows under {@link Data#CONTENT_URI}.
	 */
	public void createEntity(ParcelableEntity entity) {
		// The display name is worked out once and used both for the entity values and for the name
		// row.
		String displayName = getDisplayName();
		entity.getEntityValues().put(Contacts.DISPLAY_NAME, displayName);
		// A copy is made so that mName is never changed. A name row is added even without an N
		// property, and then it holds only the display name.
		ContentValues name = mName != null ? new ContentValues(mName) : new ContentValues();
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.DISPLAY_NAME, displayName);
		entity.addSubValue(Data.CONTENT_URI, name);
		// Each row is added as a copy, so the entity and this entry do not share ContentValues
		// objects.
		for (ContentValues row : mRows)
			entity.addSubValue(Data.CONTENT_URI, new ContentValues(row));
	}
}
