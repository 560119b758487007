/*
 * Settings page with three checkboxes, one each for confirming a delete, a multi-item delete and a
 * backup delete, each stored under its own key in the parent's prefs. The constructor builds one
 * untitled group and adds it to mGroups, and refresh() hides the action bar menu and notifies the
 * list.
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

public class PageConfirmations extends SettingsListAdapter implements SettingsPageAdapter
{
	public PageConfirmations(SettingsActivity parent, SettingsPage settingsPage)
	{
		super(parent, settingsPage);
		// A null title, as in the first group of the other pages.
		GroupedListGroup group = new GroupedListGroup(this, null, null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.confirm_delete),
					      new InitializerCheckBox(mParent.getPrefs(), "confirmDelete")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.confirm_delete_multi),
					      new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteMulti")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.confirm_delete_backup),
					      new InitializerCheckBox(mParent.getPrefs(), "confirmDeleteBackup")));
		mGroups.add(group);
	}
	
	@Override
	public void refresh()
	{
		// Hides the parent's action bar menu, then notifies the adapter so the list redraws from
		// mGroups.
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
		// Identifies this adapter by the confirmations page constant.
		return SettingsActivity.PAGE_CONFIRMATIONS;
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
