/*
 * Robolectric tests for long-press and day menu actions on notes, events, tasks and contacts:
 * export, star, pin, day colour, send, duplicate and contact groups. Each test seeds rows through
 * the content resolver, opens a menu with `menu` or `showDayContextMenu`, clicks an entry by its
 * view id, and checks the provider rows or the sent intent. `sent` drains the started-activity
 * queue to find the share intent. The `After` hook clears a static singleton, so day state does
 * not carry over between tests.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.editors.ContactEditorActivity;
import com.gardaza.shared.UtilsDate;
import com.gardaza.widget.color.PIColorPickerDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest extends EditorsTestBase {

	@After
	public void resetDays() {
		// `DaysAssist` holds a static singleton that would otherwise keep one test's day data in
		// the next test.
		ReflectionHelpers.setStaticField(com.gardaza.shared.DaysAssist.class, "mSingleton", null);
	}

	/** Long press menu of an item: picks the entry with the given code. */
	private static void menu(MainActivity main, Object item, int code) {
		// The popup is anchored at a fixed point; `idle` runs pending main-looper work so the menu
		// views exist before the lookup by id.
		ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new Point(10, 10), item);
		idle();
		main.getPopupWrapper().getRootView().findViewById(code).performClick();
		idle();
	}

	/** The next send intent the activity started, taken out of its chooser. */
	private static Intent sent(MainActivity main) {
		Intent i = shadowOf(main).getNextStartedActivity();
		// Started activities that are neither SEND nor CHOOSER are skipped; for example, an
		// activity started earlier in the same test is passed over.
		while (i != null && !Intent.ACTION_SEND.equals(i.getAction()) && !Intent.ACTION_CHOOSER.equals(i.getAction()))
			i = shadowOf(main).getNextStartedActivity();
		// A chooser wraps the real send intent in `EXTRA_INTENT`, so it is unwrapped and both
		// cases are handled the same way.
		return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	private String read(Uri uri) throws Exception {
		// The `\A` delimiter makes the whole stream a single token, so `next()` returns the full
		// content.
		try (Scanner s = new Scanner(cr.openInputStream(uri)).useDelimiter("\\A")) {
			return s.next();
		}
	}

	private long note(String title, int voice) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("note", "Call the plumber");
		cv.put("voiceNote", voice);
		// Notes go into the calendar named by the `defaultNoteCalendar` pref.
		cv.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
		return ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, cv));
	}

	/** Export (8100) of a voice note copies its recording to the app's external files. */
	@Test
	public void voiceNoteExportFromMenu() throws Exception {
		MainActivity main = startMain();
		long id = note("Memo", 1);
		Uri recording = Uri.withAppendedPath(PIContract.PIAttachments.CONTENT_FILE_URI, "rec1");
		// The recording file named `rec1` gets the bytes `voice`, which the exported copy must
		// reproduce.
		java.nio.file.Files.write(com.gardaza.provider.PIProvider.getAttachmentFile(app, "rec1").toPath(), "voice".getBytes());
		ContentValues att = new ContentValues();
		// `account_id` is read from the calendar-to-account map for the default note calendar.
		att.put("account_id", (Long) com.gardaza.contract.provider.utils.PIContractUtils.getCalendarAccounts(app, false)
				.get(prefs.getLong("defaultNoteCalendar")));
		att.put("parent_type", 1);
		// `parent_id` links the attachment to the note, and `data_uri` points at the recording
		// file.
		att.put("parent_id", id);
		att.put("type", 2);
		att.put("data_uri", recording.toString());
		cr.insert(PIContract.PIAttachments.CONTENT_URI, att);

		menu(main, ModelNote.loadNote(app, id), 8100);
		// The exported copy is named after the note title with an `.mp4` extension, and is placed
		// in the external files directory.
		File file = new File(app.getExternalFilesDir(null), "Memo.mp4");
		assertEquals("voice", new String(java.nio.file.Files.readAllBytes(file.toPath())));
	}

	/** Star (7014) and pin to a date (5011) from a note's menu. */
	@Test
	public void noteStarAndPinFromMenu() throws Exception {
		MainActivity main = startMain();
		long id = note("Ideas", 0);
		menu(main, ModelNote.loadNote(app, id), 7014);
		assertEquals(1, (int) rows(PIContract.PINotes.CONTENT_URI, "_id=" + id).get(0).getAsInteger("starred"));

		menu(main, ModelNote.loadNote(app, id), 5011);
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		// The day is set straight on the picker to today + 2; the result is then delivered back to
		// the main activity.
		picker.dayChanged(UtilsDate.getTodayJulianDay() + 2);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, main);
		// The stored pin date must be the midnight value that `julianDayToDate` gives for that
		// day.
		assertEquals(UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 2),
				(long) rows(PIContract.PINotes.CONTENT_URI, "_id=" + id).get(0).getAsLong("pinDate"));
	}

	/** Day menu "Color this day" (7009): the picked colour is stored for the day; "Remove day color" (8009) drops it. */
	@Test
	public void dayColourFromDayMenu() throws Exception {
		MainActivity main = startMain();
		long date = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 2);
		ActionMenu.showDayContextMenu(main, main.getPopupWrapper(), new Point(10, 10), date);
		idle();
		main.getPopupWrapper().getRootView().findViewById(7009).performClick();
		idle();
		// The colour picker is a dialog fragment found by its tag, and its grid item at position 1
		// is clicked.
		PIColorPickerDialog picker = (PIColorPickerDialog) main.getSupportFragmentManager().findFragmentByTag("dialog_demo_4");
		for (View v : views(picker.getDialog().getWindow().getDecorView()))
			if (v instanceof GridView)
				((GridView) v).performItemClick(null, 1, 1);
		idle();
		ArrayList<ContentValues> days = rows(PIContract.PIDayInfo.CONTENT_URI, "date=" + date);
		assertEquals(1, days.size());
		assertEquals(0xFFCC3333, (int) days.get(0).getAsInteger("dayColor"));

		ActionMenu.showDayContextMenu(main, main.getPopupWrapper(), new Point(10, 10), date,
				new com.gardaza.mainview.month.MonthWeekView.DaysColor(0xFFCC3333, 1));
		idle();
		main.getPopupWrapper().getRootView().findViewById(8009).performClick();
		idle();
		// After removal, the day info table must hold no rows at all.
		assertEquals(0, rows(PIContract.PIDayInfo.CONTENT_URI, null).size());
	}

	/** Send (1526) from the menus of an event (.ics file), a task, a note (text) and a contact (vCard). */
	@Test
	public void sendFromItemMenus() throws Exception {
		MainActivity main = startMain();
		long cal = newCalendar(main, "Home");
		long start = UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 12 * 3600000L;
		ContentValues event = new ContentValues();
		event.put("calendar_id", cal);
		event.put("title", "Lunch");
		event.put("dtstart", start);
		event.put("dtend", start + 3600000L);
		event.put("eventTimezone", java.util.TimeZone.getDefault().getID());
		long eventId = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event));
		menu(main, ModelInstance.getInstance(app, eventId, start), 1526);
		Intent ics = sent(main);
		// The event is shared as an `.ics` stream; its subject is the localized event label plus
		// the title.
		assertEquals(app.getString(R.string.label_event) + ": Lunch", ics.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(read((Uri) ics.getParcelableExtra(Intent.EXTRA_STREAM)).contains("SUMMARY:Lunch"));

		ContentValues task = new ContentValues();
		task.put("title", "Pay rent");
		task.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		long taskId = ContentUris.parseId(cr.insert(PIContract.PITasks.CONTENT_URI, task));
		menu(main, ModelTask.loadTask(app, taskId), 1526);
		// A task is shared as text starting with its title.
		assertTrue(sent(main).getStringExtra(Intent.EXTRA_TEXT).startsWith("Pay rent"));

		menu(main, ModelNote.loadNote(app, note("Ideas", 0)), 1526);
		Intent text = sent(main);
		assertEquals("Ideas", text.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Call the plumber", text.getStringExtra(Intent.EXTRA_TEXT));

		long contact = contact("Ada Lovelace", null);
		menu(main, ModelContact.loadContact(app, contact), 1526);
		// A contact is shared as its vCard URI: the contact id appended to `CONTENT_VCARD_URI`.
		assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, String.valueOf(contact)),
				sent(main).getParcelableExtra(Intent.EXTRA_STREAM));
	}


	/** Duplicate (7013) saves a second contact from the editor; "Edit groups" (6007) adds the contact to a group. */
	@Test
	public void contactDuplicateAndGroups() throws Exception {
		// A syncable account for the contacts authority is registered first, and the group is
		// created under the same account name and type.
		org.robolectric.shadows.ShadowContentResolver.setSyncAdapterTypes(new android.content.SyncAdapterType[] {
				new android.content.SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true) });
		Account account = new Account("me@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		MainActivity main = startMain();
		long id = contact("Ada Lovelace", null);
		ContentValues group = new ContentValues();
		group.put("title", "Friends");
		group.put("account_name", "me@example.com");
		group.put("account_type", "com.google");
		long groupId = ContentUris.parseId(cr.insert(ContactsContract.Groups.CONTENT_URI, group));

		menu(main, ModelContact.loadContact(app, id), 7013);
		click(follow(main, ContactEditorActivity.class), app.getString(R.string.button_done));
		// Saving the duplicate from the contact editor must leave two contacts with the same
		// display name.
		assertEquals(2, rows(ContactsContract.Contacts.CONTENT_URI, "display_name='Ada Lovelace'").size());

		menu(main, ModelContact.loadContact(app, id), 6007);
		// The first listed group is ticked and confirmed; the asserts expect it to be the group
		// created above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ArrayList<ContentValues> member = rows(ContactsContract.Data.CONTENT_URI,
				"mimetype='" + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'");
		assertEquals(1, member.size());
		assertEquals(id, (long) member.get(0).getAsLong("raw_contact_id"));
		// Group membership is a data row whose `data1` holds the group id, under the original raw
		// contact.
		assertEquals(groupId, (long) member.get(0).getAsLong("data1"));
	}
}
