/*
 * Builds popup context menus for the main views and routes the chosen entry to the matching action
 * class. There are three menus: one for a single task, event instance, note or contact, one for a
 * calendar day, and one for the clipboard. Each builder fills a list of labels and a list of
 * integer codes side by side, translates the touch point into the popup wrapper's frame, and
 * passes both arrays to PopupEngine.showPopupMenu with a listener that switches on the selected
 * code. The item menu's listener extends SetFieldMenuListener, which supplies the submenu for code
 * 1517 and handles the codes shared by tasks, events and notes once the type-specific switch has
 * run.
 */
package com.gardaza.actions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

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
import com.gardaza.mainview.month.MonthWeekView;
import com.gardaza.mainview.xday.MainViewXDay;
import com.gardaza.mainview.xday.list.popup.GroupModel;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.DaysAssist;
import com.gardaza.shared.ParcelablePair;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.widget.color.PIColorPickerDialog;
import com.gardaza.widget.color.custom.PICustomColorPicker;

import java.util.ArrayList;

/**
 * Holds only static menu builders and one nested listener, with no fields of its own, so each call
 * reads the activity's clipboard, prefs and main view at the moment it runs.
 */
public class ActionMenu {

    /**
     * Entry point for grouped-list rows and headers: uses the coordinates the view last recorded,
     * or (0,0) for any other view, and shows this class's item menu there.
     */
    public static boolean showMainViewContextMenu(final MainActivity parent,
            final View view, Object CoordinateObject) {
        // The item interface is checked first, so a view that implements both interfaces reports
        // its item coordinates.
        Point coord;
        if (view instanceof GroupedListAdapter.ItemViewInterface)
            coord = ((GroupedListAdapter.ItemViewInterface) view).getLastCoordinates();
        else if (view instanceof GroupedListAdapter.HeaderViewInterface)
            coord = ((GroupedListAdapter.HeaderViewInterface) view).getLastCoordinates();
        else
            coord = new Point(0, 0);

        return showMainViewContextMenu(parent, view, coord, CoordinateObject);
    }

    /**
     * Does the same coordinate lookup as the overload above but hands off to ActionPopupMenu's
     * menu instead of the one built here.
     */
    public static boolean showPopupContextMenu(final MainActivity parent,
            final View view, Object CoordinateObject) {
        Point coord;
        if (view instanceof GroupedListAdapter.ItemViewInterface)
            coord = ((GroupedListAdapter.ItemViewInterface) view).getLastCoordinates();
        else if (view instanceof GroupedListAdapter.HeaderViewInterface)
            coord = ((GroupedListAdapter.HeaderViewInterface) view).getLastCoordinates();
        else
            coord = new Point(0, 0);

        return ActionPopupMenu.showMainViewContextMenu(parent, view, coord, CoordinateObject);
    }

    /**
     * Wraps raw x and y in a new Point, so the caller's values are never touched by the later
     * coordinate translation.
     */
    public static boolean showMainViewContextMenu(final MainActivity parent,
            final View view, int x, int y, Object CoordinateObject) {
        return showMainViewContextMenu(parent, view, new Point(x, y), CoordinateObject);
    }

