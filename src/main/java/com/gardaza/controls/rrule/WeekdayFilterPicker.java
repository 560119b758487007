/*
 * Two-wheel picker for an ordinal weekday rule: one wheel picks first to fifth or last, and the
 * other picks a single weekday, weekdays, weekend days or any day. A change on either wheel
 * combines both wheels' current positions into BYDAY entries and a BYSETPOS array and passes them
 * to onSelectionChanged, a no-op that subclasses can override. setSelection maps an existing BYDAY
 * and BYSETPOS pair back to wheel positions and leaves the wheels alone when nothing matches.
 */
package com.gardaza.controls.rrule;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ical.values.Weekday;
import com.google.ical.values.WeekdayNum;
import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.List;

public class WeekdayFilterPicker extends LinearLayout
{
	/**
	 * Parallel to NUM_LABELS: the wheel index picks the ordinal, and -1 stands for "last".
	 */
	private static int[] NUM_VALUES
		= new int[] { 1, 2, 3, 4, 5, -1 };
	private static int[] NUM_LABELS 
		= new int[] {
				R.string.label_recur_instance_first,
				R.string.label_recur_instance_second,
				R.string.label_recur_instance_third,
				R.string.label_recur_instance_fourth,
				R.string.label_recur_instance_fifth,
				R.string.label_recur_instance_last
			};
	private static int[] WDAY_LABELS 
		= new int[] {
				R.string.label_weekday_sunday,
				R.string.label_weekday_monday,
				R.string.label_weekday_tuesday,
				R.string.label_weekday_wednesday,
				R.string.label_weekday_thursday,
				R.string.label_weekday_friday,
				R.string.label_weekday_saturday,
				R.string.label_weekday_weekday,
				R.string.label_weekday_weekend_day,
				R.string.label_weekday_day
			};
	/**
	 * Parallel to WDAY_LABELS: each row is the set of days for that wheel entry.
	 */
	private static Weekday[][] WDAY_VALUES
		= new Weekday[][]
		{
			new Weekday[] { Weekday.SU },
			new Weekday[] { Weekday.MO },
			new Weekday[] { Weekday.TU },
			new Weekday[] { Weekday.WE },
			new Weekday[] { Weekday.TH },
			new Weekday[] { Weekday.FR },
			new Weekday[] { Weekday.SA },
			new Weekday[] { Weekday.MO, Weekday.TU, Weekday.WE, Weekday.TH, Weekday.FR },
			new Weekday[] { Weekday.SA, Weekday.SU },
			new Weekday[] { Weekday.MO, Weekday.TU, Weekday.WE, Weekday.TH, Weekday.FR, Weekday.SA, Weekday.SU },
		};

	private final ICSNumberPicker mNumSpinner;
	private final ICSNumberPicker mWdaySpinner;

