/*
 * Backs a scrolling agenda list with a sorted map from Julian day to that day's models; each day
 * becomes one header row followed by its models, so every position lookup walks the map in day
 * order. Windows of days are loaded in the background through the parent view's loader and merged
 * by addLoadedWindow, which spreads events and tasks over the days they cover, removes repeated
 * ids, adds parent tasks and weather, and sorts each day. Scrolling loads extend the map at either
 * end and then drop whole days from the opposite end to keep the row count near MAXIMUM_ITEMS.
 * getItem records the day of the row it returns in mLastDay, which getView and getDayForPosition
 * read straight after calling it. Registration with CalendarController makes data changes reload
 * the whole covered range.
 */
package com.gardaza.mainview.agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardaza.CalendarController;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.mainview.listitems.EventLargeListItem;
import com.gardaza.mainview.listitems.NoteListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.mainview.listitems.WeatherListItem;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.Weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeMap;

public class AgendaListAdapter extends BaseAdapter implements CalendarController.EventHandler {
    CalendarController mController;
    AgendaListView mListView;
    /**
     * Captured once at construction and used for day header names and colours; addLoadedWindow
     * reads today afresh on each call instead.
     */
    int mTodayJulianDay;
    /**
     * Written by getItem as a side effect: the day of the last row looked up, whether that row is
     * a header or a model.
     */
    int mLastDay;
	int mPadding;
	ThemePrefs mTheme;
	LayoutInflater mLayoutInflater;
    Context mCtx;
    /**
     * View type values returned by getItemViewType; each is below _TYPES, as BaseAdapter requires
     * type values smaller than getViewTypeCount.
     */
    public static final int TYPE_EVENT = 0;
    public static final int TYPE_TASK = 1;
    public static final int TYPE_DAY = 2;
    public static final int TYPE_NOTE = 4;
    public static final int TYPE_WEATHER = 5;
    public static final int _TYPES = 6;
    /**
     * An initial window starts PRELOAD_DAYS before the chosen day and spans LOAD_DAYS (14 + 35 =
     * 49) days; backward loads fetch 14 days and forward loads fetch 35.
     */
    public static final int PRELOAD_DAYS = 14;
	public static final int POSTLOAD_DAYS = 35;
    public static final int LOAD_DAYS = PRELOAD_DAYS + POSTLOAD_DAYS;
    /**
     * Row limit, header rows included, that cleanup trims back to after a scroll load.
     */
    public static final int MAXIMUM_ITEMS = 256;

    /**
     * A TreeMap, so keys iterate in ascending day order, which is the list order; a day with an
     * empty list still yields its header row.
     */
    TreeMap<Integer, ArrayList<BaseModel>> mDays;

	/**
	 * Bound to the thread that builds the adapter; used to post chained window loads instead of
	 * recursing inside a load callback.
	 */
	Handler mHandler=new Handler();

	public final float ITEM_FONT_SIZE;
	public final float HEADER_FONT_SIZE;
	public static final int ITEM_FONT_SIZE_DEFAULT = 20;
	public static final int HEADER_FONT_SIZE_DEFAULT = 17;

    public AgendaListAdapter(Context context, AgendaListView list) {
    	mTheme = ThemePrefs.getInstance(context);
        mCtx = context.getApplicationContext();
        mListView = list;
        mDays=new TreeMap<Integer,ArrayList<BaseModel>>();
        mTodayJulianDay = UtilsDate.getTodayJulianDay();
		mPadding = Utils.scale(context, 2);
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Prefs p = Prefs.getInstance(context);
		// Both sizes scale by the same preference key, applied to different defaults.
		ITEM_FONT_SIZE = p.applySize("fontAgendaP", ITEM_FONT_SIZE_DEFAULT);
		HEADER_FONT_SIZE = p.applySize("fontAgendaP", HEADER_FONT_SIZE_DEFAULT);
		mShowWeekNumber = p.getBoolean("agendaWeekNumber"); 
        
        // Event registration needs a list, because DATA_CHANGED reloads through the list's parent
        // loader.
        if (list != null) {
        	registerEventHandler(context);
        }
    }

	public void setListView(AgendaListView list)
	{
		mListView = list;
		if (list != null) {
			list.setAdapter(this);
		}
	}

