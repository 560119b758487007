package com.gardaza.homewidgets.widget.model;

/**
 * Base of the widget's models placed in time: events and tasks.
 */
public abstract class BaseTimedModel extends BaseModel {

	public abstract int getStartDay();

	public abstract int getEndDay();

	/** Start minutes since midnight. */
	public abstract int getStartTime();

	/** End minutes since midnight. */
	public abstract int getEndTime();

	public abstract long getEndMillis();

	public abstract boolean drawAsAllDay();

	public abstract CharSequence getSubTitle();

	public abstract boolean isRepeating();
}
