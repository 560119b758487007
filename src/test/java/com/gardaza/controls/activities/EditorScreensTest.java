/*
 * Robolectric tests that build each helper activity from an intent, drive it through its views or
 * raw touch events, and check what it hands back. The results are HTML text in the result intent,
 * a content URI to a PNG file, an image matrix, adapter rows, or preference flags written by the
 * field list. Gestures are built from touch, which takes an explicit timestamp so each caller
 * spaces its down, move and up events itself.
 */
package com.gardaza.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.ControlsTestBase;
import com.gardaza.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

/** The helper screens the editors and previews open: note text, drawing, image, vCard, field list. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest extends ControlsTestBase {

	/**
	 * Passes time as both down time and event time with meta state 0, so only the caller's time
	 * offsets separate the events of a gesture.
	 */
	static void touch(View v, int action, float x, float y, long time) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	@Test
	public void noteEditorReturnsFormattedHtml() {
		Intent intent = new Intent(app, NoteEditActivity.class).putExtra("note", "").putExtra("cookie", "n1");
		NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
		a.mEdit.setText("Hello");
		// All five characters are selected before bold is pressed, so the bold span covers the
		// whole word and the HTML holds <b>Hello</b>.
		a.mEdit.setSelection(0, 5);
		a.mBoldBtn.performClick();
		findText(a.getWindow().getDecorView(), a.getString(R.string.button_finish)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String html = shadowOf(a).getResultIntent().getStringExtra("note");
		assertTrue(html, html.contains("<b>Hello</b>"));
		assertEquals("n1", shadowOf(a).getResultIntent().getStringExtra("cookie"));
	}

	@Test
	public void noteEditorStopsUnderlineOnceTheButtonIsTurnedOff() {
		Intent intent = new Intent(app, NoteEditActivity.class).putExtra("note", "").putExtra("cookie", "n1");
		NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
		a.mEdit.setText("Hello");
		a.mEdit.setSelection(0, 5);
		a.mUnderlinedBtn.performClick();
		// The cursor is collapsed to the end before underline is switched off; the "!" inserted
		// there must then stay outside the span, giving "<u>Hello</u>!".
		a.mEdit.setSelection(5);
		a.mUnderlinedBtn.performClick();
		a.mEdit.getText().insert(5, "!");
		findText(a.getWindow().getDecorView(), a.getString(R.string.button_finish)).performClick();
		String html = shadowOf(a).getResultIntent().getStringExtra("note");
		assertTrue(html, html.contains("<u>Hello</u>!"));
	}

	@Test
	public void noteEditorRefusesEmptyValueWhereNotAllowed() {
		// With richEdit off and allowEmpty false, finishing an empty note is refused: the activity
		// stays open and an alert dialog is shown.
		Intent intent = new Intent(app, NoteEditActivity.class).putExtra("note", "").putExtra("allowEmpty", false)
				.putExtra("richEdit", false);
		NoteEditActivity a = Robolectric.buildActivity(NoteEditActivity.class, intent).setup().get();
		findText(a.getWindow().getDecorView(), a.getString(R.string.button_finish)).performClick();
		assertFalse(a.isFinishing());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void drawingIsSavedAsPngAttachment() throws Exception {
		NoteDrawActivity a = Robolectric.buildActivity(NoteDrawActivity.class,
				new Intent(app, NoteDrawActivity.class).putExtra("cookie", "d1")).setup().get();
		idle();
		// Down at (10,10), move to (60,60) and up at (90,40), 10 ms apart, draw one stroke before
		// saving.
		long t = SystemClock.uptimeMillis();
		touch(a.mImageView, MotionEvent.ACTION_DOWN, 10, 10, t);
		touch(a.mImageView, MotionEvent.ACTION_MOVE, 60, 60, t + 10);
		touch(a.mImageView, MotionEvent.ACTION_UP, 90, 40, t + 20);
		// Save-and-close sits in the action bar's menu, so the menu is shown and idled before its
		// item can be found by its text.
		a.mActionBar.showMenu();
		idle();
		findText(a.getWindow().getDecorView(), a.getString(R.string.menu_save_close)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String uri = shadowOf(a).getResultIntent().getStringExtra("uri");
		assertNotNull(uri);
		InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri));
		// A PNG file starts with a fixed signature whose bytes 1 to 3 are the letters P, N and G,
		// so reading four bytes and checking those three shows the attachment was written as PNG.
		byte[] head = new byte[4];
		assertEquals(4, in.read(head));
		in.close();
		assertEquals('P', head[1]);
		assertEquals('N', head[2]);
		assertEquals('G', head[3]);
	}

	@Test
	public void drawingOpensOnADrawingThatCannotBeLoaded() {
		// A drawing whose file is gone: the loader returns no image.
		String uri = Uri.fromFile(new java.io.File(app.getCacheDir(), "gone/drawing.png")).toString();
		NoteDrawActivity a = Robolectric.buildActivity(NoteDrawActivity.class,
				new Intent(app, NoteDrawActivity.class).putExtra("uri", uri).putExtra("cookie", uri)).setup().get();
		assertFalse(a.isFinishing());
		assertNotNull(a.mBitmap);
	}

	@Test
	public void imageViewerFitsThenZoomsOnDoubleTap() {
		// For a 100×50 bitmap the fit scale is the smaller of width/100 and height/50; a 400×400
		// view gives min(4, 8) = 4, so the image fills the width.
		Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		ImageViewActivity a = Robolectric.buildActivity(ImageViewActivity.class,
				new Intent(app, ImageViewActivity.class).putExtra("bitmap", bitmap)).setup().get();
		idle();
		float[] values = new float[9];
		a.mImageView.getImageMatrix().getValues(values);
		float fit = Math.min(a.mImageView.getWidth() / 100f, a.mImageView.getHeight() / 50f);
		assertEquals(fit, values[Matrix.MSCALE_X], 0.01f);

		// Two taps at the same point, the second going down 80 ms after the first, make a double
		// tap, after which the scale must be above 1.
		long t = SystemClock.uptimeMillis();
		touch(a.mImageView, MotionEvent.ACTION_DOWN, 50, 50, t);
		touch(a.mImageView, MotionEvent.ACTION_UP, 50, 50, t + 20);
		touch(a.mImageView, MotionEvent.ACTION_DOWN, 50, 50, t + 80);
		touch(a.mImageView, MotionEvent.ACTION_UP, 50, 50, t + 100);
		assertTrue(a.mImageView.getScale() > 1f);
	}

	@Test
	public void vCardViewerListsTheContactsFields() {
		ContentValues person = new ContentValues();
		person.put("display_name", "Ann Example");
		// The main values hold only the display name; the phone and the note are added as
		// sub-values under the Data URI.
		ParcelableEntity contact = new ParcelableEntity(person);
		ContentValues phone = new ContentValues();
		phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "555 0100");
		phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		contact.addSubValue(ContactsContract.Data.CONTENT_URI, phone);
		ContentValues note = new ContentValues();
		note.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
		note.put(ContactsContract.CommonDataKinds.Note.NOTE, "met at work");
		contact.addSubValue(ContactsContract.Data.CONTENT_URI, note);

		VCardViewerActivity a = Robolectric.buildActivity(VCardViewerActivity.class,
				new Intent(app, VCardViewerActivity.class).putExtra("data", contact)).setup().get();
		idle();
		// A contact with a name, one phone and one note gives three list rows, and the phone
		// number and note text both appear as view text.
		assertEquals(3, a.mListView.getAdapter().getCount());
		View root = a.getWindow().getDecorView();
		assertNotNull(findText(root, "555 0100"));
		assertNotNull(findText(root, "met at work"));
	}

	@Test
	public void fieldListStoresHiddenFields() {
		// The first two event editor fields are listed, and status starts stored as false.
		String location = Prefs.EVENT_EDIT_FIELDS[0], status = Prefs.EVENT_EDIT_FIELDS[1];
		prefs.setBoolean(status, false);
		// the list the event editor's "fields" menu sends
		FieldListEditActivity a = Robolectric.buildActivity(FieldListEditActivity.class,
				new Intent(app, FieldListEditActivity.class).putExtra("fields", location + "," + status)).setup().get();
		idle();
		assertEquals(2, a.mListView.getAdapter().getCount());
		// Row 1 is status; its checkbox shows checked while the stored flag is false, and clicking
		// it stores true, so a checked box means a flag of false.
		android.widget.CheckBox check = find(a.mListView.getAdapter().getView(1, null, a.mListView), android.widget.CheckBox.class);
		assertTrue(check.isChecked());
		check.performClick();
		assertTrue(prefs.getBoolean(status));

		a.mActionBar.showMenu();
		idle();
		// Check all clears the stored flag of every listed field, so both location and status end
		// up false.
		findText(a.getWindow().getDecorView(), a.getString(R.string.menu_check_all)).performClick();
		assertFalse(prefs.getBoolean(status));
		assertFalse(prefs.getBoolean(location));
	}
}