	public void registerEventHandler(Context context) {
		mController=CalendarController.getInstance(context);
		mController.registerEventHandler(1, this);
	}
    
    /**
     * Header row for one day: the day name (plus an optional week number) on the left, the medium
     * date on the right, on a themed background.
     */
    public class DayHeader
    extends RelativeLayout 
    implements GroupedListAdapter.HeaderViewInterface {
    	Time mTime = new Time();
    	TextView mLeft, mRight;
    	Paint mLinePaint;
    	int mLineStroke;
    	
	    @Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
	    	// Stores where the last touch landed, so the grouped list can ask the header for it
	    	// through getLastCoordinates.
	    	mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
	    	return super.onInterceptTouchEvent(ev);
		}
		Point mLastCoordinates;
	    public Point getLastCoordinates() { return mLastCoordinates; }
		/**
		 * The group and trigger methods of the header interface are inert here: no group, and no
		 * touch area triggers a menu or show action.
		 */
		public GroupedListAdapter.GroupedListGroup getGroup() { return null; }
		public boolean isInMenuTrigger(int x, int y) { return false; }
		public boolean isInShowTrigger(int x, int y) { return false; }
		public void setGroup(GroupedListAdapter.GroupedListGroup group) {}

    	@Override
    	protected void onDraw(Canvas canvas) {
	    	final int width = getMeasuredWidth();
	    	getMeasuredHeight();
	    	// A one pixel line in the main background colour along the top edge separates
	    	// consecutive headers.
	    	canvas.drawLine(0, 0, width, 0, mLinePaint);
	    	super.onDraw(canvas);
    	}
    	
