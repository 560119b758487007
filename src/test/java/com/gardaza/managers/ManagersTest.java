/*
 * Robolectric tests that drive the manager screens for calendars, contact accounts, contexts,
 * smart groups, folders, tags and saved tag filters. Each test seeds rows through the content
 * resolver `cr`, starts the activity with `start`, finds a list row by its text with `row`, then
 * clicks the row's check box or calls one of its menu commands. Results are read back with `count`
 * queries or from `prefs`. `app`, `cr`, `prefs` and `calendarId` all come from MainViewsTestBase,
 * so their setup happens before each test here runs.
 */
package com.gardaza.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.IconMenuListItem;
import com.gardaza.data.model.TagFilter;
import com.gardaza.mainview.MainViewsTestBase;
import com.gardaza.prefs.TagFilterPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.contacts.ContactsStandInProvider;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest extends MainViewsTestBase {

    /**
     * Builds the launch intent: "mode" is 0 when key is null and 1 otherwise. Only `value`, cast
     * to String, is stored, under the extra "key". For example, start(TagManagerActivity.class,
     * "key", "tagFilterTask") sends mode 1 and key "tagFilterTask". A non-String value with a
     * non-null key throws ClassCastException.
     */
    private <T extends Activity> T start(Class<T> type, String key, Object value) {
        Intent intent = new Intent(app, type);
        intent.putExtra("mode", key == null ? 0 : 1);
        if (key != null)
            intent.putExtra("key", (String) value);
        // visible() attaches the window, so getDecorView() returns a view tree that the row and
        // check box lookups can walk.
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Advancing the paused main looper by 500 ms runs work posted or delayed during startup
        // before the tests search the list.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** The list row showing text. */
    private static IconMenuListItem row(View v, String text) {
        // Searches depth first and checks a view before its children. The first IconMenuListItem
        // whose subtree holds a TextView containing the text wins, so "Home" would also match a
        // row titled "Home office" that comes earlier. Returns null when nothing matches, and the
        // callers then fail with a NullPointerException.
        if (v instanceof IconMenuListItem && find(v, TextView.class, text) != null)
            return (IconMenuListItem) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                IconMenuListItem found = row(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A null text matches the first view of the type, which is how find(row, CheckBox.class, null)
     * gets a row's only check box. With a text, the view is cast to TextView, so the type must be
     * TextView or a subclass, and the match is a substring test.
     */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text)))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Returns the number of rows the where clause selects and closes the cursor. The where clauses
     * are built by string concatenation, for example "_id=5 AND visible=0".
     */
    private int count(Uri uri, String where) {
        Cursor c = cr.query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void calendarsAreHiddenAndMadeDefault() {
        CalendarManagerActivity manager = start(CalendarManagerActivity.class, null, null);
        IconMenuListItem home = row(manager.getWindow().getDecorView(), "Home");
        find(home, CheckBox.class, null).performClick();
        // The assertion runs right after the click with no looper idling, so the visibility change
        // must reach the provider during the click itself.
        assertEquals(1, count(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id=" + calendarId + " AND visible=0"));

        home.getMenuListener().itemSelected(home.getMenuCommands()[0]); // Set default
        assertEquals(calendarId, prefs.getLong("defaultEventCalendar"));
    }

    @Test
    public void calendarWithoutAccountTypeIsListed() {
        ContentValues cal = new ContentValues();
        cal.put("calendar_displayName", "Holidays");
        cal.put("calendar_access_level", 700);
        cal.put("visible", 1);
        // The calendar is inserted on a sync-adapter URI with no account columns, and the next
        // assertion confirms that its account_type is stored as NULL before the screen is opened.
        long id = ContentUris.parseId(cr.insert(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true").build(), cal));
        assertEquals(1, count(PIOwnCalendarContract.Calendars.CONTENT_URI, "_id=" + id + " AND account_type IS NULL"));
        CalendarManagerActivity manager = start(CalendarManagerActivity.class, null, null);
        assertNotNull(row(manager.getWindow().getDecorView(), "Holidays"));
    }

    @Test
    public void contactAccountsAreFilteredAndMadeDefault() {
        // Registers ContactsStandInProvider under the contacts authority and grants READ_CONTACTS,
        // so the activity's contact queries go to that provider without a permission failure.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // No sync adapter types are registered, so the accounts available are those found in the
        // contacts data.
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        ContentValues raw = new ContentValues();
        raw.put("account_name", "Phone");
        raw.put("account_type", "LOCAL");
        cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContactAccountManagerActivity manager = start(ContactAccountManagerActivity.class, null, null);
        IconMenuListItem phone = row(manager.getWindow().getDecorView(), "Phone");
        find(phone, CheckBox.class, null).performClick();
        assertTrue(prefs.getString("appContactAccountFilter").contains("Phone"));

        // On this screen "Set default" is command 1, while on the calendar screen it is command 0,
        // so the command index depends on the screen.
        phone.getMenuListener().itemSelected(phone.getMenuCommands()[1]); // Set default
        assertEquals("Phone", prefs.getString("defaultContactAccountName"));
    }

    @Test
    public void projectsContextsAndSmartGroupsAreListedAndProjectsDeleted() {
        ContentValues folder = new ContentValues();
        folder.put("folder_title", "Work");
        folder.put("folder_account_id", 1L);
        // The folder id is kept so that the final count can target this one row.
        long folderId = ContentUris.parseId(cr.insert(PIContract.PIFolders.CONTENT_URI, folder));
        ContentValues context = new ContentValues();
        context.put("context_title", "Office");
        context.put("context_account_id", 1L);
        cr.insert(PIContract.PIContexts.CONTENT_URI, context);
        ContentValues group = new ContentValues();
        group.put("title", "Due soon");
        cr.insert(PIContract.PISmartGroups.CONTENT_URI, group);

        assertNotNull(row(start(ContextManagerActivity.class, null, null).getWindow().getDecorView(), "Office"));
        assertNotNull(row(start(SmartGroupManagerActivity.class, null, null).getWindow().getDecorView(), "Due soon"));
        FolderManagerActivity folders = start(FolderManagerActivity.class, null, null);
        IconMenuListItem work = row(folders.getWindow().getDecorView(), "Work");
        work.getMenuListener().itemSelected(work.getMenuCommands()[1]); // Delete
        // The delete command shows a confirmation dialog. Clicking its positive button confirms
        // it, and idling afterwards lets work posted by the confirmation run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        // Zero rows with deleted=0 passes both when the folder row is gone and when it remains
        // flagged as deleted.
        assertEquals(0, count(PIContract.PIFolders.CONTENT_URI, "_id=" + folderId + " AND deleted=0"));
    }

    @Test
    public void tagFilterModeSavesTheCheckedTagsUnderTheViewKey() {
        ContentValues tag = new ContentValues();
        tag.put("tag_title", "Urgent");
        long tagId = ContentUris.parseId(cr.insert(PIContract.PITags.CONTENT_URI, tag));
        // Mode 1 with key "tagFilterTask" opens the tag list as a filter picker, and checking a
        // tag is expected to store its id under that pref name.
        TagManagerActivity manager = start(TagManagerActivity.class, "key", "tagFilterTask");
        find(row(manager.getWindow().getDecorView(), "Urgent"), CheckBox.class, null).performClick();
        assertTrue(prefs.getString("tagFilterTask").contains(String.valueOf(tagId)));
    }

    @Test
    public void tagManageModeStoresNoFilter() {
        ContentValues tag = new ContentValues();
        tag.put("tag_title", "Urgent");
        cr.insert(PIContract.PITags.CONTENT_URI, tag);
        start(TagManagerActivity.class, null, null);
        // In Java, a null key joined to "Mode" gives "nullMode". The absence of that pref shows
        // that the mode-0 start wrote nothing under a null key.
        assertFalse(prefs.containsKey("nullMode"));
    }

    @Test
    public void savedTagFiltersAreListedAndDeleted() {
        ArrayList<Long> tags = new ArrayList<Long>();
        tags.add(3L);
        // The saved filter holds tag id 3 with no matching tag row. Only its title "Errands"
        // matters for finding and deleting it.
        TagFilterPrefs.getInstance(app).addUpdateFilter(new TagFilter("Errands", tags, 0));
        TagFilterManagerActivity manager = start(TagFilterManagerActivity.class, null, null);
        IconMenuListItem errands = row(manager.getWindow().getDecorView(), "Errands");
        errands.getMenuListener().itemSelected(errands.getMenuCommands()[0]); // Delete
        // Checks through toString of the stored filters, so any remaining filter whose text
        // contains "Errands" would fail the test.
        assertFalse(TagFilterPrefs.getInstance(app).getFilters().toString().contains("Errands"));
    }
}
