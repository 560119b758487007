/*
 * Covers creating and duplicating notes through the note editor and reads the results back from
 * the notes provider. The first test chains the text editor, the note editor and the day picker,
 * passing each result back with deliver before the parent's Done; the second reaches the editor
 * through the main view's context menu.
 */
package com.gardaza.editors;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.widget.EditText;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.activities.NoteEditActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.editors.NoteEditorActivity;
import com.gardaza.shared.UtilsDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest extends EditorsTestBase {

	/** New note: the text editor opens first; the note is saved, then pinned to a day (picker mode 6). */
	@Test
	public void newNoteIsSavedAndPinned() throws Exception {
		MainActivity main = startMain();
		ActionNote.newNote(main, 0);
		NoteEditorActivity editor = follow(main, NoteEditorActivity.class);
		NoteEditActivity text = follow(editor, NoteEditActivity.class);
		// Every EditText on the text screen gets the same text, and the saved note's body must
		// equal it.
		for (android.view.View v : views(text.getWindow().getDecorView()))
			if (v instanceof EditText)
				((EditText) v).setText("Paint the fence");
		// Finish, not Done, closes the text screen; deliver carries the text back before the title
		// is set and the note saved.
		click(text, app.getString(R.string.button_finish));
		deliver(text, editor);
		setField(editor, "title", "Ideas");
		click(editor, app.getString(R.string.button_done));

		ArrayList<ContentValues> notes = rows(PIContract.PINotes.CONTENT_URI, "title='Ideas'");
		assertEquals(1, notes.size());
		assertEquals("Paint the fence", notes.get(0).getAsString("note"));
		long id = notes.get(0).getAsLong("_id");

		// pin receives a note reloaded by the saved row's id.
		ActionNote.pin(main, (ModelNote) ModelNote.loadNote(app, id));
		DateTimeSelectionActivity picker = follow(main, DateTimeSelectionActivity.class);
		// Picks today + 4; the stored pinDate must equal julianDayToDate of that same day exactly.
		picker.dayChanged(UtilsDate.getTodayJulianDay() + 4);
		click(picker, app.getString(R.string.button_done));
		deliver(picker, main);
		long pin = rows(PIContract.PINotes.CONTENT_URI, "_id=" + id).get(0).getAsLong("pinDate");
		assertEquals(UtilsDate.julianDayToDate(UtilsDate.getTodayJulianDay() + 4), pin);
	}

	/** Context menu "Duplicate" (7013) on a note: the editor opens on its values and saves a second note. */
	@Test
	public void duplicateFromContextMenu() throws Exception {
		MainActivity main = startMain();
		ContentValues cv = new ContentValues();
		cv.put("title", "Recipes");
		cv.put("note", "Bread");
		cv.put("calendar_id", prefs.getLong("defaultNoteCalendar"));
		long id = android.content.ContentUris.parseId(cr.insert(PIContract.PINotes.CONTENT_URI, cv));

		// The menu is shown in the main screen's popup wrapper at (10, 10), and its entries are
		// then found by view id in that wrapper's root.
		com.gardaza.actions.ActionMenu.showMainViewContextMenu(main, main.getPopupWrapper(), new android.graphics.Point(10, 10),
				ModelNote.loadNote(app, id));
		idle();
		main.getPopupWrapper().getRootView().findViewById(7013).performClick();
		idle();
		// Saving the editor unchanged creates the second note.
		click(follow(main, NoteEditorActivity.class), app.getString(R.string.button_done));

		ArrayList<ContentValues> notes = rows(PIContract.PINotes.CONTENT_URI, "title='Recipes'");
		// Both rows share the title; the copy is expected second in the provider's order and
		// carries the original's body.
		assertEquals(2, notes.size());
		assertEquals("Bread", notes.get(1).getAsString("note"));
	}
}
