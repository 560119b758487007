/*
 * Drives the contact editor screens from MainActivity against the shadow system contacts provider,
 * with one device account that syncs contacts. The tests create, fill and save contacts, open the
 * phone and event data editors and hand their results back, and move a contact to another account.
 * Each test then reads the raw contact and data rows to check what was stored. One test also
 * checks that deleting a contact leaves no contact and no data rows.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.mainview.editors.ContactEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest extends EditorsTestBase {

	/** The device has one account that syncs contacts. */
	private void deviceAccount() {
		// Registers a contacts sync adapter for the com.google account type, adds one account of
		// that type and marks it syncable for contacts; new contacts are expected in this account.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		Account account = new Account("me@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
	}

	/** New contact: written to the system contacts provider in the default account, then deleted. */
	@Test
	public void newContactIsSavedAndDeleted() throws Exception {
		deviceAccount();
		MainActivity main = startMain();
		ActionContact.newContact(main, null);
		ContactEditorActivity editor = follow(main, ContactEditorActivity.class);
		// virtualName holds the whole name in one field; on save it is expected to be split into
		// given and family name.
		setField(editor, "virtualName", "Grace Hopper");
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> raw = rows(ContactsContract.RawContacts.CONTENT_URI, null);
		assertEquals(1, raw.size());
		assertEquals("me@example.com", raw.get(0).getAsString("account_name"));
		ArrayList<ContentValues> names = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, names.size());
		// In a StructuredName row, data2 is the given name and data3 the family name.
		assertEquals("Grace", names.get(0).getAsString("data2"));
		assertEquals("Hopper", names.get(0).getAsString("data3"));

		ArrayList<String> ids = new ArrayList<String>();
		// justDelete takes contact ids, not raw contact ids, so the id comes from the raw row's
		// contact_id.
		ids.add(raw.get(0).getAsString("contact_id"));
		ActionContact.justDelete(main, ids);
		assertEquals(0, rows(ContactsContract.Contacts.CONTENT_URI, null).size());
		assertEquals(0, rows(ContactsContract.Data.CONTENT_URI, null).size());
	}

	/** The phones field opens the contact data editor (126); the typed number is saved with the contact. */
	@Test
	public void phoneAddedInDataEditorIsSaved() throws Exception {
		deviceAccount();
		MainActivity main = startMain();
		ActionContact.newContact(main, null);
		ContactEditorActivity editor = follow(main, ContactEditorActivity.class);
		setField(editor, "virtualName", "Alan Turing");
		// The phone field is found by its MIME type and opens ContactDataEditActivity.
		clickField(editor, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		com.gardaza.controls.contact.ContactDataEditActivity phones = follow(editor, com.gardaza.controls.contact.ContactDataEditActivity.class);
		((android.widget.EditText) phones.findViewById(R.id.edit)).setText("555 0199");
		click(phones, app.getString(R.string.button_done));
		// The data editor's result is handed to the contact editor before that editor's Done,
		// which then saves the contact together with the number.
		deliver(phones, editor);
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> numbers = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, numbers.size());
		// data1 of a Phone row is the number, kept exactly as typed.
		assertEquals("555 0199", numbers.get(0).getAsString("data1"));
	}

	/** A birthday stored without a year ("--07-15") keeps its value when its row is opened in the data editor (126). */
	@Test
	public void birthdayWithoutYearIsKept() throws Exception {
		deviceAccount();
		long raw = contact("Ada Lovelace", null);
		// The birthday row is written straight into the data table: data1 is the date without a
		// year and data2 the birthday type.
		insert(ContactsContract.Data.CONTENT_URI, "raw_contact_id", raw, "mimetype",
				ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1", "--07-15",
				"data2", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
		MainActivity main = startMain();
		ActionContact.editData(main, raw, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
		com.gardaza.controls.contact.ContactDataEditActivity events = follow(main, com.gardaza.controls.contact.ContactDataEditActivity.class);
		// Tap the row, which opens it in the row editor.
		for (android.view.View v : views(events.getWindow().getDecorView()))
			if (v instanceof com.gardaza.controls.contact.DataItemView)
				for (android.view.View b : views(v))
					if (b instanceof android.widget.Button)
						b.performClick();
		// Lets the row editor opened by the button taps finish before Done.
		idle();
		click(events, app.getString(R.string.button_done));
		// The events editor's result goes back to MainActivity; the data row is then read again to
		// check that its date is unchanged.
		deliver(events, main);

		ArrayList<ContentValues> rows = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, rows.size());
		assertEquals("--07-15", rows.get(0).getAsString("data1"));
	}

	/** Moving a contact with a photo to another account (account field, then Done) keeps the photo. */
	@Test
	public void accountChangeKeepsPhoto() throws Exception {
		deviceAccount();
		Account work = new Account("work@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(work);
		ContentResolver.setIsSyncable(work, ContactsContract.AUTHORITY, 1);
		long raw = contact("Ada Lovelace", null);
		// The photo row holds three bytes in data15, the Photo blob column.
		ContentValues photo = new ContentValues();
		photo.put("raw_contact_id", raw);
		photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		photo.put("data15", new byte[] { 1, 2, 3 });
		cr.insert(ContactsContract.Data.CONTENT_URI, photo);

		MainActivity main = startMain();
		ActionContact.edit(main, (com.gardaza.data.model.ModelContact) com.gardaza.data.model.ModelContact.loadContact(app, raw));
		ContactEditorActivity editor = follow(main, ContactEditorActivity.class);
		// The account field opens a list dialog of the accounts.
		clickField(editor, "virtualAccount");
		ArrayList<com.gardaza.data.model.ModelContactAccount> accounts = new ArrayList<com.gardaza.data.model.ModelContactAccount>();
		com.gardaza.data.model.ModelContactAccount.loadAccounts(app, accounts);
		// The dialog rows are taken to follow the order of loadAccounts, so the index of the
		// second account there is the row clicked; if that account is missing, accounts.get throws
		// IndexOutOfBoundsException.
		int choice = 0;
		while (!"work@example.com".equals(accounts.get(choice).mAccountName))
			choice++;
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		idle();
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> photos = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, photos.size());
		// account_name comes from the data row's raw contact, so the photo is expected to now
		// belong to a raw contact in the second account.
		assertEquals("work@example.com", photos.get(0).getAsString("account_name"));
	}
}
