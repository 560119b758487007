/*
 * Builds the task settings page as three groups of preference rows, where each row's initializer
 * binds a key in mParent.getPrefs() to a control. The untitled first group holds a disclaimer, the
 * hide-future-tasks choice, the importance style toggle and the collapsible-children checkbox. The
 * second covers what each task row shows, plus the title line count, and the third picks the
 * filters in which completed tasks appear. Groups show in the order they are added to mGroups. The
 * constructor ends with refresh, which hides the action bar menu, and itemSelected ignores every
 * id.
 */
package com.gardaza.settings.pages;

import android.content.Intent;

import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.shared.UtilsText;

public class PageTasks extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageTasks(SettingsActivity parent, SettingsPage page)
    {
        super(parent, page);

        GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
        gl.add(new GroupedListItem(0, mParent.getString(R.string.task_disclaimer), new InitializerInfo()));

        // These stored values for "taskHideFuture1" and the label id list below each hold seven
        // entries and are passed together to getStringSparseArray, so adding a choice means
        // extending both.
        int[] p = new int[] {
            -1,
            0,
            10,
            1,
            2,
            3,
            6
        };
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_hide_future_tasks), new InitializerComboInt(mParent.getPrefs(), "taskHideFuture1", p, UtilsText.getStringSparseArray(parent, p, new int[] {
            R.string.hide_future_none,
            R.string.hide_future_all,
            R.string.hide_future_1_week,
            R.string.hide_future_1_month,
            R.string.hide_future_2_months,
            R.string.hide_future_3_months,
            R.string.hide_future_6_months
        }))));

        // This toggle and every checkbox row call setNeedsRelaunch(parent); the two combo rows do
        // not.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_importance), new InitializerToggle(mParent.getPrefs(), "taskImportance", new int[] {R.string.label_simple, R.string.label_franklin_covey}).setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_children_collapsible), new InitializerCheckBox(mParent.getPrefs(), "taskExpandableParents").setNeedsRelaunch(parent)));

        mGroups.add(gl);

        // gl is reassigned only after the first group is already in mGroups, so later adds do not
        // touch that group.
        gl = new GroupedListGroup(this, mParent.getString(R.string.label_show_in_task_list), null, false, false, null, null);

        // Rows are stored under the keys written here, not under their labels; for example, the
        // project row uses "taskShowFolder". Changing a key makes the row read a different
        // preference.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_show_check), new InitializerCheckBox(mParent.getPrefs(), "taskShowCheck").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_show_date), new InitializerCheckBox(mParent.getPrefs(), "taskShowDate").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_show_tags), new InitializerCheckBox(mParent.getPrefs(), "taskShowTag").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_show_project), new InitializerCheckBox(mParent.getPrefs(), "taskShowFolder").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_task_show_context), new InitializerCheckBox(mParent.getPrefs(), "taskShowContext").setNeedsRelaunch(parent)));

        // Three Prefs constants for the line count, passed together with the three label ids in
        // the same way as the hide-future choice.
        p = new int[] {Prefs.TASK_LINES_ONE, Prefs.TASK_LINES_TWO, Prefs.TASK_LINES_UNLIMITED};
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_title_length), new InitializerComboInt(mParent.getPrefs(), "taskLines", p, UtilsText.getStringSparseArray(parent, p, new int[] {
            R.string.label_one_line,
            R.string.label_two_lines,
            R.string.label_do_not_truncate
        }))));
        mGroups.add(gl);

        // Third group: which filters also list completed tasks.
        gl = new GroupedListGroup(this, mParent.getString(R.string.label_show_completed_tasks_in), null, false, false, null, null);
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_project_filter), new InitializerCheckBox(mParent.getPrefs(), "taskCompletedFolder").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_context_filter), new InitializerCheckBox(mParent.getPrefs(), "taskCompletedContext").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_tag_filter), new InitializerCheckBox(mParent.getPrefs(), "taskCompletedTag").setNeedsRelaunch(parent)));
        mGroups.add(gl);

        refresh();
    }

    @Override public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    @Override public void itemSelected(int id) {
    }

    @Override public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The page constant returned here is PAGE_TASK_VIEW.
     */
    @Override public int getPage() {
        return SettingsActivity.PAGE_TASK_VIEW;
    }
}
