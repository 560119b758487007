/*
 * Builds the action bar settings page from three groups: position choices for the action bar and
 * the view selector, a menu group with no items, and checkboxes that choose which views the
 * selector offers. The two position settings are linked, and each one adjusts the other preference
 * when it changes, then redraws this page. Every row with a value marks the parent as needing a
 * relaunch when that value changes. The constructor ends with refresh, which hides the action bar
 * menu and notifies the list.
 */
package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.shared.UtilsText;

public class PageActionBar extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
    public PageActionBar(final SettingsActivity parent, SettingsPage settingsPage) {
        super(parent, settingsPage);
        GroupedListAdapter.GroupedListGroup actionBarPosGroup = new GroupedListAdapter.GroupedListGroup(this, parent.getString(R.string.label_position), null, false, false, null, null);
        // Toggle over two labels, so abActionBarPos alternates between index 0, shown as top, and
        // index 1, shown as bottom.
        actionBarPosGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_action_bar), new InitializerToggle(mParent.getPrefs(), "abActionBarPos", new int[] { R.string.label_position_top, R.string.label_position_bottom }) {
            @Override
            public void onTap(Context ctx, GroupedListAdapter adapter) {
                // The base call stores the new action bar position and sets the relaunch flag
                // before the view selector is adjusted.
                super.onTap(ctx, adapter);
                // A view selector placed in the menu is left there; otherwise its stored value is
                // advanced by one and wrapped by the two labels, so a stored 1 becomes 0 and a
                // stored 0 becomes 1.
                if (mPrefs.getInt("abViewSelectorPos") != Prefs.AB_POS_MENU) {
                    mPrefs.setInt("abViewSelectorPos", (mPrefs.getInt("abViewSelectorPos") + 1)  % mLabels.length);
                    // The combo row reads its label from prefs, so the page is redrawn to show the
                    // moved selector.
                    PageActionBar.this.notifyDataSetChanged();
                }
            }
        }.setNeedsRelaunch(mParent)));
        // This order sets the order of the choices in the dialog.
        int[] values = {Prefs.AB_POS_TOP, Prefs.AB_POS_BOTTOM, Prefs.AB_POS_MENU};
        SparseArray<CharSequence> labels = UtilsText.getStringSparseArray(mParent, new int[] { R.string.label_position_top, R.string.label_position_bottom, R.string.label_position_menu });
        actionBarPosGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_view_selector), new InitializerComboInt(mParent.getPrefs(), "abViewSelectorPos", values, labels) {
            @Override
            protected void valueChanged() {
                // Runs after the combo stores the choice: putting the view selector on top sends
                // the action bar to the bottom and vice versa, while choosing the menu leaves the
                // action bar where it is.
                int value = mPrefs.getInt("abViewSelectorPos");
                switch (value) {
                    case Prefs.AB_POS_TOP:
                        mPrefs.setInt("abActionBarPos", Prefs.AB_POS_BOTTOM);
                        PageActionBar.this.notifyDataSetChanged();
                        break;
                    case Prefs.AB_POS_BOTTOM:
                        mPrefs.setInt("abActionBarPos", Prefs.AB_POS_TOP);
                        PageActionBar.this.notifyDataSetChanged();
                        break;
                }
            }
        }.setNeedsRelaunch(mParent)));
        mGroups.add(actionBarPosGroup);

        GroupedListAdapter.GroupedListGroup pagesGroup = new GroupedListAdapter.GroupedListGroup(this, parent.getString(R.string.label_menu), null, false, false, null, null);
        mGroups.add(pagesGroup);

        GroupedListAdapter.GroupedListGroup viewSelectorGroup = new GroupedListAdapter.GroupedListGroup(this, parent.getString(R.string.label_view_selector), null, false, false, null, null);
        // Each checkbox stores one view's flag under its own key and asks for a relaunch when
        // flipped.
        viewSelectorGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_view_names), new InitializerCheckBox(mParent.getPrefs(), "abShowViewName").setNeedsRelaunch(mParent)));
        viewSelectorGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_calendars), new InitializerCheckBox(mParent.getPrefs(), "abViewCalendar").setNeedsRelaunch(mParent)));
        viewSelectorGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_tasks), new InitializerCheckBox(mParent.getPrefs(), "abViewTasks").setNeedsRelaunch(mParent)));
        viewSelectorGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_contacts), new InitializerCheckBox(mParent.getPrefs(), "abViewContacts").setNeedsRelaunch(mParent)));
        viewSelectorGroup.add(new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_show_notes), new InitializerCheckBox(mParent.getPrefs(), "abViewNotes").setNeedsRelaunch(mParent)));
        mGroups.add(viewSelectorGroup);

        refresh();
    }

    @Override
    public void refresh() {
        // Also runs at the end of the constructor, so the menu is hidden and the list drawn as
        // soon as the page is built.
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    @Override
    public void itemSelected(int id) {
    }

    @Override
    public int getPage() {
        return SettingsActivity.PAGE_ACTION_BAR;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

    }

    @Override
    public void onResume() {

    }
}
