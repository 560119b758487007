package com.gardaza.settings;

import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.settings.initializers.*;
import android.widget.ListAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalkScratchTest extends SettingsTest {
	@Test
	public void walkAll() {
		prefs.setBoolean("appPurchased", true);
		SettingsActivity settings = openSettings();
		for (int page : SettingsActivity.PAGES) {
			try {
				tapPage(settings, page);
				System.out.println("WALK page " + page + " active=" + settings.mActivePage);
				SettingsPage shown = shownPage(settings);
				ListAdapter a = shown.mListView.getAdapter();
				for (int i = 0; i < a.getCount(); i++) {
					Object item = a.getItem(i);
					if (!(item instanceof GroupedListAdapter.GroupedListItem)) continue;
					Object cookie = ((GroupedListAdapter.GroupedListItem) item).mCookie;
					if (!(cookie instanceof InitializerCheckBox || cookie instanceof InitializerToggle)) continue;
					try {
						shown.mListView.performItemClick(null, i, i);
						idle();
					} catch (Throwable t) {
						System.out.println("WALK page " + page + " row " + i + " FAIL " + t);
						t.printStackTrace(System.out);
					}
				}
				settings.onBackPressed();
				idle();
			} catch (Throwable t) {
				System.out.println("WALK page " + page + " FAIL " + t);
				t.printStackTrace(System.out);
			}
		}
	}
}
