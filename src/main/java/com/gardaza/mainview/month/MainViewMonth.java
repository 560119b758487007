/*
 * Shows a month in panes nested by two dividers: this outer divider places a calendar list against
 * an inner divider, and the inner divider places the month grid against a view switcher of day
 * lists with a navigation strip. Tapping the calendar, selecting a grid day or swiping the day
 * list keeps the parent's current day, the grid selection, the visible day list and the nav strip
 * in step, and some of these paths also update the calendar's month highlight. Day models load in
 * the background and are passed through the parent's tag filter before display. Divider ratios are
 * read from and saved to the ratio prefs under keys that depend on orientation. CalendarController
 * events trigger a reload, a redisplay or a color update.
 */
package com.gardaza.mainview.month;

import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.NavAssistView;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class MainViewMonth extends FlexibleDividerViewGroup implements BaseMainView, MonthListView.OnDaySelectedListener, ViewSwitcher.ViewFactory, CalendarController.EventHandler {

    /**
     * Fractions of the split space, with the suffix P for portrait and L for landscape; the
     * constructor uses MIN_DAY_RATIO as the inner divider's minimum and MAX_CALENDAR_RATIO as the
     * outer divider's maximum.
     */
    public static final float
            DEFAULT_CALENDAR_RATIO_P = 0.2f,
            DEFAULT_CALENDAR_RATIO_L = 0.22f,
            DEFAULT_DAY_RATIO_P = 0.75f,
            DEFAULT_DAY_RATIO_L = 0.7f,
            MIN_DAY_RATIO_P = 0.4f,
            MIN_DAY_RATIO_L = 0.5f,
            MAX_CALENDAR_RATIO_P = 0.4f,
            MAX_CALENDAR_RATIO_L = 0.4f;

    /**
     * One page of the view switcher, holding a single DayListView; it overrides the
     * HScrollContainer hooks so that a horizontal swipe moves one day forward or back.
     */
    private class DayViewContainer extends HScrollContainer {
        DayListView mDayView;
        public DayViewContainer() {
            super(mViewSwitcher);
            mDayView = new DayListView(MainViewMonth.this.mParent, MainViewMonth.this.mParent.getCurrentDay(), 0, 3, false, true, true);
            boolean isLandscape = Utils.isLandscape(MainViewMonth.this.mParent);
            mDayView.getBoxLines().set(false, !isLandscape, true, false);
            addView(mDayView);
        }

        private void reloadDayData() {
            final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
            // Loads models for this page's current day into the list; the taskMonth and noteMonth
            // prefs decide whether tasks and notes are included, and the success callback applies
            // the tag filter before the day view receives the models.
            MainViewMonth.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(), MainViewMonth.this.mParent.getPrefs().getBoolean("taskMonth"), MainViewMonth.this.mParent.getPrefs().getBoolean("noteMonth"), new Runnable() {
                @Override
                public void run() {
                   MainViewMonth.this.mParent.applyTagFilter(models);
                    if (mDayView != null) {
                        mDayView.setModels(models, 1);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        public void refreshDisplay() {
            mGrid.refreshDisplay();
            mDayView.refreshDisplay();
        }

        @Override
        protected void viewSwitchInProgress(boolean isForward) {
            // While a swipe is in progress, the grid selection and the nav strip move to the
            // neighbouring day; monthDay is shifted without normalizing, so day 31 becomes 32 in
            // this Time.
            Time time = new Time();
            UtilsDate.jdToTime(mDayView.getCurrentDay(), time);
            if (isForward) {
                time.monthDay++;
            } else {
                time.monthDay--;
            }
            updateNavAssist(mDayView.getCurrentDay() + (isForward ? 1 : -1));
            mGrid.mAdapter.setSelectedDay(time);
        }

        @Override
        protected void initNextView(HScrollContainer nextView, boolean isForward) {
            DayViewContainer container = (DayViewContainer) nextView;
            // The incoming page is set to the neighbouring day and loads that day's data before it
            // slides into view.
            container.mDayView.setCurrentDay(mDayView.getCurrentDay() + (isForward ? 1 : -1));
            container.reloadDayData();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = View.MeasureSpec.getSize(widthMeasureSpec);
            int h = View.MeasureSpec.getSize(heightMeasureSpec);

            // The single child is measured to exactly the container's size, whatever mode the
            // incoming specs carry.
            mDayView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }

    }

    MonthListView mGrid;

    CalendarController mController;

    CalendarListView mCalendar;

    ViewSwitcher mViewSwitcher;

    FlexibleDividerViewGroup mFlexDiv;

    MainActivity mParent;

    NavAssistView mNavAssist;

    public MainViewMonth(final MainActivity parent) {
        super(parent);

        // The month tag filter is selected first, ahead of the day data load at the end of this
        // constructor that applies it.
        parent.updateTagFilter(getTagFilterKey());

        mParent = parent;
        mFlexDiv = new FlexibleDividerViewGroup(parent) {
            @Override
            protected void trackingFinished() {
                float ratio = getRatio();
                String key = Utils.isLandscape(getContext()) ? "appMonthDayRatioL" : "appMonthDayRatioP";
                MainViewMonth.this.mParent.getRatioPrefs().setFloat(key, ratio);
            }
        };
        mCalendar = new CalendarListView(parent, parent, false, 2) {
            @Override
            public void onDayTapped(int jd) {
                // A calendar tap goes through setCurrentDay, so every pane moves to the tapped
                // day.
                MainViewMonth.this.setCurrentDay(jd);
            }
        };
        mCalendar.setMonthMode(true);
        mGrid = new MonthListView(parent, parent, parent.getCurrentDay(), this);

        RelativeLayout rel = new RelativeLayout(parent);

        mViewSwitcher = new ViewSwitcher(parent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        // ViewSwitcher's setFactory calls makeView for both of its pages, so each page is a
        // DayViewContainer; the casts in setCurrentDay, getCurrentDay and onDaySelected rely on
        // this.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        mNavAssist = new NavAssistView(parent);
        // The nav strip sits on the edge opposite the action bar, at the bottom when the bar is on
        // top and at the top otherwise.
        boolean onTop = mParent.getActionBarEx().isOnTop();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(onTop ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(lp);
        // Id 1 is the anchor for the switcher's ABOVE or BELOW rule, which lets the switcher fill
        // the remaining height beside the strip.
        mNavAssist.setId(1);

        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(onTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(onTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(lp);
        rel.addView(mViewSwitcher);
        rel.addView(mNavAssist);

        View[] views = new View[] {mGrid, rel};
        boolean isLandscape = Utils.isLandscape(parent);

        String key = isLandscape ? "appMonthDayRatioL" : "appMonthDayRatioP";
        float ratio = parent.getRatioPrefs().getFloat(key);
        // The inner divider puts the grid first and the day area second, bounded by the
        // orientation's minimum day ratio and a maximum of 1.
        mFlexDiv.init(views, isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                ratio, isLandscape ? MIN_DAY_RATIO_L : MIN_DAY_RATIO_P, 1f);

        if (!isLandscape) {
            mFlexDiv.getDivider().setTriggerDrawable(R.drawable.divider_trigger_h_half, R.drawable.divider_trigger_over_h_half);
        }

        key = isLandscape ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP";
        ratio = parent.getRatioPrefs().getFloat(key);

        boolean showCalendar = parent.getPrefs().getBoolean("calendarShowCalendar");
        // When calendarShowCalendar is off, the calendar pane's maximum ratio is 0.
        float maxCalendarRatio = showCalendar ? (isLandscape ? MAX_CALENDAR_RATIO_L: MAX_CALENDAR_RATIO_P) : 0f;
        init(new View[]{mCalendar, mFlexDiv}, isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                ratio, 0, maxCalendarRatio);

        // The stored inner ratio is replaced by 1 right after init, and dragging of the inner
        // divider is turned off.
        mFlexDiv.setRatio(1f);
        mFlexDiv.setTrackingAllowed(false);
        reloadDayData();
        // Highlights, in the calendar list, the month that contains the parent's current day.
        Time time = new Time();
        UtilsDate.jdToTime(parent.getCurrentDay(), time);
        onMonthHighlighted(time);

        mController = CalendarController.getInstance(parent);
        mController.registerEventHandler(5, this);
        updateNavAssist(parent.getCurrentDay());
    }

    private void updateNavAssist(int jd) {
        boolean isWeekNumber = mParent.getPrefs().getBoolean("MonthGridShowWeekNumber");
        // The week suffix is added only when MonthGridShowWeekNumber is on. The strip shows the
        // previous day's day of month, the current date as a medium string, and the next day's day
        // of month; for the 15th that is "14", the full date, then "16".
        String weekNumber = isWeekNumber ? ", " + String.format(mParent.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(jd)) : "";
        mNavAssist.setTexts("" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd - 1)), UtilsDate.dateToMediumString(mParent, UtilsDate.julianDayToDate(jd)) + weekNumber, "" + UtilsDate.getMonthDay(UtilsDate.julianDayToDate(jd + 1)));
    }

    @Override
    public boolean consumeBackButton() {
        return false;
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        View view = mViewSwitcher.getCurrentView();
        if (view instanceof DayViewContainer) {
            DayViewContainer container = (DayViewContainer) view;
            container.mDayView.getModels(models);
        }
        return models;
    }

    @Override
    public void exitPreview() {

    }

    public long getSupportedEventTypes() {
        // the three event types handleEvent acts on
        return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY
                | CalendarController.EventType.UPDATE_COLOR;
    }

    @Override
    public String getTagFilterKey() {
        return "tagFilterMonth";
    }

    @Override
    public boolean isDateView() {
        return true;
    }

    @Override
    public boolean isDateVisible() {
        // The date counts as visible whenever the outer ratio is not 0.
        return getRatio() != 0;
    }

    @Override
    public void prepareMenu(ArrayList<CharSequence> titles, ArrayList<Integer> ids) {
    }

    @Override
    public boolean processMenuCommand(int id) {
        // Menu id 8500 creates an event and 8000 creates a task, both for the main view's current
        // day; any other id returns false.
        switch (id) {
            case 8500:
                ActionEvent.newEvent(mParent, mParent.getMainView().getCurrentDay());
                return true;
            case 8000:
                ActionTask.newTask(mParent, mParent.getMainView().getCurrentDay());
                return true;
        }

        return false;
    }

    @Override
    public void print() {

    }

    @Override
    public void reloadPreviewModel() {

    }

    /**
     * Moves the grid, the parent, the visible day page and the nav strip to jd, reloads that
     * page's data, then highlights jd's month in the calendar.
     */
    @Override
    public void setCurrentDay(int jd) {
        Time time = new Time();
        UtilsDate.jdToTime(jd, time);
        mGrid.goTo(jd, true, true, true);
        mParent.setCurrentDay(jd);

        DayViewContainer container = (DayViewContainer) mViewSwitcher.getCurrentView();
        container.mDayView.setCurrentDay(jd);
        reloadDayData();

        updateNavAssist(jd);
        onMonthHighlighted(time);
    }

    @Override
    public int getCurrentDay() {
        return ((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.getCurrentDay();
    }

    @Override
    public boolean supportsPrinting() {
        return true;
    }

    @Override
    public View makeView() {
        DayViewContainer view = new DayViewContainer();
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    public void reloadDayData() {
        View current = mViewSwitcher.getCurrentView();
        if (current instanceof DayViewContainer) {
            DayViewContainer container = (DayViewContainer)current;
            container.reloadDayData();
        }
    }

    public void refreshDisplay() {
        View current = mViewSwitcher.getCurrentView();
        if (current instanceof DayViewContainer) {
            DayViewContainer container = (DayViewContainer)current;
            container.refreshDisplay();
        }
    }

    /**
     * Overrides the outer divider's hook to save the calendar ratio under a key that depends on
     * orientation.
     */
    protected void trackingFinished() {
        float ratio = getRatio();
        String key = Utils.isLandscape(getContext()) ? "appMonthCalendarRatioL" : "appMonthCalendarRatioP";
        mParent.getRatioPrefs().setFloat(key, ratio);
    }

    @Override
    public void onDaySelected(int jd, boolean forceChange) {
        // Handles a day chosen in the grid. Unlike setCurrentDay, it leaves the calendar highlight
        // unchanged, passes false as goTo's first flag, and shows the parent's overflow for jd.
        mParent.setCurrentDay(jd);
        DayViewContainer container = (DayViewContainer) mViewSwitcher.getCurrentView();
        container.mDayView.setCurrentDay(jd);
        reloadDayData();
        updateNavAssist(jd);
        // resync this selected day
        Time time = new Time();
        UtilsDate.jdToTime(jd, time);
        mGrid.goTo(jd, false, true, true);

        if (mParent != null) {
            mParent.showOverFlow(jd);
        }
    }

    @Override
    public void onMonthHighlighted(Time time) {
        // Works out the month's first and last days by mutating the caller's Time. For March 14,
        // day 1 gives March 1; moving to month + 1 then day 0 normalizes to March 31.
        time.monthDay = 1;
        long startWeek = time.normalize(true);
        time.month++;
        time.normalize(true);
        time.monthDay--;
        long endWeek = time.normalize(true);

        mCalendar.setSelection(UtilsDate.getJulianDay(startWeek), UtilsDate.getJulianDay(endWeek), false);
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // Dispatches only the three event types listed in getSupportedEventTypes; any other type
        // is ignored.
        if (event.eventType == CalendarController.EventType.DATA_CHANGED) {
            reloadDayData();
        } else if (event.eventType == CalendarController.EventType.REFRESH_DISPLAY) {
            refreshDisplay();
        } else if (event.eventType == CalendarController.EventType.UPDATE_COLOR) {
            updateColor();
        }
    }

    private void updateColor() {
        Log.e("updateColor: ", "called");
    }
}
