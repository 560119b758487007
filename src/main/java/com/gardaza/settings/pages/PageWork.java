/*
 * Builds the working-days settings page: one group of seven checkboxes, Sunday through Saturday,
 * each bound to its own pref key from "workSunday" to "workSaturday" and each passing the parent
 * to setNeedsRelaunch. Apart from that, refresh only hides the action-bar menu and redraws the
 * list, and the remaining callbacks do nothing.
 */
package com.gardaza.settings.pages;

import android.content.Intent;

import com.gardaza.R;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;

public class PageWork extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
	public PageWork(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

		// The order is fixed with Sunday first, whatever the locale's first day of the week. Each
		// label pairs with the key of the same day, so a reorder must move label and key together.
		GroupedListGroup g1Group = new GroupedListGroup(this, mParent.getString(R.string.label_working_days), null, false, false, null, null);
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_sunday), new InitializerCheckBox(mParent.getPrefs(), "workSunday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_monday), new InitializerCheckBox(mParent.getPrefs(), "workMonday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_tuesday), new InitializerCheckBox(mParent.getPrefs(), "workTuesday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_wednesday), new InitializerCheckBox(mParent.getPrefs(), "workWednesday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_thursday), new InitializerCheckBox(mParent.getPrefs(), "workThursday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_friday), new InitializerCheckBox(mParent.getPrefs(), "workFriday").setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weekday_saturday), new InitializerCheckBox(mParent.getPrefs(), "workSaturday").setNeedsRelaunch(mParent)));
		mGroups.add(g1Group);

		// The list is complete here, so refresh only needs to hide the menu and redraw.
		refresh();
	}



	@Override
	public int getPage() {
		return SettingsActivity.PAGE_WORK;
	}



	@Override
	public void refresh() {
		// This page has no action-bar menu.
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}



	@Override
	public void itemSelected(int id) {
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}



	@Override
	public void onResume() {
	}
}
