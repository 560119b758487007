/*
 * Builds the calendar-views settings screen as a fixed list of grouped rows, each binding a key in
 * mParent.getPrefs() to a checkbox, a two-state toggle or an integer combo initializer. The
 * constructor creates every group once and appends it to mGroups, so the order of the add calls is
 * the order of the sections: general, x-day list and hour modes, agenda, month grid, tasks per
 * view, task logic, overdue, undated and starred tasks, then notes per view. Many rows mark the
 * parent activity for relaunch, either by chaining setNeedsRelaunch(mParent) or by overriding
 * onTap, while the rest carry no such flag. refresh() runs last, after the whole list exists.
 */
package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.SettingsPage.SettingsPageAdapter;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerComboInt;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.shared.UtilsText;

/**
 * Extends SettingsListAdapter, which supplies the mParent and mGroups fields used throughout, and
 * implements SettingsPageAdapter so the settings activity can call refresh, getPage and the empty
 * lifecycle callbacks below.
 */
public class PageCalendarViews extends SettingsListAdapter implements SettingsPageAdapter
{
	public PageCalendarViews(SettingsActivity parent, SettingsPage settingsPage)
	{
		super(parent, settingsPage);
		
		// One variable is reused for every section: a group is filled, added to mGroups, then
		// replaced by a new instance, so rows added after each mGroups.add go into the next
		// section.
		GroupedListGroup group;

		// General
		group = new GroupedListGroup(this, null, null, false, false, null, null);
		// The relaunch flag is attached by chaining setNeedsRelaunch(mParent) onto the
		// initializer, the same pattern most rows on this page use.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_local_timezone),
						      new InitializerCheckBox(mParent.getPrefs(), "calendarLocalTimezone")
						      .setNeedsRelaunch(mParent)));
		// Values and label ids are listed in the same order (Sunday, Monday, Saturday), so adding
		// a week start means adding an entry to both arrays at the same position.
		group.add(new GroupedListItem(0, mParent.getString(R.string.week_starts_on),
					      new InitializerComboInt(mParent.getPrefs(), "calendarWeekStart",
								      new int[] { Prefs.CALENDAR_WEEK_START_SUNDAY, Prefs.CALENDAR_WEEK_START_MONDAY,
									      Prefs.CALENDAR_WEEK_START_SATURDAY },
								      UtilsText.getStringSparseArray(mParent,
											   new int[] { R.string.label_weekday_sunday,
											   R.string.label_weekday_monday,
											   R.string.label_weekday_saturday }))
					      {
						// The combo is an anonymous subclass so it can raise the relaunch flag
						// itself instead of chaining setNeedsRelaunch.
						@Override
						public void onTap(Context context, GroupedListAdapter adapter)
						{
							// Base tap handling runs first; the relaunch call below then runs
							// after it returns.
							super.onTap(context, adapter);
							// Runs on every tap of this row, whatever value is picked afterwards.
							mParent.setNeedsRelaunch();
						}
					      }));
		// Same three-entry pattern as the week-start combo, but this row sets no relaunch flag.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_week_start),
					      new InitializerComboInt(mParent.getPrefs(), "xdayWeekStart",
								      new int[] { Prefs.XDAY_WEEK_START_SELECTED, Prefs.XDAY_WEEK_START_FIRST,
									      Prefs.XDAY_WEEK_START_MONDAY },
								      UtilsText.getStringSparseArray(mParent,
											   new int[] { R.string.label_xday_week_start_selected,
											   R.string.label_xday_week_start_first,
											   R.string.label_xday_week_start_monday }))));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_calendar_in_event_views),
					      new InitializerCheckBox(mParent.getPrefs(), "calendarShowCalendar")
					      .setNeedsRelaunch(mParent)));
		// Four task placements paired in order with four labels; it repeats the onTap override
		// used for the week-start combo.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_calendar_tasks),
					      new InitializerComboInt(mParent.getPrefs(), "calendarTasks",
								      new int[] { Prefs.CALENDAR_TASKS_DEFAULT, Prefs.CALENDAR_TASKS_MERGED,
									      Prefs.CALENDAR_TASKS_ABOVE, Prefs.CALENDAR_TASKS_BELOW },
								      UtilsText.getStringSparseArray(mParent,
											   new int[] { R.string.label_calendar_default,
											   R.string.label_calendar_tasks_merged,
											   R.string.label_calendar_tasks_above,
											   R.string.label_calendar_tasks_below }))
					      {
						@Override
						public void onTap(Context context, GroupedListAdapter adapter)
						{
							super.onTap(context, adapter);
							mParent.setNeedsRelaunch();
						}
					      }));
		// Closes the general section; group is reassigned on the next statement.
		mGroups.add(group);

		// x-day view
		group = new GroupedListGroup(this, mParent.getString(R.string.label_x_day_view_list_mode), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_week_large_first),
					      new InitializerCheckBox(mParent.getPrefs(), "xdayWeekLargeFirst")
					      .setNeedsRelaunch(mParent)));
		// A toggle takes exactly two label ids here, one per state of xdayDirection.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_direction),
					      new InitializerToggle(mParent.getPrefs(), "xdayDirection",
								    new int[] { R.string.label_xday_direction_tb, R.string.label_xday_direction_lr })
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_small_layout),
					      new InitializerCheckBox(mParent.getPrefs(), "xdaySmallLayout")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_single_line),
					      new InitializerCheckBox(mParent.getPrefs(), "xday7SingleLine")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_xday_time_bar),
					      new InitializerCheckBox(mParent.getPrefs(), "xdayTimeBar")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_week_number),
					      new InitializerCheckBox(mParent.getPrefs(), "xdayWeekNumber")
					      .setNeedsRelaunch(mParent)));
		// The list-mode group holds six rows, and every one of them sets the relaunch flag.
		mGroups.add(group);
		group = new GroupedListGroup(this, mParent.getString(R.string.label_x_day_view_hour_mode), null, false, false, null, null);
		// The hour-mode section has this single row, and unlike the list-mode rows it sets no
		// relaunch flag.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_min_item_height),
					      new InitializerCheckBox(mParent.getPrefs(), "xdayHourMinHeight")));
		mGroups.add(group);
		
		// Agenda
		group = new GroupedListGroup(this, mParent.getString(R.string.label_agenda_view), null, false, false, null, null);
		// Like the hour-mode row, the empty-days switch sets no relaunch flag.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_agenda_empty_days),
					      new InitializerCheckBox(mParent.getPrefs(), "agendaEmptyDays")));
		// Same label as the x-day week-number row but a separate key, so the two views are
		// switched independently.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_week_number),
					      new InitializerCheckBox(mParent.getPrefs(), "agendaWeekNumber")
					      .setNeedsRelaunch(mParent)));
		mGroups.add(group);

		// Month grid
		group = new GroupedListGroup(this, mParent.getString(R.string.label_month_grid), null, false, false, null, null);
		// Keys are case-sensitive strings; the month grid keys keep their capital M and must stay
		// spelled exactly as stored.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_scroll_mode),
					      new InitializerToggle(mParent.getPrefs(), "MonthGridScrollMode",
								    new int[] { R.string.label_scroll_mode_continuous, R.string.label_scroll_mode_snap })
					      .setNeedsRelaunch(mParent)));
		// Unlike the other combos, this one gets its relaunch flag through the chained
		// setNeedsRelaunch rather than an onTap override.
		group.add(new GroupedListItem(0, mParent.getString(R.string.month_grid_show_time),
					      new InitializerComboInt(mParent.getPrefs(), "MonthGridShowTime1",
								      new int[] { Prefs.MONTH_GRID_SHOW_TIME_NONE, Prefs.MONTH_GRID_SHOW_TIME_SHORT,
									      Prefs.MONTH_GRID_SHOW_TIME_LONG },
								      UtilsText.getStringSparseArray(mParent,
											   new int[] { R.string.month_grid_show_time_none,
											   R.string.month_grid_show_time_short,
											   R.string.month_grid_show_time_long }))
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.month_grid_show_week_number),
					      new InitializerCheckBox(mParent.getPrefs(), "MonthGridShowWeekNumber")
					      .setNeedsRelaunch(mParent)));
		// Seven preview modes whose values and label ids are kept in matching order; a new mode
		// needs an entry in both lists at the same position.
		group.add(new GroupedListItem(0, mParent.getString(R.string.month_grid_cell_mode),
					      new InitializerComboInt(mParent.getPrefs(), "MonthGridPreviewMode",
								      new int[] { Prefs.MONTH_PREVIEW_MODE_NONE, Prefs.MONTH_PREVIEW_MODE_MINITEXT,
									      Prefs.MONTH_PREVIEW_MODE_SIMPLE, Prefs.MONTH_PREVIEW_MODE_TIME_BAR,
									      Prefs.MONTH_PREVIEW_MODE_ICON, Prefs.MONTH_PREVIEW_MODE_MINI_TEXT_INCLUDING_TIME,
									      Prefs.MONTH_PREVIEW_MODE_MINI_TEXT_W_COLORED_BACKGROUND },
								      UtilsText.getStringSparseArray(mParent,
											   new int[] { R.string.month_grid_cell_mode_none,
											   R.string.month_grid_cell_mode_mini_text,
											   R.string.month_grid_cell_mode_simple,
											   R.string.month_grid_cell_mode_time_bar,
											   R.string.month_grid_cell_mode_icon,
											   R.string.month_grid_cell_mode_mini_text_including_time,
											   R.string.month_grid_cell_mode_mini_text_w_colored_background }))
					      {
						@Override
						public void onTap(Context context, GroupedListAdapter adapter)
						{
							super.onTap(context, adapter);
							mParent.setNeedsRelaunch();
						}
					      }));
		// Chooses between the 1-day and agenda labels for what the month view opens.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_open_view),
					      new InitializerToggle(mParent.getPrefs(), "monthOpenView",
								    new int[] { R.string.label_view_1_day, R.string.label_view_agenda })
					      .setNeedsRelaunch(mParent)));

		mGroups.add(group);

		// Tasks on calendars
		group = new GroupedListGroup(this, mParent.getString(R.string.label_show_tasks_in), null, false, false, null, null);
		// Of these five per-view task switches, only the month grid row (MonthGridShowTasks) sets
		// the relaunch flag.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_1_day),
					      new InitializerCheckBox(mParent.getPrefs(), "task1Day")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_multi_day),
					      new InitializerCheckBox(mParent.getPrefs(), "taskMultiday")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month_preview),
					      new InitializerCheckBox(mParent.getPrefs(), "taskMonth")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month_grid),
					      new InitializerCheckBox(mParent.getPrefs(), "MonthGridShowTasks")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_agenda),
					      new InitializerCheckBox(mParent.getPrefs(), "taskAgenda")));
		mGroups.add(group);
		group = new GroupedListGroup(this, mParent.getString(R.string.label_tasks_display_logic), null, false, false, null, null);
		// One label pair, in-progress and due-only, used by all four logic toggles below.
		int[] inprogress_due = new int[] { R.string.label_in_progress, R.string.label_due_only };
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_1_day),
					      new InitializerToggle(mParent.getPrefs(), "taskLogic1Day", inprogress_due)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_multi_day),
					      new InitializerToggle(mParent.getPrefs(), "taskLogicMultiday", inprogress_due)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month),
					      new InitializerToggle(mParent.getPrefs(), "taskLogicMonth", inprogress_due)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_agenda),
					      new InitializerToggle(mParent.getPrefs(), "taskLogicAgenda", inprogress_due)));
		mGroups.add(group);
		// The overdue, undated and starred groups each repeat the same two rows, today in calendar
		// and every day in the 1-day view, with their own keys.
		group = new GroupedListGroup(this, mParent.getString(R.string.label_overdue_tasks), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_today_in_calendar),
					      new InitializerCheckBox(mParent.getPrefs(), "taskOverdueToday")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_everyday_in_1day),
					      new InitializerCheckBox(mParent.getPrefs(), "taskOverdue1DayEveryday")));
		mGroups.add(group);
		group = new GroupedListGroup(this, mParent.getString(R.string.label_undated_tasks), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_today_in_calendar),
					      new InitializerCheckBox(mParent.getPrefs(), "taskUndatedToday")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_everyday_in_1day),
					      new InitializerCheckBox(mParent.getPrefs(), "taskUndated1DayEveryday")));
		mGroups.add(group);
		group = new GroupedListGroup(this, mParent.getString(R.string.label_starred_tasks), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_today_in_calendar),
					      new InitializerCheckBox(mParent.getPrefs(), "taskStarredToday")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_show_everyday_in_1day),
					      new InitializerCheckBox(mParent.getPrefs(), "taskStarred1DayEveryday")));
		mGroups.add(group);

		// Notes on calendars
		group = new GroupedListGroup(this, mParent.getString(R.string.label_show_notes_in), null, false, false, null, null);
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_1_day),
					      new InitializerCheckBox(mParent.getPrefs(), "note1Day")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_multi_day),
					      new InitializerCheckBox(mParent.getPrefs(), "noteMultiday")));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month_preview),
					      new InitializerCheckBox(mParent.getPrefs(), "noteMonth")));
		// As with tasks, only the month grid notes row sets the relaunch flag.
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month_grid),
					      new InitializerCheckBox(mParent.getPrefs(), "noteMonthGrid")
					      .setNeedsRelaunch(mParent)));
		group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_agenda),
					      new InitializerCheckBox(mParent.getPrefs(), "noteAgenda")));
		mGroups.add(group);

		// Called after every group is in mGroups, so this first refresh covers the complete list.
		refresh();
	}
	
	@Override
	public void refresh()
	{
		// Hides the parent's action bar menu before the list is told its data changed.
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	/**
	 * Nothing to handle: this page starts no activity for a result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}

	@Override
	public int getPage()
	{
		// Identifies this adapter to SettingsActivity by its calendar-views page constant.
		return SettingsActivity.PAGE_CALENDAR_VIEWS;
	}

	@Override
	public void onResume()
	{
	}

	/**
	 * Left empty, so selecting a row does nothing beyond what that row's initializer does.
	 */
	@Override
	public void itemSelected(int position)
	{
	}

	static final int[] DAY_VIEW_MODES = new int[] { R.string.label_day_view_mode_list, R.string.label_day_view_mode_hour };
}
