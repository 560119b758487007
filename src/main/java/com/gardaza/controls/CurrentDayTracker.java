/*
 * Contract for objects that report a current day and take a month and year.
 */
package com.gardaza.controls;

public interface CurrentDayTracker {
	public int getCurrentDay();
	public void setCurrentMonthYear(int month, int year);
}
