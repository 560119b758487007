/*
 * Tests of the icon picker, whose list rows hold three icon cells each. tapRow builds one row
 * off-screen at 300×100, so each cell is 100 px wide, and sends a down and an up at x. The group
 * extra selects the starting tab, which maps to emojiGroups one index lower (group 2 shows
 * emojiGroups[1]). A tapped cell returns its icon and the cookie and finishes; switching tabs
 * keeps the activity open.
 */
package com.gardaza.controls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardaza.controls.ControlsTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconSelectionTest extends ControlsTestBase {

	/** Taps the cell at x of a row view the list's adapter makes for position. */
	public static void tapRow(IconSelectionActivity a, int position, float x) {
		// The row comes straight from the adapter, not from the list on screen, so it has to be
		// measured and laid out before touches can reach its cells.
		View row = a.mList.getAdapter().getView(position, null, a.mList);
		row.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		row.layout(0, 0, 300, 100);
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 50, 0));
	}

	@Test
	public void tappedIconIsReturned() {
		Intent intent = new Intent(app, IconSelectionActivity.class).putExtra("cookie", "5").putExtra("group", 2);
		IconSelectionActivity a = Robolectric.buildActivity(IconSelectionActivity.class, intent).setup().get();
		idle();
		assertEquals(2, a.mSelectorGroup.getCheckedControl());
		// the cell of U+1F43C in group 2
		int i = 0;
		// Finds the index i of U+1F43C in emojiGroups[1]; its row is i/3 and the middle of its
		// cell is (i%3)*100+50, so i = 7 gives row 2 and x = 150. The loop has no bound and relies
		// on the code point being present.
		while (IconSelectionActivity.emojiGroups[1][i] != 128060)
			i++;
		tapRow(a, i / 3, (i % 3) * 100 + 50);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The code point lies above U+FFFF, so Character.toChars yields a surrogate pair, and the
		// icon comes back as that two-char String.
		assertEquals(new String(Character.toChars(128060)), shadowOf(a).getResultIntent().getStringExtra("icon"));
		assertEquals("5", shadowOf(a).getResultIntent().getStringExtra("cookie"));
	}

	/** A carrier code the table leaves unmapped (group 4, cell 14 from 0: U+E50A) stays a blank cell that can't be picked. */
	@Test
	public void unmappedCarrierCodeCannotBePicked() {
		IconSelectionActivity a = Robolectric.buildActivity(IconSelectionActivity.class,
				new Intent(app, IconSelectionActivity.class).putExtra("group", 4)).setup().get();
		idle();
		tapRow(a, 4, 250);
		assertFalse(a.isFinishing());
	}

	@Test
	public void tabSwitchesGroupWithoutClosing() {
		IconSelectionActivity a = Robolectric.buildActivity(IconSelectionActivity.class,
				new Intent(app, IconSelectionActivity.class)).setup().get();
		idle();
		((ViewGroup) a.mSelectorGroup).getChildAt(4).performClick();
		assertEquals(5, a.mSelectorGroup.getCheckedControl());
		assertEquals((IconSelectionActivity.emojiGroups[4].length + 2) / 3, a.mList.getAdapter().getCount());
		assertFalse(a.isFinishing());
	}
}