    	public DayHeader(Context context) {
    		super(context);
    		mLeft = new TextView(context);
    		mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, HEADER_FONT_SIZE);
    		mRight = new TextView(context);
    		mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, HEADER_FONT_SIZE);
    		
    		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		mLeft.setLayoutParams(leftParams);
    		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		mRight.setLayoutParams(rightParams);

    		int p = Utils.scale(context, 4);
    		mLeft.setPadding(p, p/2, p, p/2);
    		mRight.setPadding(p, p/2, p, p/2);
    		
    		addView(mLeft);
    		addView(mRight);
    		int color = mTheme.getColor(ThemePrefs.COLOR_ICONS);
    		mLeft.setTextColor(color);
    		mRight.setTextColor(color);
    		
    		mLineStroke = 1;
    		mLinePaint = new Paint();
    		mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
    		mLinePaint.setStrokeWidth(mLineStroke);
    		mLinePaint.setStyle(Paint.Style.STROKE);
    	}
    	
    	public void setDay(int jd) {
    		Context ctx = getContext();
    		String weekNumberText = "";
    		if (mShowWeekNumber) {
    			// Appends ", " and the week label formatted with the day's week number when the
    			// preference is on.
    			weekNumberText = ", " + String.format(ctx.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(jd));
    		}
    		mLeft.setText(UtilsDate.formatDayName(getContext(), jd, mTodayJulianDay, UtilsDate.WEEKDAY_FULL) + weekNumberText);
    		UtilsDate.jdToTime(jd, mTime);
    		mRight.setText(UtilsDate.dateToMediumString(ctx, mTime.toMillis(true)));
        	final int color = mTheme.getDayHeaderColor(jd, mTodayJulianDay);
    		setBackgroundColor(color);
    		// The background depends on the day relative to today, so text colour is recomputed to
    		// contrast with it on every bind.
    		final int newColor = Utils.getContrastColor(color);
    		mLeft.setTextColor(newColor);
    		mRight.setTextColor(newColor);
    	}
    }
 
    /**
     * Read once in the constructor and consulted by every DayHeader on bind.
     */
    boolean mShowWeekNumber;
	
	/**
	 * Reloads exactly the covered range [firstKey, lastKey]; keys 1000 to 1048 give days = 49. The
	 * map is cleared only in the success callback, so the old rows stay visible until new data
	 * arrives.
	 */
	private void refreshOnDataChange() {
		if (mDays.isEmpty()) return;
    	final int firstDay = mDays.firstKey();
    	final int days = mDays.lastKey() - firstDay + 1;
    	// Day 0 also marks an absent day in the task fields, so a range starting there is not
    	// reloaded.
    	if (days == 0 || firstDay == 0) {
    		return;
    	}
    	final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
    	mListView.mParent.getLoader().loadModelsInBackground(days, models, firstDay, Prefs.getInstance(mCtx).getBoolean("taskAgenda"), Prefs.getInstance(mCtx).getBoolean("noteAgenda"), new Runnable() {
    		@Override
    		public void run() {
    			mDays.clear();
    			mListView.mParent.applyTagFilter(models);
    			addLoadedWindow(firstDay, days, models);
    			// Fewer than 30 rows rarely fill the screen, so another forward window is
    			// requested.
    			if (getCount() < 30) {
    				loadMore(true);    			
    			}
    		}
    	}, new Runnable() {
    		@Override
    		public void run() {
    		}
    	});
	}
	
	/**
	 * Forward loads start the day after the last key; backward loads start PRELOAD_DAYS before the
	 * first key, so a first key of 100 fetches days 86 to 99.
	 */
	public void loadMore(final boolean forward) {
		if (mDays.size() == 0) return;
		final int firstDay = forward ? mDays.lastKey() + 1 : mDays.firstKey() - PRELOAD_DAYS;
		loadMore(forward, firstDay);
	}

	public void loadMore(final boolean forward, final int firstDay) {
		// Nothing is loaded into an empty map; setDay has to seed the first window.
		if (mDays.size() == 0) return;
		final int days = forward ? POSTLOAD_DAYS : PRELOAD_DAYS;
    	final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
    	
    	mListView.mParent.getLoader().loadModelsInBackground(days, models, firstDay, Prefs.getInstance(mCtx).getBoolean("taskAgenda"), Prefs.getInstance(mCtx).getBoolean("noteAgenda"), new Runnable() {
    		@Override
    		public void run() {
    			mListView.mParent.applyTagFilter(models);
    			final int added = addLoadedWindow(firstDay, days, models);
    			// An empty window, or a forward load leaving under 30 rows, chains to the next
    			// window in the same direction.
    			if (added == 0 || (forward && getCount() < 30)) {
    				// Nothing or too little added, continue loading the next window
    				if (forward) {
    					// Chaining stops once the next window would start two years (730 days) or
    					// more beyond the loaded edge, which bounds the search through empty
    					// ranges.
    					final int start = firstDay + POSTLOAD_DAYS;
    					if (mDays != null && mDays.size() > 0 && start - mDays.lastKey() < 2*365) {
    						mHandler.post(new Runnable() {
    							@Override
    							public void run() {
    								loadMore(true, start);
    							}
    						});
    					}
    				}
    				else { // Backwards loading
    					final int start = firstDay - PRELOAD_DAYS;
    					if (mDays != null && mDays.size() > 0 && mDays.firstKey() - start < 2*365) {
    						mHandler.post(new Runnable() {
    							@Override
    							public void run() {
    								loadMore(false, start);
    							}
    						});
    					}
    				}
    			}
    			else if (!forward) {
    				// Rows were inserted above the current position, so trimming happens at the
    				// far end and the selection moves down by the rows added to keep the same row
    				// in view.
    				cleanup(false);
    				mListView.shiftSelection(added);
    			}
    			else {
    				// A forward load trims days from the front, so the selection moves up by the
    				// rows removed.
    				final int count = cleanup(true);
    				mListView.shiftSelection(-count);
    			}
    		}
    	}, new Runnable() {
    		@Override
    		public void run() {
    		}
    	});
	}
	
	/**
	 * Removes whole days from the front or back until the row count is at or below MAXIMUM_ITEMS,
	 * each day counting its models plus one header. With 300 rows the target is 44; dropping a day
	 * with 9 models removes 10, and so on. Returns the rows removed, which can exceed the
	 * overshoot.
	 */
	private int cleanup(boolean front) {
		int remove = getCount() - MAXIMUM_ITEMS;
		int count = 0;
		while (remove > 0) {
			int day = front ? mDays.firstKey() : mDays.lastKey();
			int dayCount = mDays.get(day).size() + 1;
			remove -= dayCount;
			count += dayCount;
			mDays.remove(day);
		}
		if (count != 0) {
			notifyDataSetChanged();
		}
		return count;
	}
	
	/**
	 * Returns the header position of the first loaded day on or after jd; with days 10 (2 models)
	 * and 12 (1 model), jd 11 gives 3. Past the last day it returns the final row index.
	 */
	private int getPositionForDay(int jd) {
		int nCount = 0;
		for (Integer day : mDays.keySet()) {
			if (day >= jd) {
				return nCount;
			}
			ArrayList<BaseModel> events = mDays.get(day);
			nCount += 1 + events.size();
		}
		return nCount - 1;
	}
	
	/**
	 * Relies on getItem's side effect; a position past the end leaves the previous mLastDay in
	 * place.
	 */
	public int getDayForPosition(int index) {
		getItem(index);
		return mLastDay;
	}

	public void setDay(final int jd) {
		setDay(jd, null);
	}
	
	/**
	 * Loads on the calling thread and replaces all days with [jd, lastJd]; events always, tasks
	 * and notes per preferences, and no tag filter is applied.
	 */
	public void loadSync(int jd, int lastJd) {
    	ArrayList<BaseModel> models = new ArrayList<BaseModel>();
    	int days = lastJd - jd + 1;
		ModelInstance.loadEvents(mCtx, models, jd, days, 0, null);
		if (Prefs.getInstance(mCtx).getBoolean("taskAgenda")) {
			ModelTask.loadTasks(mCtx, models, jd, days, 0, null);
		}
		if (Prefs.getInstance(mCtx).getBoolean("noteAgenda")) {
			ModelNote.loadNotes(mCtx, models, jd, days, 0, null);
		}
		mDays.clear();
		addLoadedWindow(jd, days, models);
	}
	
	/**
	 * A day already in the map is only scrolled to. Otherwise a fresh 49-day window is loaded
	 * starting 14 days before jd, so jd 1000 loads 986 to 1034.
	 */
	public void setDay(final int jd, ModelLoader loader) {
		// Perform loading if necessary
		if (mDays.containsKey(jd) && mListView != null) {
			mListView.setSelection(getPositionForDay(jd));
		}
		else {
			mDays.clear();
			// Notifying after the clear lets the list drop positions that no longer exist before
			// the load completes.
			notifyDataSetChanged();
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			// Without a supplied loader the parent's is used, which requires mListView to be set.
			loader = loader == null ? mListView.mParent.getLoader() : loader;
			loader.loadModelsInBackground(LOAD_DAYS, models, jd - PRELOAD_DAYS, Prefs.getInstance(mCtx).getBoolean("taskAgenda"), Prefs.getInstance(mCtx).getBoolean("noteAgenda"), new Runnable() {
				@Override
				public void run() {
					if (mListView != null) {
						mListView.mParent.applyTagFilter(models);
					}
					int added = addLoadedWindow(jd - PRELOAD_DAYS, LOAD_DAYS, models);
					// Scrolls only when the window added rows, since an empty map has no position
					// for jd.
					if (added != 0 && mListView != null) {
						mListView.setSelection(getPositionForDay(jd));
					}
					if (getCount() < 30) {
						loadMore(true);
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	
	/**
	 * Keeps only days in [fromJd, toJd] inclusive; keys are collected first because removing while
	 * iterating the key set would fail. The list is not notified.
	 */
	public void trimDays(int fromJd, int toJd) {
		HashSet<Integer> list = new HashSet<Integer>();
		for (int jd : mDays.keySet()) {
			if (jd < fromJd || jd > toJd) {
				list.add(jd);
			}
		}
		for (int jd : list) {
			mDays.remove(jd);
		}
	}

    /**
     * Flattens in day order; a model shown on several days appears once per day, and weather rows
     * are included.
     */
    public ArrayList<BaseModel> getAllModels() {
    	ArrayList<BaseModel> all = new ArrayList<BaseModel>();
    	for (ArrayList<BaseModel> list : mDays.values()) {
    		all.addAll(list);
    	}
    	return all;
    }

    /**
     * Adds model under day and returns result raised by one for a newly created day (its header)
     * and one for an added model. Only events and tasks are checked for a repeated mId on that
     * day; notes are always appended.
     */
    private int addModel(int day, BaseModel model, int result) {
    	ArrayList<BaseModel> list;
		if (mDays.containsKey(day)) {
			list = mDays.get(day);
		}
		else {
			list = new ArrayList<BaseModel>();
			mDays.put(day, list);
			result += 1;
		}
		// Skip if the item is already listed for this day
		if (model instanceof ModelInstance) {
			for (BaseModel o : list) {
    			if (o instanceof ModelInstance
    			&& ((ModelInstance)o).mId == ((ModelInstance)model).mId) {
    				return result;
    			}
    		}
		}
		else if (model instanceof ModelTask) {
			for (BaseModel o : list) {
    			if (o instanceof ModelTask
    			&& ((ModelTask)o).mId == ((ModelTask)model).mId) {
    				return result;
    			}
    		}
		}
		list.add(model);
		result += 1;
		return result;
    }
    
    /**
     * Adds the loaded models of a day window.
     * Returns the number of list rows added.
     */
	private int addLoadedWindow(int fromDay, int numDays, ArrayList<BaseModel> models) {
		
		final Prefs prefs = Prefs.getInstance(mCtx);

		// With this preference every day in the window gets a key, so headers show for empty days;
		// these headers are not counted in the result.
		if (prefs.getBoolean("agendaEmptyDays")) {
			for (int day = 0; day < numDays; ++day) {
				final int jd = fromDay + day;
				if (!mDays.containsKey(jd)) {
					mDays.put(jd, new ArrayList<BaseModel>());
				}
			}
		}
		
		int task_logic_type = prefs.getInt("taskLogicAgenda");
		final int todayJd = UtilsDate.getTodayJulianDay();
		// Today's extra task placements apply only when today lies in [fromDay, fromDay +
		// numDays).
		boolean day_in_window = todayJd >= fromDay && todayJd < fromDay + numDays;
		boolean selectUndated = false;
		boolean selectOverdue = false;
		boolean selectStarred = false;
		if (day_in_window) {
    		selectUndated = prefs.getBoolean("taskUndatedToday");
    		selectOverdue = prefs.getBoolean("taskOverdueToday");
    		selectStarred = prefs.getBoolean("taskStarredToday");
		}
		int result = 0;
		boolean tzLocal = prefs.getBoolean("calendarLocalTimezone");
		
		for (BaseModel m : models) {
			if (m instanceof ModelInstance) {
				ModelInstance e = (ModelInstance)m;
				// All-day events, or all events when the local timezone preference is set, use
				// their stored days; others are converted from absolute times. Days are clamped to
				// the window, so an event spanning 5 to 7 in a window from 6 is added to 6 and 7.
				int startDay = tzLocal || e.allDay ? e.startDay : UtilsDate.getJulianDay(e.getStartAbsoluteMillis());
				int endDay   = tzLocal || e.allDay ? e.endDay   : UtilsDate.getJulianDay(e.getEndAbsoluteMillis());
				for (int jd = Math.max(startDay, fromDay); jd <= Math.min(endDay, fromDay + numDays - 1); ++jd) {
					result = addModel(jd, e, result);
				}
			}
			else if (m instanceof ModelTask) {
				ModelTask t = (ModelTask)m;
				// A missing start falls back to the end day, and a missing end means open-ended,
				// clamped later to the window's last day.
				int startDay = (t.mStartDay != 0 ? t.mStartDay : t.mEndDay);
				int endDay =   (t.mEndDay != 0   ? t.mEndDay : Integer.MAX_VALUE);
				// Completed tasks are also shown on their completion day
				if (t.mCompletedDay != 0 && (t.mCompletedDay < fromDay + numDays && t.mCompletedDay >= fromDay)) {
					result = addModel(t.mCompletedDay, t, result);
				}
				// Logic 0 shows a task on every day from start to end; any other value shows it
				// only on its end day when that lies in the window and not before the start, so
				// open-ended tasks are skipped.
				if (task_logic_type == 0) {
					if (startDay != 0) {
						for (int jd = Math.max(startDay, fromDay); jd <= Math.min(endDay, fromDay + numDays - 1); ++jd) {
							result = addModel(jd, t, result);
						}
					}
				}
				else {
					if (endDay < startDay || endDay >= fromDay + numDays || endDay < fromDay) {
						// No true end day within chosen range
					}
					else {
						result = addModel(endDay, t, result);
					}
				}
				// Only the first matching rule places the task on today, and addModel ignores it
				// if its id is already listed there.
				if (day_in_window) {
					if (selectOverdue && t.isOverdue(todayJd)) {
						result = addModel(todayJd, t, result);
					}
					else if (selectUndated && t.isUndated()) {
						result = addModel(todayJd, t, result);
					}
					else if (selectStarred && t.isStarred()) {
						result = addModel(todayJd, t, result);
					}
				}
			}
			else if (m instanceof ModelNote) {
				ModelNote n = (ModelNote)m;
				// Notes go to their pin day; the day is not checked against the window.
				result = addModel(n.getPinDay(), n, result);
			}
		}
		
		// Days with no items get a key only when weather info exists for them.
		Weather w = prefs.getBoolean("weatherShowAgenda") ? Weather.getInstance(mCtx) : null;
		for (int jd = fromDay; jd < fromDay + numDays; ++jd) {
			Weather.DayInfo i = w != null ? w.getDayInfo(jd) : null;
			if (!mDays.containsKey(jd)) {
				if (i != null) {
			        mDays.put(jd, new ArrayList<BaseModel>());
				}
				else {
					continue;
				}
			}
			// Additionally add all parent tasks that are not already in list
   			ArrayList<String> parentTaskIds = new ArrayList<String>();
   			for (BaseModel m : mDays.get(jd)) {
   				if (m instanceof ModelTask) {
   					long pid = ((ModelTask)m).mParentId;
   					if (pid != 0) {
   						boolean contains = false;
   						for (BaseModel mm : mDays.get(jd)) {
   							if (mm instanceof ModelTask && pid == ((ModelTask)mm).mId) {
   								contains = true;
   							}
   						}
   						if (!contains && !parentTaskIds.contains("" + pid)) {
   							parentTaskIds.add("" + pid);
   						}
   					}    					
   				}
   			}
   			ArrayList<ModelTask> tasks = new ArrayList<ModelTask>();
   			ModelTask.loadTasks(mCtx, tasks, parentTaskIds);
   			for (ModelTask t : tasks) {
   				mDays.get(jd).add(t);
   			}
   			// A sort failure is logged and ignored, leaving the day in its prior order before
   			// parent-child grouping.
   			try {
   				Collections.sort(mDays.get(jd), ModelComparators.eventTaskComparator(mCtx));
   			}
   			catch (Exception e) {
   				Log.d("PIA3", "AgendaListAdapter() Collections.sort()", e);
   			}
   			DayListView.sortParentChild(mDays.get(jd));
   			if (i != null) {
   				// Inserted after sorting so the weather row is always first in its day.
   				mDays.get(jd).add(0, new ModelWeather(jd, i));
   			}
		}

		notifyDataSetChanged();
		return result;
    }

    @Override
	public Object getItem(int position) {
        int nCount = 0;
        for (Integer day : mDays.keySet()) {
        	ArrayList<BaseModel> events = mDays.get(day);
        	if (nCount == position) {
        		mLastDay = day;
        		return day;
        	}
        	nCount++;
        	if (position < nCount + events.size()) {
        		mLastDay = day;
        		return events.get(position - nCount);
        	}
        	nCount += events.size();
        }
        // Something wrong if we're here
        return null;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Object o=getItem(position);
		BaseModel sel_m = mListView == null ? null : mListView.getMarkedModel();
		// The colour depends on mLastDay, which the getItem call above has just set.
		int color = mListView == null ? Color.WHITE : mListView.getDayColor(mLastDay);
		if (o instanceof ModelInstance) {
			// A recycled view is reused only if it is already the matching class; new item views
			// are scaled by the ratio of configured to default font size.
			if (v==null || !(v instanceof EventLargeListItem)) {
				v = (EventLargeListItem) mLayoutInflater.inflate(R.layout.list_item_event_large, null);
				((EventLargeListItem)v).init(ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT);
			}
			EventLargeListItem ev=(EventLargeListItem) v;
			ev.setEvent((ModelInstance)o, mLastDay, color);
			// In multiselect mode marking follows the parent's selection set; otherwise only the
			// list's marked model, compared by identity, is marked.
			if (mListView != null && mListView.mParent.isMultiselect()) {
				ev.setMarked(mListView.mParent.isMultiselected((BaseModel) o));
			}
			else {
				ev.setMarked(sel_m == o);
			}
		}
		else if (o instanceof ModelTask) {
			if (v==null || !(v instanceof TaskListItem)) {
				v = (TaskListItem) mLayoutInflater.inflate(R.layout.list_item_task, null);
				((TaskListItem)v).init(ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT);
			}
			TaskListItem ev=(TaskListItem) v;
			ModelTask task = (ModelTask) o;
			ev.setTask(task, mLastDay, color, 0, true, null, null);
			if (mListView != null && mListView.mParent.isMultiselect()) {
				ev.setMarked(mListView.mParent.isMultiselected((BaseModel) o));
			}
			else {
				ev.setMarked(sel_m == o);
			}

			// Indent subtasks
			int margin = task.mParentId != 0 ? mPadding * 7 : 0;
			v.setPadding(margin, 0, 0, 0);
		}
		else if (o instanceof ModelNote) {
			if (v==null || !(v instanceof NoteListItem)) {
				v = (NoteListItem) mLayoutInflater.inflate(R.layout.list_item_note, null);
				((NoteListItem)v).init(ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT); 
			}
			NoteListItem ev=(NoteListItem) v;
			ev.setNote((ModelNote) o, color, 0, null, null);
			if (mListView != null && mListView.mParent.isMultiselect()) {
				ev.setMarked(mListView.mParent.isMultiselected((BaseModel) o));
			}
			else {
				ev.setMarked(sel_m == o);
			}
		}
		else if (o instanceof Integer) {
			if (v==null || !(v instanceof DayHeader)) {
				// Headers are built with the application context, not the list's context.
				v = new DayHeader(mCtx);
			}
			((DayHeader)v).setDay((Integer)o);
		}
		else if (o instanceof ModelWeather) {
			if (v == null || !(v instanceof WeatherListItem)) {
				v = (WeatherListItem)mLayoutInflater.inflate(R.layout.list_item_weather, null);
				((WeatherListItem)v).init(ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT); 
			}
			WeatherListItem ev = (WeatherListItem)v;
			ModelWeather weather = (ModelWeather) o;
			ev.setWeather(weather, color, false);
			if (mListView != null && mListView.mParent.isMultiselect()) {
				ev.setMarked(mListView.mParent.isMultiselected((BaseModel) o));
			}
			else {
				ev.setMarked(sel_m == o);
			}
		}
        else {
        	v = null;
        }
		
        return v;
    }

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
    
	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever days load or are trimmed.
		return position;
	}

	@Override
	public int getCount() {
		// Each day contributes one header row plus its model count.
		int count = 0;
		for (int day : mDays.keySet()) {
			count += 1; // Day header
			ArrayList<BaseModel> events = mDays.get(day);
			count += events.size();
		}
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return _TYPES;
	}
	
	@Override
	public int getItemViewType(int position){
		Object o=getItem(position);
		if (o instanceof ModelInstance)
			return TYPE_EVENT;
		else if (o instanceof ModelTask)
			return TYPE_TASK;
		else if (o instanceof Integer)
			return TYPE_DAY;
		else if (o instanceof ModelNote)
			return TYPE_NOTE;
		else if (o instanceof ModelWeather)
			return TYPE_WEATHER;
		// Unrecognised or null items fall back to the event type.
		return TYPE_EVENT;
	}

    @Override
	public long getSupportedEventTypes() {
		// Bitmask of the two controller event types this adapter handles.
		return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY;
	}

    /**
     * Only the two event types declared in getSupportedEventTypes are handled. DATA_CHANGED reloads
     * the data, and REFRESH_DISPLAY only redraws.
     */
    @Override
	public void handleEvent(CalendarController.EventInfo event) {
		if (event.eventType == CalendarController.EventType.DATA_CHANGED) {
			refreshOnDataChange();
		}
		else if (event.eventType == CalendarController.EventType.REFRESH_DISPLAY) {
			notifyDataSetChanged();
		}
	}

}
