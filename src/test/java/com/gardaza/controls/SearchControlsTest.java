/*
 * Puts one record containing "Budget" into each source the search reads: a task, a note, an event
 * today on a new local calendar, and a contact in ContactsStandInProvider. It then types "Budget"
 * into the search panel and waits until the results include each of the four model classes. The
 * permissions and the contacts provider are set up before MainActivity starts.
 */
package com.gardaza.controls;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.gardaza.MainActivity;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.TimeZone;

import standin.contacts.ContactsStandInProvider;

@RunWith(RobolectricTestRunner.class)
public class SearchControlsTest extends ControlsTestBase {

	@Test
	public void searchFindsTasksEventsNotesAndContacts() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// Registers the provider under the contacts authority, so ContactsContract uris resolve to
		// it.
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		prefs.setBoolean("appPurchased", true);
		MainActivity main = startMain();
		ContentResolver cr = app.getContentResolver();

		ContentValues task = new ContentValues();
		task.put("title", "Budget review");
		task.put("calendar_id", prefs.getLong("defaultTaskCalendar"));
		cr.insert(PIContract.PITasks.CONTENT_URI, task);
		ContentValues note = new ContentValues();
		note.put("title", "Budget ideas");
		note.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
		cr.insert(PIContract.PINotes.CONTENT_URI, note);
		ContentValues cal = new ContentValues();
		cal.put("name", "Home");
		cal.put("calendar_displayName", "Home");
		cal.put("account_name", "local");
		cal.put("account_type", "LOCAL");
		cal.put("visible", 1);
		cal.put("sync_events", 1);
		// The new calendar's id becomes the event's calendar_id below.
		long calendar = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI, cal));
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendar);
		event.put("title", "Budget meeting");
		// The start of today's Julian day plus 9 h (9 × 3600000 ms), ending at 10 h.
		event.put("dtstart", UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 9 * 3600000L);
		event.put("dtend", UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay()) + 10 * 3600000L);
		event.put("eventTimezone", TimeZone.getDefault().getID());
		cr.insert(PIOwnCalendarContract.Events.CONTENT_URI, event);
		ContentValues raw = new ContentValues();
		raw.put("account_name", "local");
		raw.put("account_type", "local");
		// The raw contact's id links the name row. In StructuredName, data2 is the given name and
		// data3 is the family name.
		long contact = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put("raw_contact_id", contact);
		name.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		name.put("data2", "Budget");
		name.put("data3", "Keeper");
		cr.insert(ContactsContract.Data.CONTENT_URI, name);

		// Command 1006 must put a SearchControls in the window, as the assertNotNull below checks.
		main.itemSelected(1006);
		idle();
		SearchControls search = find(main.getWindow().getDecorView(), SearchControls.class);
		assertNotNull(search);
		// Setting the text starts the search, and the results arrive over several looper turns.
		search.mSearch.setText("Budget");
		HashSet<Class<?>> found = new HashSet<Class<?>>();
		// Up to 500 rounds of a 10 ms sleep and an idle, stopping early once four classes are
		// seen. The list's adapter is fetched anew in every round.
		for (int i = 0; i < 500 && found.size() < 4; i++) {
			Thread.sleep(10);
			idle();
			android.widget.ListAdapter results = find(search, android.widget.ListView.class).getAdapter();
			for (int p = 0; p < results.getCount(); p++) {
				Object item = results.getItem(p);
				// Only grouped items carry a model in mCookie, and other entries are passed over.
				if (item instanceof GroupedListAdapter.GroupedListItem)
					found.add(((GroupedListAdapter.GroupedListItem) item).mCookie.getClass());
			}
		}
		// The found set serves as the failure message, naming what did show up.
		assertTrue(found.toString(), found.contains(ModelTask.class));
		assertTrue(found.toString(), found.contains(ModelNote.class));
		assertTrue(found.toString(), found.contains(ModelInstance.class));
		assertTrue(found.toString(), found.contains(ModelContact.class));
	}
}
