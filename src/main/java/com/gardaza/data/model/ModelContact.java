/*
 * Loads Android contacts through the contacts provider and wraps each row in a ModelContact; it
 * also builds id lookup maps for organizations, groups, accounts and names, and turns filter
 * choices into provider selection strings. Contact lists come from contactsQuery or the filter
 * URI, and the rows are turned into models by buildContactsFromCursor, which reads columns by the
 * fixed positions of CONTACT_PROJECTION. getRawContactIndex maps raw contact ids to contact ids,
 * and getOrgIndex and getGroupIndex use that map to group contact ids by company or group title.
 * Static caches hold the no-name label, the parsed account filter and the contact-to-account map,
 * and they last across calls. Every provider read first checks READ_CONTACTS; without it, a method
 * returns null or leaves its results empty.
 */
package com.gardaza.data.model;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.SparseArray;

import com.gardaza.R;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.data.model.ModelContactAccount.ContactAccountFilter;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ModelContact extends BaseModel {
	/**
	 * Column positions read by generateContactFromCursor; each one must match the index of its
	 * column in CONTACT_PROJECTION, so reordering either one breaks every loaded contact.
	 */
	private static final int PRJ_ID = 0;
	private static final int PRJ_FIRST_LAST_NAME = 1;
	private static final int PRJ_LAST_FIRST_NAME = 2;
	private static final int PRJ_STARRED = 3;
	private static final int PRJ_LAST_CONTACT = 4;
	private static final int PRJ_THUMBNAIL = 5;
	
	/**
	 * Any cursor given to buildContactsFromCursor must use this projection or one with the same
	 * column order.
	 */
	public static final String[] CONTACT_PROJECTION = new String[] {
		Contacts._ID, // 0
		Contacts.DISPLAY_NAME_PRIMARY, //1
		Contacts.DISPLAY_NAME_ALTERNATIVE, //2
		Contacts.STARRED, //3
		Contacts.LAST_TIME_CONTACTED, //4
		Contacts.PHOTO_THUMBNAIL_URI,
	};
	
	/**
	 * Label used for contacts with no display name, loaded once by buildContactsFromCursor and
	 * shared by all instances.
	 */
	static String mNoNameString;
	
	public String mFirstLast, mLastFirst;
	public boolean mStarred;
	public long mLastContact;
	public String mThumbnail;
	
	public String getFirstLastName() { return mFirstLast; }
	public String getLastFirstName() { return mLastFirst; }
	public boolean isStarred() { return mStarred; }
	
	/**
	 * Returns a sort key for a contact, caching it in map by id so that later calls return the
	 * stored value without parsing again. An empty w_name is returned as it is and is not cached.
	 */
	public static String getSortName(long id, HashMap<Long,String> map, String w_name) {
		String name = w_name;
		if (map.containsKey(id)) {
			return map.get(id);
		}
		if (TextUtils.isEmpty(name))
			return w_name;

		final String[] titles = { "Dr", "Ms", "Miss", "Mrs", "Mr", "Master", "Rev", "Fr", 
				"Atty", "Prof", "Hon", "Pres", "Gov", "Coach", "Ofc", "Esc", "Herr", "Frau"};
		
		// Strip a leading title followed by a space or a dot
		for (String title : titles) {
			// A title only matches when a space or dot follows it, so "Drake" keeps its "Dr" and
			// "Mrs Smith" does not match "Mr". For "Mr. Smith" the dot is removed with the title,
			// and trim leaves "Smith".
			if (name.startsWith(title) && name.length() > title.length()) {
				char c = name.charAt(title.length());
				if (c == ' ' || c == '.') {
					name = name.substring(title.length()+1);
					break;
				}
			}
		}

		name = name.trim();
		
		map.put(id, name);
		return name;
	}
	
	@Override
	public String getUniqueId() { return String.valueOf(mId); }
	
	// Do not allow default constructor. Use load functions.
	private ModelContact() {}
	/**
	 * Returns the contact with the given id, or null when the permission is missing or no row
	 * matches.
	 */
	public static BaseModel loadContact(Context context, long id) {
		Cursor cursor = null;
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }) ) {
			try {
				GardaZaLog.logDebug("PIA3", "ModelContact.loadContact() START");
				// The id is a long inserted straight into the selection, so no selection arguments
				// are needed.
				cursor = context.getContentResolver().query(Contacts.CONTENT_URI, CONTACT_PROJECTION, Contacts._ID + "=" + id, null, null);
				buildContactsFromCursor(models, cursor, context);
				GardaZaLog.logDebug("PIA3", "ModelContact.loadContact() END");
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		
		if (models.size() > 0)
			return models.get(0);
		return null;
	}
	
	/**
	 * Maps each raw contact id to its aggregate contact id. getOrgIndex and getGroupIndex use it
	 * to turn raw ids into contact ids, and it is empty without permission.
	 */
	public static HashMap<Long,Long> getRawContactIndex(Context context) {
		HashMap<Long,Long> rawIds = new HashMap<Long,Long>();
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }) ) {
			Cursor rawCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.CONTACT_ID }, null, null, null);
			if (rawCursor != null) {
				if (rawCursor.moveToFirst()) {
					do {
						rawIds.put(rawCursor.getLong(0), rawCursor.getLong(1));
					} while (rawCursor.moveToNext());
				}
				rawCursor.close();
			}
		}
		return rawIds;
	}
	
	/**
	 * Groups contact ids by company name. A contact is added once for each organization data row,
	 * so one with several raw contacts at the same company appears several times in that list.
	 * Pass w_rawIds to reuse an index that is already built.
	 */
	public static HashMap<String,ArrayList<Long>> getOrgIndex(Context context, HashMap<Long,Long> w_rawIds) {
		HashMap<String,ArrayList<Long>> filterIds = new HashMap<String,ArrayList<Long>>();
		
		HashMap<Long,Long> rawIds = w_rawIds;
		if (rawIds == null)
			rawIds = getRawContactIndex(context);
		
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }) ) {
			Cursor organCursor = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID, Organization.COMPANY },
					Data.MIMETYPE + "=?", new String[] {Organization.CONTENT_ITEM_TYPE}, null);
			if (organCursor != null) {
				if (organCursor.moveToFirst()) {
					ArrayList<Long> ids ;
					do {
						long raw = organCursor.getLong(0);
						// Rows whose raw contact is not in the index are skipped, so the lookup
						// below never yields null.
						if (rawIds.containsKey(raw)) {
							String org = organCursor.getString(1);
							if (!TextUtils.isEmpty(org)) {
								if (filterIds.containsKey(org))
									ids = filterIds.get(org);
								else {
									ids = new ArrayList<Long>();
									filterIds.put(org, ids);
								}
								ids.add(rawIds.get(raw));
							}
						}
					} while (organCursor.moveToNext());
				}
				organCursor.close();
			}
		}
		
		return filterIds;
	}

	/**
	 * Groups contact ids by group title, using the title maps built by the private overload. Rows
	 * whose group cannot be resolved or has an empty title are left out.
	 */
	public static HashMap<String,ArrayList<Long>> getGroupIndex(Context context, HashMap<Long,Long> w_rawIds) {
		HashMap<String,ArrayList<Long>> filterIds = new HashMap<String,ArrayList<Long>>();
		
		HashMap<Long,Long> rawIds = w_rawIds;
		if (rawIds == null)
			rawIds = getRawContactIndex(context);
		
		HashMap<Long,String> groupIds = new HashMap<Long,String>();
		HashMap<String,String> groupSourceIds = new HashMap<String,String>();
		getGroupIndex(context, groupIds, groupSourceIds);
		
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }) ) {
			Cursor groupCursor = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID, GroupMembership.GROUP_ROW_ID, GroupMembership.GROUP_SOURCE_ID },
					Data.MIMETYPE + "=?", new String[] {GroupMembership.CONTENT_ITEM_TYPE}, null);
			if (groupCursor != null) {
				if (groupCursor.moveToFirst()) {
					ArrayList<Long> ids ;
					do {
						long raw = groupCursor.getLong(0);
						if (rawIds.containsKey(raw)) {
							String group = null;
							
							// Resolve by group row id first, and fall back to the group source id
							// only when that fails or the row id is null.
							if (!groupCursor.isNull(1)) {
								long gid = groupCursor.getLong(1);
								if (groupIds.containsKey(gid))
									group = groupIds.get(gid);
							}
							
							if (group == null && !groupCursor.isNull(2)) {
								String gsid = groupCursor.getString(2);
								if (groupSourceIds.containsKey(gsid))
									group = groupSourceIds.get(gsid);
							}
							
							if (!TextUtils.isEmpty(group)) {
								if (filterIds.containsKey(group))
									ids = filterIds.get(group);
								else {
									ids = new ArrayList<Long>();
									filterIds.put(group, ids);
								}
								ids.add(rawIds.get(raw));
							}
						}
					} while (groupCursor.moveToNext());
				}
				groupCursor.close();
			}
		}
		return filterIds;
	}
	
	/**
	 * Fills two lookups from groups that are not deleted: row id to title, and source id to title.
	 * Groups with empty titles are skipped, and a source id is stored only when it is non-empty.
	 */
	private static void getGroupIndex(Context context, HashMap<Long,String> groupIds, HashMap<String,String> groupSourceIds) {
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }) ) {
			Cursor groupCursor = context.getContentResolver().query(Groups.CONTENT_URI, new String[] { Groups._ID, Groups.SOURCE_ID, Groups.TITLE }, Groups.DELETED + "=0", null, null);
			if (groupCursor != null) {
				if (groupCursor.moveToFirst()) {
					do {
						String title = groupCursor.getString(2);
						if (TextUtils.isEmpty(title))
							continue;
						
						long gid = groupCursor.getLong(0);
						String gsid = groupCursor.getString(1);
						
						groupIds.put(gid, title);
						if (!TextUtils.isEmpty(gsid))
							groupSourceIds.put(gsid, title);
					} while (groupCursor.moveToNext());
				}
				groupCursor.close();
			}
		}
	}
	
	/**
	 * Loads the contacts matched by the filter's selection, narrowed by the account filter that
	 * contactsQuery adds. The cursor is closed even if building the models throws.
	 */
	public static void loadContacts(Context context, ArrayList<BaseModel> models, ContactFilter filter) {
		Cursor cursor = null;
		try {
			cursor = contactsQuery(context, CONTACT_PROJECTION, 0, 0, filter.getFilterSelection(), null, null);
			buildContactsFromCursor(models, cursor, context);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static void searchContacts(Context context, ArrayList<BaseModel> models, String filter, String sort_field) {
		Cursor cursor = null;
		try {
			String afilter = filter;
			// A query that starts with a digit gets "%" prepended, so "555" is sent to the filter
			// URI as "%555".
			if (afilter.length() > 0 && Character.isDigit(afilter.charAt(0)))
				afilter = "%" + afilter;
			final Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, afilter);

			Prefs prefs = Prefs.getInstance(context);
			// A displayOrder preference of 0 sorts by the primary display name. Any other value
			// sorts by the alternative name, case-insensitively either way.
			String name_field = (prefs.getInt("displayOrder") == 0) ? Contacts.DISPLAY_NAME : Contacts.DISPLAY_NAME_ALTERNATIVE;
			cursor = context.getContentResolver().query(uri, CONTACT_PROJECTION, null, null, name_field + " COLLATE NOCASE ASC");
			
			buildContactsFromCursor(models, cursor, context);

		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "Contact Search", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * The parsed account filter is cached together with the preference string it was built from,
	 * and it is rebuilt only when that string changes.
	 */
	static ContactAccountFilter mCachedFilter = new ContactAccountFilter(null);
	static String mCachedFilterSetting = null;
	/**
	 * Queries the contacts table with the caller's selection combined with the account filter from
	 * preferences. Returns null without permission, so callers must handle a null cursor.
	 */
	private static final Cursor contactsQuery(Context context, String[] projection, int w_filter_type, int w_filter_id, String w_filter_text, String[] w_filter_args, String w_order_by) {
		if (!BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }))
			return null;
		
		GardaZaLog.logDebug("PIA3", "ModelContact.contactsQuery() START");
		final ContentResolver resolver = context.getContentResolver();
		
		Prefs prefs = Prefs.getInstance(context);
		String filter_setting = prefs.getString("appContactAccountFilter");
		if (!Utils.equals(filter_setting, mCachedFilterSetting)) {
			mCachedFilterSetting = filter_setting;
			mCachedFilter = new ContactAccountFilter(filter_setting);
		}
		
		String filter = mCachedFilter.toFilterString(context);
		// With both parts present the result is "(caller) AND account". With only the account
		// part, that part is used alone, and with no account part the caller's text is used as it
		// is.
		if (filter != null) {
			if (!TextUtils.isEmpty(w_filter_text))
				filter = "(" + w_filter_text + ") AND " + filter;
		} else
			filter = w_filter_text;
		
		final Cursor cursor = resolver.query(Contacts.CONTENT_URI, projection, filter, w_filter_args, w_order_by);
		GardaZaLog.logDebug("PIA3", "ModelContact.contactsQuery() END");
		return cursor;
	}
	
	
	/**
	 * Shared map from contact id to its first usable account, filled by loadContactAccounts.
	 */
	private static HashMap<Long, Account> msContactAccounts = null;

	/**
	 * Returns the color set for the contact's account, or 0 if no account is known. The whole
	 * cache is reloaded whenever this contact's id is missing from it, so a new contact triggers a
	 * full raw-contact scan.
	 */
	public int getAccountColor(Context context) {
		if (msContactAccounts == null || !msContactAccounts.containsKey(mId)) {
			msContactAccounts = new HashMap<Long, Account>();
			loadContactAccounts(context, msContactAccounts, null);
		}
		
		int color = 0;
		if (msContactAccounts.containsKey(mId)) {
			Account account = msContactAccounts.get(mId);
			color = AccountColorPrefs.getInstance(context).getColor(account.name, account.type);
		}
		
		return color;
	}
	
	/**
	 * Fills accounts with one Account per contact id, taken from the first raw contact that has a
	 * non-empty name and type. Contacts already present in accounts keep their entry. When
	 * rawaccounts is given, it maps every raw contact id to its contact id, including rows skipped
	 * below.
	 */
	public static final void loadContactAccounts(Context context, HashMap<Long, Account> accounts, HashMap<Long, Long> rawaccounts) {
		final ContentResolver resolver = context.getContentResolver();
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
			Cursor cursor = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts._ID }, null, null, null);
			
			ArrayList<Account> all_accounts = new ArrayList<Account>();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						long id = cursor.getLong(0);
						if (rawaccounts != null)
							rawaccounts.put(cursor.getLong(3), id);
						if (accounts.containsKey(id))
							continue;
						
						String name = cursor.getString(1);
						String type = cursor.getString(2);
						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
							continue;

						// Contacts on the same name and type pair share one Account instance
						// through all_accounts.
						boolean add = true;
						for (Account account : all_accounts) {
							if (account.name.equals(name) && account.type.equals(type)) {
								add = false;
								accounts.put(id, account);
								break;
							}
						}
						
						if (add) {
							Account account = new Account(name, type);
							all_accounts.add(account);
							accounts.put(id, account);
						}
						
					} while (cursor.moveToNext());
				}
				
				cursor.close();
			}
		}
	}

	/**
	 * Maps contact ids to given and family names from structured-name rows, keeping only ids that
	 * are keys of rawIds. The first non-empty value seen for each id wins, so later rows never
	 * overwrite it.
	 */
	public static final void loadNameIndex(Context context, HashMap<Long,Long> rawIds, HashMap<Long,String> first_names, HashMap<Long,String> last_names) {
		final ContentResolver resolver = context.getContentResolver();
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
			Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME }, Data.MIMETYPE + "=?", new String[] {StructuredName.CONTENT_ITEM_TYPE}, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					if (rawIds.containsKey(id)) {
						if (!first_names.containsKey(id)) {
							String name = cursor.getString(1);
							if (!TextUtils.isEmpty(name))
								first_names.put(id, name);
						}
						if (!last_names.containsKey(id)) {
							String name = cursor.getString(2);
							if (!TextUtils.isEmpty(name))
								last_names.put(id, name);
						}
					}
				}
				cursor.close();
			}
		}
	}
	
	/**
	 * A contact list filter: a type plus string details, such as an organization name or group row
	 * ids. It is stored as text in the form "type" or "type:d1,d2".
	 */
	public static class ContactFilter {
		public static final int FILTER_ALL = 3;
		public static final int FILTER_STARRED = 4;
		public static final int FILTER_GROUP = 2;
		public static final int FILTER_ORG = 1;

		/**
		 * ALL_FILTERS, ALL_ICONS and ALL_LABELS are parallel arrays, so the icon and label for a
		 * type sit at the same index as that type.
		 */
		public static final int[] ALL_FILTERS = { FILTER_ALL, FILTER_STARRED, FILTER_GROUP, FILTER_ORG };
		
		public static final int[] ALL_ICONS = {
			R.drawable.icon_contact,
			R.drawable.icon_starred,
			R.drawable.icon_group,
			R.drawable.icon_org
		};
		
		public static final int[] ALL_LABELS = {
			R.string.label_filter_contact_all,
			R.string.label_filter_contact_starred,
			R.string.label_group,
			R.string.label_org
		};
		
		int mType;
		ArrayList<String> mDetails;
		
		public int getType() { return mType; }
		public ArrayList<String> getDetails() { return mDetails; }
		
		public ContactFilter(int type) {
			this(type, null);
		}
		
		public ContactFilter(int type, String details) {
			mType = type;
			mDetails = new ArrayList<String>();
			if (details != null)
				mDetails.add(details);
		}
		
		/**
		 * Parses the form written by toString, so "2:5,9" gives type 2 with details "5" and "9",
		 * and "3" gives type 3 with no details. A non-numeric type throws NumberFormatException
		 * from parseInt.
		 */
		public ContactFilter(String raw) {
			String[] parts = raw.split(":");
			mType = Integer.parseInt(parts[0]);
			mDetails = new ArrayList<String>();
			
			if (parts.length == 2 && parts[1] != null && parts[1].length() != 0) {
				for (String detail : parts[1].split(","))
					mDetails.add(detail);
			}
		}
		
		@Override
		public String toString() {
			if (mDetails.size() == 0)
				return Integer.toString(mType);
			return Integer.toString(mType) + ":" + TextUtils.join(",", mDetails);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ContactFilter))
				return false;
			
			ContactFilter filter = (ContactFilter) obj;
			return (filter.mType == mType && filter.mDetails.equals(mDetails));
		}
		
		public int getIcon() {
			return getIcon(mType);
		}
		
		/**
		 * Returns 0 for a type not in ALL_FILTERS.
		 */
		public static int getIcon(int w_type) {
			for (int i = 0; i < ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i] == w_type)
					return ALL_ICONS[i];
			}
			return 0;
		}
		
		/**
		 * Returns the localized label for the type, or null for an unknown type. For an
		 * organization or group with details, the name is appended: "Group: Family" in long form,
		 * or just "Family" when w_short is set.
		 */
		public String getDescription(Context context, boolean w_short) {
			for (int i = 0; i < ALL_FILTERS.length; i++) {
				if (ALL_FILTERS[i] != mType)
					continue;
				
				String d = context.getString(ALL_LABELS[i]);
				switch (mType) {
					case FILTER_ORG:
						if (mDetails != null && mDetails.size() > 0)
							d = ((w_short) ? "" : d + ": ") + mDetails.get(0);
						break;
					case FILTER_GROUP:
						if (mDetails != null && mDetails.size() > 0) {
							String id = mDetails.get(0);
							if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
								// The first detail is used as a group row id to look up the title.
								// If the lookup finds no row or permission is missing, only the
								// label is returned.
								Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(Groups.CONTENT_URI, id), new String[] {Groups.TITLE}, null, null, null);
								if (cursor != null) {
									if (cursor.moveToFirst())
										d = ((w_short) ? "" : d + ": ") + cursor.getString(0);
									cursor.close();
								}
							}
						}
						break;
				}
				return d;
			}
			return null;
		}
		
		public String getFilterSelection() {
			return getFilterSelection(mType, mDetails);
		}
		
		/**
		 * Builds a contacts-table selection. Organization filters match the first detail only,
		 * with single quotes doubled for SQL. Group filters put every detail in an IN list of
		 * group row ids.
		 */
		public static String getFilterSelection(int type, ArrayList<String> details) {
			switch (type) {
				case FILTER_ORG:
					if (details.size() == 0)
						return "1 != 1";
					
					return new StringBuffer().append(BaseColumns._ID)
							.append(" IN (SELECT ").append(Data.CONTACT_ID)
							.append(" FROM view_raw_contacts WHERE ").append(BaseColumns._ID)
							.append(" IN (SELECT ").append(Data.RAW_CONTACT_ID)
							.append(" FROM data WHERE ").append("mimetype_id")
							.append("=(SELECT ").append(BaseColumns._ID)
							.append(" FROM mimetypes WHERE mimetype='").append(Organization.CONTENT_ITEM_TYPE).append("') AND ")
							.append(Contacts.Data.DATA1).append("='").append(details.get(0).replace("'", "''")).append("'))")
							.toString();
					
				case FILTER_GROUP:
					return new StringBuffer().append(BaseColumns._ID)
							.append(" IN (SELECT ").append(Data.CONTACT_ID)
							.append(" FROM view_raw_contacts WHERE ").append(BaseColumns._ID)
							.append(" IN (SELECT ").append(Data.RAW_CONTACT_ID)
							.append(" FROM data WHERE ").append("mimetype_id")
							.append("=(SELECT ").append(BaseColumns._ID)
							.append(" FROM mimetypes WHERE mimetype='").append(GroupMembership.CONTENT_ITEM_TYPE).append("') AND ")
							.append(GroupMembership.GROUP_ROW_ID).append(" IN (")
							.append(TextUtils.join(",", details))
							.append(")))")
							.toString();
					
				case FILTER_STARRED:
					return Contacts.STARRED + "=1";
					
				case FILTER_ALL:
					return "1 = 1";
					
				default:
					// An unknown type gives an empty selection, which contactsQuery treats like no
					// caller selection, leaving only the account filter.
					return "";
			}
		}
	}
	
	public ArrayList<ModelContactAccount> getAccounts(Context context, ArrayList<Long> w_ids) { return getAccounts(context, mId, w_ids); }
	/**
	 * Returns the known accounts that hold raw contacts of this contact, each listed once and
	 * sorted. Raw contacts whose account is not among the loaded accounts are skipped.
	 */
	public static ArrayList<ModelContactAccount> getAccounts(Context context, long contact_id, ArrayList<Long> w_ids) {
		ArrayList<ModelContactAccount> accounts = new ArrayList<ModelContactAccount>();
		ModelContactAccount.loadAccounts(context, accounts);
		
		ArrayList<ModelContactAccount> contactAccounts = new ArrayList<ModelContactAccount>();
		
		if (BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS })) {
			Cursor accountCursor = context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts._ID }, RawContacts.CONTACT_ID + "=" + contact_id, null, null);
			SparseArray<String> types = new SparseArray<String>();
			if (accountCursor != null) {
				if (accountCursor.moveToFirst()) {
					do {
						String name = accountCursor.getString(0);
						String type = accountCursor.getString(1);
						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
							continue;
						
						boolean dupe = false;
						ModelContactAccount account = null;
						for (ModelContactAccount known : accounts) {
							if (name.equals(known.mAccountName) && type.equals(known.mAccountType.mType)) {
								account = known;
								break;
							}
						}
						
						if (account == null)
							continue;
						
						for (ModelContactAccount added : contactAccounts) {
							if (name.equals(added.mAccountName) && type.equals(added.mAccountType.mType)) {
								dupe = true;
								break;
							}
						}
						
						if (!dupe) {
							contactAccounts.add(account);
						}
						
						// w_ids gets the raw contact id for every matched row, even when its
						// account was already listed, so it can be longer than the result.
						if (w_ids != null)
							w_ids.add(accountCursor.getLong(2));
						
					} while (accountCursor.moveToNext());
				}
				accountCursor.close();
			}
		}
		
		ModelContactAccount.sort(contactAccounts);
		return contactAccounts;
	}
	
	/**
	 * Appends one ModelContact per remaining cursor row, reading columns by CONTACT_PROJECTION
	 * position. A null cursor or list is logged and ignored, and an empty cursor adds nothing.
	 */
	public static void buildContactsFromCursor(ArrayList<BaseModel> models, Cursor cursor, Context context)
	{
		if (cursor == null || models == null) {
			GardaZaLog.logError("PIA3", "buildContactsFromCursor: null cursor or null mModels list!");
			return;
		}
		
		if (cursor.getCount() == 0) return;
		
		// The no-name label must be loaded before generateContactFromCursor runs, because that
		// method has no Context.
		if (mNoNameString == null)
			mNoNameString = context.getResources().getString(R.string.label_no_name);

		ModelContact contact;
		while (cursor.moveToNext()) {
			contact = generateContactFromCursor(cursor);
			models.add(contact);
		}
	}
	
	/**
	 * Empty display names in either order are replaced by the shared no-name label, so the name
	 * getters never return an empty value once the label is loaded.
	 */
	private static ModelContact generateContactFromCursor(Cursor cursor) {
		ModelContact contact = new ModelContact();
		contact.mId = cursor.getLong(PRJ_ID);
		contact.mFirstLast = cursor.getString(PRJ_FIRST_LAST_NAME);
		contact.mLastFirst = cursor.getString(PRJ_LAST_FIRST_NAME);
		contact.mStarred = (cursor.getInt(PRJ_STARRED) != 0);
		contact.mLastContact = cursor.getLong(PRJ_LAST_CONTACT);
		contact.mThumbnail = cursor.getString(PRJ_THUMBNAIL);
		
		if (TextUtils.isEmpty(contact.mFirstLast))
			contact.mFirstLast = mNoNameString;
		if (TextUtils.isEmpty(contact.mLastFirst))
			contact.mLastFirst = mNoNameString;
		
		return contact;
	}
	
	/**
	 * Scales the photo so its longer side equals the scaled 48 units, keeping the aspect ratio.
	 * For example, a target of 96 and a 192x128 photo give a scale of 0.5 and a 96x64 result.
	 */
	public Bitmap getPreviewPhoto(Context context) {
		Bitmap photo = getPhoto(context);
		if (photo == null)
			return photo;
		
		int h = Utils.scale(context, 48.0f);
		if (Math.max(photo.getWidth(), photo.getHeight()) != h) {
			float scaling = ((float)h) / Math.max(photo.getWidth(), photo.getHeight());
			photo = Utils.getResizedBitmap(photo, (int)(photo.getWidth() * scaling), (int)(photo.getHeight() * scaling));
		}
		return photo;
	}

	/**
	 * Decodes the contact's photo stream, returning null without permission, without a photo, on a
	 * read error, or when available() reports 512000 bytes or more. The stream is closed in every
	 * case where it was opened.
	 */
	public Bitmap getPhoto(Context context) {
		if (!BaseActivity.hasPermission(context, new String[] { Manifest.permission.READ_CONTACTS }))
			return null;
		
		GardaZaLog.logDebug("PIA3", "ModelContact.getPhoto()");
		
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mId);
		InputStream in = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
		if (in == null) return null;
		
		try {
			if (in.available() < 512*1000)
				return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "", e);
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "", e);
			}
		}
		
		return null;
	}
}
