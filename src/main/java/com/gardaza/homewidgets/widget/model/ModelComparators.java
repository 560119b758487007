/*
 * Orders the widget's mixed list of events, tasks, notes and weather items, and orders timed
 * models by start. commonCompare is the default ordering: weather last, notes first, then all-day
 * items before timed ones, each tie going to a day or time and then the compare title.
 * eventTaskComparator keeps the weather and note rules but puts tasks and events in separate
 * groups whose order depends on its order argument. compareTasks applies a user-configured list of
 * sort keys in turn.
 */
package com.gardaza.homewidgets.widget.model;

import android.text.TextUtils;

import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.homewidgets.widget.shared.Utils;

import java.util.ArrayList;
import java.util.Comparator;

public class ModelComparators
{
	/**
	 * Sorts by getStartMillis ascending, so the earliest start comes first and equal starts tie.
	 */
	public static Comparator<BaseTimedModel> timedModelComparator()
	{
		return new Comparator<BaseTimedModel>()
		{
			@Override
			public int compare(BaseTimedModel object1, BaseTimedModel object2)
			{
				// Explicit comparisons rather than subtracting the two longs, so a huge gap cannot
				// overflow or lose sign when narrowed to an int.
				if (object1.getStartMillis() == object2.getStartMillis())
				{
					return 0;
				}
				else if (object1.getStartMillis() < object2.getStartMillis())
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		};
	}
	
	/**
	 * Weather is checked first, so it sorts last even against notes; notes then sort before every
	 * non-note.
	 */
	private static int commonCompare(BaseModel object1, BaseModel object2)
	{
		boolean bo1weather = object1 instanceof ModelWeather;
		boolean bo2weather = object2 instanceof ModelWeather;
		if (bo1weather && bo2weather)
		{
			return 0;
		}
		else if (bo1weather)
		{
			return 1;
		}
		else if (bo2weather)
		{
			return -1;
		}
		
		boolean bo1note = object1 instanceof ModelNote;
		boolean bo2note = object2 instanceof ModelNote;
		if (!bo1note && !bo2note)
		{
			// neither is a note: all-day items first, then by time
			boolean bo1allDay = object1.sortAsAllDay();
			boolean bo2allDay = object2.sortAsAllDay();
			if (bo1allDay == bo2allDay)
			{
				if (bo1allDay)
				{
					// all day - assume events go first
					
					// if event vs. task, events go first
					boolean e1 = object1 instanceof ModelInstance;
					boolean e2 = object2 instanceof ModelInstance;
					if (e1 == e2)
					{
						// A non-event all-day item is cast to ModelTask here, so any other all-day
						// type would throw ClassCastException.
						long day1 = e1 ? object1.getStartMillis() : ((ModelTask) object1).getDate();
						long day2 = e2 ? object2.getStartMillis() : ((ModelTask) object2).getDate();
						
						// same day: sort by compare title
						if (day1 == day2)
						{
							return object1.getCompareTitle().compareTo(object2.getCompareTitle());
						}
						
						return (day1 < day2) ? -1 : 1;
					}
					else if (e1)
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				else
				{
					// Timed items compare by getMillis; equal times fall back to the compare title
					// so the order stays stable.
					if (object1.getMillis() == object2.getMillis())
					{
						return object1.getCompareTitle().compareTo(object2.getCompareTitle());
					}
					
					return (object1.getMillis() < object2.getMillis()) ? -1 : 1;
				}
			}
			else
			{
				// Exactly one side is all-day here, and that side sorts first.
				if (bo1allDay)
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
		else if (bo1note && !bo2note)
		{
			return -1;
		}
		else if (bo2note && !bo1note)
		{
			return 1;
		}
		else
		{
			return compareNotes((ModelNote) object1, (ModelNote) object2);
		}
	}
	
	
	
	/**
	 * order 1 is ascending and 2 descending. Any other value returns commonCompare unchanged,
	 * ignoring sortInfo, mJdToday and fcEnabled. fcEnabled counts as on only when it equals 1.
	 */
	public static Comparator<BaseModel> eventTaskComparator(	final ArrayList<TaskSortOrderInfo> sortInfo,
																final int mJdToday,
																int order,
																int fcEnabled)
	{
		// order 1 = ascending, 2 = descending; anything else uses the common sort
		if (order != 1 && order != 2)
		{
			return new Comparator<BaseModel>()
			{
				@Override
				public int compare(BaseModel object1, BaseModel object2)
				{
					return commonCompare(object1, object2);
				}
			};
		}
		
		// need to sort by FC order
		final int fcOrderMult = (order == 1) ? 1 : -1;
		final boolean fcEnabledFinal = (fcEnabled == 1);
		
		return new Comparator<BaseModel>()
		{
			@Override
			public int compare(BaseModel object1, BaseModel object2)
			{
				boolean bo1weather = object1 instanceof ModelWeather;
				boolean bo2weather = object2 instanceof ModelWeather;
				if (bo1weather && bo2weather)
				{
					return 0;
				}
				else if (bo1weather)
				{
					return 1;
				}
				else if (bo2weather)
				{
					return -1;
				}
				
				boolean bo1note = object1 instanceof ModelNote;
				boolean bo2note = object2 instanceof ModelNote;
				if (!bo1note && !bo2note)
				{
					// neither is a note
					boolean e1 = object1 instanceof ModelInstance;
					boolean e2 = object2 instanceof ModelInstance;
					
					if (e1 && !e2)
					{
						// event, task - placement depends on the FC order
						return fcOrderMult;
					}
					else if (!e1 && e2)
					{
						// task, event - placement depends on the FC order
						return -fcOrderMult;
					}
					else if (!e1 && !e2)
					{
						// Tasks against tasks use the configured keys, with mJdToday feeding the
						// overdue key.
						return compareTasks((ModelTask) object1, (ModelTask) object2, sortInfo, mJdToday, fcEnabledFinal);
					}
					else
					{
						// event and event
						return commonCompare(object1, object2);
					}
				}
				else if (bo1note && !bo2note)
				{
					return -1;
				}
				else if (bo2note && !bo1note)
				{
					return 1;
				}
				else
				{
					return compareNotes((ModelNote) object1, (ModelNote) object2);
				}
			}
		};
	}
	
	/**
	 * Walks sortInfo in list order, and the first key whose result is non-zero decides. An empty
	 * list, or keys that all tie, give 0. An mFieldIndex matching no case counts as a tie.
	 */
	public static int compareTasks(	ModelTask task1,
										ModelTask task2,
										ArrayList<TaskSortOrderInfo> sortInfo,
										int mJdToday,
										boolean fcEnabled)
	{
		for (TaskSortOrderInfo info : sortInfo)
		{
			int result = 0;
			switch (info.mFieldIndex)
			{
				case 0: // title
					result = task1.getTitle().toString().compareToIgnoreCase(task2.getTitle()
						.toString());
					break;
					
				case 1: // starred
					// Boolean keys compare true as greater, so ascending puts false first. With
					// mAsc false the sign flips and true comes first, e.g. starred tasks on top.
					result = (task1.isStarred() == task2.isStarred()) ? 0 : (task1.isStarred() ? 1 : -1);
					break;
					
				case 2: // due date
					int day1 = task1.getDay();
					int day2 = task2.getDay();
					if (day1 > day2)
					{
						result = 1;
					}
					else if (day1 < day2)
					{
						result = -1;
					}
					else
					{
						// Equal days go to getDate only when both tasks carry a time; if either
						// lacks one, this key ties.
						if (task1.getDateWithTime() && task2.getDateWithTime())
						{
							long date11 = task1.getDate();
							long date12 = task2.getDate();
							if (date11 > date12)
							{
								result = 1;
							}
							else if (date11 < date12)
							{
								result = -1;
							}
						}
					}
					
					break;
					
				case 3: // importance, then FC priority
					int importance1 = task1.getImportance();
					int importance2 = task2.getImportance();
					if (importance1 < importance2)
					{
						result = -1;
					}
					else if (importance1 > importance2)
					{
						result = 1;
					}
					else if (fcEnabled)
					{
						// On equal importance, a lower fcToLetter value gives 1 here, then the
						// digit breaks a letter tie the same way.
						long fcAlpha1 = Utils.fcToLetter(task1.mFCPriority);
						long fcAlpha2 = Utils.fcToLetter(task2.mFCPriority);
						if (fcAlpha1 < fcAlpha2)
						{
							result = 1;
						}
						else if (fcAlpha2 < fcAlpha1)
						{
							result = -1;
						}
						else
						{
							long fcDigit1 = Utils.fcToDigit(task1.mFCPriority);
							long fcDigit2 = Utils.fcToDigit(task2.mFCPriority);
							if (fcDigit1 < fcDigit2)
							{
								result = 1;
							}
							else if (fcDigit2 < fcDigit1)
							{
								result = -1;
							}
						}
					}
					break;
					
				case 4: // completed
					result =
							(task1.isCompleted() == task2.isCompleted()) ? 0 : (task1.isCompleted() ? 1 : -1);
					break;
					
				case 5: // has due date
					// A date of 0 means no due date, and such a task sorts after dated tasks in
					// ascending order.
					boolean date1 = (task1.getDate() == 0);
					boolean date2 = (task2.getDate() == 0);
					result = (date1 == date2) ? 0 : (task1.getDate() == 0 ? 1 : -1);
					break;
					
				case 6: // overdue
					// isOverdue is judged against mJdToday, so the same pair can order differently
					// on another day.
					result =
							(task1.isOverdue(mJdToday) == task2.isOverdue(mJdToday)) ? 0 : (task1
								.isOverdue(mJdToday) ? 1 : -1);
					break;
					
				case 7: // next action
					result =
							(task1.isNextAction() == task2.isNextAction()) ? 0 : (task1.isNextAction() ? 1 : -1);
					break;
				case 8: // start day
					int startDay1 = task1.getStartDay();
					int startDay2 = task2.getStartDay();
					if (startDay1 > startDay2)
					{
						result = 1;
					}
					else if (startDay1 < startDay2)
					{
						result = -1;
					}
					else
					{
						if (task1.getStartDateWithTime() && task2.getStartDateWithTime())
						{
							long date11 = task1.getStartMillis();
							long date12 = task2.getStartMillis();
							if (date11 > date12)
							{
								result = 1;
							}
							else if (date11 < date12)
							{
								result = -1;
							}
						}
						else if (task1.getStartDateWithTime() != task2.getStartDateWithTime())
						{
							// On the same start day with only one side timed, the untimed task
							// comes first in ascending order.
							result = (task1.getStartDateWithTime()) ? 1 : -1;
						}
					}
					break;
				case 9: // end day
					int endDay1 = task1.getEndDay();
					int endDay2 = task2.getEndDay();
					if (endDay1 > endDay2)
					{
						result = 1;
					}
					else if (endDay1 < endDay2)
					{
						result = -1;
					}
					else
					{
						if (task1.getEndDateWithTime() && task2.getEndDateWithTime())
						{
							long date11 = task1.getEndMillis();
							long date12 = task2.getEndMillis();
							if (date11 > date12)
							{
								result = 1;
							}
							else if (date11 < date12)
							{
								result = -1;
							}
						}
						else if (task1.getEndDateWithTime() != task2.getEndDateWithTime())
						{
							result = (task1.getEndDateWithTime()) ? 1 : -1;
						}
					}
					
					break;
				case 10: // has allotted time
					result =
							(task1.getDateWithTime() == task2.getDateWithTime()) ? 0 : (task1
								.getDateWithTime() ? 1 : -1);
					break;
				case 11: // FC priority letter
					if (fcEnabled)
					{
						long fcAlpha1 = Utils.fcToLetter(task1.mFCPriority);
						long fcAlpha2 = Utils.fcToLetter(task2.mFCPriority);
						
						if (fcAlpha1 < fcAlpha2)
						{
							result = -1;
						}
						else if (fcAlpha2 < fcAlpha1)
						{
							result = 1;
						}
					}
					break;
				case 12: // FC priority digit
					if (fcEnabled)
					{
						long fcDigit1 = Utils.fcToDigit(task1.mFCPriority);
						long fcDigit2 = Utils.fcToDigit(task2.mFCPriority);
						
						if (fcDigit1 < fcDigit2)
						{
							result = -1;
						}
						else if (fcDigit2 < fcDigit1)
						{
							result = 1;
						}
					}
					break;
				case 13:
					// tasks with an FC priority sort after those without one
					if (!TextUtils.isEmpty(task1.mFCPriority) != !TextUtils.isEmpty(task2.mFCPriority))
					{
						result = (!TextUtils.isEmpty(task1.mFCPriority)) ? 1 : -1;
					}
					break;
			}
			
			// The sign flips after the field result, so one descending key reverses just that key,
			// not the whole order.
			if (info.mAsc == false)
			{
				result = -result;
			}
			
			if (result != 0)
			{
				return result;
			}
		}
		
		return 0;
	}
	
	/**
	 * Pinned notes come before unpinned ones. Pin dates are compared only when both notes are
	 * pinned; on equal pin dates, or when neither is pinned, the title decides.
	 */
	public static int compareNotes(ModelNote note1, ModelNote note2)
	{
		if ((note1.getPinDate() != 0) != (note2.getPinDate() != 0))
		{
			return (note1.getPinDate() != 0) ? -1 : 1;
		}
		if (note1.getPinDate() != 0 && note2.getPinDate() != 0)
		{
			if (note1.getPinDate() > note2.getPinDate())
			{
				return 1;
			}
			else if (note1.getPinDate() < note2.getPinDate())
			{
				return -1;
			}
		}
		
		return Utils.compare(note1.getTitle(), note2.getTitle());
	}
}
