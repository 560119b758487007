package com.gardaza.homewidgets.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.gardaza.R;
import com.gardaza.shared.UtilsText;
import com.gardaza.homewidgets.widget.model.BaseModel;
import com.gardaza.homewidgets.widget.model.ModelInstance;
import com.gardaza.homewidgets.widget.model.ModelNote;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;
import com.gardaza.homewidgets.widget.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * View for Grid calendar widget.
 */
public class InformantWidgetGridView {

    private static final String TAG = "InformantWidgetGridView";

    private static final int ITEMS_IN_DAY_NUM = 10;
    private static final int MAX_WEEKS_NUM = 6;
    private static final int WEEK_DAYS_NUM = 7;

    private static final int LAST_MONTH_WEEK_START = 21;

    private static final String msNote = new String(new char[] { '\u00B7' });
    private static final String msTask = new String(new char[] { '\u25A1' });

    /**
     * Fills the month or week grid from datesList, one cell per day in row-major order.
     * clearGridView must run first: cells are only ever made visible or colored below, never
     * hidden. datesList must hold at most 42 days (6 weeks of 7), the size of the id arrays.
     */
    static void performUpdate(RemoteViews view, Context context, int appWidgetId,
            WidgetData widgetData, int dayInThePeriod, boolean showWeeks) {
        ArrayList<ArrayList<BaseModel>> datesList = widgetData.getModelDayList();
        if (null == datesList) {
            return;
        }
        final WidgetDataSettings widgetSettings = widgetData.getSettings(context, appWidgetId);
        clearGridView(view);
        // Retrieve user's preferences from shared provider
        Prefs prefs = Prefs.getInstance(context);
        // The widget's source decides whose week-start setting the grid uses.
        int source = prefs.getInt("source", appWidgetId);

        // In month mode the row count is the day count divided by 7, e.g. 35 days give 5 rows and
        // 42 give 6. Week mode always draws a single row.
        int weeksNum = showWeeks ? 1 : (datesList.size() / WEEK_DAYS_NUM);
        // List of week titles
        setDayHeaders(view, context, source, widgetSettings);
        // Set start date according to the source's first day of the week
        int gridCalendarJulianDay = getGridCalendarJulianDay(dayInThePeriod, context, source,
                showWeeks);
        // Fill the matrix: weeks as rows from top to bottom, days of the week from left to right
        for (int week = 0; week < weeksNum; week++) {
            for (int day = 0; day < WEEK_DAYS_NUM; day++) {
                // Set date to display
                long milliseconds = UtilsDate.julianDayToDate(gridCalendarJulianDay);
                // The separator depends on the row, the column and the day of the month. Passing
                // weeksNum - 1 lets it recognise the last row.
                view.setInt(InformantWidget.mSeparatorIds[week][day], "setBackgroundResource",
                        getSeparatorResId(week, day, milliseconds, weeksNum - 1,
                                prefs.getInt("opacity", appWidgetId)));
                view.setTextViewText(InformantWidget.mDateHeaderIds[week][day],
                        "" + UtilsDate.dateToDayOfTheMonth(milliseconds));
                // Set default values for bg
                boolean inactiveDayColor = false;
                int dayBgColor = 0;
                // Get day of the month
                int monthDay = UtilsDate.getMonthDay(milliseconds);
                // Check if dates are in the borders of the month
                if (((0 == week && monthDay > LAST_MONTH_WEEK_START)
                        || (weeksNum - 1 == week && monthDay <= WEEK_DAYS_NUM)) && !showWeeks) {
                    // Set color as inactive
                    inactiveDayColor = true;
                    // Cells outside the current month are only detected in month mode. A first-row
                    // day above 21 belongs to the previous month, e.g. a grid starting on the
                    // 28th. A last-row day of 7 or less belongs to the next month.
                    dayBgColor = widgetSettings.mWorkdays.get(UtilsDate
                            .dateToWeekday(milliseconds)) ? widgetSettings.mWorkDayBgColorInactive
                            : widgetSettings.mHolidayBgColorInactive;
                } else {
                    // Check if there is today's day
                    if (gridCalendarJulianDay == UtilsDate.getTodayJulianDay()) {
                        dayBgColor = widgetSettings.mWorkdays.get(UtilsDate
                                .dateToWeekday(milliseconds)) ? widgetSettings.mBgTodayWorkColor
                                : widgetSettings.mBgTodayColor;
                    } else {
                        dayBgColor = widgetSettings.mWorkdays.get(UtilsDate
                                .dateToWeekday(milliseconds)) ? widgetSettings.mWorkDayBgColor
                                : widgetSettings.mHolidayBgColor;
                    }
                }
                // Set background color
                view.setInt(InformantWidget.mLayoutIds[week][day], "setBackgroundColor",
                        dayBgColor & widgetSettings.mOpacity);
                // Set day header color and size of the header
                view.setTextColor(
                        InformantWidget.mDateHeaderIds[week][day],
                        inactiveDayColor ? widgetSettings.mMonthDayTextColor
                                & widgetSettings.mInactiveOpacity
                                : widgetSettings.mMonthDayTextColor);
                if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
                    // Set text size for views
                    view.setTextViewTextSize(InformantWidget.mDateHeaderIds[week][day],
                            TypedValue.COMPLEX_UNIT_SP, widgetSettings.mHeaderTextSize);
                }
                // Flat index into datesList, e.g. week 2, day 3 is entry 17. Cells past the end of
                // the list keep only their date header and background.
                int day1 = week * WEEK_DAYS_NUM + day;
                if (day1 < datesList.size()) {
                    // Get list of items
                    ArrayList<BaseModel> modelList = datesList.get(day1);
                    // Set items
                    for (int item = 0; item < modelList.size() && item < ITEMS_IN_DAY_NUM; item++) {
                        // Get view id for the item text view
                        int viewId = InformantWidget.mItemLayoutIds[week][day][item];
                        // At most ITEMS_IN_DAY_NUM (10) items are drawn per cell, and the rest are
                        // dropped. Each item index maps to a fixed text view in that cell.
                        BaseModel model = modelList.get(item);
                        // Check 24 hour mode
                        boolean is24Hour = DateFormat.is24HourFormat(context);
                        SpannableStringBuilder text = new SpannableStringBuilder();
                        // Get preference: show start time for events or not
                        final int showStartTime = prefs.getInt("showStartTimeSetting",
                                appWidgetId);
                        if (model instanceof ModelInstance) {
                            // Cast to instance type
                            ModelInstance instance = (ModelInstance) model;
                            // Set instance text color
                            final int eventDayColor = instance.drawAsAllDay() ? widgetSettings.mEventDayColor
                                    : widgetSettings.mEventRegColor;
                            // Setting the top byte to 0xFF makes the item color fully opaque
                            // before it goes to getTextColor.
                            int textColor = InformantWidgetProvider.getTextColor(eventDayColor,
                                    dayBgColor, instance.getColor()
                                    | (0x000000FF << 24), widgetSettings.mTextColor);
                            // Items on days outside the month get the same inactive mask as the
                            // day header.
                            if (inactiveDayColor) {
                                textColor &= widgetSettings.mInactiveOpacity;
                            }
                            view.setTextColor(viewId, textColor);

                            // Color mode 0: item background
                            if (eventDayColor == Prefs.ITEM_COLOR_BG) {
                                int opacity = instance.getColor();
                                if (inactiveDayColor) {
                                    opacity &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(viewId, "setBackgroundColor", opacity);
                            }
                            // Color mode 2: colored rectangle beside the item
                            if (eventDayColor == Prefs.ITEM_COLOR_BADGE) {
                                int taskViewId = InformantWidget.mTaskRectItemLayoutIds[week][day][item];
                                int opacity = instance.getColor();
                                if (inactiveDayColor) {
                                    opacity &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(taskViewId, "setBackgroundColor", opacity);
                                view.setViewVisibility(taskViewId, View.VISIBLE);
                            }
                            // Show start time
                            if (0 != showStartTime) {
                                // All-day instances never show a start time. A value of 1 passes
                                // true to the time formatter, and any other non-zero value passes
                                // false.
                                if (!instance.allDay) {
                                    UtilsDate.minutesToTimeString(is24Hour, text,
                                            instance.getStartTime(), (1 == showStartTime));
                                    text.append(" ");
                                }
                            }
                            // icon
                            if (null != instance.getIcon()) {
                                text.append(UtilsText.emojiToString(instance.getIcon()));
                            }
                            // Text
                            text.append(instance.getTitle());
                        } else if (model instanceof ModelTask) {
                            // Cast to task type
                            ModelTask task = (ModelTask) model;
                            // Set task text color
                            int taskDayColor = task.drawAsAllDay() ? widgetSettings.mTaskDayColor
                                    : widgetSettings.mTaskRegColor;
                            // Tasks use the same color modes as instances (0 background, 2 side
                            // rectangle), chosen by the all-day flag.
                            int textColor = InformantWidgetProvider.getTextColor(taskDayColor,
                                    dayBgColor, task.getColor() | (0x000000FF << 24),
                                    widgetSettings.mTextColor);
                            if (inactiveDayColor) {
                                textColor &= widgetSettings.mInactiveOpacity;
                            }
                            view.setTextColor(viewId, textColor);
                            // check day color mode set to background
                            if (taskDayColor == Prefs.ITEM_COLOR_BG) {
                                int opacity = task.getColor();
                                if (inactiveDayColor) {
                                    opacity &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(viewId, "setBackgroundColor", opacity);
                            }
                            int taskViewId = InformantWidget.mTaskRectItemLayoutIds[week][day][item];
                            if (taskDayColor == Prefs.ITEM_COLOR_BADGE) {
                                int opacity = task.getColor();
                                if (inactiveDayColor) {
                                    opacity &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(taskViewId, "setBackgroundColor", opacity);
                                view.setViewVisibility(taskViewId, View.VISIBLE);
                            }

                            if (null != task.getIcon()) {
                                text.append(UtilsText.emojiToString(task.getIcon()));
                            }
                            if (null != task.getTitle()) {
                                // Text
                                text.append(msTask + task.getTitle());
                            }
                        } else if (model instanceof ModelNote) {
                            // Cast to note type
                            ModelNote note = (ModelNote) model;
                            // Notes have no all-day variant: a single mNoteColor mode applies to
                            // every note.
                            int noteColor = note.getColor();
                            int textColor = InformantWidgetProvider.getTextColor(
                                    widgetSettings.mNoteColor, dayBgColor,
                                    noteColor | (0x000000FF << 24), widgetSettings.mTextColor);
                            if (inactiveDayColor) {
                                textColor &= widgetSettings.mInactiveOpacity;
                            }
                            view.setTextColor(viewId, textColor);
                            // check day color mode set to background
                            if (widgetSettings.mNoteColor == Prefs.ITEM_COLOR_BG) {
                                int bgColor = note.getColor();
                                if (inactiveDayColor) {
                                    bgColor &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(viewId, "setBackgroundColor", bgColor);
                            }
                            int taskViewId = InformantWidget.mTaskRectItemLayoutIds[week][day][item];
                            if (widgetSettings.mNoteColor == Prefs.ITEM_COLOR_BADGE) {
                                int bgColor = note.getColor();
                                if (inactiveDayColor) {
                                    bgColor &= widgetSettings.mInactiveOpacity;
                                }
                                view.setInt(taskViewId, "setBackgroundColor", bgColor);
                                view.setViewVisibility(taskViewId, View.VISIBLE);
                            }

                            if (null != note.getIcon()) {
                                text.append(UtilsText.emojiToString(note.getIcon()));
                            }
                            if (null != note.getTitle()) {
                                // Text
                                text.append(msNote + note.getTitle());
                            }
                        }
                        view.setTextViewText(viewId, text);
                        if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
                            // Set text size for views
                            view.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP,
                                    widgetSettings.mItemTextSize);
                        }
                    }
                }
                // Add listener to the day
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        InformantWidgetProvider.getLaunchCalendar(milliseconds, context),
                        PendingIntent.FLAG_IMMUTABLE);
                view.setOnClickPendingIntent(InformantWidget.mLayoutIds[week][day], pendingIntent);
                // The next cell shows the next calendar day, so each row covers 7 consecutive
                // days.
                gridCalendarJulianDay += 1;
            }
        }
        // Hide empty weeks
        for (int week = 1; week <= MAX_WEEKS_NUM - weeksNum; week++) {
            // Hides rows from the bottom up, e.g. with 5 weeks only row index 5 is hidden. Week
            // mode hides rows 1 to 5.
            view.setViewVisibility(InformantWidget.mWeekLayoutIds[MAX_WEEKS_NUM - week],
                    View.GONE);
        }
    }

    /**
     * Get display calendar date based on selected julian date.
     * 
     * @param julianDay Day prepared calendar date.
     * @param context Display context
     * @param source Source whose first day of the week is used
     * @param showWeeks Start from the given week instead of the first day of the month
     * @return Grid calendar date as julian.
     */
    static int getGridCalendarJulianDay(int julianDay, Context context, int source,
            boolean showWeeks) {
        // Returns the julian day of the grid's top-left cell. In month mode this is the first week
        // day on or before the 1st. In week mode it is the first week day on or before the given
        // day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Utils.truncateDate(UtilsDate.julianDayToDate(julianDay)));
        if (!showWeeks) {
            calendar.set(Calendar.DATE, 1);
        }
        // Get first day
        long firstDay = calendar.getTime().getTime();
        // Find day with needed week value
        while (!UtilsDate.isFirstWeekDay(firstDay, context, source)) {
            // Steps back one day at a time, at most 6 steps. E.g. a month starting on Wednesday
            // with Monday as first day steps back 2 days.
            firstDay = UtilsDate.addDays(firstDay, -1);
        }
        return UtilsDate.getJulianDay(firstDay);
    }

    /**
     * Get correct separator.
     * 
     * @param row Number of the present row
     * @param column Number of the present column
     * @param milliseconds Display date milliseconds
     * @param maxRowsNumber Max number of the available rows
     * @param opacity Value for opacity setting
     * @return Resource number for image.
     */
    private static int getSeparatorResId(int row, int column, long milliseconds, int maxRowsNumber,
            int opacity) {
        // Prepare date info
        Calendar calendar = Calendar.getInstance();
        // The same month-border rules as the cell coloring decide the separator. An opacity below
        // 50 selects the "_trprt" variants of the same borders.
        calendar.setTime(new Date(milliseconds));
        // Get day of the month
        int monthDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Check opacity value
        if (opacity < 50) {
            // Check if dates are in the borders of the month
            if (0 == row && (monthDay > LAST_MONTH_WEEK_START || 1 == monthDay)) {
                if (1 == monthDay) {
                    // The 1st in the first row starts the month, so it gets a left border. Earlier
                    // days in that row (above 21) get a bottom border.
                    return R.drawable.border_black_lft_trprt;
                } else {
                    return R.drawable.border_black_btm_trprt;
                }
            } else if (maxRowsNumber == row && monthDay <= WEEK_DAYS_NUM) {
                if (1 == monthDay) {
                    // In the last row the 1st of the next month gets left and top borders. The
                    // last column gets only a top border, and other days top and right.
                    return R.drawable.border_black_lft_tp_trprt;
                } else if (WEEK_DAYS_NUM - 1 == column) {
                    return R.drawable.border_black_tp_trprt;
                } else {
                    return R.drawable.border_black_tp_rgt_clr_trprt;
                }
            } else {
                if (0 == row) {
                    // Check last column
                    if (WEEK_DAYS_NUM - 1 == column) {
                        // Inside the month, first-row cells also get a top border, and last-column
                        // cells also get a right one.
                        return R.drawable.border_gray_lft_tp_btm_rgt_trprt;
                    } else {
                        return R.drawable.border_gray_lft_tp_btm_trprt;
                    }
                } else {
                    // Check last column
                    if (WEEK_DAYS_NUM - 1 == column) {
                        return R.drawable.border_gray_lft_rgt_btm_trprt;
                    } else {
                        return R.drawable.border_gray_lft_btm_trprt;
                    }
                }
            }
        } else {
            // Check if dates are in the borders of the month
            if (0 == row && (monthDay > LAST_MONTH_WEEK_START || 1 == monthDay)) {
                if (1 == monthDay) {
                    return R.drawable.border_black_lft;
                } else {
                    return R.drawable.border_black_btm;
                }
            } else if (maxRowsNumber == row && monthDay <= WEEK_DAYS_NUM) {
                if (1 == monthDay) {
                    return R.drawable.border_black_lft_tp;
                } else if (WEEK_DAYS_NUM - 1 == column) {
                    return R.drawable.border_black_tp;
                } else {
                    return R.drawable.border_black_tp_rgt_clr;
                }
            } else {
                if (0 == row) {
                    // Check last column
                    if (WEEK_DAYS_NUM - 1 == column) {
                        return R.drawable.border_gray_lft_tp_btm_rgt;
                    } else {
                        return R.drawable.border_gray_lft_tp_btm;
                    }
                } else {
                    // Check last column
                    if (WEEK_DAYS_NUM - 1 == column) {
                        return R.drawable.border_gray_lft_rgt_btm;
                    } else {
                        return R.drawable.border_gray_lft_btm;
                    }
                }
            }
        }
    }

    /**
     * Set day headers as week day names.
     * 
     * @param view Remote view
     * @param context Display context
     * @param source Source whose first day of the week is used
     * @param weekSettings Main class to take parameters
     */
    private static void setDayHeaders(RemoteViews view, Context context, int source,
            WidgetDataSettings weekSettings) {
        // dayNumber is a 0..6 index into mWeekDayName and the header colors, starting from the
        // configured first day.
        int dayNumber = UtilsDate.getFirstDayOfWeek(context, source);
        for (int day = 0; day < WEEK_DAYS_NUM; day++) {
            int viewId = InformantWidget.mHeaderIds[day];
            // Set text title
            view.setTextViewText(viewId, context.getString(UtilsDate.mWeekDayName[dayNumber]));
            if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
                // Set text size for views
                view.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP,
                        weekSettings.mHeaderTextSize);
            }
            // Set background color
            int bgColor = weekSettings.getDayHeaderColor(dayNumber);
            // The background is masked with mOpacity, but the text contrast is taken from the
            // unmasked color.
            view.setInt(viewId, "setBackgroundColor", bgColor & weekSettings.mOpacity);
            // Set text color as black or white
            view.setTextColor(viewId, Utils.getContrastColor(bgColor));
            // Check max days available
            dayNumber = (dayNumber >= WEEK_DAYS_NUM - 1) ? 0 : ++dayNumber;
        }
    }

    /**
     * Clear grid view.
     * 
     * @param view Remote view
     */
    private static void clearGridView(RemoteViews view) {
        // Reset every week row and every day cell of the matrix
        for (int week = 0; week < MAX_WEEKS_NUM; week++) {
            for (int day = 0; day < WEEK_DAYS_NUM; day++) {
                // Set background color
                view.setInt(InformantWidget.mLayoutIds[week][day], "setBackgroundColor", 0xffffffff);
                for (int item = 0; item < ITEMS_IN_DAY_NUM; item++) {
                    // Get view id for the item text view
                    int viewId = InformantWidget.mItemLayoutIds[week][day][item];
                    view.setTextViewText(viewId, "");
                    view.setInt(viewId, "setBackgroundColor", 0);
                    view.setViewVisibility(InformantWidget.mTaskRectItemLayoutIds[week][day][item],
                            View.GONE);
                    view.setViewVisibility(InformantWidget.mTaskDotItemLayoutIds[week][day][item],
                            View.GONE);
                }
            }
            // Every row is made visible here, and performUpdate hides the unused ones afterwards.
            view.setViewVisibility(InformantWidget.mWeekLayoutIds[week], View.VISIBLE);

        }
    }
}
