package com.gardaza.data.model;

/**
 * Base of the models placed in time: events and tasks.
 */
public abstract class BaseTimedModel extends BaseModel {

	public abstract int getStartDay();

	public abstract int getEndDay();

	/** Start minutes since midnight. */
	public abstract int getStartTime();

	/** End minutes since midnight. */
	public abstract int getEndTime();

	public abstract long getStartMillis();

	public abstract long getEndMillis();

	public abstract long getMillis();

	public abstract boolean drawAsAllDay();

	public abstract boolean sortAsAllDay();

	public abstract int getColor();

	public abstract CharSequence getTitle();

	public abstract CharSequence getSubTitle();

	public abstract String getCompareTitle();

	public abstract boolean isRepeating();

	public abstract boolean hasAlarm();

	public abstract boolean hasNote();
}
