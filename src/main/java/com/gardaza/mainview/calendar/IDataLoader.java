/*
 * Contract for sources of per-day color lists, looked up by Julian day, that react to list scroll
 * state.
 */
package com.gardaza.mainview.calendar;

import java.util.ArrayList;

public interface IDataLoader {

    public void initWithAdapter(CalendarListAdapter adapter);

    public ArrayList<Integer> getDayColors(int julianDay);

    public void onScrollStateChanged(int scrollState);
}
