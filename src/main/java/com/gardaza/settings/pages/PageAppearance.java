/*
 * Builds a settings page as a list adapter. The constructor fills mGroups with two groups of rows,
 * then calls refresh so the list shows them. Each row pairs a label string with an initializer
 * given mParent.getPrefs() and one pref key. The first group holds the general look switches and
 * the two style combos. The second holds one colour-mode combo per item kind, plus the overdue
 * toggle.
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
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.shared.UtilsText;

/**
 * How lists and calendars look: window background, group headers, styles of past events and
 * completed tasks, month shading, birthday years and how item colours are shown. Every row
 * relaunches the main screen, since the views read these prefs when they are built.
 */
public class PageAppearance extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    public PageAppearance(SettingsActivity parent, SettingsPage page)
    {
        super(parent, page);

        GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_dark_bg_fix), new InitializerCheckBox(mParent.getPrefs(), "appDarkBgFix").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_show_group_count), new InitializerCheckBox(mParent.getPrefs(), "appShowGroupCount").setNeedsRelaunch(parent)));
        // 0 expanded, 1 collapsed (Prefs.GROUP_EXPANDED / GROUP_COLLAPSED).
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_groups_default), new InitializerToggle(mParent.getPrefs(), "appGroupsDefault", new int[] {R.string.label_expanded, R.string.label_collapsed}).setNeedsRelaunch(parent)));

        // Prefs.STYLE_NONE, STYLE_TRANS, STYLE_ITALIC, STYLE_TRANS_ITALIC
        int[] p = new int[] {Prefs.STYLE_NONE, Prefs.STYLE_TRANS, Prefs.STYLE_ITALIC, Prefs.STYLE_TRANS_ITALIC};
        // styles runs parallel to p: the label at index i names the value at index i, and both
        // arrays go side by side to getStringSparseArray, so a new style must be added to both at
        // the same position.
        int[] styles = new int[] {
            R.string.label_style_normal,
            R.string.label_style_transparent,
            R.string.label_style_italic,
            R.string.label_style_transparent_italic
        };
        // Both style rows share the same p and styles arrays, but each row makes its own
        // getStringSparseArray call, so the two combos get separate label maps over the same four
        // values.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_style_event_past), new InitializerComboInt(mParent.getPrefs(), "styleEventPast", p, UtilsText.getStringSparseArray(parent, p, styles)).setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_style_task_comp), new InitializerComboInt(mParent.getPrefs(), "styleTaskComp", p, UtilsText.getStringSparseArray(parent, p, styles)).setNeedsRelaunch(parent)));
        // Month shading and birthday years are plain on/off switches, and like every row on this
        // page they are chained with setNeedsRelaunch(parent).
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_month_shading), new InitializerCheckBox(mParent.getPrefs(), "monthShading").setNeedsRelaunch(parent)));
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_event_years), new InitializerCheckBox(mParent.getPrefs(), "eventYears").setNeedsRelaunch(parent)));
        mGroups.add(gl);

        // Colour modes as the list items read them: 0 fills the row, 1 colours the text, 2 shows
        // a side badge.
        gl = new GroupedListGroup(this, mParent.getString(R.string.label_item_colors), null, false, false, null, null);
        // Reassigning p binds the name to a new three-value array; the style combos above keep the
        // array object they were handed.
        p = new int[] {Prefs.ITEM_COLOR_BG, Prefs.ITEM_COLOR_TEXT, Prefs.ITEM_COLOR_BADGE};
        int[] modes = new int[] {R.string.label_color_fill, R.string.label_color_text, R.string.label_color_badge};
        // keys and labels pair by index and the loop runs to keys.length, so labels needs at least
        // as many entries; a key added without its label throws ArrayIndexOutOfBoundsException
        // when the page is built.
        String[] keys = new String[] {"EventDayColor", "EventRegColor", "TaskDayColor", "TaskRegColor", "NoteColor", "ContactColor"};
        int[] labels = new int[] {
            R.string.label_color_event_day,
            R.string.label_color_event_reg,
            R.string.label_color_task_day,
            R.string.label_color_task_reg,
            R.string.label_color_note,
            R.string.label_color_contact
        };
        // Makes one combo per item kind, all sharing p and modes: for i = 2 the row is labelled
        // label_color_task_day and bound to TaskDayColor. The loop adds six rows, and the overdue
        // toggle makes seven in this group.
        for (int i = 0; i < keys.length; i++) {
            gl.add(new GroupedListItem(0, mParent.getString(labels[i]), new InitializerComboInt(mParent.getPrefs(), keys[i], p, UtilsText.getStringSparseArray(parent, p, modes)).setNeedsRelaunch(parent)));
        }
        // OverdueColor 0 colours the row background, anything else the text.
        gl.add(new GroupedListItem(0, mParent.getString(R.string.label_overdue_color), new InitializerToggle(mParent.getPrefs(), "OverdueColor", new int[] {R.string.label_color_fill, R.string.label_color_text}).setNeedsRelaunch(parent)));
        mGroups.add(gl);

        // Runs only after both groups are in mGroups, so the notifyDataSetChanged inside refresh
        // redraws with every row present.
        refresh();
    }

    /**
     * Nothing on this page adds to the action bar menu, so each refresh hides it before the list
     * redraws.
     */
    @Override public void refresh() {
        mParent.mActionBar.hideMenu();
        notifyDataSetChanged();
    }

    /**
     * Empty: the rows work through their own initializers, and this page handles no item ids
     * itself.
     */
    @Override public void itemSelected(int id) {
    }

    /**
     * Empty: there is nothing for this page to reload on resume.
     */
    @Override public void onResume() {
    }

    /**
     * Empty, since no row on this page starts an activity for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Tells the settings screen which page this adapter serves.
     */
    @Override public int getPage() {
        return SettingsActivity.PAGE_APPEARANCE;
    }
}
