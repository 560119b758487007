/*
 * Builds and runs the bulk-action menu for items picked in multiselect mode on MainActivity, where
 * each selected item is a ParcelablePair of a model class name and a unique id.
 * setupMultiselectMenu fills the top-level menu, hasSubmenu marks the one entry that opens a
 * submenu, and getSubmenuLabels and getSubmenuValues supply that submenu's matching labels and
 * command codes. processMultiselectMenuCommand then splits the selection into task,
 * event-instance, contact and note id lists and sends each list to the matching Action helper,
 * either at once, after a dialog, or by starting a picker activity. The move, icon and color
 * helpers do the same split for actions finished outside the menu switch.
 */
package com.gardaza.actions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.util.Log;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.activities.IconSelectionActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.ParcelablePair;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionMultiselect {

	public static CharSequence[] getSubmenuLabels(final MainActivity context, final int command)
	{
		// The keys of the map returned by countMultiselectItemTypes are model class names, so the
		// map's size is the number of distinct item types in the selection.
		final HashMap<String, Integer> types= context.countMultiselectItemTypes();
		if (types.size()== 0)
			return null;
		if (types.size()== 1)
		{
			// With exactly one type, the only key is the class name of every selected item.
			final String itemType= types.keySet().iterator().next();
			if (itemType.equals(ModelInstance.class.getName()))
			{
				return UtilsText.getStringArray(context, new int[] { R.string.menu_tags, R.string.menu_calendar, R.string.menu_icon, R.string.menu_color });
			}
			else if (itemType.equals(ModelTask.class.getName()))
			{
				// A taskImportance preference of 1 adds the letter and digit importance entries,
				// with the 0 entries at the same positions as the 0 codes in getSubmenuValues.
				boolean simple= Prefs.getInstance(context).getInt("taskImportance") == 1;
				if (simple)
					return UtilsText.getStringArray(context, new int[] {
						R.string.menu_completed, R.string.menu_starred, R.string.menu_tags, R.string.menu_project,
						R.string.menu_context, R.string.menu_action, R.string.menu_parent, 0,
						R.string.menu_importance, R.string.menu_importance_letter, R.string.menu_importance_digit, 0,
						R.string.menu_account, R.string.menu_icon, R.string.menu_color });
				else
					return UtilsText.getStringArray(context, new int[] {
						R.string.menu_completed, R.string.menu_starred, R.string.menu_tags, R.string.menu_project,
						R.string.menu_context, R.string.menu_action, R.string.menu_parent, R.string.menu_importance,
						R.string.menu_account, R.string.menu_icon, R.string.menu_color });
			}
			else if (itemType.equals(ModelContact.class.getName()))
			{
				return UtilsText.getStringArray(context, new int[] { R.string.menu_starred, R.string.menu_groups });
			}
			else if (itemType.equals(ModelNote.class.getName()))
			{
				return UtilsText.getStringArray(context, new int[] { R.string.menu_starred, R.string.menu_tags, R.string.menu_project, R.string.menu_account });
			}
		}
		else if (types.size()== 2)
		{
			// With two item types, only the fields both types can share are offered; three or more
			// types fall through to null.
			return UtilsText.getStringArray(context, new int[] { R.string.menu_tags, R.string.menu_icon, R.string.menu_color });
		}
		return null;
	}
	
	/**
	 * Returns the command codes for the submenu built by getSubmenuLabels, index for index, so
	 * both methods must branch on the same conditions and keep the same order and lengths. For a
	 * task selection with taskImportance 1, index 8 is label menu_importance and code 1514, which
	 * processMultiselectMenuCommand sends to ActionTask.setImportance.
	 */
	public static int[] getSubmenuValues(final MainActivity context, final int command)
	{
		final HashMap<String, Integer> types= context.countMultiselectItemTypes();
		if (types.size()== 0)
			return null;
		if (types.size()== 1)
		{
			final String itemType= types.keySet().iterator().next();
			if (itemType.equals(ModelInstance.class.getName()))
			{
				return new int[] { 1507, 1516, 7016, 7009 };
			}
			else if (itemType.equals(ModelTask.class.getName()))
			{
				boolean simple= Prefs.getInstance(context).getInt("taskImportance") == 1;
				if (simple)
					return new int[] {
						1518, 1509, 1507, 1510,
						1511, 1512, 1513, 0,
						1514, 1527, 1528, 0,
						1515, 7016, 7009 };
				else
					return new int[] {
						1518, 1509, 1507, 1510,
						1511, 1512, 1513, 1514,
						1515, 7016, 7009 };
			}
			else if (itemType.equals(ModelContact.class.getName()))
			{
				return new int[] { 1509, 6007 };
			}
			else if (itemType.equals(ModelNote.class.getName()))
			{
				return new int[] { 1509, 1507, 1510, 1515 };
			}
		}
		else if (types.size()== 2)
		{
			return new int[] { 1507, 7016, 7009 };
		}
		return null;
	}
	
	/**
	 * Appends parallel label and command lists, so items.get(i) always goes with values.get(i).
	 * Select-all is added even when nothing is selected, and in that case it is the only entry.
	 */
	public static void setupMultiselectMenu(final Context context, final HashMap<String, Integer> types,
		final ArrayList<CharSequence> items, final ArrayList<Integer> values)
	{
		if (types.size()!= 0)
		{
			items.add(context.getText(R.string.menu_delete));			values.add(7005);
			// Move is offered only when the selection has three or fewer types and no contacts,
			// since the move handlers never collect contacts.
			if (types.size()<= 3 && !types.containsKey(ModelContact.class.getName()))
			{
				items.add(context.getText(R.string.menu_move));			values.add(1506);
				// This entry's label is a literal string rather than a resource text, and it
				// carries command 1530.
				items.add("2131230842~2131230889~2131230867~2131230865");   values.add(1530);
			}
			if (types.size()== 1 || !types.containsKey(ModelContact.class.getName()))
			{
				items.add(context.getText(R.string.menu_set_tags));			values.add(1507);
			}
			// Set-field, which hasSubmenu reports as opening a submenu, is offered for a single
			// type, or for a mix that has neither contacts nor notes; the null item with value 0
			// follows it in both lists.
			if (types.size()== 1 || !(types.containsKey(ModelContact.class.getName()) || types.containsKey(ModelNote.class.getName())))
			{
				items.add(context.getText(R.string.menu_set_field));		values.add(1517);
				items.add(null);											values.add(0);
			}
		}
		items.add(context.getText(R.string.menu_select_all));		values.add(6102);
	}
	
	public static void processMultiselectMenuCommand(final MainActivity root, final int command, final Runnable onChange)
	{
		// Select-all needs no split of the selection, so it is handled first and returns early.
		if (command== 6102)
		{
			try
			{
				// Models come from the search controls when they exist and from the main view
				// otherwise, so select-all covers only what the current view shows.
				for (final BaseModel model: root.getSearchControls()!= null ? root.getSearchControls().getAllModels() : root.getMainView().getAllModels())
				{
					final ParcelablePair pair= new ParcelablePair(model.getClass().getName(), String.class, model.getUniqueId(), String.class);
					// The contains check keeps an item from being listed twice when it was already
					// selected.
					if (!root.getMultiselectedItems().contains(pair))
						root.getMultiselectedItems().add(pair);
				}
				root.updateViewButtons();
				root.getController().sendEvent(root, CalendarController.EventType.REFRESH_DISPLAY);
				root.refreshOverlays();
			}
			catch (final Exception e)
			{
				// Any failure is logged and dropped, and the refresh calls after the failing point
				// are skipped.
				Log.e("PIA3", "processMultiselectMenuCommand()", e);
			}
			return;
		}
		final ArrayList<String> tasks= new ArrayList<String>();
		final ArrayList<String> instances= new ArrayList<String>();
		final ArrayList<String> contacts= new ArrayList<String>();
		final ArrayList<String> notes= new ArrayList<String>();
		// An item whose class name matches none of the four model types lands in no list and is
		// left out of every action below.
		for (final ParcelablePair item: root.getMultiselectedItems())
		{
			if (isTask((String) item.first))
				tasks.add((String) item.second);
			else if (isInstance((String) item.first))
				instances.add((String) item.second);
			else if (isContact((String) item.first))
				contacts.add((String) item.second);
			else if (isNote((String) item.first))
				notes.add((String) item.second);
		}
		switch (command)
		{
		case 7005:
			// The confirmation message counts all multiselected items, including any that were
			// left out of the four lists.
			ActionUtils.actionConfirmation(root, "confirmDeleteMulti", root.getString(R.string.title_delete_items),
				String.format(root.getString(R.string.message_confirm_items_delete_template), root.getMultiselectedItems().size()),
				new Runnable() { @Override
				public void run()
				{
					final ArrayList<ModelInstance> changed= new ArrayList<ModelInstance>();
					// confirmRecur receives the instance ids and fills changed with the
					// ModelInstance objects to act on; the Integer in mCookie is then passed to
					// ActionEvent.justDelete, which returns how many events it could not delete.
					// Tasks are deleted before events, then contacts and notes.
					ActionEvent.confirmRecur(root, instances, changed, new Utils.CookieRunnable() {
						@Override
						public void run()
						{
							ActionTask.justDelete(root, tasks);
							final int cannotDeleteAll= ActionEvent.justDelete(root, changed, (Integer) mCookie);
							ActionContact.justDelete(root, contacts);
							ActionNote.justDelete(root, notes);
							if (cannotDeleteAll!= 0)
								Utils.showOkDialog(root, R.string.title_cannot_delete,
									String.format(root.getString(R.string.message_cannot_delete_n_items), cannotDeleteAll));
							if (onChange!= null)
								onChange.run();
						}
					}, ActionEvent.ACTION_DELETE);
				}});
			break;
		case 1506:
			// The chosen date comes back to root's activity-result callback under request code
			// 127; an empty date is allowed only when no event instances are selected.
			root.startActivityForResult(new Intent(root, DateTimeSelectionActivity.class)
				.putExtra("mode", DateTimeSelectionActivity.MODE_DATE_PICKER)
				.putExtra("allowEmpty", (instances.size()== 0))
				.putExtra("date1", System.currentTimeMillis()), 127);
			break;
		case 1507:
			// selected is shared by selectTags and the runnable: the runnable applies whatever tag
			// ids the list holds when it runs. Contacts are never tagged here, even if selected.
			final ArrayList<Long> selected= new ArrayList<Long>();
			ActionUtils.selectTags(root, selected, new Runnable() { @Override
			public void run()
			{
				final ArrayList<ModelInstance> changed= new ArrayList<ModelInstance>();
				ActionEvent.confirmRecur(root, instances, changed, new Utils.CookieRunnable() {
					@Override
					public void run()
					{
						ActionTask.setTags(root, tasks, selected);
						final int cannotTagsAll= ActionEvent.setTags(root, changed, selected, (Integer) mCookie);
						ActionNote.setTags(root, notes, selected);
						if (cannotTagsAll!= 0)
							Utils.showOkDialog(root, R.string.title_cannot_set_tags,
								String.format(root.getString(R.string.message_cannot_set_tags_for_n_items), cannotTagsAll));
						if (onChange!= null)
							onChange.run();
					}
				}, ActionEvent.ACTION_EDIT);
			}});
			break;

		case 7016:
			// The picked icon and color return through root's activity-result callback with
			// request codes 154 and 155; the color picker may return no color.
			root.startActivityForResult(new Intent(root, IconSelectionActivity.class), 154);
			break;
		case 7009:
			root.startActivityForResult(new Intent(root, ColorSelectionActivity.class).putExtra("allowEmpty", true), 155);
			break;

		case 1509:
			final Resources resources= root.getResources();
			// The dialog's item values are 0 for off and 1 for on, and that value is passed to all
			// three setStarred calls.
			ListDialog.selectItem(root, R.string.title_set_starred, 0, UtilsText.getStringArray(root, new int[] { R.string.label_off, R.string.label_on }),
					new Drawable[] { resources.getDrawable(R.drawable.icon_starred_off), resources.getDrawable(R.drawable.icon_starred) },
					new int[] { 0, 1 }, new ListDialog.OnItemSelected() { @Override
					public void onItemSelected(final int item)
					{
						ActionTask.setStarred(root, tasks, item);
						ActionContact.setStarred(root, contacts, item);
						ActionNote.setStarred(root, notes, item);
						if (onChange!= null) onChange.run();
					}});
			break;
		case 1518:
			// Completed uses the same off/on choice as starred, gives no icons, and applies only
			// to tasks.
			ListDialog.simpleSelectItem(root, R.string.title_set_completed, 0, UtilsText.getStringArray(root, new int[] { R.string.label_off, R.string.label_on }),
				null, new ListDialog.OnItemSelected() { @Override
				public void onItemSelected(final int item)
				{
					ActionTask.setCompleted(root, tasks, item);
					if (onChange!= null) onChange.run();
				}});
			break;
		case 1516:
			ActionEvent.setCalendar(root, instances, onChange);
			break;
		case 1510:
			// Tasks take priority: when both tasks and notes are selected, only the tasks get a
			// new folder. Account below follows the same rule.
			if (tasks.size()!= 0)
				ActionTask.setFolder(root, tasks, onChange);
			else if (notes.size()!= 0)
				ActionNote.setFolder(root, notes, onChange);
			break;
		case 1511:
			ActionTask.setContext(root, tasks, onChange);
			break;
		case 1512:
			ActionTask.setAction(root, tasks, onChange);
			break;
		case 1513:
			ActionTask.setParent(root, tasks, onChange);
			break;
		case 1514:
			ActionTask.setImportance(root, tasks, onChange);
			break;
		case 1528:
			ActionTask.setImportanceDigit(root, tasks, onChange);
			break;
		case 1527:
			ActionTask.setImportanceLetter(root, tasks, onChange);
			break;
		case 1515:
			if (tasks.size()!= 0)
				ActionTask.setAccount(root, tasks, onChange);
			else if (notes.size()!= 0)
				ActionNote.setAccount(root, notes, onChange);
			break;
		case 6007:
			ActionContact.editGroups(root, contacts, onChange);
			break;

		// move to today, tomorrow or the next Monday
		case 1530:
		case 1531:
		case 1532:
			// 1530 keeps today, 1531 adds one day, and 1532 steps forward day by day until a
			// Monday; normalize(true) rolls the month, for example January 31 plus one becomes
			// February 1.
			final Time day= new Time();
			day.set(UtilsDate.getToday());
			switch (command)
			{
			case 1531:
				++day.monthDay;
				day.normalize(true);
				break;
			case 1532:
				// The do-while always advances at least one day, so on a Monday the target is the
				// following Monday; from a Wednesday it moves five days.
				do
				{
					++day.monthDay;
					day.normalize(true);
				}
				while (day.weekDay!= Time.MONDAY);
				break;
			}
			// normalize returns the day as milliseconds, which is the date passed to the move, and
			// when the move finishes multiselect mode is turned off.
			processMultiselectMove(root, day.normalize(true), new Runnable() { @Override
			public void run()
			{
				root.multiselectMode(false);
			}});
			break;
		case 1533:
			// selectNDays asks for a day count and passes it as an Integer in mCookie.
			ActionUtils.selectNDays(root, new Utils.CookieRunnable() { @Override
			public void run()
			{
				processMultiselectMoveNDays(root, (Integer) mCookie, new Runnable() { @Override
				public void run()
				{
					root.multiselectMode(false);
				}});
			}});
			break;
		}
	}

	@SuppressWarnings("boxing")
	private static final boolean isTask(final String className)
	{
		return ModelTask.class.getName().equals(className);
	}

	@SuppressWarnings("boxing")
	private static final boolean isNote(final String className)
	{
		return ModelNote.class.getName().equals(className);
	}

	@SuppressWarnings("boxing")
	private static final boolean isInstance(final String className)
	{
		return ModelInstance.class.getName().equals(className);
	}

	@SuppressWarnings("boxing")
	private static final boolean isContact(final String className)
	{
		return ModelContact.class.getName().equals(className);
	}
	
	/**
	 * Loads one selected item from its class name and id. Task, contact and note ids are parsed as
	 * longs, so a non-numeric id throws NumberFormatException, while instance ids stay strings; an
	 * unknown class name returns null.
	 */
	public static BaseModel getModel(final Context context, final String className, final String uniqueId)
	{
		if (isTask(className))
			return ModelTask.loadTask(context, Long.parseLong(uniqueId));
		else if (isInstance(className))
			return ModelInstance.getInstanceById(context, uniqueId);
		else if (isContact(className))
			return ModelContact.loadContact(context, Long.parseLong(uniqueId));
		else if (isNote(className))
			return ModelNote.loadNote(context, Long.parseLong(uniqueId));
		else
			return null;
	}
	
	/**
	 * Moves tasks, pins notes, and moves events to date. Contacts are not collected, so they are
	 * never moved.
	 */
	public static void processMultiselectMove(final MainActivity root, final long date, final Runnable onChange)
	{
		final ArrayList<String> tasks= new ArrayList<String>();
		final ArrayList<String> instances= new ArrayList<String>();
		final ArrayList<String> notes= new ArrayList<String>();
		for (final ParcelablePair item: root.getMultiselectedItems())
		{
			if (isTask((String) item.first))
				tasks.add((String) item.second);
			else if (isInstance((String) item.first))
				instances.add((String) item.second);
			else if (isNote((String) item.first))
				notes.add((String) item.second);
		}
		final ArrayList<ModelInstance> changed= new ArrayList<ModelInstance>();
		// Events are moved only after confirmRecur has filled changed; the count returned by
		// justMove drives the cannot-move dialog, and onChange runs after that dialog is shown.
		ActionEvent.confirmRecur(root, instances, changed, new Utils.CookieRunnable() {
			@Override
			public void run()
			{
				ActionTask.justMove(root, tasks, date);
				ActionNote.justPin(root, notes, date);
				final int cannotMoveAll= ActionEvent.justMove(root, changed, date);
				if (cannotMoveAll!= 0)
					Utils.showOkDialog(root, R.string.title_cannot_move,
						String.format(root.getString(R.string.message_cannot_move_n_items), cannotMoveAll));
				if (onChange!= null)
					onChange.run();
			}
		}, ActionEvent.ACTION_MOVE);
	}
	
	/**
	 * Same flow as processMultiselectMove, but each item is shifted by nDays instead of being set
	 * to a fixed date.
	 */
	public static void processMultiselectMoveNDays(final MainActivity root, final int nDays, final Runnable onChange)
	{
		final ArrayList<String> tasks= new ArrayList<String>();
		final ArrayList<String> instances= new ArrayList<String>();
		final ArrayList<String> notes= new ArrayList<String>();
		for (final ParcelablePair item: root.getMultiselectedItems())
		{
			if (isTask((String) item.first))
				tasks.add((String) item.second);
			else if (isInstance((String) item.first))
				instances.add((String) item.second);
			else if (isNote((String) item.first))
				notes.add((String) item.second);
		}
		final ArrayList<ModelInstance> changed= new ArrayList<ModelInstance>();
		ActionEvent.confirmRecur(root, instances, changed, new Utils.CookieRunnable() {
			@Override
			public void run()
			{
				ActionTask.justMoveNDays(root, tasks, nDays);
				ActionNote.justPinNDays(root, notes, nDays);
				final int cannotMoveAll= ActionEvent.justMoveNDays(root, changed, nDays);
				if (cannotMoveAll!= 0)
					Utils.showOkDialog(root, R.string.title_cannot_move,
						String.format(root.getString(R.string.message_cannot_move_n_items), cannotMoveAll));
				if (onChange!= null)
					onChange.run();
			}
		}, ActionEvent.ACTION_MOVE);
	}
	
	/**
	 * Applies one icon to the selected tasks and event instances; notes and contacts are skipped,
	 * and no recurrence confirmation is asked before onChange runs.
	 */
	public static void processMultiselectIcon(final MainActivity root, final String icon, final Runnable onChange)
	{
		final ArrayList<String> tasks= new ArrayList<String>();
		final ArrayList<String> instances= new ArrayList<String>();
		for (final ParcelablePair item: root.getMultiselectedItems())
		{
			if (isTask((String) item.first))
				tasks.add((String) item.second);
			else if (isInstance((String) item.first))
				instances.add((String) item.second);
		}
		ActionTask.setIcon(root, tasks, icon);
		ActionEvent.setIcon(root, instances, icon);
		if (onChange!= null) onChange.run();
	}
	
	/**
	 * Like processMultiselectIcon, this writes color to tasks and event instances only and then
	 * runs onChange directly.
	 */
	public static void processMultiselectColor(final MainActivity root, final int color, final Runnable onChange)
	{
		final ArrayList<String> tasks= new ArrayList<String>();
		final ArrayList<String> instances= new ArrayList<String>();
		for (final ParcelablePair item: root.getMultiselectedItems())
		{
			if (isTask((String) item.first))
				tasks.add((String) item.second);
			else if (isInstance((String) item.first))
				instances.add((String) item.second);
		}
		ActionTask.setColor(root, tasks, color);
		ActionEvent.setColor(root, instances, color);
		if (onChange!= null) onChange.run();
	}
	
	/**
	 * Only command 1517, the set-field entry, opens a submenu, whose labels and codes come from
	 * getSubmenuLabels and getSubmenuValues.
	 */
	public static boolean hasSubmenu(int command)
	{
		return command== 1517;
	}
}
