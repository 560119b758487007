/*
 * Implements the app's contact actions as static helpers, plus upkeep of a separate birthday
 * calendar built from contact events. Most public entry points take a ModelContact and ask it for
 * its raw contact IDs. With exactly one ID they act on it directly; with several they first show
 * an account picker whose chosen index selects the raw contact ID. Editors are started for a
 * result: request code 125 for contact editing, 126 for data rows and 143 for notes.
 * editData(Activity, Bundle) and editNote(Activity, long, String) write back using the same
 * "cookie", "type" and "data" keys that their launching overloads put in the intent.
 * refreshBirthdayCalendar runs checkBirthdayCalendar on a background thread and then makes the
 * calendar's events match the birthdays and anniversaries stored in contacts.
 */
package com.gardaza.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.contact.ContactDataEditActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelContactAccount;
import com.gardaza.mainview.editors.ContactEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Contact Actions
 */
@SuppressLint("NewApi")
public class ActionContact {

	////////////////////////////////////////////////////////////////////////////
	/////////////Contact based actions//////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	//creates a new contact with blank values. Nothing is created in the contact
	//provider. Have to save the value.
	public static void newContact(final Activity activity, ModelContact.ContactFilter filter) {
		// Both contact permissions are needed; if the check fails the method returns without
		// opening the editor.
		String[] permission = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (!BaseActivity.hasPermission(activity, permission)) {
			return;
		}
		//check the demo limit
		if (!MainActivityUtils.checkDemoLimit(activity, ContactsContract.Contacts.CONTENT_URI)) {
			return;
		}
		
		//verify that default contact information is set
		Prefs prefs = Prefs.getInstance(activity);
		// The editor is started only once the default account name and type are both stored. If
		// either is empty, an account is picked and saved here, so later calls skip this block.
		String accountName = prefs.getString("defaultContactAccountName");
		String accountType = prefs.getString("defaultContactAccountType");
		if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(accountType)) {
			ArrayList<ModelContactAccount> accountsList = new ArrayList<ModelContactAccount>();
			ModelContactAccount.loadAccounts(activity, accountsList);

			// No contact account available: tell the user and stop
			if (accountsList.size() == 0) {
				Utils.showOkDialog(activity,
					R.string.title_no_contact_accounts,
					R.string.message_no_contact_accounts);
				return;
			}
			
			// Otherwise fall back to the first default account
			ModelContactAccount account = ModelContactAccount.getFirstDefault(accountsList);
			prefs.setString("defaultContactAccountName", account.mAccountName);
			prefs.setString("defaultContactAccountType", account.mAccountType.mType);
		}
		
