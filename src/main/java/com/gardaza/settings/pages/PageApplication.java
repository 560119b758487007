/*
 * Builds the general behaviour page as a list adapter, then calls refresh. The constructor adds an
 * untitled group (start view, today switch, tap editing, toolbar button) and an editors group.
 * Each row pairs a label with an initializer over mParent.getPrefs() and one pref key. Only
 * backupOnToolbar and appUseACalVisibility are chained with setNeedsRelaunch(parent); the other
 * rows are not. The callbacks other than refresh and getPage are empty.
 */
package com.gardaza.settings.pages;

import android.content.Intent;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.shared.UtilsText;

/**
 * General behaviour: the view shown at start, taps, typed dates, multi-line task entry, the
 * toolbar's sync/backup button and the editors' calendar and field options.
 */
public class PageApplication extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageApplication(SettingsActivity parent, SettingsPage page)
    {
        super(parent, page);

        GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
        // Values as MainActivity reads appDefaultView: Prefs.VIEW_NONE (keep the last view),
        // VIEW_DAY, VIEW_WEEK, VIEW_WEEK2, VIEW_MONTH, VIEW_AGENDA, VIEW_TASK, VIEW_CONTACT, VIEW_NOTE.
        int[] p = new int[] {Prefs.VIEW_NONE, Prefs.VIEW_DAY, Prefs.VIEW_WEEK, Prefs.VIEW_WEEK2, Prefs.VIEW_MONTH,
                Prefs.VIEW_AGENDA, Prefs.VIEW_TASK, Prefs.VIEW_CONTACT, Prefs.VIEW_NOTE};
        // The nine values in p and the nine inline labels pair by index, so VIEW_NONE gets
        // label_last_used_view and VIEW_WEEK2 gets label_column_week; reordering one list without
        // the other mislabels the combo.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_default_view), new InitializerComboInt(mParent.getPrefs(), "appDefaultView", p, UtilsText.getStringSparseArray(parent, p, new int[] {
            R.string.label_last_used_view,
            R.string.label_day,
            R.string.label_week,
            R.string.label_column_week,
            R.string.label_month,
            R.string.label_agenda,
            R.string.label_tasks,
            R.string.label_contacts,
            R.string.label_notes
        }))));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_switch_to_today), new InitializerCheckBox(mParent.getPrefs(), "appSwitchToToday")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_edit_on_tap), new InitializerCheckBox(mParent.getPrefs(), "editOnTap")));
        // getSyncStatusReceiver in MainActivityUtils reads this key: while it is true, a starting
        // sync leaves the sync button without its spin animation.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_backup_on_toolbar), new InitializerCheckBox(mParent.getPrefs(), "backupOnToolbar").setNeedsRelaunch(parent)));
        mGroups.add(gl);

        // Holds the editor options; of these, only appUseACalVisibility is marked for relaunch.
        gl = new GroupedListGroup(this, mParent.getString(R.string.label_editors), null, false, false, null, null);
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_use_nlp), new InitializerCheckBox(mParent.getPrefs(), "appUseNlp")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_multitask), new InitializerCheckBox(mParent.getPrefs(), "appMultitask")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_edit_show_not_empty_optional), new InitializerCheckBox(mParent.getPrefs(), "editShowNotEmptyOptional")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_show_timezone_edit), new InitializerCheckBox(mParent.getPrefs(), "appShowTimezoneEdit")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_show_hidden_calendars), new InitializerCheckBox(mParent.getPrefs(), "appShowHiddenCalendars")));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_use_acal_visibility), new InitializerCheckBox(mParent.getPrefs(), "appUseACalVisibility").setNeedsRelaunch(parent)));
        mGroups.add(gl);

        // Runs after both groups are in mGroups, so notifyDataSetChanged shows every row.
        refresh();
    }

    /**
     * This page adds nothing to the action bar menu, so it is hidden before the rows redraw.
     */
    @Override public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Empty: no item ids are handled here.
     */
    @Override public void itemSelected(int id) {
    }

    @Override public void onResume() {
    }

    /**
     * Empty, since no row here starts an activity for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Identifies this adapter as the application page.
     */
    @Override public int getPage() {
        return SettingsActivity.PAGE_APPLICATION;
    }
}
