package com.gardaza.datepicker.utils;

import java.util.Calendar;

/**
 * Told when a day of a HorizontalCalendar is selected.
 */
public interface HorizontalCalendarListener {
    void onDateSelected(Calendar date, int position);
}
