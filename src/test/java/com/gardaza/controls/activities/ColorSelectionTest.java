/*
 * Robolectric tests that open the colour picker with the extras its callers send and read back
 * what it returns through the shadow's result code and result intent. The grid mode returns the
 * tapped cell's colour and echoes the cookie, and returns 0 for the first cell where an empty
 * value is allowed. The custom mode takes a typed hex value and stores its mode in prefs, so the
 * next picker reopens in it.
 */
package com.gardaza.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gardaza.R;
import com.gardaza.controls.ControlsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorSelectionTest extends ControlsTestBase {

	/**
	 * Runs the full activity setup, then idles the looper so posted work has finished before a
	 * test touches mColorGrid or the other fields; every result is expected to carry back the
	 * cookie "c1".
	 */
	ColorSelectionActivity open(int color, boolean allowEmpty) {
		// the extras the editors and the multiselect action send
		Intent intent = new Intent(app, ColorSelectionActivity.class)
				.putExtra("color", color).putExtra("allowEmpty", allowEmpty).putExtra("cookie", "c1");
		ColorSelectionActivity a = Robolectric.buildActivity(ColorSelectionActivity.class, intent).setup().get();
		idle();
		return a;
	}

	@Test
	public void simpleGridReturnsTappedColor() {
		ColorSelectionActivity a = open(0xff336699, true);
		a.mColorGrid.performItemClick(null, 5, 5);
		// The grid posts its result and finish, so 200 ms of idling has to pass before the result
		// is read.
		idleFor(200);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0xffffcccc, shadowOf(a).getResultIntent().getIntExtra("color", 1));
		assertEquals("c1", shadowOf(a).getResultIntent().getStringExtra("cookie"));

		// white stands for "no colour" where an empty value is allowed
		a = open(0xff336699, true);
		a.mColorGrid.performItemClick(null, 0, 0);
		idleFor(200);
		assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("color", 1));
	}

	@Test
	public void customPickerReturnsTypedColorAndIsRemembered() {
		ColorSelectionActivity a = open(0xff336699, false);
		findText(a.getWindow().getDecorView(), a.getString(R.string.label_recurrence_custom)).performClick();
		// Tapping the custom label alone stores mode 2 under appColorSelector, before any colour
		// is confirmed.
		assertEquals(2, prefs.getInt("appColorSelector"));
		// "12ab34" has no alpha digits; the expected 0xff12ab34 shows the picker adds full
		// opacity.
		a.mHex.setText("12ab34");
		findText(a.getWindow().getDecorView(), a.getString(R.string.button_done)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(0xff12ab34, shadowOf(a).getResultIntent().getIntExtra("color", 0));

		// the next picker opens in custom mode
		assertEquals(2, open(0xff336699, false).mSelectorType.getCheckedControl());
	}
}
