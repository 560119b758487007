/*
 * Helpers for the Android contacts provider: checking that a contact exists, loading raw contacts
 * and their data rows, removing duplicate rows, picking out rows of one MIME type, and turning
 * rows into styled display text. Every provider query is preceded by a READ_CONTACTS check, and a
 * missing permission yields false, null or an empty list. Two cursor iterators build
 * ParcelableEntity objects, one per raw contact with its data rows attached as sub-values and one
 * flat entity per data row. Static tables built at class load map the five supported MIME types
 * (phone, email, postal, website, event) to type codes, label strings and keyboard input flags.
 * getAllData output can be passed through filterDuplicateData and filterAllData, and the resulting
 * single-type list suits formatListOfValues, which takes its MIME type from the first entry.
 */
package com.gardaza.provider.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import com.gardaza.R;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.PICursorEntityIterator;
import com.gardaza.contract.shared.PIDatabaseUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class PIContactsContractUtils {

    /**
     * Returns true only when the contact row with this id can be read. It queries
     * Contacts.CONTENT_URI/id for the _ID column alone and reports whether the cursor has a first
     * row. Without READ_CONTACTS, or when the resolver returns a null cursor, the result is false.
     */
    public static boolean checkContact(final Context context, final long id) {
        boolean ret = false;

        if (!BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
            return ret;
        }

        GardaZaLog.logDebug("PIA3", "PIContactsContractUtils.checkContact() START");

        ContentResolver cr = context.getContentResolver();
        Uri uri = Contacts.CONTENT_URI;
        // The id becomes the last path segment, so the provider selects the single contact and no
        // selection clause is needed.
        uri = Uri.withAppendedPath(uri, String.valueOf(id));
        String[] projection = new String[] { Contacts._ID };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);

        if (cursor != null) {
            ret = cursor.moveToFirst();
            cursor.close();
        }

        GardaZaLog.logDebug("PIA3", "PIContactsContractUtils.checkContact() END");
        return ret;
    }

    /**
     * Loads every Data row that belongs to any of the given raw contacts, as one ContentValues per
     * row, in cursor order. Each entry holds the row's _id, MIMETYPE and DATA1 to DATA14, as
     * copied by PIContactDataEntity. Without READ_CONTACTS, or when the query returns a null
     * cursor, the list is empty.
     */
    public static ArrayList<ContentValues> getAllData(final Context context, final ArrayList<Long> rawContactIds) {
        ArrayList<ContentValues> ret = new ArrayList<ContentValues>();

        if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
            StringBuffer ids = new StringBuffer();
            // Joins the ids with commas, so [5, 9] becomes "5,9" and the selection reads
            // "raw_contact_id IN (5,9)".
            for (Long id : rawContactIds) {
                if (ids.length() != 0) {
                    ids.append(",");
                }
                ids.append(id);
            }
            Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, null, "raw_contact_id IN (" + ids.toString() + ")", null, null);
            if (cursor != null) {
                ParcelableEntityIterator iter = PIContactDataEntity.newEntityIterator(cursor);
                ParcelableEntity entity;
                while (iter.hasNext()) {
                    entity = iter.next();
                    // Only the flat column values are kept; the entity wrapper is dropped and the
                    // iterator is closed once all rows are read.
                    ret.add(entity.getEntityValues());
                }
                iter.close();
            }
        }
        return ret;
    }

    /**
     * Removes, in place, each row whose MIMETYPE, DATA1 and DATA2 all equal those of an earlier
     * row, so the first occurrence of each is kept. For [A, B, A2] with A2 matching A, count1
     * starts at 2, compares A2 with B (no match) and then with A (match), and removes index 2.
     * Rows that differ only in DATA3 or any later column still count as duplicates.
     */
    public static void filterDuplicateData(ArrayList<ContentValues> allData) {
        String type1, type2;
        String value1, value2;
        String label1, label2;
        ContentValues cv1, cv2;
        int count1;
        int count2;

        // Filter duplicate entries
        count1 = allData.size() - 1;
        // Walking from the end is what makes removal safe: deleting index count1 shifts only later
        // entries, and those have already been visited.
        while (count1 >= 0) {
            cv1 = allData.get(count1);
            count2 = count1 - 1;
            while (count2 >= 0) {
                cv2 = allData.get(count2);
                // Only the later row's values go through Utils.notNull. The earlier row's values
                // are passed to equals, and equals returns false for a null argument, so a null
                // there never matches.
                type1 = Utils.notNull(cv1.getAsString(Data.MIMETYPE));
                type2 = cv2.getAsString(Data.MIMETYPE);
                if (type1.equals(type2)) {
                    value1 = Utils.notNull(cv1.getAsString(Data.DATA1));
                    value2 = cv2.getAsString(Data.DATA1);
                    if (value1.equals(value2)) {
                        label1 = Utils.notNull(cv1.getAsString(Data.DATA2));
                        label2 = cv2.getAsString(Data.DATA2);
                        if (label1.equals(label2)) {
                            // After the row is removed, the break stops further comparisons for
                            // it; count1 then drops to the previous index, which still holds an
                            // unvisited row.
                            allData.remove(count1);
                            break;
                        }
                    }
                }
                count2--;
            }
            count1--;
        }
    }

    /**
     * Picks the raw contact's display name by the "displayOrder" preference: 0 gives
     * DISPLAY_NAME_PRIMARY, and any other value gives DISPLAY_NAME_ALTERNATIVE. The result is null
     * when the chosen column is absent from cv, for example when getRawContact was given a
     * projection without it.
     */
    public static String getPreferredName(final Context context, final ContentValues cv) {
        String ret;
        Prefs prefs = Prefs.getInstance(context);

        if (prefs.getInt("displayOrder") == 0) {
            ret = cv.getAsString(RawContacts.DISPLAY_NAME_PRIMARY);
        } else {
            ret = cv.getAsString(RawContacts.DISPLAY_NAME_ALTERNATIVE);
        }

        return ret;
    }

    /**
     * Returns a new list holding, in order, the entries whose MIMETYPE equals mimetypeOnly. The
     * entries are the same objects, not copies. Every entry must carry a MIMETYPE, because equals
     * is called on the value read from it.
     */
    public static ArrayList<ContentValues> filterAllData(final ArrayList<ContentValues> allData, final String mimetypeOnly) {
        ArrayList<ContentValues> ret = new ArrayList<ContentValues>();

        for (ContentValues cv : allData) {
            if (cv.getAsString(Data.MIMETYPE).equals(mimetypeOnly)) {
                ret.add(cv);
            }
        }

        return ret;
    }

    /**
     * Type codes offered for each MIME type, in display order. The list at each index pairs with
     * the label at the same index in sOnlyDataValues, so both tables must keep the same keys,
     * lengths and order.
     */
    final static HashMap<String, ArrayList<Integer>> sOnlyDataTypes = new HashMap<String, ArrayList<Integer>>();
    static {
        sOnlyDataTypes.put(Phone.CONTENT_ITEM_TYPE, makeArray(new int[] { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK,
                                                                              Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CUSTOM }));
        sOnlyDataTypes.put(Email.CONTENT_ITEM_TYPE, makeArray(new int[] { Email.TYPE_HOME, Email.TYPE_MOBILE, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_CUSTOM }));
        sOnlyDataTypes.put(StructuredPostal.CONTENT_ITEM_TYPE, makeArray(new int[] { StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_CUSTOM }));
        sOnlyDataTypes.put(Website.CONTENT_ITEM_TYPE, makeArray(new int[] { Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE, Website.TYPE_HOME, Website.TYPE_WORK, Website.TYPE_FTP,
                                                                             Website.TYPE_OTHER, Website.TYPE_CUSTOM }));
        sOnlyDataTypes.put(Event.CONTENT_ITEM_TYPE, makeArray(new int[] { Event.TYPE_BIRTHDAY, Event.TYPE_ANNIVERSARY, Event.TYPE_OTHER, Event.TYPE_CUSTOM }));
    }
    /**
     * Label string resources that line up index by index with sOnlyDataTypes. For phones, index 1
     * is TYPE_MOBILE in one table and label_type_mobile in the other.
     */
    final static HashMap<String, ArrayList<Integer>> sOnlyDataValues = new HashMap<String, ArrayList<Integer>>();
    static {
        sOnlyDataValues.put(Phone.CONTENT_ITEM_TYPE, makeArray(new int[] { R.string.label_type_home, R.string.label_type_mobile, R.string.label_type_work, R.string.label_type_fax_work, R.string.label_type_fax_home,
                                                                               R.string.label_type_pager, R.string.label_type_other, R.string.label_type_custom }));
        sOnlyDataValues.put(Email.CONTENT_ITEM_TYPE, makeArray(new int[] { R.string.label_type_home, R.string.label_type_mobile, R.string.label_type_work, R.string.label_type_other, R.string.label_type_custom }));
        sOnlyDataValues.put(StructuredPostal.CONTENT_ITEM_TYPE, makeArray(new int[] { R.string.label_type_home, R.string.label_type_work, R.string.label_type_other, R.string.label_type_custom }));
        sOnlyDataValues.put(Website.CONTENT_ITEM_TYPE, makeArray(new int[] { R.string.label_type_homepage, R.string.label_type_blog, R.string.label_type_profile, R.string.label_type_home, R.string.label_type_work,
                                                                               R.string.label_type_ftp, R.string.label_type_other, R.string.label_type_custom }));
        sOnlyDataValues.put(Event.CONTENT_ITEM_TYPE, makeArray(new int[] { R.string.label_type_birthday, R.string.label_type_anniversary, R.string.label_type_other, R.string.label_type_custom }));
    }

    private static ArrayList<Integer> makeArray(int[] ids) {
        ArrayList<Integer> ret = new ArrayList<Integer>();

        for (int id : ids) {
            ret.add(id);
        }

        return ret;
    }

    /**
     * Zips two parallel lists into a code-to-label map, driven by the length of types. A values
     * list shorter than types would throw IndexOutOfBoundsException while the class loads.
     */
    private static HashMap<Integer, Integer> makeMap(ArrayList<Integer> types, ArrayList<Integer> values) {
        HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();

        for (int ii = 0; ii < types.size(); ++ii) {
            ret.put(types.get(ii), values.get(ii));
        }
        return ret;
    }

    /**
     * Lookup from MIME type to a map from type code to label resource, derived from the two
     * parallel tables above. Static initializers run in source order, and this block must stay
     * below both of them; placed earlier, it would iterate an empty key set and stay empty.
     */
    final static HashMap<String, HashMap<Integer, Integer>> sDataTypes = new HashMap<String, HashMap<Integer, Integer>>();
    static {
        for (String mimetype : sOnlyDataTypes.keySet()) {
            sDataTypes.put(mimetype, makeMap(sOnlyDataTypes.get(mimetype), sOnlyDataValues.get(mimetype)));
        }
    }

    /**
     * InputType flags for the editor of each MIME type. Postal addresses also get the multi-line
     * flag, and events use plain text.
     */
    final static HashMap<String, Integer> sDataInputFlags = new HashMap<String, Integer>();
    static {
        sDataInputFlags.put(Phone.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_PHONE);
        sDataInputFlags.put(Email.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        sDataInputFlags.put(StructuredPostal.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        sDataInputFlags.put(Website.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        sDataInputFlags.put(Event.CONTENT_ITEM_TYPE, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Callers must pass one of the five MIME types in sDataInputFlags. For any other key the map
     * returns null, and unboxing it to int throws NullPointerException.
     */
    public static int getInputFlags(final String mimetype) {
        return sDataInputFlags.get(mimetype);
    }

    /**
     * Returns the localized labels for a MIME type, in the same order as getAllTypeIds, so a
     * position chosen in one can be read from the other. For a MIME type without a table, a single
     * "other" label is returned, while getAllTypeIds returns null for the same key.
     */
    public static CharSequence[] getAllTypes(final Context context, final String mimetype) {
        CharSequence[] ret;

        if (sOnlyDataValues.containsKey(mimetype)) {
            ret = UtilsText.getStringArray(context, sOnlyDataValues.get(mimetype));
        } else {
            ret = UtilsText.getStringArray(context, new int[] { R.string.label_type_other });
        }

        return ret;
    }

    /**
     * Returns the shared static list itself rather than a copy, so changing it would also change
     * what every later caller sees. Returns null for a MIME type outside the table. The context
     * parameter is not used.
     */
    public static Collection<Integer> getAllTypeIds(Context context, String mimetype) {
        Collection<Integer> ret = null;

        if (sOnlyDataTypes.containsKey(mimetype)) {
            ret = sOnlyDataTypes.get(mimetype);
        }
        return ret;
    }

    /**
     * Maps a type code to its label resource for the given MIME type. It returns 0 when either the
     * MIME type or the code is unknown, and callers treat 0 as "no fixed label".
     */
    public static final int dataTypeToStringId(String mimeType, int type) {
        int resId = 0;
        if (sDataTypes.containsKey(mimeType)) {
            HashMap<Integer, Integer> mapping = sDataTypes.get(mimeType);
            if (mapping.containsKey(type)) {
                resId = mapping.get(type).intValue();
            }
        }
        return resId;
    }

    /**
     * Builds the label shown next to a data value. A known, non-custom DATA2 code gives its fixed
     * label; for a phone with TYPE_WORK, that is label_type_work. Otherwise DATA3, the free-text
     * label, is used when it is non-empty, and the generic custom label when it is empty. A
     * missing or unreadable DATA2 falls back to the "other" label.
     */
    public static final String dataTypeToString(final Context context, final String mimetype, final ContentValues cv) {
        String ret;
        int id;

        try {
            // If DATA2 is absent or can't be read as an integer, getAsInteger returns null and
            // unboxing it throws; the catch below turns that into the "other" label.
            final int type = cv.getAsInteger(Data.DATA2);
            id = dataTypeToStringId(mimetype, type);
            // TYPE_CUSTOM is 0 in every ContactsContract kind, so comparing against the postal
            // constant also catches custom phone, email, website and event types, which go to the
            // DATA3 branch.
            if (id != 0 && type != StructuredPostal.TYPE_CUSTOM) {
                ret = context.getString(id);
            } else {
                String label = cv.getAsString(Data.DATA3);
                if (TextUtils.isEmpty(label)) {
                    ret = context.getString(R.string.label_type_custom);
                } else {
                    ret = label;
                }
            }
        } catch (Exception ex) {
            ret = context.getString(R.string.label_type_other);
        }

        return ret;
    }

    /**
     * Appends one row to sb as the upper-cased type label, shown at 75% size, then a newline and
     * the DATA1 value; for example "MOBILE" on one line with the number below it. Text already in
     * sb is left unchanged.
     */
    public static void formatValue(final Context context, final SpannableStringBuilder sb, final ContentValues cv) {
        String mimetype;
        String value;
        String type;
        int start;
        int end;

        mimetype = cv.getAsString(Data.MIMETYPE);
        start = sb.length();
        type = dataTypeToString(context, mimetype, cv);
        sb.append(type.toUpperCase());
        end = sb.length();
        // SPAN_INCLUSIVE_EXCLUSIVE keeps the span from growing at its end, so the newline and
        // value appended next keep normal size.
        sb.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        value = cv.getAsString(Data.DATA1);
        sb.append(value);
    }

    /**
     * Joins a list of same-kind rows into one styled text; the MIME type is read from the first
     * entry only and applied to every entry. Group memberships become distinct group titles
     * separated by ", ". Other kinds become one line per row, such as the number followed by a
     * small "MOBILE" label. Returns null for a null or empty list.
     */
    public static CharSequence formatListOfValues(final Context context, ArrayList<ContentValues> values) {
        if (values == null || values.size() == 0) {
            return null;
        }

        String mimetype = null;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        ArrayList<Long> usedGroups = new ArrayList<Long>();
        for (ContentValues cv : values) {
            if (mimetype == null) {
                mimetype = cv.getAsString(Data.MIMETYPE);
            }
            if (mimetype.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
                try {
                    // DATA1 of a membership row holds the group's row id. If it is missing,
                    // unboxing throws and the empty catch skips the entry.
                    long id = cv.getAsLong(GroupMembership.DATA1);
                    if (!usedGroups.contains(id)) {
                        if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
                            ContentResolver cr = context.getContentResolver();
                            Uri uri = Groups.CONTENT_URI;
                            uri = Uri.withAppendedPath(uri, id + "");
                            String[] projection = new String[] { Groups.TITLE };
                            String selection = null;
                            String[] selectionArgs = null;
                            String sortOrder = null;
                            Cursor cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    if (sb.length() != 0) {
                                        sb.append(", ");
                                    }
                                    sb.append(cursor.getString(0));
                                }
                                cursor.close();
                            }
                        }
                        // The id is recorded even when the permission is missing or no group row
                        // was found, so a repeated id is neither looked up nor shown again.
                        usedGroups.add(id);
                    }
                } catch (Exception ex) {
                }
            } else {
                // Unlike formatValue, the value comes first and the shrunken label follows it on
                // the same line, and rows are separated by newlines.
                if (sb.length() != 0) {
                    sb.append("\n");
                }
                sb.append(cv.getAsString(Data.DATA1));
                sb.append(" ");
                int start = sb.length();
                String type = dataTypeToString(context, mimetype, cv);
                sb.append(type.toUpperCase());
                int end = sb.length();
                sb.setSpan(new RelativeSizeSpan(0.75f), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /**
     * Loads one raw contact by id, together with all of its Data rows as sub-values. Returns null
     * without READ_CONTACTS. The lookup is done by PIContractUtils.getEntity, given an iterator
     * factory that attaches the data rows.
     */
    public static ParcelableEntity getRawContact(final Context ctx, String[] projection, final long personId) {
        ParcelableEntity ret;

        if (!BaseActivity.hasPermission(ctx, new String[] { Manifest.permission.READ_CONTACTS })) {
            return null;
        }

        // The default projection lists exactly the columns the raw-contact iterator copies, so
        // nothing it reads is left out.
        if (projection == null) {
            projection = new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.DISPLAY_NAME_PRIMARY,
                    RawContacts.DISPLAY_NAME_ALTERNATIVE, RawContacts.STARRED };
        }
        // The factory captures ctx and hands the iterator a resolver, which it needs to query each
        // raw contact's Data rows.
        ret = PIContractUtils.getEntity(ctx, RawContacts.CONTENT_URI, projection, personId, new PIContractUtils.IteratorCreator() {
            @Override
            public ParcelableEntityIterator create(Cursor cursor) {
                return PIRawContactEntity.newEntityIterator(cursor, ctx.getContentResolver());
            }
        });
        return ret;
    }

    public static final class PIRawContactEntity {
        private PIRawContactEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(final Cursor cursor, final ContentResolver resolver) {
            return new EntityIteratorImpl(cursor, resolver);
        }

        /**
         * Turns each RawContacts cursor row into an entity whose values are the raw contact's
         * columns and whose sub-values are its Data rows. When mResolver is null, the entities
         * have no sub-values.
         */
        private static class EntityIteratorImpl extends PICursorEntityIterator {
            ContentResolver mResolver;

            public EntityIteratorImpl(final Cursor cursor, final ContentResolver resolver) {
                super(cursor);
                mResolver = resolver;
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // Only _ID is required: getColumnIndexOrThrow throws IllegalArgumentException if
                // the projection omits it, and that id drives the Data query below.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(RawContacts._ID));
                ContentValues cv = new ContentValues();
                cv.put(RawContacts._ID, id);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.ACCOUNT_NAME);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.ACCOUNT_TYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.DISPLAY_NAME_PRIMARY);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, RawContacts.DISPLAY_NAME_ALTERNATIVE);
                PIDatabaseUtils.cursorIntToContentValuesIfPresent(cursor, cv, RawContacts.STARRED);
                ParcelableEntity entity = new ParcelableEntity(cv);
                if (mResolver != null) {
                    ContentValues value;
                    Cursor dataCursor = null;
                    if (BaseActivity.hasPermission(null, new String[] { Manifest.permission.READ_CONTACTS })) {
                        // The selection is built by string concatenation, which needs no quoting
                        // here because id is a long.
                        dataCursor = mResolver.query(Data.CONTENT_URI, null, RawContacts.Data.RAW_CONTACT_ID + "=" + id, null, null);
                    }
                    if (dataCursor != null) {
                        if (dataCursor.moveToFirst()) {
                            do {
                                value = new ContentValues();
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data._ID);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.MIMETYPE);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA1);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA2);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA3);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA4);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA5);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA6);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA7);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA8);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA9);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA10);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA11);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA12);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA13);
                                PIDatabaseUtils.cursorStringToContentValuesIfPresent(dataCursor, value, Data.DATA14);
                                // A failure while copying the DATA15 blob is swallowed, so the row
                                // is still attached, just without that column.
                                try {
                                    PIDatabaseUtils.cursorBlobToContentValuesIfPresent(dataCursor, value, Data.DATA15);
                                } catch (Exception ex) {
                                }
                                // Each data row is tagged with Data.CONTENT_URI, so code that uses
                                // the sub-values can tell which table a row belongs to.
                                entity.getSubValues().add(new Entity.NamedContentValues(Data.CONTENT_URI, value));
                            } while (dataCursor.moveToNext());
                        }
                        dataCursor.close();
                    }
                }
                // Moves the shared cursor past this raw contact, so the next call reads the
                // following row; removing this would hand back the same row again.
                cursor.moveToNext();
                return entity;
            }
        }
    }

    /**
     * Flat variant used by getAllData: one entity per Data row, with no sub-values and no DATA15
     * column.
     */
    public static final class PIContactDataEntity {
        private PIContactDataEntity() {
        }

        public static ParcelableEntityIterator newEntityIterator(final Cursor cursor) {
            return new ParcelableEntityIteratorImpl(cursor);
        }

        private static class ParcelableEntityIteratorImpl extends PICursorEntityIterator {
            public ParcelableEntityIteratorImpl(final Cursor cursor) {
                super(cursor);
            }

            @Override
            public ParcelableEntity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // Reading RawContacts._ID works on a Data cursor because both constants name the
                // "_id" column; on a Data cursor, this is the data row's own id.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(RawContacts._ID));
                ContentValues cv = new ContentValues();
                cv.put(RawContacts._ID, id);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.MIMETYPE);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA1);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA2);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA3);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA4);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA5);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA6);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA7);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA8);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA9);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA10);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA11);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA12);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA13);
                PIDatabaseUtils.cursorStringToContentValuesIfPresent(cursor, cv, Data.DATA14);
                ParcelableEntity entity = new ParcelableEntity(cv);
                // As in the raw-contact iterator, the cursor is advanced before returning so each
                // call moves to the next data row.
                cursor.moveToNext();
                return entity;
            }
        }
    }
}
