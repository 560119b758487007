/*
 * Attaches a SettingsPage's list view to a grouped adapter that builds SettingHeaderView and
 * SettingItemView rows. Taps on a group or an item go to its SettingInitializer cookie, and then
 * notifyDataSetChanged redraws the rows so they show the updated values. isEnabled and
 * isSelectable both come from the initializer, and configureItemView combines them to choose each
 * row's text colour.
 */
package com.gardaza.settings.controls;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.initializers.SettingInitializer;

public class SettingsListAdapter extends GroupedListAdapter implements AdapterView.OnItemClickListener {
	protected SettingsActivity mParent;
	protected SettingsPage mPage;

	public SettingsListAdapter(SettingsActivity parent, SettingsPage page) {
		super(parent, page.mListView, null);
		mParent = parent;
		mPage = page;
		// The adapter registers itself as the list's click listener as soon as it is built.
		page.mListView.setOnItemClickListener(this);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// An item whose initializer reports itself disabled is not enabled, and rows whose view
		// type is 2 are never enabled.
		Object obj = getItem(position);
		if (obj instanceof GroupedListItem) {
			GroupedListItem item = (GroupedListItem)obj;
			if (item.mCookie instanceof SettingInitializer)
				if (!((SettingInitializer)item.mCookie).isEnabled())
					return false;
		}
		if (getItemViewType(position) == 2)
			return false;
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = getItem(position);
		if (obj instanceof GroupedListGroup) {
			GroupedListGroup group = (GroupedListGroup)obj;
			if (group.mCookie instanceof SettingInitializer) {
				((SettingInitializer)group.mCookie).onTap(mParent, this);
				// The early return keeps a tapped group from also going through the item path.
				this.notifyDataSetChanged();
				return;
			}
		}
		if (obj instanceof GroupedListItem) {
			GroupedListItem item =  (GroupedListItem)obj;
			if (item.mCookie instanceof SettingInitializer) {
				((SettingInitializer)item.mCookie).onTap(mParent, this);
				this.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void configureItemView(View view, GroupedListItem item, int position) {
		if (view instanceof SettingItemView) {
			// Only rows that are both disabled and selectable get faded text; rows that are not
			// selectable keep the normal colour.
			boolean enabled = isEnabled(position) || !isSelectable(position);
			((SettingItemView)view).setTextColor(enabled);	
		} else {
			Log.e("PIA3", "SettingsListAdapter.configureItemView() invalid cast");
		}
		super.configureItemView(view, item, position);
	}

	public boolean isSelectable(int position) {
		Object obj = getItem(position);
		if (obj instanceof GroupedListItem) {
			GroupedListItem item = (GroupedListItem)obj;
			if (item.mCookie instanceof SettingInitializer)
				return ((SettingInitializer)item.mCookie).isSelectable();
		}
		// Groups, and items without an initializer, count as not selectable.
		return false;
	}

	@Override
	protected View createItemView() {
		return new SettingItemView(this);
	}

	@Override
	protected View createHeaderView() {
		return new SettingHeaderView(this);
	}
}
