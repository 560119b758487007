/*
 * Splits the screen between a calendar and a ViewSwitcher of day containers, left and right in
 * landscape and top and bottom in portrait. A date-picker header sits above the switcher and a
 * nav-assist bar at the bottom. The switcher's current child, built in makeView as a list or hour
 * container for up to seven days, owns the base day and the data, and most methods here forward to
 * it. Day changes come from calendar taps, setCurrentDay and the container's onBaseDayChanged
 * callback, and each path refreshes the header, nav texts and calendar selection.
 * Calendar-controller events reload, redraw or recolour the current container.
 */
package com.gardaza.mainview.xday;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.NavAssistView;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.mainview.PINavigationDatePicker;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.xday.hour.DayHourViewContainer;
import com.gardaza.mainview.xday.list.DayListViewContainer;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class MainViewXDay extends FlexibleDividerViewGroup 
    implements 
    BaseMainView, 
    ViewSwitcher.ViewFactory,
    BaseXDayContainer.OnBaseDayListener,
    CalendarController.EventHandler
{
    public static final int MINUTES_IN_DAY = 1440;
    public static final float DEFAULT_CALENDAR_RATIO_P = 0.2f;
    public static final float MAX_CALENDAR_RATIO_P = 0.4f;
    public static final float DEFAULT_CALENDAR_RATIO_L = 0.22f;
    public static final float MAX_CALENDAR_RATIO_L = 0.4f;

    MainActivity mParent;
    Prefs mPrefs;
    ViewSwitcher mViewSwitcher;
    CalendarListView mCalendar;
    NavAssistView mNavAssist;
    private PINavigationDatePicker calenderViewHeader;
    CalendarController mController;

    /**
     * Set at the end of construction and cleared after the first onLayout, so initial scrolling
     * runs once, when the container has a size.
     */
    boolean mAdjustInitialScrolling;

    public boolean isDateView() { return true; }
    public boolean supportsPrinting() { return true; }
    public void print() { }
    public boolean consumeBackButton() { return false; }
    public void reloadPreviewModel() { }
    public void exitPreview() { }
    public String getTagFilterKey() { return "tagFilterXDay"; }

    public MainViewXDay(MainActivity context)
    {
        super(context);

        context.updateTagFilter(getTagFilterKey());

        mParent = context;
        mPrefs = Prefs.getInstance(context);

        setLayoutParams(Utils.fillLayout());

        boolean landscape = Utils.isLandscape(context);

        // Divider ratio stored per orientation; trackingFinished writes it back under the same key
        // when the user drags the divider.
        float ratio = context.getRatioPrefs().getFloat(landscape ? 
                                                       "appXDayCalendarRatioL" :
                                                       "appXDayCalendarRatioP");
        float calendarRatio = 0.0f;
        // calendarRatio stays 0 unless the calendar is switched on, and then takes
        // MAX_CALENDAR_RATIO_P in either orientation.
        if (context.getPrefs().getBoolean("calendarShowCalendar")) {
            calendarRatio = MAX_CALENDAR_RATIO_P;
        }

        // A calendar tap snaps the day through the current container's adjustBaseDay, makes it the
        // base day, reloads, tells the activity and refreshes the header and nav texts.
        mCalendar = new CalendarListView(context, context, false, 2) {
                @Override
                public void onDayTapped(int day) {
                    day = MainViewXDay.this.adjustBaseDay(day);

                    MainViewXDay.this.setCurrentDay(day);
                    MainViewXDay.this.reloadData();
                    MainViewXDay.this.mParent.setCurrentDay(day);
                    MainViewXDay.this.updateNavAssist(day);
                }
            };

            ConstraintLayout layout = new ConstraintLayout(context);
            layout.setId(R.id.calender_view_root);

            ConstraintSet set = new ConstraintSet();

            mViewSwitcher = new ViewSwitcher(getContext());
            mViewSwitcher.setLayoutParams(Utils.fillLayout());
            // setFactory makes the ViewSwitcher call makeView twice, so both children exist and
            // getCurrentView is non-null from here on; getNumDays and getCurrentDay in the next
            // statements depend on that.
            mViewSwitcher.setFactory(this);
            mViewSwitcher.getCurrentView().requestFocus();

            mNavAssist = new NavAssistView(context);
    calenderViewHeader = new PINavigationDatePicker(context, getNumDays(), mPrefs.getInt("XDayMode7"), getCurrentDay());
    mParent.getActionBarEx().isOnTop();

    calenderViewHeader.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
    calenderViewHeader.setId(R.id.calender_view_header);


    // A height of 0 lets the constraints size the switcher: it stretches from the header's bottom
    // to the parent's bottom. The nav bar is added after it and pinned to the same bottom, so it
    // draws over the switcher's lower edge.
    ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
    mViewSwitcher.setLayoutParams(layoutParams);
    mViewSwitcher.setId(R.id.calender_view_content);

    ConstraintLayout.LayoutParams layoutParams1 = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    mNavAssist.setLayoutParams(layoutParams1);
    mNavAssist.setId(R.id.calender_view_nav);
    layout.addView(mViewSwitcher);
    layout.addView(mNavAssist);
    layout.addView(calenderViewHeader);


    // clone copies the children's current layout params, so it must come after the addView calls;
    // the connects below then add the constraints and applyTo writes them back.
    set.clone(layout);

    set.connect(calenderViewHeader.getId(), ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP);
    set.connect(calenderViewHeader.getId(), ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START);
    set.connect(calenderViewHeader.getId(), ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END);

    set.connect(mNavAssist.getId(), ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);
    set.connect(mNavAssist.getId(), ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START);
    set.connect(mNavAssist.getId(), ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END);

    set.connect(mViewSwitcher.getId(), ConstraintSet.TOP,calenderViewHeader.getId(),ConstraintSet.BOTTOM);
    set.connect(mViewSwitcher.getId(), ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);
    set.connect(mViewSwitcher.getId(), ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START);
    set.connect(mViewSwitcher.getId(), ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END);



    set.applyTo(layout);

        // The calendar is the first pane and the constraint layout the second; orientation picks
        // the split direction.
        init(new View[]{mCalendar, layout},
                 landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : 
                 FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                 ratio, 0.0f, calendarRatio);
        // Passing the current view makes onBaseDayChanged accept the call. It updates the nav
        // texts now, even if the calendar has not been measured yet and skips its selection.
        onBaseDayChanged(mViewSwitcher.getCurrentView(), context.getCurrentDay());

        if (calendarRatio != 0.0f) {
            // Box lines are set only when the calendar starts visible, with the flags following
            // orientation.
            mCalendar.getBoxLines().set(false, false, 
                                        landscape, !landscape);
        }

        reloadData();

        mController = CalendarController.getInstance(context);
        // Registration makes handleEvent receive the types that getSupportedEventTypes lists.
        mController.registerEventHandler(6, this);
        updateNavAssist(adjustBaseDay(mParent.getCurrentDay()));

        mAdjustInitialScrolling = true;
    }

    private void updateNavAssist(int day) 
    {
        // Sets three labels, each numDays wide: previous span, current span and next span. With
        // numDays 3 and day D the left text covers D-3 to D-1, the centre D to D+2 and the right
        // D+3 to D+5. With one day they are just D-1, D and D+1.
        int numDays = getNumDays();

        calenderViewHeader.updatePicker(day);

        String week = "";
        // The week number is that of the base day and is appended only to the centre text.
        if (mParent.getPrefs().getBoolean("xdayWeekNumber")) {
            week = ", " + String.format(mParent.getString(R.string.label_week_short),
                                        UtilsDate.julianDayToWeekNumber(day));
        }

        if (numDays == 1) {
            mNavAssist.setTexts(UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day - 1)) + "",
                                UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(day)) +
                                week, UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day + 1)) + "");
        } else {
            mNavAssist.setTexts(UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day - numDays)) +
                                "\u2013" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day - 1)),
                                UtilsDate.formatDateRange(mParent, UtilsDate.julianDayToDate(day),
                                                          UtilsDate.julianDayToDate(day + numDays - 1)) + week,
                                UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day + numDays)) +
                                "\u2013" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(day + numDays * 2 - 1)));
        }
    }

    public boolean processMenuCommand(int command)
    {
        switch (command) {
        // 8000 makes a task and 8500 an event, both for the activity's current day; any other
        // command returns false so the caller can handle it.
        case 8000:
            ActionTask.newTask(mParent, mParent.getCurrentDay());
            return true;

        case 8500:
            ActionEvent.newEvent(mParent, mParent.getCurrentDay());
            return true;
        }

        return false;
    }

    public void prepareMenu(ArrayList<CharSequence> items, ArrayList<Integer> actions)
    {
    }

    protected void trackingFinished() {
        // Persists the dragged ratio under the key the constructor reads for the current
        // orientation.
        float ratio = getRatio();

        mParent.getRatioPrefs().setFloat(Utils.isLandscape(getContext()) ?
                                         "appXDayCalendarRatioL" :
                                         "appXDayCalendarRatioP",
                                         ratio);
    }

    public boolean isDateVisible() {
        // A zero ratio means the calendar pane is collapsed.
        return getRatio() != 0.0f;
    }

    public int getNumDays() {
        // Every forwarding method casts the current child to BaseXDayContainer, and makeView is
        // what guarantees that type.
        return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getNumDays();
    }

    public int getCurrentDay() {
        return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getBaseDay();
    }

    public int adjustBaseDay(int day) {
        return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustBaseDay(day);
    }

    /**
     * The day is snapped before it becomes the base day, then the container adjusts its scroll and
     * the data reloads for the new range.
     */
    public void setCurrentDay(int day) { 
        ((BaseXDayContainer)mViewSwitcher.getCurrentView()).setBaseDay(adjustBaseDay(day));
        ((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustInitialScrolling();
        reloadData();
    }

    public int getDayIndex(int day) {
        return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getDayIndex(day);
    }

    public void reloadData() { 
        ((BaseXDayContainer)mViewSwitcher.getCurrentView()).reloadData();
    }

    public ArrayList<BaseModel> getAllModels() {
        return ((BaseXDayContainer)mViewSwitcher.getCurrentView()).getAllModels();
    }

    public View makeView() {
        View view = null;
        // The activity's day count is capped at 7, so 14 days builds a seven-day container and
        // reads the mode key for 7. A nonzero mode picks the hour container, and zero picks the
        // list container.
        int numDays = mParent.getNumDays();
        if (numDays > 7) {
            numDays = 7;
        }

        boolean hourView = mPrefs.getInt(Prefs.getXDayModeKey(numDays)) != 0;

        if (!hourView) {
            view = new DayListViewContainer(mParent, mViewSwitcher, numDays);
        } else {
            view = new DayHourViewContainer(mParent, mViewSwitcher, numDays);
        }

        ((BaseXDayContainer)view).setBaseDateListener(this);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
                                                             FrameLayout.LayoutParams.MATCH_PARENT));

        return view;
    }

    public void onBaseDayChanged(View view, int day)
    {
        // Callbacks from the hidden switcher child are ignored.
        if (view == mViewSwitcher.getCurrentView()) {
            day = adjustBaseDay(day);

            // The selection covers day to day + numDays - 1, for example D to D+6 for seven days,
            // and is skipped until the calendar has been measured.
            if ((mCalendar.getMeasuredWidth() != 0) && 
                (mCalendar.getMeasuredHeight() != 0)) {
                mCalendar.setSelection(day, day + getNumDays() - 1, true);
            }
            updateNavAssist(day);
        }
    }

    public void handleEvent(CalendarController.EventInfo eventInfo)
    {
        if (eventInfo.eventType == CalendarController.EventType.DATA_CHANGED) {
            reloadData();
        } else if (eventInfo.eventType == CalendarController.EventType.REFRESH_DISPLAY) {
            ((BaseXDayContainer)mViewSwitcher.getCurrentView()).refreshDisplay();
        } else if (eventInfo.eventType == CalendarController.EventType.UPDATE_COLOR) {
            ((BaseXDayContainer)mViewSwitcher.getCurrentView()).updateColor(eventInfo.id);
        }
    }

    public long getSupportedEventTypes()
    {
        // refresh | cell size change | account color change
        return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY
                | CalendarController.EventType.UPDATE_COLOR;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Runs after super so the children have their bounds before the one-time scroll.
        super.onLayout(changed, left, top, right, bottom);
        if (mAdjustInitialScrolling) {
            ((BaseXDayContainer)mViewSwitcher.getCurrentView()).adjustInitialScrolling();
            mAdjustInitialScrolling = false;
        }
    }
}
