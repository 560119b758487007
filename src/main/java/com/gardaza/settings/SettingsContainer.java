/*
 * Splits the screen between the page list and the current settings page, side by side in landscape
 * and stacked in portrait. The ratio decides which panes refresh, and finishing a drag stores it
 * and, when the page becomes visible with none chosen, opens the first page.
 */
package com.gardaza.settings;

import android.view.View;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.shared.Utils;

public class SettingsContainer extends FlexibleDividerViewGroup
{
	public static final float DEFAULT_RATIO_L = 0.33f;
	public static final float DEFAULT_RATIO_P = 1f;

	public SettingsContainer(SettingsActivity parent) {
		super(parent);
		mParent = parent;
		mList = new SettingsPageList(parent);
		mPage = new SettingsPage(parent);
		
		boolean isLandscape = Utils.isLandscape(parent);
		Orientation orientation = isLandscape ? 
				Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM;
		init(new View[] { mList, mPage }, orientation, 1f, 0f, 1f);

		// tracking is disabled initially
		setTrackingAllowed(false);
	}
	
	@Override protected void trackingFinished() {
		// store the new ratio for the current orientation
		float ratio = getRatio();
		String key = Utils.isLandscape(getContext()) ? 
				"appSettingsRatioL" : "appSettingsRatioP";
				mParent.getRatioPrefs().setFloat(key, ratio);
		// Any ratio other than list-only shows the page, so one must be chosen; PAGES[0] is the
		// sync page.
		if (ratio != 1f) {
			if (mParent.mActivePage == -1) {
				mParent.setActivePage(SettingsActivity.PAGES[0]);
			}
		}
	}
	
	/**
	 * A pane is skipped while fully hidden.
	 */
	public void refresh() {
		if (getRatio() != 0f) mList.refresh();
		if (getRatio() != 1f) mPage.refresh();
	}
	
	SettingsActivity mParent;
	SettingsPageList mList;
	SettingsPage mPage;
	
}
