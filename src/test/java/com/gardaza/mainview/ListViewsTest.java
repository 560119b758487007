/*
 * Robolectric tests of the task, note and contact list views and of the full-screen preview. Rows
 * are inserted through the providers, MainActivity is started in a list mode, and filters are
 * switched with setActiveFilter, each followed by an idle wait for the background reload. titles
 * turns the loaded models into a sorted string, so results compare regardless of list order, and
 * values builds the ContentValues passed as extra columns to newTask and newNote. Row buttons are
 * followed to their effects: the stored completed column after the check button, and the started
 * service intent after the play button.
 */
package com.gardaza.mainview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import com.gardaza.MainActivity;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.contact.MainViewContact;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.note.MainViewNote;
import com.gardaza.mainview.preview.ItemPreviewActivity;
import com.gardaza.mainview.task.MainViewTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

import standin.contacts.ContactsStandInProvider;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ListViewsTest extends MainViewsTestBase {

    /**
     * Contacts are named by first and last name, other models by title; sorting keeps "[Buy milk,
     * Call Bob, Write report]" stable whatever order the view loads.
     */
    static String titles(MainActivity main) {
        ArrayList<String> out = new ArrayList<String>();
        for (BaseModel m : main.getMainView().getAllModels())
            out.add(m instanceof ModelContact ? ((ModelContact) m).getFirstLastName() : String.valueOf(m.getTitle()));
        Collections.sort(out);
        return out.toString();
    }

    /**
     * A Long takes the long overload, as for ids, and anything else is cast to Integer, so other
     * types throw ClassCastException.
     */
    static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        if (value instanceof Long)
            v.put(key, (Long) value);
        else
            v.put(key, (Integer) value);
        return v;
    }

    @Test
    public void taskListFiltersAndCompletesATask() {
        // The folder is created first so its id can go into a task and into the folder filter.
        ContentValues folder = new ContentValues();
        folder.put("folder_title", "Work");
        folder.put("folder_account_id", 1L);
        long folderId = ContentUris.parseId(cr.insert(PIContract.PIFolders.CONTENT_URI, folder));
        long milk = newTask("Buy milk", today, null);
        // Two tasks due today, one starred, and one undated task in the folder give each filter a
        // different expected set.
        newTask("Call Bob", today, values("starred", 1));
        newTask("Write report", 0, values("folderId", folderId));
        MainActivity main = startMain(MainActivity.MODE_TASK);
        MainViewTask view = (MainViewTask) main.getMainView();

        // Each filter change reloads in the background, hence the 800 ms idle before comparing.
        view.setActiveFilter(new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_STARRED));
        idle(800);
        assertEquals("[Call Bob]", titles(main));
        view.setActiveFilter(new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_FOLDER, folderId));
        idle(800);
        assertEquals("[Write report]", titles(main));
        view.setActiveFilter(new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_ALL_ACTIVE));
        idle(800);
        assertEquals("[Buy milk, Call Bob, Write report]", titles(main));

        // The row is found by its shown title; its check button is expected to store a non-zero
        // completed value.
        TaskListItem row = null;
        for (TaskListItem item : findAll(root(main), TaskListItem.class, new ArrayList<TaskListItem>()))
            if (findText(item, "Buy milk") != null)
                row = item;
        row.findViewById(com.gardaza.R.id.checkButton).performClick();
        idle(800);
        // The provider is read directly so the test checks the stored change, not only the view.
        Cursor c = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "completed" }, "_id=" + milk, null, null);
        assertTrue(c.moveToFirst());
        assertTrue(c.getLong(0) != 0);
        c.close();
    }

    @Test
    public void tagFilterOfTheTaskViewKeepsTaggedTasks() {
        ContentValues tag = new ContentValues();
        tag.put("tag_title", "Urgent");
        long tagId = ContentUris.parseId(cr.insert(PIContract.PITags.CONTENT_URI, tag));
        long tagged = newTask("Pay rent", today, null);
        newTask("Water plants", today, null);
        // values puts task_id as a long, and tag_id is added to the same ContentValues to form the
        // link row.
        ContentValues link = values("task_id", tagged);
        link.put("tag_id", tagId);
        cr.insert(PIContract.PITasksTags.CONTENT_URI, link);
        // Both filters are stored in prefs before start, so the view applies them on its first
        // load; the tag filter holds the tag id as text.
        prefs.setString("tagFilterTask", String.valueOf(tagId));
        prefs.setString("appTaskCurrentFilter", new ModelTask.TaskFilter(ModelTask.TaskFilter.FILTER_ALL_ACTIVE).toString());
        MainActivity main = startMain(MainActivity.MODE_TASK);
        assertEquals("[Pay rent]", titles(main));
    }

    @Test
    public void noteListFiltersAndPlaysAVoiceNote() {
        // Idea is starred and Memo is a voice note, so each filter selects one note.
        newNote("Idea", 0, values("starred", 1));
        long voice = newNote("Memo", 0, values("voiceNote", 1));
        // The attachment hangs on Memo through parent_type 1 and parent_id; its data_uri is what
        // the play intent must carry.
        ContentValues attachment = values("parent_type", 1);
        attachment.put("parent_id", voice);
        attachment.put("type", 2);
        attachment.put("account_id", 1L);
        attachment.put("data_uri", "file:///sdcard/memo.3gp");
        cr.insert(PIContract.PIAttachments.CONTENT_URI, attachment);
        MainActivity main = startMain(MainActivity.MODE_NOTE);
        MainViewNote view = (MainViewNote) main.getMainView();
        view.setActiveFilter(new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_STARRED));
        idle(800);
        assertEquals("[Idea]", titles(main));
        view.setActiveFilter(new ModelNote.NoteFilter(ModelNote.NoteFilter.FILTER_VOICE));
        idle(800);
        assertEquals("[Memo]", titles(main));

        NoteListItem row = find(root(main), NoteListItem.class);
        ((Button) row.findViewById(com.gardaza.R.id.playButton)).performClick();
        // Started services are taken from Robolectric's queue until one has serviceCommand 4;
        // others are skipped, and play ends null if none matches.
        Intent play;
        do {
            play = shadowOf(app).getNextStartedService();
        } while (play != null && play.getIntExtra("serviceCommand", 0) != 4);
        assertNotNull(play);
        assertEquals("file:///sdcard/memo.3gp", play.getStringExtra("uri"));
    }

    @Test
    public void contactListShowsContactsAndTheStarredFilter() {
        // Registers this provider class under ContactsContract.AUTHORITY so the inserts below and
        // the app's contact queries reach it, and grants READ_CONTACTS for any permission check.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        for (String name : new String[] { "Ann Lee", "Bob Ray" }) {
            ContentValues raw = new ContentValues();
            raw.put("account_name", "Phone");
            raw.put("account_type", "LOCAL");
            // Only Ann is starred, so the starred filter must leave her alone.
            raw.put("starred", name.startsWith("Ann") ? 1 : 0);
            long rawId = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
            ContentValues data = new ContentValues();
            data.put("raw_contact_id", rawId);
            // Each name is stored in data1 of a structured-name data row on its own raw contact.
            data.put("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            data.put("data1", name);
            cr.insert(ContactsContract.Data.CONTENT_URI, data);
        }
        MainActivity main = startMain(MainActivity.MODE_CONTACT);
        MainViewContact view = (MainViewContact) main.getMainView();
        view.setActiveFilter(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_ALL));
        idle(800);
        assertEquals("[Ann Lee, Bob Ray]", titles(main));
        view.setActiveFilter(new ModelContact.ContactFilter(ModelContact.ContactFilter.FILTER_STARRED));
        idle(800);
        assertEquals("[Ann Lee]", titles(main));
    }

    @Test
    public void fullScreenPreviewFromSearchFollowsProviderChanges() {
        // The preview is opened by model class name and by the row id as a string.
        long id = newTask("Buy milk", today, null);
        Intent intent = new Intent(app, ItemPreviewActivity.class);
        intent.putExtra("type", ModelTask.class.getName());
        intent.putExtra("rowId", String.valueOf(id));
        ItemPreviewActivity preview = Robolectric.buildActivity(ItemPreviewActivity.class, intent).setup().visible().get();
        View root = preview.getWindow().getDecorView();
        assertNotNull(findText(root, "Buy milk"));

        ContentValues v = new ContentValues();
        v.put("title", "Buy bread");
        // The title is changed through the provider, not the screen; after 1000 ms the preview
        // must show the new title, so it has to follow provider changes.
        cr.update(PIContract.PITasks.CONTENT_URI, v, "_id=" + id, null);
        idle(1000);
        assertNotNull(findText(root, "Buy bread"));
    }
}
