/*
 * Row contract the adapter relies on: setup through init and initModels, swipe drawing, mapping
 * touch points to days, weeks and day colors, and reporting the row's first day, months and
 * today's week or index.
 */
package com.gardaza.mainview.month;

import android.text.format.Time;

import com.gardaza.data.model.BaseModel;

import java.util.ArrayList;

/**
 * A row of the month grid: one week (MonthWeekView) or one month of weeks (MonthMonthView).
 */
public interface MonthListViewItem {
    void init(int position, int height, int selectedJulianDay, int highlightedMonth);

    void initModels(int beginJulianDay, ArrayList<ArrayList<BaseModel>> models);

    void setSwipedCells(Time from, Time to);

    Time getDayFromLocation(int x, int y);

    Time getWeekFromLocation(int x, int y);

    MonthWeekView.DaysColor getDayColorFrom(int x, int y);

    Time getFirstTime(int y);

    Time getLastTime(int y);

    int getTodayIndex();

    MonthWeekView getTodayWeek();

    long getFirstDay();

    int getFirstJulianDay();

    int getFirstMonth();

    int getLastMonth();
}
