/*
 * Builds and shows the long-press popup menus of the main view and carries out the chosen entry.
 * showMainViewContextMenu unwraps the cookie to a model object and fills two parallel lists, one
 * of labels and one of numeric ids, with "-" and id 0 marking separators. It hands both lists to
 * PopupEngine with a listener that switches on the id and calls the matching Action* helper for
 * the object's type. An Integer cookie is read as a Julian day and routed to showDayContextMenu,
 * which offers create, paste, clipboard and day-switch entries for a date, optionally with a time
 * of day.
 */
package com.gardaza.actions;

import android.graphics.Point;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.listitems.TaskSmallListItem;
import com.gardaza.mainview.xday.MainViewXDay;
import com.gardaza.mainview.xday.list.popup.GroupModel;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.ParcelablePair;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class ActionPopupMenu
{
	/**
	 * Returns false only when the unwrapped cookie is none of the handled types; every other path
	 * shows a popup and returns true. Each id added here must also be handled in the listener
	 * branch for the same type, or choosing it reaches only the base listener.
	 */
	public static boolean showMainViewContextMenu(final MainActivity ctx, View v, Point p, Object cookie)
	{
		// find actual object
		final Object o;
		// Grouped list items and popup group models wrap the real object; any other cookie is used
		// as is.
		if(cookie instanceof GroupedListAdapter.GroupedListItem)
			o = ((GroupedListAdapter.GroupedListItem)cookie).mCookie;
		else if(cookie instanceof GroupModel)
			o = ((GroupModel)cookie).getItem();
		else
			o = cookie;

		// which popup menu to show?
		ArrayList<CharSequence> menuTexts = new ArrayList<>();
		// menuTexts and menuIds grow in lockstep, one add to each per entry, because the popup
		// pairs labels and ids by index.
		ArrayList<Integer> menuIds = new ArrayList<>();
		CharSequence popupTitle;
		if(o instanceof ModelTask)
		{
			final ModelTask task = (ModelTask)o;
			menuTexts.add(ctx.getString(R.string.menu_edit));					menuIds.add(7004);
			menuTexts.add(ctx.getString(R.string.menu_delete));					menuIds.add(7005);
			menuTexts.add(ctx.getString(R.string.menu_duplicate));				menuIds.add(7013);
			menuTexts.add(ctx.getString(R.string.menu_move));					menuIds.add(1506);
				menuTexts.add("2131230842~2131230889~2131230867~2131230865");		menuIds.add(1530);
			// The new child entry is offered only for tasks whose mParentId is 0.
			if(task.mParentId == 0)
			{
				menuTexts.add(ctx.getString(R.string.menu_new_child));				menuIds.add(1521);
			}
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_convert_to_event));		menuIds.add(1600);
			menuTexts.add("-");													menuIds.add(0);
			// The label reflects the current state, but both states use id 7012, and the handler
			// toggles.
			menuTexts.add(ctx.getString((task.isCompleted() ? R.string.menu_unmark_completed : R.string.menu_mark_completed)));
																				menuIds.add(7012);
			menuTexts.add(ctx.getString((task.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on)));
																				menuIds.add(7014);
			menuTexts.add(ctx.getString(R.string.menu_set_tags));				menuIds.add(1507);
			menuTexts.add(ctx.getString(R.string.menu_set_field));				menuIds.add(1517);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_send));					menuIds.add(1526);

			popupTitle = task.getTitle();
		}
		else if(o instanceof ModelInstance)
		{
			final ModelInstance event = (ModelInstance)o;

			// The full event entity is loaded only to read selfAttendeeStatus for the meeting
			// status entry below; when it is null that entry is left out.
			final ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx.getContentResolver(), null, event.mId);

			menuTexts.add(ctx.getString(R.string.menu_edit));					menuIds.add(7004);
			menuTexts.add(ctx.getString(R.string.menu_delete));					menuIds.add(7005);
			menuTexts.add(ctx.getString(R.string.menu_duplicate));				menuIds.add(7013);
			menuTexts.add(ctx.getString(R.string.menu_move));					menuIds.add(1506);
				menuTexts.add("2131230842~2131230889~2131230867~2131230865");		menuIds.add(1530);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_convert_to_task));		menuIds.add(1601);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_copy));					menuIds.add(1522);
			menuTexts.add(ctx.getString(R.string.menu_cut));					menuIds.add(1523);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_set_tags));				menuIds.add(1507);
			menuTexts.add(ctx.getString(R.string.menu_set_field));				menuIds.add(1517);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_send));					menuIds.add(1526);
			// Meeting status is offered only when the self attendee status is non-zero.
			if(entity != null && entity.getEntityValues().getAsInteger("selfAttendeeStatus") != 0)
			{
				menuTexts.add(ctx.getString(R.string.menu_meeting_status));		menuIds.add(1610);
			}

			popupTitle = event.getTitle();
		}
		else if(o instanceof ModelNote)
		{
			final ModelNote note = (ModelNote)o;
			menuTexts.add(ctx.getString(R.string.menu_edit));					menuIds.add(7004);
			menuTexts.add(ctx.getString(R.string.menu_delete));					menuIds.add(7005);
			menuTexts.add(ctx.getString(R.string.menu_duplicate));				menuIds.add(7013);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString((note.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on)));
																				menuIds.add(7014);
			menuTexts.add(ctx.getString(R.string.menu_set_tags));				menuIds.add(1507);
			menuTexts.add(ctx.getString(R.string.menu_set_field));				menuIds.add(1517);
			menuTexts.add(ctx.getString(R.string.menu_pin_to_date));			menuIds.add(5011);
			menuTexts.add("-");													menuIds.add(0);
			// Export is added only for voice notes.
			if(note.isVoiceNote())
			{
				menuTexts.add(ctx.getString(R.string.menu_export));				menuIds.add(8100);
			}
			menuTexts.add(ctx.getString(R.string.menu_send));					menuIds.add(1526);

			popupTitle = note.getTitle();
		}
		else if(o instanceof ModelContact)
		{
			final ModelContact contact = (ModelContact)o;
			menuTexts.add(ctx.getString(R.string.menu_edit));					menuIds.add(7004);
			menuTexts.add(ctx.getString(R.string.menu_delete));					menuIds.add(7005);
			menuTexts.add(ctx.getString(R.string.menu_duplicate));				menuIds.add(7013);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_new_event));				menuIds.add(8500);
			menuTexts.add(ctx.getString(R.string.menu_new_task));				menuIds.add(8000);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString((contact.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on)));
																				menuIds.add(7014);
			menuTexts.add(ctx.getString((R.string.menu_edit_groups)));			menuIds.add(6007);
			menuTexts.add("-");													menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_send));					menuIds.add(1526);

			// displayOrder 0 gives first-last order for the title, and any other value gives
			// last-first; the same title becomes the label in the contact delete below.
			int nameDisplayOrder = ctx.getPrefs().getInt("displayOrder");
			if(nameDisplayOrder == 0)
				popupTitle = contact.getFirstLastName();
			else
				popupTitle = contact.getLastFirstName();
		}
		else if(o instanceof Integer)
		{
			// A bare Integer is taken as a Julian day. It is converted to a date and the day menu
			// is shown instead, returning true without the item popup.
			long dt = UtilsDate.julianDayToDate((Integer)o);
			showDayContextMenu(ctx, v, p, dt);
			return true;
		}
		else
		{
			return false;
		}

		// The touch point goes through translateCoordinates, relative to v and the popup wrapper,
		// before it anchors the menu.
		Utils.translateCoordinates(p, v, ctx.getPopupWrapper());
		PopupEngine.showPopupMenu_New(
			v, 
			ctx.getPopupWrapper(), 
			popupTitle, 
			Utils.toArrayCS(menuTexts), 
			Utils.toArrayInt(menuIds), 
			p, 
			PopupEngine.MenuDirection.UP_LEFT,
			new ActionMenu.SetFieldMenuListener(ctx, o) {
			// Dispatches on the same type tests as the builder above. Ids that a branch does not
			// handle, such as 1507, 1517 and 1526 for tasks, events and notes, or 1610, are only
			// passed on to super.itemSelected.
			@Override
			public void itemSelected(int menuId) {
				if(o instanceof ModelTask)
				{
					final ModelTask task = (ModelTask)o;

					switch(menuId)
					{
					case 7004:					ActionTask.edit(ctx, task.mId); break;
					case 7005:					ActionTask.delete(ctx.getPopupWrapper(), task, null); break;
					case 7013:					ActionTask.copy(ctx, task); break;
					case 1506:					ActionTask.move(ctx, task); break;
					// Ids 1530 to 1532 move the item relative to today: 1530 keeps today, 1531
					// adds one day, and 1532 steps forward to the next Monday. The result goes to
					// processMove as "date1", with the item's unique id as "cookie".
					case 1530:
					case 1531:
					case 1532:
							{
								Bundle data = new Bundle();
								data.putString("cookie", task.getUniqueId());

								Time date = new Time();
								date.set(UtilsDate.getToday());
								if(menuId == 1531)
								{
									// monthDay may pass the month's end here; the normalize call
									// below rolls it over, e.g. day 31 of a 31-day month becomes
									// day 1 of the next month.
									date.monthDay++;
								}
								else if(menuId == 1532)
								{
									// The do-while steps at least once, so on a Monday it lands on
									// the following Monday, 7 days on, and from a Friday it takes
									// 3 steps. The normalize inside the loop recomputes weekDay
									// after each step.
									do
									{
										date.monthDay++;
										date.normalize(true);
									}
									while(date.weekDay != Time.MONDAY);
								}

								// normalize(true) both fixes overflowing fields and returns the
								// time in milliseconds, which is the value processMove receives.
								data.putLong("date1", date.normalize(true));

								ActionTask.processMove(ctx, data);
							}
						break;
					case 1533:
							// 1533 asks for a day count. The callback reads it from mCookie and
							// shifts from the task's own date, not from today, e.g. a task dated
							// the 10th with 5 chosen moves to the 15th.
							ActionUtils.selectNDays(ctx, new Utils.CookieRunnable() {
								@Override
								public void run(){
									Time date1 = new Time();								
									date1.set(task.getDate());
									date1.monthDay += (Integer)mCookie;

									Bundle data = new Bundle();
									data.putString("cookie", task.getUniqueId());
									data.putLong("date1", date1.normalize(true));
									ActionTask.processMove(ctx, data);
								}
							});
						break;
					case 1521:				ActionTask.newChild(ctx, task); break;
					case 1600:				ActionTask.convertToEvent(ctx, task); break;
					// The runnable flips the completed look of the row only when v is a task list
					// item of either size; other views are left as they are.
					case 7012:				ActionTask.completeFromMainView(
																ctx, 
																task, 
																new Runnable() {
																	@Override
																	public void run() {
																		if(v instanceof TaskListItem)
																			((TaskListItem) v).toggleCompleted();
																		else if(v instanceof TaskSmallListItem)
																			((TaskSmallListItem) v).toggleCompleted();
																	}
																});
															break;
					case 7014:				ActionTask.toggleStarred(ctx, task); break;
					}
				}
				else if(o instanceof ModelInstance)
				{
					final ModelInstance event = (ModelInstance)o;
					ArrayList clipboard;

					switch(menuId)
					{
					case 7004:					ActionEvent.edit(ctx, event); break;
					case 7005:					ActionEvent.delete(ctx.getPopupWrapper(), event, null); break;
					case 7013:					ActionEvent.copy(ctx, event); break;
					case 1506:					ActionEvent.move(ctx, event); break;
					// Same relative move as for tasks, applied through ActionEvent.processMove.
					case 1530:
					case 1531:
					case 1532:
							{
								Bundle data = new Bundle();
								data.putString("cookie", event.getUniqueId());

								Time date = new Time();
								date.set(UtilsDate.getToday());
								if(menuId == 1531)
								{
									date.monthDay++;
								}
								else if(menuId == 1532)
								{
									do
									{
										date.monthDay++;
										date.normalize(true);
									}
									while(date.weekDay != Time.MONDAY);
								}

								data.putLong("date1", date.normalize(true));

								ActionEvent.processMove(ctx, data);
							}
						break;
					case 1533:
							ActionUtils.selectNDays(ctx, new Utils.CookieRunnable() {
								@Override
								public void run(){
									Time date1 = new Time();
									// For events the shift starts from the start time, and only
									// monthDay changes, so the time of day is kept.
									date1.set(event.getStartMillis());
									date1.monthDay += (Integer)mCookie;

									Bundle data = new Bundle();
									data.putString("cookie", event.getUniqueId());
									data.putLong("date1", date1.normalize(true));
									ActionEvent.processMove(ctx, data);
								}
							});
						break;
					case 1601:				ActionEvent.convertToTask(ctx, event); break;
					// Copy and cut both append the event's unique id to the shared clipboard, and
					// the Boolean first element is false for copy and true for cut. Nothing is
					// added when the activity returns no clipboard.
					case 1522:				clipboard = ctx.getClipboard();
															if(clipboard != null)
															{
																clipboard.add(new ParcelablePair(false, Boolean.class, event.getUniqueId(), String.class));
																ctx.updateClipboard();
															}
						break;
					case 1523:				clipboard = ctx.getClipboard();
															if(clipboard != null)
															{
																clipboard.add(new ParcelablePair(true, Boolean.class, event.getUniqueId(), String.class));
																ctx.updateClipboard();
															}
						break;
					}
				}
				else if(o instanceof ModelNote)
				{
					final ModelNote note = (ModelNote)o;
					switch(menuId)
					{
					case 7004:					ActionNote.edit(ctx, note.mId); break;
					case 7005:					ActionNote.delete(ctx.getPopupWrapper(), note, null); break;
					case 7013:					ActionNote.copy(ctx, note); break;
					case 7014:					ActionNote.toggleStarred(ctx, note); break;
					case 5011:					ActionNote.pin(ctx, note); break;
					case 8100:					ActionNote.exportToFile(ctx, note); break;
					}
				}
				else if(o instanceof ModelContact)
				{
					final ModelContact contact = (ModelContact)o;
					switch(menuId)
					{
					case 7004:					ActionContact.edit(ctx, contact); break;
					// The contact delete takes the popup title, the name in the chosen display
					// order, as its label.
					case 7005:					ActionContact.delete(ctx.getPopupWrapper(), contact.mId, popupTitle.toString(), null); break;
					case 7013:					ActionContact.copy(ctx, contact); break;
					case 8500:					ActionEvent.newEvent(ctx, contact); break;
					case 8000:					ActionTask.newTask(ctx, contact); break;
					case 6007:					ActionContact.editGroups(ctx, contact); break;
					case 7014:					ActionContact.toggleStarred(ctx, contact); break;
					case 1526:					ActionContact.send(ctx, contact); break;
					}
				}

				// Runs after the type-specific switch for every selection, whichever branch was
				// taken.
				super.itemSelected(menuId);
			}});

		return true;
	}

	/**
	 * Shows the day menu for a date alone, with no time of day and a duration of -1.
	 */
	public static void showDayContextMenu(
		final MainActivity ctx, 
		View v,
		Point p,
		final long date)
	{
		showDayContextMenu(ctx, v, p, date, false, -1);
	}

	/**
	 * date is in milliseconds. When withTime is true, the title adds hours and minutes and the
	 * new-item actions get the minute of day. duration is passed unchanged to the new event and
	 * new task actions.
	 */
	public static void showDayContextMenu(
		final MainActivity ctx, 
		View v,
		Point p,
		final long date,
		final boolean withTime,
		final int duration)
	{
		ArrayList<CharSequence> menuTexts = new ArrayList<>();
		ArrayList<Integer> menuIds = new ArrayList<>();

		// dayIndex stays -1 unless the main view is an X-day view, which maps the date's Julian
		// day to its position.
		int dayIndex = -1;
		BaseMainView baseView = ctx.getMainView();
		if(baseView instanceof MainViewXDay)
			dayIndex = ((MainViewXDay)baseView).getDayIndex(UtilsDate.getJulianDay(date)); 

		menuTexts.add(ctx.getString(R.string.menu_new_event));				menuIds.add(8500);
		if(ctx.isTaskDisplayAllowed())
		{
			menuTexts.add(ctx.getString(R.string.menu_new_task));			menuIds.add(8000);
		}
		if(ctx.isNoteDisplayAllowed())
		{
			menuTexts.add(ctx.getString(R.string.menu_new_note));			menuIds.add(8002);
		}

		// Paste and clear entries appear only when the clipboard holds at least one entry.
		if(ctx.getClipboard().size() != 0)
		{
			menuTexts.add("-");												menuIds.add(0);
			menuTexts.add(ctx.getString(R.string.menu_paste));				menuIds.add(1524);
			menuTexts.add(ctx.getString(R.string.menu_clear_clipboard));	menuIds.add(8007);
		}

		// Open on top is offered only for a day after the first shown column (index above 0) and
		// only when xdayWeekStart is 0.
		if(dayIndex > 0)
		{
			int weekStartDay = Prefs.getInstance(ctx).getInt("xdayWeekStart");
			if(weekStartDay == 0)
			{
				menuTexts.add("-");											menuIds.add(0);
				menuTexts.add(ctx.getString(R.string.menu_open_on_top));	menuIds.add(1525);
			}
		}

		Utils.translateCoordinates(p, v, ctx.getPopupWrapper());
		PopupEngine.showPopupMenu_New(
			v, 
			ctx.getPopupWrapper(), 
			UtilsDate.dateToMediumString(ctx, date) + (withTime ? (" " + UtilsDate.dateToHoursMinutesStr(ctx, date)) : ""),
			Utils.toArrayCS(menuTexts), 
			Utils.toArrayInt(menuIds), 
			p, 
			PopupEngine.MenuDirection.UP_LEFT,
			new PopupEngine.BasicMenuListener() {
			@Override
			public void itemSelected(int menuId) {
				// minuteOfDay is -1 without a time; with one it counts minutes from midnight, e.g.
				// 14:30 gives 14*60+30 = 870.
				int minuteOfDay = -1;
				if(withTime)
				{
					Time tweak = new Time();
					tweak.set(date);
					minuteOfDay = (tweak.hour * 60) + tweak.minute;
				}

				switch(menuId)
				{
				case 8500:				ActionEvent.newEvent(ctx, UtilsDate.getJulianDay(date), minuteOfDay, duration); break;
				case 8000:				ActionTask.newTask(ctx, UtilsDate.getJulianDay(date), minuteOfDay, duration); break;
				case 8002:				ActionNote.newNote(ctx, UtilsDate.getJulianDay(date)); break;
				case 1524:				ActionEvent.doPaste(ctx, UtilsDate.getJulianDay(date), minuteOfDay); break;
				// Clearing empties the shared clipboard and then calls updateClipboard, as copy
				// and cut do after adding.
				case 8007:				ctx.getClipboard().clear();
										ctx.updateClipboard();
					break;
				case 1525:				ctx.switchCurrentDay(UtilsDate.getJulianDay(date)); break;
				}
			}});
	}
}