		// Unlike edit and copy, no "rowId" or "model" extra is set. The filter travels as its
		// string form and only when one is given. Request code 125 is shared with edit and copy.
		Intent i = new Intent(activity, ContactEditorActivity.class);
		if (filter != null) {
			i.putExtra("filter", filter.toString());
		}
		activity.startActivityForResult(i, 125);
	}	

	/**
	 * getAccounts fills rawContactIds and returns the matching accounts. The picker's index
	 * "which" is used directly on rawContactIds, so both lists must be in the same order. With no
	 * raw contacts, nothing happens.
	 */
	public static void edit(final Activity activity, final ModelContact contact) {
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = contact.getAccounts(activity, rawContactIds);
		if (rawContactIds.size() == 1) {
			edit(activity, rawContactIds.get(0));
		} else if (rawContactIds.size() > 1) {
			ModelContactAccount.selectAccount(activity, R.string.title_select_edit_account, accounts, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The picker can outlive its activity; if the activity is destroyed or
					// finishing when the user picks, no editor is started and this code leaves the
					// dialog alone.
					if (activity != null && 
						!activity.isDestroyed() &&
						!activity.isFinishing()) {
						edit(activity, rawContactIds.get(which));
						dialog.dismiss();
					} 
				}
			});
		}
	}
	
	/**
	 * Opens the editor on one raw contact, passing its ID as the "rowId" extra.
	 */
	private static void edit(Activity activity, long rawContactId) {
		Intent i = new Intent(activity, ContactEditorActivity.class);
		i.putExtra("rowId", rawContactId);
		activity.startActivityForResult(i, 125);
	}

	public static void copy(final Activity activity, final ModelContact contact) {
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = contact.getAccounts(activity, rawContactIds);
		if (rawContactIds.size() == 1) {
			copy(activity, rawContactIds.get(0));
		} else if (rawContactIds.size() > 1) {
			ModelContactAccount.selectAccount(activity, R.string.title_select_copy_account, accounts, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activity != null && 
						!activity.isDestroyed() &&
						!activity.isFinishing()) {
						copy(activity, rawContactIds.get(which));
						dialog.dismiss();
					} 
				}
			});
		}
	}

	/**
	 * Loads the full raw contact and strips its row identifiers: ActionUtils.deleteIds, then
	 * CONTACT_ID from the entity values. The entity passed as "model" therefore carries no
	 * references to the source rows.
	 */
	private static void copy(Activity activity, long rawContactId) {
		Intent i = new Intent(activity, ContactEditorActivity.class);
		
		ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ActionUtils.deleteIds(entity);
		entity.getEntityValues().remove(RawContacts.CONTACT_ID);
		i.putExtra("model", entity);
		
		activity.startActivityForResult(i, 125);
	}

	/**
	 * A "displayOrder" preference of 0 gives first-last naming; any other value gives last-first.
	 * The name is used only in the confirmation text, and the deletion goes by the aggregate ID
	 * mId.
	 */
	public static void delete(final View view, final ModelContact contact, Runnable onDelete) {
		String name = Prefs.getInstance(view.getContext()).getInt("displayOrder") == 0 ?
			contact.getFirstLastName() :
			contact.getLastFirstName();
		delete(view, contact.mId, name, onDelete);
	}
	
	//a delete action
	public static void delete(final View view, final long id, String displayName, final Runnable onDelete) {
		final Context ctx = view.getContext();
		
		if (!BaseActivity.hasPermission(ctx,
				new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
			return;
		}
		
		ActionUtils.actionConfirmation(ctx, "confirmDelete",
			ctx.getString(R.string.title_delete_contact),
			String.format(ctx.getString(R.string.message_confirm_contact_delete_template), displayName),
			new Runnable() {
				@Override
				public void run() {
					ContentResolver res = ctx.getContentResolver();
					String operation = "ActionContact.delete()"; //$NON-NLS-1$
					GardaZaLog.logDebug("PIA3", operation + " START");
					Uri contactUri = Contacts.CONTENT_URI;
					Uri uri = contactUri.buildUpon().appendPath(String.valueOf(id)).build();
					res.delete(uri, null, null);
					GardaZaLog.logDebug("PIA3", operation + " END");
					//update the UI after the delete
					if (onDelete != null) {
						onDelete.run();
					}
				}
		});
	}
		
	//group delete
	public static void deleteGroup(final Context ctx, final ArrayList<String> ids, final Runnable onDelete) {
		String title = ctx.getString(R.string.title_delete_group);
		String message = ctx.getString(R.string.message_confirm_group_delete);
		final Context context = ctx;
		String[] permissions = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (!BaseActivity.hasPermission(ctx, permissions)) {
			return;
		}
		
		ActionUtils.actionConfirmation(ctx, "confirmDelete", title, message, new Runnable() {
			@Override
			public void run() {
				ContentResolver res = context.getContentResolver();
				//remove the group. Still leaves aggregate tags behind.
				for (String id : ids) {
					Uri uri = ContactsContract.Groups.CONTENT_URI;
					uri = Uri.withAppendedPath(uri, id);
					res.delete(uri, null, null);
				}
					
				//remove tags referencing the group
				if (BaseActivity.hasPermission(context,
						new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
					String operation = "ActionContact.deleteGroup()";
					GardaZaLog.logDebug("PIA3", operation + " START");
					Uri uri = ContactsContract.Data.CONTENT_URI;
					// For ids ["3","7"] the selection ends in "data1 IN (3,7)".
					res.delete(uri, "mimetype='vnd.android.cursor.item/group_membership' AND data1 IN (" + TextUtils.join(",", ids) + ")", null); //$NON-NLS-1$
					GardaZaLog.logDebug("PIA3", operation + " END");
				}
				if (onDelete != null) {
					onDelete.run();
				}
			}
		});
	}
	
	
	
	
	/**
	 * Removes a list of contacts from the database and requires no
	 * confirmation.
	 * TODO: update this to use ContentProviderOperation.newDelete(uri).withYieldAllowed
	 * @param activity
	 * @param ids
	 */
	@SuppressWarnings("SameParameterValue")
	public static void justDelete(Activity activity, ArrayList<String> ids) {
		// An empty list returns before anything is logged. Without permission nothing is deleted,
		// but START and END are still logged.
		if (ids.size() == 0) {
			return;
		}
		String operation = "ActionContact.justDelete()"; //$NON-NLS-1$
		GardaZaLog.logDebug("PIA3", operation + " START");
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		String [] permissions = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (BaseActivity.hasPermission(activity, permissions)) {
			for (String id : ids) {
				// One delete operation per aggregate contact ID, all applied in one batch to the
				// contacts authority. Any failure is passed to PI.log and not rethrown.
				ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(Contacts.CONTENT_URI, id)).build());
			}
			try {
				activity.getContentResolver().applyBatch("com.android.contacts", ops);
			} catch (Exception e) {
				PI.log(e);
			}
		}
			
		GardaZaLog.logDebug("PIA3", operation + " END");
	}
	
	
	
	
	
	/**
	 * val is written to STARRED for every ID through ActionUtils.setMultiple; 1 marks a contact
	 * starred and 0 clears it.
	 */
	public static void setStarred(Activity activity, ArrayList<String> ids, int val) {
		if (BaseActivity.hasPermission(activity,
				new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
			String operation = "ActionContact.setStarred()";
			GardaZaLog.logDebug("PIA3", operation + " START");
			final ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.STARRED, val);
			ActionUtils.setMultiple(activity, ids, ContactsContract.Contacts.CONTENT_URI, "com.android.contacts", values);
			GardaZaLog.logDebug("PIA3", operation + " END");
		}
	}

	public static void toggleStarred(Activity activity, ModelContact contact) {
		String[] permission = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (BaseActivity.hasPermission(activity, permission)) {
			String operation = "ActionContact.toggleStarred()";
			GardaZaLog.logDebug("PIA3", operation + " START");
			ContentResolver res = activity.getContentResolver();
			final ContentValues values = new ContentValues();
			// The new value is the opposite of what the ModelContact holds, not of a fresh read
			// from the provider.
			values.put(Contacts.STARRED, contact.isStarred() ? 0 : 1);
			res.update(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contact.mId)),
					values, null, null);
			GardaZaLog.logDebug("PIA3", operation + " END");
		}
	}
	
	public static void editPhones(Activity activity, ModelContact contact) {
		// This and the next four wrappers differ only in the ContactsContract data MIME type they
		// pass to editData.
		editData(activity, contact, Phone.CONTENT_ITEM_TYPE);
	}
	
	public static void editEmails(Activity activity, ModelContact contact) {
		editData(activity, contact, Email.CONTENT_ITEM_TYPE);
	}
	
	public static void editAddress(Activity activity, ModelContact contact) {
		editData(activity, contact, StructuredPostal.CONTENT_ITEM_TYPE);
	}
	
	public static void editURLs(Activity activity, ModelContact contact) {
		editData(activity, contact, Website.CONTENT_ITEM_TYPE);
	}
	
	public static void editEvents(Activity activity, ModelContact contact) {
		editData(activity, contact, Event.CONTENT_ITEM_TYPE);
	}
	
	/**
	 * Same one-or-pick pattern as edit. The chosen raw contact goes to the group dialog through
	 * editGroups(Activity, long).
	 */
	public static void editGroups(final Activity activity, ModelContact contact) {
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = contact.getAccounts(activity, rawContactIds);
		if (rawContactIds.size() == 1) {
			editGroups(activity, rawContactIds.get(0));
		} else if (rawContactIds.size() > 1) {
			ModelContactAccount.selectAccount(activity, R.string.title_select_edit_account, accounts, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activity != null && 
							!activity.isDestroyed() &&
							!activity.isFinishing()) {
						editGroups(activity, rawContactIds.get(which));
						dialog.dismiss();
					} 
				}
			});
		}
	}
	
	public static void send(Activity activity, ModelContact contact) {
		if (BaseActivity.hasPermission(activity,
				new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
			ContentResolver res = activity.getContentResolver();
			// The contact's lookup key is read by its unique ID and then turned into a vCard URI
			// that the chooser shares as EXTRA_STREAM.
			Cursor c = res.query(Uri.withAppendedPath(Contacts.CONTENT_URI, contact.getUniqueId()),
					new String[] { Contacts.LOOKUP_KEY }, null, null, null);
			
			if (c == null) {
				return;
			}
			if (c.moveToFirst()) {
				String lookupKey = c.getString(0);
				Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
	
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_STREAM,uri);
				activity.startActivity(Intent.createChooser(i, activity.getText(R.string.label_send_contact)));
			}
			// The cursor is closed whether or not a row was found; with no row, no chooser is
			// shown.
			c.close();
		}
	}
	
	/**
	 * Batch group editing for aggregate contact IDs. Each ID must resolve to exactly one raw
	 * contact. If any resolves to none or several, a dialog is shown and nothing is changed.
	 */
	public static void editGroups(final Activity activity, List<String> ids, final Runnable onChange) {
		final ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();
		for (String id : ids) {
			ArrayList<Long> rawContactIds = new ArrayList<Long>();
			ModelContact.getAccounts(activity, Long.valueOf(id), rawContactIds);
			if (rawContactIds.size() == 1) {
				entities.add(PIContactsContractUtils.getRawContact(activity, null, rawContactIds.get(0))); 
			} else {
				//bail
				Utils.showOkDialog(activity,
					R.string.title_cannot_change_groups,
					R.string.message_different_contact_accounts);
				return;
			}
		}
		if (entities.size() > 0) {
			editGroups(activity, entities, new Runnable() {
				@Override
				public void run() {
					ContentResolver resolver = activity.getContentResolver();
					if (BaseActivity.hasPermission(activity,
							new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
						// For each raw contact, the old membership rows are deleted and then the
						// rows the dialog left in the entity are inserted. RAW_CONTACT_ID is added
						// because the dialog's new rows carry only the group ID and MIME type.
						// onChange runs even when the permission check fails.
						for (ParcelableEntity importedGroupsContact : entities) {
							ContentValues rawValues = importedGroupsContact.getEntityValues(); 
							long rawContactId = rawValues.getAsLong(RawContacts._ID);
							resolver.delete(Data.CONTENT_URI, Data.MIMETYPE + "=? AND raw_contact_id="+rawContactId,
								new String[] { GroupMembership.CONTENT_ITEM_TYPE });

							ArrayList<ContentValues> insertGroups = PIContactsContractUtils.filterAllData(
									importedGroupsContact.getSubValues(Data.CONTENT_URI), 
									GroupMembership.CONTENT_ITEM_TYPE);
							
							for (ContentValues row : insertGroups) {
								row.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
								resolver.insert(ContactsContract.Data.CONTENT_URI, row);
							}
						}
					}
					onChange.run();
				}
			});
		}
	}
	
	/**
	 * Single raw contact version. The entity is loaded once, the dialog edits its sub values in
	 * memory, and the callback writes them back.
	 */
	public static void editGroups(final Activity activity, final long rawContactId) {
		String[] permission = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (!BaseActivity.hasPermission(activity, permission)) {
			return;
		}
		
		final ParcelableEntity entity = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		
		editGroups(activity, entity, new Runnable() {
			@Override
			public void run() {
				ContentResolver resolver = activity.getContentResolver();
				// The delete must come before the inserts; in the other order the new membership
				// rows would be removed too.
				resolver.delete(Data.CONTENT_URI, Data.MIMETYPE + "=? AND raw_contact_id=" + rawContactId,
						new String[] {GroupMembership.CONTENT_ITEM_TYPE});
				ArrayList<ContentValues> groups = PIContactsContractUtils.filterAllData(
						entity.getSubValues(Data.CONTENT_URI),
						GroupMembership.CONTENT_ITEM_TYPE);
				for (ContentValues row : groups) {
					row.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
					resolver.insert(ContactsContract.Data.CONTENT_URI, row);
				}
			}	
		});
	}
	
	/**
	 * Wraps one entity in a list so single and batch editing share the same dialog.
	 */
	public static void editGroups(final Context ctx, final ParcelableEntity entity, final Runnable onChange) {
		final ArrayList<ParcelableEntity> entities = new ArrayList<ParcelableEntity>();
		entities.add(entity);
		editGroups(ctx, entities, onChange);
	}
	
	/**
	 * Shows a multi-select list of the account's groups and changes only the entities in memory.
	 * Pressing Done replaces each entity's membership rows with the selected groups and then calls
	 * onChange. Nothing is written to the provider here.
	 */
	public static void editGroups(final Context ctx, final ArrayList<ParcelableEntity> entities, final Runnable onChange) {
		String[] permission = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (!BaseActivity.hasPermission(ctx, permission)) {
			return;
		}

		String accountName = null;
		String accountType = null;

		//check to see if the contacts are in different accounts and bail if they are
		for (ParcelableEntity entity : entities) {
			String inAccountName = entity.getEntityValues().getAsString(RawContacts.ACCOUNT_NAME);
			String inAccountType = entity.getEntityValues().getAsString(RawContacts.ACCOUNT_TYPE);
			if (accountName == null) {
				accountName = inAccountName;
				accountType = inAccountType;
			} else {
				if (!accountName.equals(inAccountName) || !accountType.equals(inAccountType)) {
					Utils.showOkDialog(ctx,
						R.string.title_cannot_change_groups,
						R.string.message_different_contact_accounts);
					return;
				}
			}
		}
		
		final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		//holds contact's current groups IDs (not titles)
		final ArrayList<Long> currentGroupIds = new ArrayList<Long>();
		
		//load the current group values. No need to do this for batch changes
		if (entities.size() == 1) {
			ParcelableEntity entity = entities.get(0);
			//check all data items for group list updates on this entity
			for (ContentValues row : PIContactsContractUtils.filterAllData(entity.getSubValues(Data.CONTENT_URI), 
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {
				
				currentGroupIds.add(row.getAsLong(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID));
			}
		}
		
		//used to highlight selected groups
		final ArrayList<Integer> checked = new ArrayList<Integer>();

		int minHeight = Utils.scale(ctx, 40f); //change the select height
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setInverseBackgroundForced(true);
		builder.setTitle(R.string.label_groups);
		// groupIds and titles are filled in the same order, so list position i maps to
		// groupIds.get(i), and checked stores positions. Example: groups A(5) and B(9) with
		// current [9] give checked [1].
		final ArrayList<Long> groupIds = new ArrayList<Long>();
		String[] perms = new String[] {
			android.Manifest.permission.READ_CONTACTS
		};
		if (BaseActivity.hasPermission(ctx, perms)) {
			// Only groups of the shared account that are not marked deleted are listed, sorted by
			// title ignoring case.
			Cursor c = ctx.getContentResolver().query(
				Groups.CONTENT_URI,
				new String[] { Groups._ID, Groups.TITLE },
				Groups.ACCOUNT_NAME + "=? AND " + Groups.ACCOUNT_TYPE + "=? AND " + Groups.DELETED + "=0",
				new String[] { accountName, accountType }, Groups.TITLE + " COLLATE NOCASE");
			// With no cursor, the method returns and no dialog is shown.
			if (c == null) {
				return;
			}
			int i = 0;
			while (c.moveToNext()) {
				String title = c.getString(1);
				long id = c.getLong(0);
				groupIds.add(id);
				titles.add(title);
				if (currentGroupIds.contains(id)) {
					checked.add(i);
				}
				i++;
			}
			c.close();
		}
		final SimpleIconTextAdapter adapter = 
			new SimpleIconTextAdapter(ctx,Utils.toArrayCS(titles), null);
		adapter.setMinHeight(minHeight);
		adapter.setSelectedItems(checked);
		
		// Each tap toggles a group. remove(id) boxes the long into a Long and removes by value.
		// The (Integer) cast is needed so the position is removed by value and not used as an
		// index: for which=2, remove(int) would drop the third element instead.
		builder.setSingleChoiceItems(adapter, 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long id = groupIds.get(which);
				if (currentGroupIds.contains(id)) {
					currentGroupIds.remove(id);
					checked.remove((Integer)which);
				} else {
					currentGroupIds.add(id);
					checked.add(which);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		//apply builder
		builder.setPositiveButton(R.string.button_done, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//delete all the group memberships and recreate them
				for (ParcelableEntity importedGroupsContact : entities) {
					//remove every group membership row, including ones not shown in the list
					ArrayList<ContentValues> rows = importedGroupsContact.getSubValues(Data.CONTENT_URI);
					// The loop walks backward so that removing index i does not shift the next row
					// into a slot the loop has already passed.
					for (int i=rows.size()-1; i>=0; i--) {
						ContentValues row = rows.get(i);
						if (row.getAsString(Data.MIMETYPE).equals(GroupMembership.CONTENT_ITEM_TYPE)) {
							rows.remove(i);
						}
					}
					//new rows for the object
					for (long id : currentGroupIds) {
						ContentValues newRow = new ContentValues();
						newRow.put(GroupMembership.GROUP_ROW_ID, id);
						newRow.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
						rows.add(newRow);
					}
					//replace sub values
					importedGroupsContact.setSubValues(Data.CONTENT_URI, rows);
				}
				// onChange runs before dismiss, and the callbacks read the sub values just
				// replaced above.
				onChange.run();
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
	
	/**
	 * Same one-or-pick pattern; the MIME type is carried into the chosen raw contact's editor.
	 */
	public static void editData(final Activity activity, ModelContact contact, final String type) {
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = contact.getAccounts(activity, rawContactIds);
		if (rawContactIds.size() == 1) {
			editData(activity, rawContactIds.get(0), type);
		} else if (rawContactIds.size() > 1) {
			ModelContactAccount.selectAccount(activity, R.string.title_select_edit_account, accounts, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activity != null && 
						!activity.isDestroyed() &&
						!activity.isFinishing()) {
						editData(activity, rawContactIds.get(which), type);
						dialog.dismiss();
					} 
				}
			});
		}
	}

	/**
	 * The editor receives only the rows of the given MIME type. The raw contact ID goes in as the
	 * string "cookie", and the result comes back with request code 126.
	 */
	public static void editData(final Activity activity, final long rawContactId, final String type) {
		ParcelableEntity rawContact = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		
		ArrayList<ContentValues> dataRows = PIContactsContractUtils.filterAllData(rawContact.getSubValues(Data.CONTENT_URI), type);
		
		Intent intent = new Intent();
		intent.setClass(activity, ContactDataEditActivity.class);
		intent.putExtra("cookie", String.valueOf(rawContactId));
		intent.putParcelableArrayListExtra("data", dataRows);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 126);
	}
	
	/**
	 * Writes the edited rows back using the same "cookie", "type" and "data" keys. All existing
	 * rows of that type are deleted and each returned row is inserted with the raw contact ID, in
	 * one batch. An empty "data" list leaves only the delete, which clears that type. Failures are
	 * logged, not thrown.
	 */
	public static void editData(Activity activity, Bundle extras) {
		String[] perms = new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS
		};
		if (!BaseActivity.hasPermission(activity, perms)) {
			return;
		}
		long rawContactId = Long.parseLong(extras.getString("cookie"));
		String type = extras.getString("type");
		ArrayList<ContentValues> newRows = extras.getParcelableArrayList("data");
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// The MIME type is passed as a selection argument, while the numeric raw contact ID is
		// written straight into the selection.
		ContentProviderOperation op = ContentProviderOperation.newDelete(Data.CONTENT_URI)
				.withSelection(
					Data.RAW_CONTACT_ID + "=" + rawContactId + " AND " + Data.MIMETYPE + "=?",
					new String [] {
						type
					})
				.build();
		ops.add(op);

		for (ContentValues row : newRows) {
			row.put(Data.RAW_CONTACT_ID, rawContactId);
			op = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValues(row)
				.build();
			ops.add(op);
		}
		
		try {
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "Contact safing problem", e);
		}
	}
		
	/**
	 * Same one-or-pick pattern, leading to the note editor.
	 */
	public static void editNote(final Activity activity, ModelContact contact) {
		final ArrayList<Long> rawContactIds = new ArrayList<Long>();
		ArrayList<ModelContactAccount> accounts = contact.getAccounts(activity, rawContactIds);
		if (rawContactIds.size() == 1) {
			editNote(activity, rawContactIds.get(0));
		} else if (rawContactIds.size() > 1) {
			ModelContactAccount.selectAccount(activity, R.string.title_select_edit_account, accounts, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (activity != null && 
						!activity.isDestroyed() &&
						!activity.isFinishing()) {
						editNote(activity, rawContactIds.get(which));
						dialog.dismiss();
					} 
				}
			});
		}
	}
	
	/**
	 * Only the first note row is used, and an empty string is sent when the contact has none. The
	 * result comes back with request code 143 and the raw contact ID as "cookie".
	 */
	public static void editNote(final Activity activity, final long rawContactId) {
		ParcelableEntity rawContact = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(rawContact.getSubValues(Data.CONTENT_URI),
			ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

		String note = notes != null && notes.size() > 0 ? notes.get(0).getAsString(ContactsContract.CommonDataKinds.Note.NOTE) : ""; 
		
		Intent intent = new Intent();
		intent.setClass(activity, NoteEditActivity.class);
		intent.putExtra("note", note);
		intent.putExtra("cookie", String.valueOf(rawContactId));
		activity.startActivityForResult(intent, 143);
	}

	/**
	 * Saves a note in one of four ways. If a note exists and the text is non-empty, the first note
	 * row is updated by its data _ID. If a note exists and the text is empty, that row is deleted.
	 * If there is no note, non-empty text inserts a new note row. If there is no note and no text,
	 * nothing happens.
	 */
	public static void editNote(Activity activity, long rawContactId, String noteText) {
		if (!BaseActivity.hasPermission(activity,
				new String[] { android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS })) {
			return;
		}		
		ParcelableEntity rawContact = PIContactsContractUtils.getRawContact(activity, null, rawContactId);
		ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(rawContact.getSubValues(Data.CONTENT_URI),
			ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

		ContentResolver res = activity.getContentResolver();
		//do we have an existing note
		if (notes != null && notes.size() > 0) {
			if (!TextUtils.isEmpty(noteText)) {
				//yes, we are editing that one
				ContentValues values =
					new ContentValues();
				values.put(ContactsContract.CommonDataKinds.Note.NOTE, noteText);
				res.update(Uri.withAppendedPath(
					Data.CONTENT_URI,
					notes.get(0).getAsString(ContactsContract.Data._ID)),
					values,
					null, null);
			} else {
				//the user wished to delete the note
				res.delete(Uri.withAppendedPath(
					Data.CONTENT_URI,
					notes.get(0).getAsString(ContactsContract.Data._ID)),
					null, null);
			}
		} else if (!TextUtils.isEmpty(noteText)) {
			//no, create a new note
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Note.NOTE, noteText);
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
			res.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	/////////////Birthday calendar /////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////

	//Create the birthday calendar if it does not exist
	public static void checkBirthdayCalendar(final Context context) {
		
		//check to see if we have a valid birthday calendar reference 
		if (Prefs.getInstance(context).getLong("defaultBirthdayCalendar") != 0) {
			ParcelableEntity calendar = PICalendarContractUtils.getCalendar(
				context, Prefs.getInstance(context).getLong("defaultBirthdayCalendar"));
			
			if (calendar != null && "Birthday Calendar".equals(calendar.getEntityValues().getAsString(CalendarContract.Calendars.ACCOUNT_NAME)) && //$NON-NLS-1$
					"com.gardaza.birthday".equals(calendar.getEntityValues().getAsString(CalendarContract.Calendars.ACCOUNT_TYPE))) { //$NON-NLS-1$
				return;
			}
			Prefs.getInstance(context).setLong("defaultBirthdayCalendar", 0L);
		}
		
		ContentResolver res = context.getContentResolver();

		//Birthday Calendar
		ContentValues values = new ContentValues();
		// The same label string fills both the display name and the "name" column.
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.label_calendar_contact_birthdays));
		values.put("name", context.getString(R.string.label_calendar_contact_birthdays)); //$NON-NLS-1$
		values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFFFFCC00);
		values.put(CalendarContract.Calendars.DIRTY, 0);
		values.put(CalendarContract.Calendars.ACCOUNT_NAME,"Birthday Calendar"); //$NON-NLS-1$
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.gardaza.birthday"); //$NON-NLS-1$
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		values.put(CalendarContract.Calendars.SYNC_EVENTS, 0);
		values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, 700);
		// The "canOrganizerRespond" column is only added on Ice Cream Sandwich and later.
		if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
			values.put("canOrganizerRespond", 0); //$NON-NLS-1$
		}
		values.put(CalendarContract.Calendars.VISIBLE, 1);

		Uri uri = PIOwnCalendarContract.Calendars.CONTENT_URI;
		// The insert is made as a sync adapter, with account query parameters copied from the
		// values being inserted; the calendar contract requires this form for creating calendar
		// rows.
		uri = uri.buildUpon()
			.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true") //$NON-NLS-1$
			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, values.getAsString(CalendarContract.Calendars.ACCOUNT_NAME))
			.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE))
			.build();

		try {
			uri = res.insert(uri, values);
			if (uri != null) {
				// The new row ID is the URI's last path segment, so .../calendars/17 gives 17. If
				// the insert fails or returns null, the preference stays 0.
				long id = Long.valueOf(uri.getLastPathSegment());
				Prefs.getInstance(context).setLong("defaultBirthdayCalendar", id);
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "ActionContact.checkBirthdayCalendar()", e);
		}
	}
	
	public static void refreshBirthdayCalendar(final Context ctx) {
		// The refresh runs on its own minimum-priority thread so that the provider queries and
		// batch writes stay off the caller's thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				ActionContact.refreshBirthdayCalendarThread(ctx);
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	//Add new birthday events to the calendar.
	public static void refreshBirthdayCalendarThread(final Context context) {
		checkBirthdayCalendar(context);
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		long calendarId = Prefs.getInstance(context).getLong("defaultBirthdayCalendar");
		ContentResolver resolver = context.getContentResolver();

		//get the existing calendar data
		final ArrayList<ContentValues> existingDates = new ArrayList<ContentValues>();
		try {
			// If this query fails, the error is logged and the list stays as filled so far.
			Cursor c = resolver.query(
				PIOwnCalendarContract.Events.CONTENT_URI,
				new String[] {
					CalendarContract.Events._ID,
					CalendarContract.Events.TITLE,
					CalendarContract.Events.DTSTART
				},
				CalendarContract.Events.CALENDAR_ID + "=" + calendarId,
				null, null);
			if (c != null) {
				while (c.moveToNext()) {
					ContentValues values = new ContentValues();
					values.put(CalendarContract.Events._ID, c.getLong(0));
					values.put(CalendarContract.Events.TITLE, c.getString(1));
					values.put(CalendarContract.Events.DTSTART, c.getLong(2));
					existingDates.add(values);
				}
				c.close();
			}
		} catch (Exception e) {
			Log.e("PIA3", "ActionContact.refreshBirthdayCalendarThread() birthdays", e); //$NON-NLS-1$ 
		}

		//get the birthdays from the contact database
		String[] permission = new String[] {
			android.Manifest.permission.READ_CONTACTS
		};
		try {
			if (BaseActivity.hasPermission(context, permission)) {
				Cursor cursor = resolver.query(
					ContactsContract.Data.CONTENT_URI,
					new String[] {
					ContactsContract.CommonDataKinds.Event.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Event.START_DATE,
					ContactsContract.CommonDataKinds.Event.TYPE },
					ContactsContract.Data.MIMETYPE + "=?", //$NON-NLS-1$
					new String[] {
						ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE },
					null);
				if (cursor != null) {
					//yyyy-MM-dd or --MM-dd
					@SuppressLint("SimpleDateFormat")
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					while (cursor.moveToNext()) {
						String name = cursor.getString(0);
						String dateString = cursor.getString(1);
						int type = cursor.getInt(2);
						
						//if a date starts with '--' convert this to the current year
						//so it makes sense
						try {
							// A yearless date is moved into the current year: "--05-12" loses one
							// dash to "-05-12", and in 2024 becomes "2024-05-12".
							if (dateString != null && dateString.startsWith("--")) {
								Calendar calendar = Calendar.getInstance();
								dateString = calendar.get(Calendar.YEAR) + dateString.substring(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						
						// date stays 0 for a null or empty string, and such rows are skipped by
						// the date check below. A string that fails to parse skips the row at
						// once.
						long date = 0;
						if (dateString != null && dateString.length() > 0) {
							try {
								Date d = sdf.parse(dateString);
								if (d != null) {
									date = d.getTime();
								}
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
						}
						
						String eventTitle = null;
						// Only anniversary and birthday types produce events; each title is built
						// from its template and the display name.
						switch (type) {
						case ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY:
							eventTitle = String.format(context.getString(R.string.template_anniversary), name);
							break;
						case ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY:
							eventTitle = String.format(context.getString(R.string.template_birthday), name);
							break;
						default:
							continue;
						}
						
						if (eventTitle != null && date != 0) {
							// Converting to a Julian day and back at GMT puts the contact date in
							// the same form that is stored as DTSTART, with the GMT event time
							// zone, so later runs can match it.
							int julianDay = UtilsDate.getJulianDay(date);
							date = UtilsDate.julianDayToDate(julianDay, "GMT");
							
							//find the date in the birthday calendar
							boolean exists = false;
							// A match needs both the title and the start time. The matched entry
							// is removed and the loop breaks at once, so each existing event can
							// match at most one contact row.
							for(ContentValues values : existingDates) {
								if (!Utils.equals(eventTitle, values.getAsString(CalendarContract.Events.TITLE))) {
									continue;
								}
								if (date != values.getAsLong(CalendarContract.Events.DTSTART)) {
									continue;
								}
								//the event exists with both the same title and start date
								exists = true;
								//remove from the existing date array so we don't delete the events
								//at the end that we did not touch
								existingDates.remove(values);
								break;
							}
							if (!exists) {
								// A new event is an all-day, one-day, yearly repeating entry in
								// GMT, placed in the birthday calendar.
								ContentValues values = new ContentValues();
								values.put(CalendarContract.Events.TITLE, eventTitle);
								values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
								values.put(CalendarContract.Events.DTSTART, date);
								values.put(CalendarContract.Events.EVENT_TIMEZONE, "GMT"); //$NON-NLS-1$
								values.put(CalendarContract.Events.ALL_DAY, 1);
								values.put(CalendarContract.Events.DURATION, "P1D"); //$NON-NLS-1$
								values.put(CalendarContract.Events.RRULE, "FREQ=YEARLY"); //$NON-NLS-1$
								ops.add(ContentProviderOperation.newInsert(PIOwnCalendarContract.Events.CONTENT_URI)
									.withValues(values)
									.build());
							}
						}
					}
					cursor.close();
				}
			}
		} catch(Exception e) {
			Log.e("PIA3", "ActionContact.refreshBirthdayCalendarThread() native", e); //$NON-NLS-1$
		}

		try {
			GardaZaLog.logInfo("PIA3", "Inserting " + ops.size() + " birthdays"); //$NON-NLS-1$
			// All inserts go in one batch, and only when there are any. A failure is printed, and
			// the deletions below still run.
			if (ops.size() != 0) {
				resolver.applyBatch("com.gardaza.provider.calendar", ops); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		//foreach value in the list of existing dates, delete from the birthday cal
		GardaZaLog.logInfo("PIA3", "Deleting " + existingDates.size() + " birthdays"); //$NON-NLS-1$
		// Each event still on the list matched no contact event and is deleted by its ID.
		for (ContentValues values : existingDates) {
			Uri uri = PIOwnCalendarContract.Events.CONTENT_URI;
			uri = ContentUris.withAppendedId(uri, values.getAsLong(CalendarContract.Events._ID));
			resolver.delete(uri, null, null);
		}
	}
}