    /**
     * Show the context menu for a task, event, note or contact. An Integer (julian day) opens the day context menu
     * instead.
     * @return false if the object has no context menu
     */
    public static boolean showMainViewContextMenu(final MainActivity parent,
            final View view, Point coord, Object CoordinateObject) {
        // Resolved once and final because the anonymous listener captures it: a GroupedListItem
        // contributes its mCookie, a GroupModel its getItem(), and any other object is used as it
        // is. A type matching none of the branches below returns false with no menu shown.
        final Object item;
        // Every menu in this class opens UP_LEFT of the touch point.
        PopupEngine.MenuDirection placement = PopupEngine.MenuDirection.UP_LEFT;

        CharSequence title;
        // Labels and codes are kept parallel: each add to one is paired with an add to the other,
        // so the i-th label belongs to the i-th code. Adding to only one list would shift every
        // later entry onto the wrong action.
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> codes = new ArrayList<Integer>();

        // Handle CoordinateObject
        if (CoordinateObject instanceof GroupedListAdapter.GroupedListItem)
            item = ((GroupedListAdapter.GroupedListItem) CoordinateObject).mCookie;
        else if (CoordinateObject instanceof GroupModel)
            item = ((GroupModel) CoordinateObject).getItem();
        else
            item = CoordinateObject;

        // The task menu has edit, delete, duplicate, move, the date-shift entry, an optional
        // new-child entry, convert, state toggles, tags, the set-field submenu and send.
        if (item instanceof ModelTask) {
            final ModelTask task = (ModelTask) item;

            labels.add(parent.getString(R.string.menu_edit));
            codes.add(7004);
            labels.add(parent.getString(R.string.menu_delete));
            codes.add(7005);
            labels.add(parent.getString(R.string.menu_duplicate));
            codes.add(7013);
            labels.add(parent.getString(R.string.menu_move));
            codes.add(1506);
            // Unlike the other entries, this label is a tilde-separated literal rather than a
            // resource lookup. Only code 1530 is added here, but the listener handles 1530, 1531
            // and 1532 together and 1533 on its own.
            labels.add("2131230842~2131230889~2131230867~2131230865");
            codes.add(1530);
            // New child is offered only when mParentId is 0L; any task with a nonzero parent id
            // gets no such entry.
            if (task.mParentId == 0L) {
                labels.add(parent.getString(R.string.menu_new_child));
                codes.add(1521);
            }
            // A "-" label with code 0 goes between groups; no switch below has a case 0, so
            // picking one does nothing.
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_convert_to_event));
            codes.add(1600);
            labels.add("-");
            codes.add(0);
            // The label text follows the current completed state, but the code is 7012 either way.
            labels.add(parent.getString(task.isCompleted() ? R.string.menu_unmark_completed : R.string.menu_mark_completed));
            codes.add(7012);
            // Same pattern as above: starred on or off picks the label, and both use code 7014.
            labels.add(parent.getString(task.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on));
            codes.add(7014);
            labels.add(parent.getString(R.string.menu_set_tags));
            codes.add(1507);
            // Code 1517 is the entry that SetFieldMenuListener.hasSubmenu reports as having a
            // submenu.
            labels.add(parent.getString(R.string.menu_set_field));
            codes.add(1517);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_send));
            codes.add(1526);

            // The title is the task's own title; the contact branch is the only one that builds
            // its title from prefs.
            title = task.getTitle();

        } else if (item instanceof ModelInstance) {
            // Event instances get the task entries minus completion and new child, plus copy and
            // cut to the clipboard and an optional meeting-status entry.
            final ModelInstance event = (ModelInstance) item;
            // Stays null if the lookup throws; the exception is only logged, so the menu still
            // opens and just leaves out the meeting-status entry.
            ParcelableEntity entity = null;
            try {
                // The event is fetched by the instance's mId to read its entity values, which are
                // used only for the attendee check below.
                entity = PICalendarContractUtils.getEvent(parent.getContentResolver(), null,
                        event.mId);
            } catch (Exception e) {
                Log.e("PIA3", "ActionMenu.showMainViewContextMenu()", e);
            }

            labels.add(parent.getString(R.string.menu_edit));
            codes.add(7004);
            labels.add(parent.getString(R.string.menu_delete));
            codes.add(7005);
            labels.add(parent.getString(R.string.menu_duplicate));
            codes.add(7013);
            labels.add(parent.getString(R.string.menu_move));
            codes.add(1506);
            labels.add("2131230842~2131230889~2131230867~2131230865");
            codes.add(1530);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_convert_to_task));
            codes.add(1601);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_copy));
            codes.add(1522);
            labels.add(parent.getString(R.string.menu_cut));
            codes.add(1523);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_set_tags));
            codes.add(1507);
            labels.add(parent.getString(R.string.menu_set_field));
            codes.add(1517);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_send));
            codes.add(1526);
            // Meeting status (1610) appears only when the entity loaded and its selfAttendeeStatus
            // is not 0.
            if (entity != null && entity.getEntityValues().getAsInteger("selfAttendeeStatus").intValue() != 0) {
                labels.add(parent.getString(R.string.menu_meeting_status));
                codes.add(1610);
            }

            title = event.getTitle();

        } else if (item instanceof ModelNote) {
            // Notes have no move, convert or completion entries; they add pin-to-date (5011) and,
            // for voice notes only, export (8100).
            final ModelNote note = (ModelNote) item;

            labels.add(parent.getString(R.string.menu_edit));
            codes.add(7004);
            labels.add(parent.getString(R.string.menu_delete));
            codes.add(7005);
            labels.add(parent.getString(R.string.menu_duplicate));
            codes.add(7013);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(note.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on));
            codes.add(7014);
            labels.add(parent.getString(R.string.menu_set_tags));
            codes.add(1507);
            labels.add(parent.getString(R.string.menu_set_field));
            codes.add(1517);
            labels.add(parent.getString(R.string.menu_pin_to_date));
            codes.add(5011);
            labels.add("-");
            codes.add(0);
            // Export is offered only when isVoiceNote() is true, so text notes go straight from
            // the separator to send.
            if (note.isVoiceNote()) {
                labels.add(parent.getString(R.string.menu_export));
                codes.add(8100);
            }
            labels.add(parent.getString(R.string.menu_send));
            codes.add(1526);

            title = note.getTitle();

        } else if (item instanceof ModelContact) {
            // Contacts get new event and new task entries and group editing, but no tags or
            // set-field submenu, so SetFieldMenuListener's submenu never applies to them.
            final ModelContact contact = (ModelContact) item;

            labels.add(parent.getString(R.string.menu_edit));
            codes.add(7004);
            labels.add(parent.getString(R.string.menu_delete));
            codes.add(7005);
            labels.add(parent.getString(R.string.menu_duplicate));
            codes.add(7013);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_new_event));
            codes.add(8500);
            labels.add(parent.getString(R.string.menu_new_task));
            codes.add(8000);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(contact.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on));
            codes.add(7014);
            labels.add(parent.getString(R.string.menu_edit_groups));
            codes.add(6007);
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_send));
            codes.add(1526);

            // Name label
            int order = parent.getPrefs().getInt("displayOrder");
            // A displayOrder pref of 0 gives "first last"; any other value gives "last first".
            // This title is reused as the name passed to the delete action.
            if (order == 0)
                title = contact.getFirstLastName();
            else
                title = contact.getLastFirstName();

        } else if (item instanceof Integer) {
            // A julian day: show the day menu
            int julianDay = (Integer) item;
            // An Integer is taken as a julian day, converted to a date and shown as the day menu
            // with no time and no duration. It returns before the translation below because
            // showDayContextMenu translates the coordinates itself.
            showDayContextMenu(parent, view, coord, UtilsDate.julianDayToDate(julianDay));
            return true;
        } else
            return false;

        // Moves the touch point into the popup wrapper's frame. It runs only after every early
        // return, so each path translates exactly once.
        Utils.translateCoordinates(coord, view, parent.getPopupWrapper());
        // Passing the item to SetFieldMenuListener lets its submenu and shared codes act on the
        // same object that the type switch below uses.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(), title, Utils.toArrayCS(labels),
                Utils.toArrayInt(codes), coord, placement, new SetFieldMenuListener(parent, item) {
                    @Override
                    public void itemSelected(int selection) {
                        // Task
                        if (item instanceof ModelTask) {
                            // Task codes are handled here; codes not listed, such as tags,
                            // set-field and send, fall through to super.itemSelected at the end.
                            final ModelTask task = (ModelTask) item;
                            switch (selection) {
                                case 7004:
                                    ActionTask.edit(parent, task.mId);
                                    break;
                                case 1521:
                                    ActionTask.newChild(parent, task);
                                    break;
                                case 7013:
                                    ActionTask.copy(parent, task);
                                    break;
                                case 1506:
                                    ActionTask.move(parent, task);
                                    break;
                                // All three codes build a bundle with "cookie" set to the task's
                                // unique id and "date1" set to the target millis, starting from
                                // today.
                                case 1530:
                                case 1531:
                                case 1532:
                                    Bundle bData = new Bundle();
                                    bData.putString("cookie", task.getUniqueId());
                                    Time time = new Time();
                                    time.set(UtilsDate.getToday());
                                    // Incrementing monthDay past the month end is allowed because
                                    // the normalize call below rolls it over, for example 31 Jan
                                    // plus one becomes 1 Feb.
                                    if (selection == 1531) {
                                        // Move to tomorrow
                                        time.monthDay++;
                                    } else if (selection == 1532) {
                                        // Move to the next week. Add one day until
                                        // Monday.
                                        do {
                                            // The loop always runs at least once, so on a Monday
                                            // it moves a full week ahead. Normalizing on each pass
                                            // is needed because weekDay is not refreshed by
                                            // monthDay++ alone. From a Friday it takes three
                                            // passes: Sat, Sun, Mon.
                                            time.monthDay++;
                                            time.normalize(true);
                                        } while (time.weekDay != Time.MONDAY);
                                    }
                                    // normalize(true) both settles the fields and returns the
                                    // millis; for 1530 no offset is applied, so the target is
                                    // today.
                                    long millis1 = time.normalize(true);
                                    bData.putLong("date1", millis1);
                                    ActionTask.processMove(parent, bData);
                                    break;
                                case 1533:
                                    // selectNDays calls back with the chosen count in mCookie. The
                                    // shift is counted from the task's own date, not from today: a
                                    // task on the 10th moved by 5 lands on the 15th.
                                    ActionUtils.selectNDays(parent, new Utils.CookieRunnable() {
                                        @Override
                                        public void run() {
                                            Time time = new Time();
                                            time.set(task.getDate());
                                            time.monthDay += (Integer) this.mCookie;
                                            Bundle bData = new Bundle();
                                            bData.putString("cookie", task.getUniqueId());
                                            long millis1 = time.normalize(true);
                                            bData.putLong("date1", millis1);
                                            ActionTask.processMove(parent, bData);
                                        }
                                    });
                                    break;
                                // The delete action gets the popup wrapper rather than the
                                // activity, and null for its last argument.
                                case 7005:
                                    ActionTask.delete(parent.getPopupWrapper(), task, null);
                                    break;
                                case 7014:
                                    ActionTask.toggleStarred(parent, task);
                                    break;
                                case 7012:
                                    // After completion, the runnable flips the row's visual state
                                    // only if the row is a TaskListItem or TaskSmallListItem; any
                                    // other view is left as it is.
                                    ActionTask.completeFromMainView(parent, task, new Runnable() {
                                        @Override
                                        public void run() {
                                            if (view instanceof TaskListItem)
                                                ((TaskListItem) view).toggleCompleted();
                                            else if (view instanceof TaskSmallListItem)
                                                ((TaskSmallListItem) view).toggleCompleted();
                                        }
                                    });
                                    break;
                                case 1600:
                                    ActionTask.convertToEvent(parent, task);
                                    break;
                            }

                            // Event
                        } else if (item instanceof ModelInstance) {
                            // Events follow the same codes and move logic as tasks, but they call
                            // ActionEvent and add clipboard copy and cut.
                            final ModelInstance event = (ModelInstance) item;
                            switch (selection) {
                                case 7004:
                                    ActionEvent.edit(parent, event);
                                    break;
                                case 7013:
                                    ActionEvent.copy(parent, event);
                                    break;
                                case 1506:
                                    ActionEvent.move(parent, event);
                                    break;
                                case 1530:
                                case 1531:
                                case 1532:
                                    Bundle bData = new Bundle();
                                    // The event's unique id is the cookie, so
                                    // ActionEvent.processMove reads the same bundle keys as the
                                    // task path.
                                    bData.putString("cookie", event.getUniqueId());
                                    Time time = new Time();
                                    time.set(UtilsDate.getToday());
                                    if (selection == 1531) {
                                        // Move to tomorrow
                                        time.monthDay++;
                                    } else if (selection == 1532) {
                                        // Move to the next week. Add one day until
                                        // Monday.
                                        do {
                                            time.monthDay++;
                                            time.normalize(true);
                                        } while (time.weekDay != Time.MONDAY);
                                    }
                                    long millis1 = time.normalize(true);
                                    bData.putLong("date1", millis1);
                                    ActionEvent.processMove(parent, bData);
                                    break;
                                case 1533:
                                    ActionUtils.selectNDays(parent, new Utils.CookieRunnable() {
                                        @Override
                                        public void run() {
                                            Time time = new Time();
                                            // For a custom shift, the base is the event's start
                                            // millis rather than a task date.
                                            time.set(event.getStartMillis());
                                            time.monthDay += (Integer) this.mCookie;
                                            Bundle bData = new Bundle();
                                            bData.putString("cookie", event.getUniqueId());
                                            long millis1 = time.normalize(true);
                                            bData.putLong("date1", millis1);
                                            ActionEvent.processMove(parent, bData);
                                        }
                                    });
                                    break;
                                case 7005:
                                    ActionEvent.delete(parent.getPopupWrapper(), event, null);
                                    break;
                                // Copy (1522) and cut (1523) add the same pair shape, the event's
                                // unique id as a String, and differ only in the Boolean: false for
                                // copy, true for cut.
                                case 1522:
                                    if (parent.getClipboard() != null)
                                        parent.getClipboard().add(
                                                new ParcelablePair(false, Boolean.class, event
                                                        .getUniqueId(), String.class));
                                    // updateClipboard is called even when getClipboard() returned
                                    // null and nothing was added.
                                    parent.updateClipboard();
                                    break;
                                case 1523:
                                    if (parent.getClipboard() != null)
                                        parent.getClipboard().add(
                                                new ParcelablePair(true, Boolean.class, event
                                                        .getUniqueId(), String.class));
                                    parent.updateClipboard();
                                    break;
                                case 1601:
                                    ActionEvent.convertToTask(parent, event);
                                    break;
                            }

                            // Note
                        } else if (item instanceof ModelNote) {
                            // Note codes handled here are edit, duplicate, delete, export, star
                            // and pin; tags, set-field and send are left to super.
                            final ModelNote note = (ModelNote) item;
                            switch (selection) {
                                case 7004:
                                    ActionNote.edit(parent, note.mId);
                                    break;
                                case 7013:
                                    ActionNote.copy(parent, note);
                                    break;
                                case 7005:
                                    ActionNote.delete(parent.getPopupWrapper(), note, null);
                                    break;
                                case 8100:
                                    ActionNote.exportToFile(parent, note);
                                    break;
                                case 7014:
                                    ActionNote.toggleStarred(parent, note);
                                    break;
                                case 5011:
                                    ActionNote.pin(parent, note);
                                    break;
                            }

                            // Contact
                        } else if (item instanceof ModelContact) {
                            // Contact codes are all handled here, including send (1526), which
                            // SetFieldMenuListener has no contact branch for.
                            final ModelContact contact = (ModelContact) item;
                            switch (selection) {
                                case 7004:
                                    ActionContact.edit(parent, contact);
                                    break;
                                case 7013:
                                    ActionContact.copy(parent, contact);
                                    break;
                                case 7005:
                                    // Delete takes the contact's id and the display name computed
                                    // above as title, not the contact object.
                                    ActionContact.delete(parent.getPopupWrapper(), contact.mId,
                                            title.toString(), null);
                                    break;
                                case 8500:
                                    ActionEvent.newEvent(parent, contact);
                                    break;
                                case 8000:
                                    ActionTask.newTask(parent, contact);
                                    break;
                                case 7014:
                                    ActionContact.toggleStarred(parent, contact);
                                    break;
                                case 6007:
                                    ActionContact.editGroups(parent, contact);
                                    break;
                                case 1526:
                                    ActionContact.send(parent, contact);
                                    break;
                            }
                        }

                        // Runs after every type switch so the set-field codes and shared send and
                        // meeting-status codes for tasks, events and notes are handled. Without
                        // this call, picking tags or send on a task would do nothing.
                        super.itemSelected(selection);
                    }
                });

        return true;
    }

    /**
     * Overloads default to no time and a duration of -1; the first one only forwards the day's
     * colour info.
     */
    public static void showDayContextMenu(final MainActivity parent, View view, Point coord,
            final long date, MonthWeekView.DaysColor daysColor) {
        showDayContextMenu(parent, view, coord, date, false, -1, daysColor);
    }

    public static void showDayContextMenu(final MainActivity parent, View view, Point coord,
            final long date) {
        showDayContextMenu(parent, view, coord, date, false, -1, null);
    }

    public static void showDayContextMenu(final MainActivity parent, View view, Point coord,
            final long date, boolean withTime, int duration) {
        showDayContextMenu(parent, view, coord, date, withTime, duration, null);
    }

    /**
     * The day menu offers new event, task and note, day colouring, clipboard paste and clear, and
     * an option to open the day on top. The time and duration are used only if the user creates an
     * item or pastes.
     */
    public static void showDayContextMenu(final MainActivity parent, View view, Point coord,
            final long date, final boolean withTime, final int duration,
            MonthWeekView.DaysColor daysColor) {
        PopupEngine.MenuDirection placement = PopupEngine.MenuDirection.UP_LEFT;
        CharSequence title;

        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> codes = new ArrayList<Integer>();

        // Stays -1 unless the main view is a MainViewXDay, where it becomes the index of this
        // date's column.
        BaseMainView mainView = parent.getMainView();
        int juliandateview = -1;
        if (mainView instanceof MainViewXDay) {
            juliandateview = ((MainViewXDay) mainView).getDayIndex(UtilsDate.getJulianDay(date));
        }
        labels.add(parent.getString(R.string.menu_new_event));
        codes.add(8500);
        // Task and note creation appear only when the activity currently allows those types to be
        // shown.
        if (parent.isTaskDisplayAllowed()) {
            labels.add(parent.getString(R.string.menu_new_task));
            codes.add(8000);
        }
        if (parent.isNoteDisplayAllowed()) {
            labels.add(parent.getString(R.string.menu_new_note));
            codes.add(8002);
        }
        // Colour day is always offered; remove colour appears only when daysColor is given and its
        // type is 1.
        labels.add(parent.getString(R.string.menu_color_day));
        codes.add(7009);
        if (daysColor != null) {
            if (daysColor.getType() == 1) {
                labels.add(parent.getString(R.string.menu_remove_color_day));
                codes.add(8009);
            }
        }
        // Paste and clear appear only when the clipboard exists and holds at least one entry.
        if (parent.getClipboard() != null && parent.getClipboard().size() != 0) {
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_paste));
            codes.add(1524);
            labels.add(parent.getString(R.string.menu_clear_clipboard));
            codes.add(8007);
        }

        Prefs prefs = Prefs.getInstance(parent);
        int xdayWeekStartsOn = prefs.getInt("xdayWeekStart");
        // Open-on-top needs an XDay view, a day index above 0 (so index 0 and the -1 default are
        // excluded) and an xdayWeekStart pref of 0.
        if ((mainView instanceof MainViewXDay) && (juliandateview > 0)
                && (xdayWeekStartsOn == 0)) {
            labels.add("-");
            codes.add(0);
            labels.add(parent.getString(R.string.menu_open_on_top));
            codes.add(1525);
        }

        // Translate coordinates for popup menu
        Utils.translateCoordinates(coord, view, parent.getPopupWrapper());

        // Show popup menu
        title = new StringBuilder().append(UtilsDate.dateToMediumString(parent, date))
                .append(withTime ? " " + UtilsDate.dateToHoursMinutesStr(parent, date) : "")
                .toString();
        // The title is the medium date string, followed by " " and hours:minutes when withTime is
        // true.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(), title, Utils.toArrayCS(labels),
                Utils.toArrayInt(codes), coord, placement, new PopupEngine.BasicMenuListener() {
                    @Override
                    public void itemSelected(int selection) {
                        // Stays -1 when withTime is false. Otherwise it is minutes since midnight,
                        // so 14:30 gives 14*60+30 = 870, which is passed to new event, new task
                        // and paste.
                        int minuteOfDay = -1;
                        if (withTime) {
                            Time time = new Time();
                            time.set(date);
                            minuteOfDay = time.hour * 60 + time.minute;
                        }

                        switch (selection) {
                            case 8500:
                                // The julian day is recomputed from date for each action rather
                                // than cached, and duration is passed through unchanged.
                                ActionEvent.newEvent(parent,
                                        UtilsDate.getJulianDay(date),
                                        minuteOfDay, duration);
                                break;
                            case 8000:
                                ActionTask.newTask(parent, UtilsDate.getJulianDay(date), minuteOfDay, duration);
                                break;
                            case 8002:
                                ActionNote.newNote(parent, UtilsDate.getJulianDay(date));
                                break;
                            case 1525:
                                // Switches the main view's current day to this date.
                                parent.switchCurrentDay(UtilsDate.getJulianDay(date));
                                break;
                            case 1524:
                                // Paste uses the same julian day and minuteOfDay, so a time-less
                                // menu pastes with -1.
                                ActionEvent.doPaste(parent, UtilsDate.getJulianDay(date),
                                        minuteOfDay);
                                break;
                            case 8007:
                                // Clears the clipboard and then refreshes the clipboard display.
                                if (parent.getClipboard() != null)
                                    parent.getClipboard().clear();
                                parent.updateClipboard();
                                break;
                            case 7009:
                                // Opens a fixed palette from R.array.demo_colors in six columns
                                // that closes on selection. Its listener covers both a palette
                                // pick and a request for a custom colour.
                                new PIColorPickerDialog.Builder(parent)
                                        .setColors(R.array.demo_colors)
                                        .setFixedColumnCount(6)
                                        .setDismissOnColorSelected(true)
                                        .setOnColorSelectedListener(new PIColorPickerDialog.OnColorSelectedListener() {
                                            @Override
                                            public void onColorSelected(boolean ok, int colorVal) {
                                                if (ok) {
                                                    // The last argument is true only when daysColor was
                                                    // given with a nonzero type; a null daysColor always
                                                    // passes false.
                                                    DaysAssist.getInstance((Context) parent).insertDayColor(UtilsDate.getJulianDay(date), colorVal, daysColor != null && daysColor.getType() != 0);
                                                } else {
                                                    // Cancelling only shows a short toast; no day colour
                                                    // is written.
                                                    Toast.makeText(parent, "Dialog cancelled", Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onCustomColorSelected(boolean ok) {
                                                // The custom picker stores its colour the same way
                                                // as a palette pick; the ok flag passed in is not
                                                // consulted.
                                                new PICustomColorPicker.Builder()
                                                        .setCustomColorSelectListener(
                                                                new PICustomColorPicker.CustomColorSelectListener() {
                                                                    @Override
                                                                    public void onColorSelect(int pickedColor) {
                                                                        DaysAssist.getInstance((Context) parent).insertDayColor(UtilsDate.getJulianDay(date), pickedColor, daysColor != null && daysColor.getType() != 0);
                                                                    }
                                                                })
                                                        .build()
                                                        .show(parent.getSupportFragmentManager(), "123");
                                            }
                                        })
                                        .build()
                                        .show(parent.getSupportFragmentManager(), "dialog_demo_4");
                                break;
                            case 8009:
                                // Removes the stored colour for this date's julian day.
                                DaysAssist daysAssist = DaysAssist.getInstance((Context) parent);
                                daysAssist.removeColor(UtilsDate.getJulianDay(date));
                                break;
                        }
                    }
                });
    }

    /**
     * Inflates color_popup_layout with llSortChangePopup as the parent view, wraps the result in a
     * PopupWindow shown as a dropdown under the given view, and wires the close button to dismiss
     * it.
     */
    private static void showColorPopup(MainActivity parent, View view) {
        ConstraintLayout viewGroup = parent.findViewById(R.id.llSortChangePopup);

        //Inflating the Popup using xml file
        LayoutInflater layoutInflater
                = (LayoutInflater) parent
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.color_popup_layout, viewGroup);

        //Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(parent);
        // The content must be set before showAsDropDown, since the window shows whatever view it
        // holds at that moment.
        popupWindow.setContentView(popupView);

        //finding the widgets in the layout
        View closeBtn = popupView.findViewById(R.id.closeBtn);

        popupWindow.showAsDropDown(view);

        //adding button click event
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is captured as a final local, so this listener is the only code path
                // that dismisses it.
                popupWindow.dismiss();
            }
        });
    }


    /**
     * Shows a one-entry clipboard menu with no title and returns true; it returns false only when
     * the clipboard exists and is empty.
     */
    public static boolean showClipboardContextMenu(final MainActivity parent, View view, Point coord) {
        PopupEngine.MenuDirection placement = PopupEngine.MenuDirection.UP_LEFT;
        CharSequence title;
        ArrayList<CharSequence> labels = new ArrayList<CharSequence>();
        ArrayList<Integer> codes = new ArrayList<Integer>();

        // A null clipboard does not return early here, so the clear entry is still shown.
        if (parent.getClipboard() != null && parent.getClipboard().size() == 0)
            return false;

        labels.add(parent.getString(R.string.menu_clear_clipboard));
        codes.add(8007);

        // Translate coordinates for popup menu
        Utils.translateCoordinates(coord, view, parent.getPopupWrapper());

        // Show popup menu
        title = null;
        // The title is null and the listener handles only 8007, mirroring the clear action in the
        // day menu.
        PopupEngine.showPopupMenu(parent.getPopupWrapper(), title, Utils.toArrayCS(labels),
                Utils.toArrayInt(codes), coord, placement, new PopupEngine.BasicMenuListener() {
                    @Override
                    public void itemSelected(int selection) {
                        switch (selection) {
                            case 8007:
                                if (parent.getClipboard() != null)
                                    parent.getClipboard().clear();
                                parent.updateClipboard();
                                break;
                        }
                    }
                });

        return true;
    }

    /**
     * Menu listener bound to one activity and one model object. It supplies the submenu for code
     * 1517 and dispatches the codes shared across tasks, events and notes by checking the model's
     * type.
     */
    public static class SetFieldMenuListener extends PopupEngine.BasicMenuListener {
        Activity mRoot;
        Object mModel;

        public SetFieldMenuListener(Activity root, Object model) {
            mRoot = root;
            mModel = model;
        }

        /**
         * Only code 1517 opens a submenu; every other code is treated as a direct selection.
         */
        @Override
        public boolean hasSubmenu(int which) {
            return which == 1517;
        }

        /**
         * Returns the submenu codes for 1517 by model type: 6 for events, 15 or 11 for tasks
         * depending on the taskImportance pref, and 4 for notes. Any other code or type gives
         * null. The array must match getSubmenuLabels entry for entry.
         */
        @Override
        public int[] getSubmenuValues(int from) {
            if (from == 1517) {
                if (mModel instanceof ModelInstance)
                    return new int[]{
                            1507,
                            1519,
                            1516,
                            1520,
                            7016,
                            7009
                    };
                else if (mModel instanceof ModelTask) {
                    // With taskImportance 1, the single importance entry becomes three (1514,
                    // 1527, 1528), set off by 0 entries before and after. The label array below
                    // puts 0 ids at the same positions to stay aligned.
                    int importanceType = Prefs.getInstance(mRoot).getInt("taskImportance");
                    if (importanceType == 1)
                        return new int[]{
                                1507,
                                1519,
                                1510,
                                1511,
                                1512,
                                1513,
                                0,
                                1514,
                                1527,
                                1528,
                                0,
                                1515,
                                1520,
                                7016,
                                7009
                        };
                    else
                        return new int[]{
                                1507,
                                1519,
                                1510,
                                1511,
                                1512,
                                1513,
                                1514,
                                1515,
                                1520,
                                7016,
                                7009
                        };
                } else if (mModel instanceof ModelNote)
                    return new int[]{
                            1507,
                            1510,
                            1515,
                            1520
                    };
            }
            return null;
        }

        /**
         * Builds labels in the same order and length as getSubmenuValues for each model type;
         * changing one array without the other would attach labels to the wrong codes.
         */
        @Override
        public CharSequence[] getSubmenuLabels(int from) {
            if (from == 1517) {
                if (mModel instanceof ModelInstance)
                    return UtilsText.getStringArray(mRoot, new int[]{
                            R.string.menu_tags,
                            R.string.menu_alarm,
                            R.string.menu_calendar,
                            R.string.menu_note,
                            R.string.menu_icon,
                            R.string.menu_color
                    });
                else if (mModel instanceof ModelTask) {
                    // Reads the same pref as getSubmenuValues, so both methods pick the same
                    // branch as long as the pref does not change between the two calls.
                    int importanceType = Prefs.getInstance(mRoot).getInt("taskImportance");
                    if (importanceType == 1)
                        return UtilsText.getStringArray(mRoot, new int[]{
                                R.string.menu_tags,
                                R.string.menu_alarm,
                                R.string.menu_project,
                                R.string.menu_context,
                                R.string.menu_action,
                                R.string.menu_parent,
                                0,
                                R.string.menu_importance,
                                R.string.menu_importance_letter,
                                R.string.menu_importance_digit,
                                0,
                                R.string.menu_account,
                                R.string.menu_note,
                                R.string.menu_icon,
                                R.string.menu_color
                        });
                    else
                        return UtilsText.getStringArray(mRoot, new int[]{
                                R.string.menu_tags,
                                R.string.menu_alarm,
                                R.string.menu_project,
                                R.string.menu_context,
                                R.string.menu_action,
                                R.string.menu_parent,
                                R.string.menu_importance,
                                R.string.menu_account,
                                R.string.menu_note,
                                R.string.menu_icon,
                                R.string.menu_color
                        });
                } else if (mModel instanceof ModelNote)
                    return UtilsText.getStringArray(mRoot, new int[]{
                            R.string.menu_tags,
                            R.string.menu_project,
                            R.string.menu_account,
                            R.string.menu_note
                    });
            }
            return null;
        }

        /**
         * Dispatches each code to the action class for the model's type. A code with no branch for
         * the type does nothing, for example 1511 on a note or 1526 on a contact.
         */
        @Override
        public void itemSelected(int selection) {
            switch (selection) {
                case 1507:
                    if (mModel instanceof ModelTask)
                        ActionTask.editTags(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelInstance)
                        ActionEvent.editTags(mRoot, (ModelInstance) mModel);
                    else if (mModel instanceof ModelNote)
                        ActionNote.editTags(mRoot, (ModelNote) mModel);
                    break;
                case 1519:
                    if (mModel instanceof ModelTask)
                        ActionTask.editAlarms(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelInstance)
                        ActionEvent.editAlarms(mRoot, (ModelInstance) mModel);
                    break;
                // Code 1510 is labelled as project in the submenu and calls editFolder for both
                // tasks and notes.
                case 1510:
                    if (mModel instanceof ModelTask)
                        ActionTask.editFolder(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelNote)
                        ActionNote.editFolder(mRoot, (ModelNote) mModel);
                    break;
                case 1511:
                    if (mModel instanceof ModelTask)
                        ActionTask.editContext(mRoot, (ModelTask) mModel);
                    break;
                case 1512:
                    if (mModel instanceof ModelTask)
                        ActionTask.editAction(mRoot, (ModelTask) mModel);
                    break;
                case 1513:
                    if (mModel instanceof ModelTask)
                        ActionTask.editParent(mRoot, (ModelTask) mModel);
                    break;
                case 1514:
                    if (mModel instanceof ModelTask)
                        ActionTask.editImportance(mRoot, (ModelTask) mModel);
                    break;
                case 1527:
                    if (mModel instanceof ModelTask)
                        ActionTask.editImportanceLetter(mRoot, (ModelTask) mModel);
                    break;
                case 1528:
                    if (mModel instanceof ModelTask)
                        ActionTask.editImportanceDigit(mRoot, (ModelTask) mModel);
                    break;
                case 1515:
                    if (mModel instanceof ModelTask)
                        ActionTask.editAccount(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelNote)
                        ActionNote.editAccount(mRoot, (ModelNote) mModel);
                    break;
                // Notes, tasks and events each have a note-editing branch, so 1520 works for all
                // three submenus.
                case 1520:
                    if (mModel instanceof ModelTask)
                        ActionTask.editNote(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelInstance)
                        ActionEvent.editNote(mRoot, (ModelInstance) mModel);
                    else if (mModel instanceof ModelNote)
                        ActionNote.editNote(mRoot, (ModelNote) mModel);
                    break;
                // Icon and colour (7016, 7009) apply only to events and tasks, matching the
                // submenus that list them.
                case 7016:
                    if (mModel instanceof ModelInstance)
                        ActionEvent.editIcon(mRoot, (ModelInstance) mModel);
                    else if (mModel instanceof ModelTask)
                        ActionTask.editIcon(mRoot, (ModelTask) mModel);
                    break;
                case 7009:
                    if (mModel instanceof ModelInstance)
                        ActionEvent.editColor(mRoot, (ModelInstance) mModel);
                    else if (mModel instanceof ModelTask)
                        ActionTask.editColor(mRoot, (ModelTask) mModel);
                    break;
                case 1516:
                    if (mModel instanceof ModelInstance)
                        ActionEvent.editCalendar(mRoot, (ModelInstance) mModel);
                    break;
                // Send from the item menu reaches here for events, tasks and notes; contacts are
                // sent by the item menu's own switch.
                case 1526:
                    if (mModel instanceof ModelInstance)
                        ActionEvent.send(mRoot, (ModelInstance) mModel);
                    else if (mModel instanceof ModelTask)
                        ActionTask.send(mRoot, (ModelTask) mModel);
                    else if (mModel instanceof ModelNote)
                        ActionNote.send(mRoot, (ModelNote) mModel);
                    break;
                // Meeting status applies only to events, and the item menu adds it only when the
                // attendee status check passed.
                case 1610:
                    if (mModel instanceof ModelInstance)
                        ActionEvent.meetingStatus(mRoot, (ModelInstance) mModel);
                    break;

            }
        }
    }

}