    public WeekdayFilterPicker(Context context)
	{
    	super(context);
    	
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		int baseline = Utils.scale(context, 4.0f);
        int width = Utils.scale(context, 150.0f);
        
		mNumSpinner
				= new ICSNumberPicker(context, width);
        LinearLayout.LayoutParams params
        		= new LinearLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT,
        				LayoutParams.WRAP_CONTENT);
        params.leftMargin = baseline;
        params.topMargin = baseline;
        params.bottomMargin = baseline;
        mNumSpinner.setLayoutParams(params);
		// Wheel values are indexes into the tables, from 0 to length - 1.
		mNumSpinner.setMinValue(0);
		mNumSpinner.setMaxValue(NUM_LABELS.length - 1);
		String[] contents = new String[NUM_LABELS.length];
		for (int i = 0; i < NUM_LABELS.length; i++)
		{
			contents[i] = context.getString(NUM_LABELS[i]);
		}
		mNumSpinner.setDisplayedValues(contents);
		mNumSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener()
			{
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal)
				{
					// Reads the other wheel's current position, so every change reports the full
					// pair.
					reportChange(
							NUM_VALUES[newVal],
							WDAY_VALUES[mWdaySpinner.getValue()]);
				}
			});
		addView(mNumSpinner);

		mWdaySpinner
				= new ICSNumberPicker(context, width);
        params = new LinearLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT,
        				LayoutParams.WRAP_CONTENT);
        params.topMargin = baseline;
        params.rightMargin = baseline;
        params.bottomMargin = baseline;
        mWdaySpinner.setLayoutParams(params);
		mWdaySpinner.setMinValue(0);
		mWdaySpinner.setMaxValue(WDAY_LABELS.length - 1);
		contents = new String[WDAY_LABELS.length];
		for (int i = 0; i < WDAY_LABELS.length; i++)
		{
			contents[i] = context.getString(WDAY_LABELS[i]);
		}
		mWdaySpinner.setDisplayedValues(contents);
		mWdaySpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener()
			{
				@Override
				public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal)
				{
					reportChange(
							NUM_VALUES[mNumSpinner.getValue()],
							WDAY_VALUES[newVal]);
				}
			});
		addView(mWdaySpinner);
    }

	public void reportChange(int num, Weekday[] wday)
	{
		onSelectionChanged(
				getSelection(num, wday),
				getBySetPos(num, wday));
	}

	/**
	 * A single day carries the ordinal itself, so "second Monday" gives one entry (2, MO). For a
	 * multi-day set, each day gets 0 and the ordinal moves to BYSETPOS, so "last weekday" gives MO
	 * through FR at 0.
	 */
	public ArrayList<WeekdayNum> getSelection(int num, Weekday[] wday)
	{
		ArrayList<WeekdayNum> selection
				= new ArrayList<WeekdayNum>();
		for (Weekday day : wday)
		{
			WeekdayNum item = new WeekdayNum(
							wday.length == 1 ? num : 0,
							day);
			selection.add(item);
		}
		return selection;
	}

	/**
	 * Mirror of getSelection: the ordinal goes here only for multi-day sets, so "last weekday"
	 * gives {-1}.
	 */
	public int[] getBySetPos(int num, Weekday[] wday)
	{
		if (wday.length > 1)
		{
			return new int[] { num };
		}
		else
		{
			return new int[0];
		}
	}

	public ArrayList<WeekdayNum> getSelection()
	{
		return getSelection(
				NUM_VALUES[mNumSpinner.getValue()],
				WDAY_VALUES[mWdaySpinner.getValue()]);
	}

	/**
	 * A null or empty byDay leaves the wheels unchanged. Note that num holds an index into
	 * NUM_VALUES, not an ordinal, and -1 means none was found.
	 */
	public void setSelection(List<WeekdayNum> byDay, int[] bySetPos)
	{
		if (byDay == null || byDay.size() == 0)
		{
			return;
		}
		int num = -1;
		// A multi-day set with one BYSETPOS takes its ordinal from that position.
		if (byDay.size() > 1 && bySetPos.length == 1)
		{
			num = indexOf(NUM_VALUES, bySetPos[0]);
		}
		Weekday[] wday = new Weekday[byDay.size()];
		for (int i = 0; i < byDay.size(); i++)
		{
			WeekdayNum wi = byDay.get(i);
			wday[i] = wi.wday;
			// Otherwise, the first day whose num appears in NUM_VALUES gives the ordinal; a num of
			// 0 matches nothing.
			if (num == -1)
			{
				num = indexOf(NUM_VALUES, wi.num);
			}
		}
		if (num == -1)
		{
			return;
		}
		
		// If either the ordinal or the day set has no wheel entry, nothing changes.
		int wd = indexOf(WDAY_VALUES, wday);
		if (wd == -1)
		{
			return;
		}
		
		mNumSpinner.setValue(num);
		mWdaySpinner.setValue(wd);
	}

	/**
	 * Linear search that returns the first matching index, or -1.
	 */
	private static int indexOf(int[] haystack, int needle)
	{
		for (int i = 0; i < haystack.length; i++)
		{
			if (haystack[i] == needle)
			{
				return i;
			}
		}
		return -1;
	}

	private static int indexOf(Weekday[] haystack, Weekday needle)
	{
        for (int i = 0; i < haystack.length; i++)
        {
            if (haystack[i] == needle)
            {
                return i;
            }
        }
        return -1;
	}
	
	/**
	 * Matches regardless of order: lengths must be equal and every needle day must be in the row,
	 * so {FR, MO, TU, WE, TH} finds row 7.
	 */
	private static int indexOf(Weekday[][] haystack, Weekday[] needle)
	{
		for (int i = 0; i < haystack.length; i++)
		{
			boolean found = haystack[i].length == needle.length;
			if (found)
			{
				for (int j = 0; j < needle.length; j++)
				{
					if (indexOf(haystack[i], needle[j]) == -1)
					{
						found = false;
						break;
					}
				}
			}
			if (found)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Called on every wheel change with the BYDAY list and the BYSETPOS array.
	 */
	protected void onSelectionChanged(ArrayList<WeekdayNum> arrayList, int[] is)
	{
		// Do nothing
	}
}
