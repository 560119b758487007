/*
 * Contact settings page: an untitled group with one toggle for the name display order, followed by
 * a titled group of two filter checkboxes. Both filter rows set the parent's relaunch flag, while
 * the display-order toggle does not. The constructor adds the groups in that order, then calls
 * refresh(), which hides the action bar menu and notifies the list.
 */
package com.gardaza.settings.pages;

import android.content.Intent;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.SettingsPage.SettingsPageAdapter;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerToggle;

public class PageContacts extends SettingsListAdapter implements SettingsPageAdapter
{
	public PageContacts(SettingsActivity parent, SettingsPage settingsPage)
	{
		super(parent, settingsPage);

		GroupedListGroup group;
		
		group = new GroupedListGroup(this, null, null, false, false, null, null);
		// The two label ids give the two states of displayOrder, first-last and last-first.
		group.add(new GroupedListItem(0, mParent.getString(R.string.display_order),
					      new InitializerToggle(mParent.getPrefs(), "displayOrder",
								    new int[] { R.string.display_order_first_last, R.string.display_order_last_first })));

		mGroups.add(group);

		// Titled group, so this section gets a heading string, unlike the first group, which has a
		// null title.
		group = new GroupedListGroup(this, mParent.getString(R.string.label_show_contact_filters), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_group_filter),
					      new InitializerCheckBox(mParent.getPrefs(), "contactGroupFilter")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_company_filter),
					      new InitializerCheckBox(mParent.getPrefs(), "contactCompanyFilter")
					      .setNeedsRelaunch(mParent)));

		mGroups.add(group);

		// Runs after both groups are added, so the first notification covers the whole list.
		refresh();
	}
	
	@Override
	public void refresh()
	{
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}

	@Override
	public int getPage()
	{
		// Identifies this adapter by the contacts page constant.
		return SettingsActivity.PAGE_CONTACTS;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void itemSelected(int position)
	{
	}
}
