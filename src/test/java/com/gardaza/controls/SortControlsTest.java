/*
 * Drives SortControls for tasks and notes. Taps on items and on row arrows change the order, which
 * is stored as a string pref and read back by a new panel. The reset command writes the default
 * order with every field.
 */
package com.gardaza.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import com.gardaza.MainActivity;
import com.gardaza.prefs.sort.NoteSortOrderInfo;
import com.gardaza.prefs.sort.TaskSortOrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SortControlsTest extends ControlsTestBase {

	/**
	 * Runs a menu command and returns the SortControls it opened, failing if none is in the
	 * window.
	 */
	SortControls openSort(MainActivity main, int cmd) {
		main.itemSelected(cmd);
		idle();
		SortControls sort = find(main.getWindow().getDecorView(), SortControls.class);
		assertNotNull(sort);
		return sort;
	}

	@Test
	public void sortPanelChangesAndKeepsTaskOrder() {
		prefs.setBoolean("appPurchased", true);
		MainActivity main = startMain();
		// Opens the Tasks tab first. The order checked below is read from appTaskSortOrder1.
		main.tabClicked(MainActivity.BUTTON_TASK);
		idle();
		SortControls sort = openSort(main, 2002);
		ListView list = find(sort, ListView.class);

		// tap the first field: title turns descending
		list.performItemClick(null, 0, 0);
		// the arrow of the third field (date) moves it above starred
		View row = list.getAdapter().getView(2, null, list);
		((android.view.ViewGroup) row).getChildAt(1).performClick();
		idle();
		// The pref holds the order as a string. stringToArray turns it back into fields in order,
		// each with its mAsc flag.
		ArrayList<TaskSortOrderInfo> stored = TaskSortOrderInfo.stringToArray(prefs.getString("appTaskSortOrder1"));
		assertEquals(TaskSortOrderInfo.FIELD_TITLE, stored.get(0).mFieldIndex);
		assertEquals(false, stored.get(0).mAsc);
		assertEquals(TaskSortOrderInfo.FIELD_DATE, stored.get(1).mFieldIndex);
		assertEquals(TaskSortOrderInfo.FIELD_STARRED, stored.get(2).mFieldIndex);

		// a panel opened later shows the kept order
		sort = new SortControls(main, 0);
		assertEquals(TaskSortOrderInfo.FIELD_DATE, ((TaskSortOrderInfo) find(sort, ListView.class).getAdapter().getItem(1)).mFieldIndex);
	}

	@Test
	public void resetRestoresDefaultAndFillsMissingFields() {
		prefs.setBoolean("appPurchased", true);
		MainActivity main = startMain();
		// Stores a note order that names only one field.
		prefs.setString("appNoteSortOrder2", "0:false");
		SortControls sort = openSort(main, 2007);
		// all seven note fields are offered, the stored one first
		assertEquals(7, find(sort, ListView.class).getAdapter().getCount());
		// Reset rewrites the pref with pinned first and all seven fields, even though only one
		// field was stored.
		main.itemSelected(SortControls.CMD_RESET);
		ArrayList<NoteSortOrderInfo> stored = NoteSortOrderInfo.stringToArray(prefs.getString("appNoteSortOrder2"));
		assertEquals(NoteSortOrderInfo.FIELD_PINNED, stored.get(0).mFieldIndex);
		assertEquals(7, stored.size());
	}
}
