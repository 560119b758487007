/*
 * Shows one day's calendar instances, tasks, pinned notes and an optional weather row in a
 * ListView, with an optional day header above it. setCurrentDay picks the background from trip,
 * today and working-day colors, empties the adapter and sets the header text. setModels then
 * filters the given models to that day, sorts them with sortData, optionally inserts group
 * dividers and a weather row, and refreshes the adapter. The adapter's mModels list is the shared
 * state that almost every method edits directly. Because setCurrentDay clears it, models must be
 * loaded again after each day change.
 */
package com.gardaza.mainview.xday.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.drawables.TimelineDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.mainview.month.MonthWeekView.DaysColor;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.DaysAssist.DaysInfo;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Item clicks open the model and item long clicks show its context menu. A long click on the view
 * itself shows the day menu at the last touch point. All three act only when the host activity is
 * a MainActivity.
 */
public class DayListView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener {
	/**
	 * The only message code DayListMessageHandler acts on; it refreshes the float model, re-sorts
	 * and redraws.
	 */
	private static final int MSG_UPDATE_FLOAT_MODEL = 1;
	/**
	 * When true, setModels and updateAllModels insert DividerClass group headers into the adapter
	 * list.
	 */
	private boolean isPopup = false;
	Activity mParent;
	ListView mListView;
	ModelListAdapter mAdapter;
	/**
	 * Starts at 0, so the constructor's setCurrentDay passes the equality guard for any nonzero
	 * day; a day of 0 would return early and leave the header unconfigured.
	 */
	int mJulianDay;
	boolean mAllDay;
	boolean mShowWeather, mShowWeekNumber;
	Handler mHandler;
	/**
	 * Holds the name of the preference that setModels reads to choose the task date logic.
	 */
	String mTaskLogicSetting;
	HeaderView mHeaderView;
	int mDayIndexInView;
    ThemePrefs mTheme;
	/**
	 * Tracks the last color given to setBackgroundColor or setColorDay and is returned by
	 * getDayColor.
	 */
	int mBgColor;
	BoxLines mBoxLines;
	/**
	 * Set only for all-day views, where dispatchDraw draws the "more" icon at this size.
	 */
	int mMoreSize;
	Drawable mMore;

	/**
	 * Base list font sizes before day-count scaling and the user's size preference.
	 */
	public static int FONT_SIZE_REGULAR_DEFAULT = 20;
	public static int FONT_SIZE_TABLET_DEFAULT = 22;
	public static int FONT_SIZE_HEADER_DEFAULT = 18;
    
	/**
	 * The arguments fix the layout for the lifetime of the view: allDay drops the header and
	 * enables the "more" icon, longPress selects month-view settings, and numDays scales the font
	 * and chooses the weather and task-logic preferences.
	 */
	public DayListView(Activity parent, int julianDay, int dayIndexInView, int numDays, boolean allDay, boolean longPress, boolean showTimes) {
		super(parent);
		mParent = parent;
		setOrientation(VERTICAL);
        mHandler = new DayListMessageHandler();

		//Set logic for grabbing tasks based on the view this DayListView is going to show
		mTaskLogicSetting = longPress ? "taskLogicMonth" :
			(numDays == 1 ? "taskLogic1Day" : "taskLogicMultiday" );

		mTheme = ThemePrefs.getInstance(parent);
		// Default color handed to the day context menu until updateColor replaces it.
		bgColor = new DaysColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 0);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mAllDay = allDay;
		float size = allDay ? 16f : (Utils.isTablet(parent) ? FONT_SIZE_TABLET_DEFAULT : FONT_SIZE_REGULAR_DEFAULT);
		// Fewer days give larger text; for example, a tablet with 4 days and no all-day flag gets
		// 22 × (0.8 + 0.2 × 3/6) = 19.8 before applySize.
		float multi = allDay ? .75f + (.25f * ((7-numDays)/6f)) : .8f + (.2f * ((7-numDays)/6f));
		float fontSize = size * multi;

		Prefs prefs = Prefs.getInstance(mParent);
		
		if (longPress) {
			//Month view uses its own weather setting
			mShowWeather = prefs.getBoolean("weatherShowMonth");
		} else {
			//Up to 3 days use the day setting, more days the week setting
			mShowWeather = ( numDays <= 3 ? 
					prefs.getBoolean("weatherShowDay") : 
					prefs.getBoolean("weatherShowWeek"));
		}

		//No week numbers in month view
		mShowWeekNumber = longPress ? false: prefs.getBoolean("xdayWeekNumber");

		mDayIndexInView = dayIndexInView;

		// The user's size preference key depends on whether this is an all-day, month or day-list
		// view.
		fontSize = prefs.applySize(allDay ? "fontDayHourP" : 
			longPress ? "fontMonthP" : "fontDayListP",
				fontSize);

		if (mAllDay) {
			// The mask keeps the text color's RGB and clears every alpha bit except the top one,
			// so an opaque text color becomes roughly half transparent.
			mMore = Utils.getExactColoredIcon(parent, R.drawable.icon_more, 0x80FFFFFF & mTheme.getColor(ThemePrefs.COLOR_TEXT));
			mMoreSize = (int)(.75f * Utils.scale(parent, fontSize));
		}

		mListView = new ListView(parent);
		mListView.setLayoutParams(Utils.fillLineLayout());
		addView(mListView);

		// All-day lists are always single line; other lists are single line only in 7-day views
		// with the xday7SingleLine preference on.
		mAdapter = new ModelListAdapter(this, numDays, fontSize, allDay, 
				allDay ? true : (prefs.getBoolean("xday7SingleLine") && numDays == 7), showTimes);
		mListView.setAdapter(mAdapter);

		//Display this if we're not an allDay view
		if (!mAllDay) {
			// Index 0 places the header above the list; all-day views have no header, so
			// mHeaderView stays null for them.
			addView(mHeaderView = new HeaderView(parent, false , multi), 0);
		}
		// Sized in onSizeChanged and drawn over the children in dispatchDraw.
		mBoxLines = new BoxLines(parent);

		// A cache color hint of 0 lets the day background show through while scrolling.
		mListView.setCacheColorHint(0);
		mListView.setItemsCanFocus(true);
		mListView.setPadding(0, 0, 0, 0);
		mListView.setFastScrollEnabled(false);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		//No fading edge
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(mTheme.getButtonBg());

		//Set day which will update color and other title string
		setCurrentDay(julianDay);
		// Clears the no-draw flag LinearLayout sets by default, so the view's own drawing is not
		// skipped.
		setWillNotDraw(false);

		setOnLongClickListener(this);
	}

	public ListView getListView() {
		return mListView;
	}

	public int getCurrentDay() {
		return mJulianDay;
	}

	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	/**
	 * Uses the same formula as the constructor's non-all-day case, without the user's size
	 * preference; a phone with 7 days gets 20 × 0.8 = 16.
	 */
	public static float getListFontSizeForDays(Context context, int numDays) {
		float size = Utils.isTablet(context) ? FONT_SIZE_TABLET_DEFAULT : FONT_SIZE_REGULAR_DEFAULT;
		float multi = .8f + (.2f * ((7-numDays)/6f));
		return size * multi;
	}

	public void refreshDisplay() {
		mAdapter.notifyDataSetChanged();
	}

	Point mLastCoordinates;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records every touch position the layout sees without consuming it; onLongClick uses it
		// to place the day menu.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Passed to the day context menu; updateColor may set it to null.
	 */
	DaysColor bgColor ;

	/**
	 * If several entries match mJulianDay, the last one wins; if none match, bgColor becomes null
	 * and the theme's main background is used.
	 */
	public void updateColor(ArrayList<DaysInfo> mDays) {
		DaysColor workingBG = null;
		for (DaysInfo day:mDays) {
			if (day.date == mJulianDay) {
				workingBG = new DaysColor(day.getColor(), 1);
			}
		}
		bgColor = workingBG;
		if(bgColor != null)
			setBackgroundColor(bgColor.getColor());
		else
			setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		invalidate();
	}

	/**
	 * Get the color for a given day, use user bg color if this is the DayListView's current day
	 */
	public int getDayColor(int julianDay) {
		return julianDay == mJulianDay ? mBgColor : mTheme.getColor(ThemePrefs.COLOR_BG_MAIN);
	}

	public boolean isMarked(BaseModel model) {
		// Only a MainActivity host tracks multiselection; in any other host nothing is marked.
		return (mParent instanceof MainActivity) ? ((MainActivity)mParent).isMultiselected(model) : false;
	}
	
	public void setColorDay(int color) {
		this.mBgColor = color;
		// Same effect as the overridden setBackgroundColor below.
		super.setBackgroundColor(color);
	}
	
	@Override
	public void setBackgroundColor(int color) {
		// Keeps mBgColor in step with every background change, including those made by the
		// constructor and setCurrentDay.
		mBgColor = color;
		super.setBackgroundColor(color);
	}
	
	public void removeItem(BaseModel baseModel) {
		// Does not notify the adapter; call refreshDisplay afterwards to update the list.
		mAdapter.mModels.remove(baseModel);
	}

	private View.OnClickListener onClickListener;
	/**
	 * Needs mHeaderView, which exists only in non-all-day views, and closeBtn exists only when the
	 * header has no time bar.
	 */
	public void setCloseListner(View.OnClickListener closeListener)
	{
		this.onClickListener = closeListener;
		if(mHeaderView.closeBtn != null)
		{
			mHeaderView.closeBtn.setOnClickListener(onClickListener);
		}
	}
	
	public void setPopup(boolean b) {
		isPopup = b;
	}

	public void setFloatModel(BaseModel model) {
            // Re-sorts after updating the float model, so the floated item's position takes effect
            // before the list redraws.
            mAdapter.setFloatModel(model);
            mAdapter.updateFloatModel();
            sortData();
            mAdapter.notifyDataSetChanged();
	}

	/**
	 * Replace models with the given ones for the current day
	 */
	public void updateModels(ArrayList<BaseModel> models) {
		setModels(models, getCurrentDay());
	}
	
	/**
	 * Filtering is against mJulianDay; the julianDay argument is only tested for the value 1,
	 * which turns on the "every day" task options.
	 */
	public void setModels(ArrayList<BaseModel> baseModels, int julianDay) {
		Prefs prefs = Prefs.getInstance(getContext());
		boolean showTaskAllDay = prefs.getInt("calendarTasks") == 1;

		// A logic of 0 shows a task on every day from start to due; any other value shows it only
		// on its due day.
		int logic = prefs.getInt(mTaskLogicSetting);

		//Take tasks into account for today depending on prefs.
		boolean undatedToday = false, overdueToday = false, starredToday = false;

		//Clear old models so we don't keep piling up
		mAdapter.mModels.clear();

		boolean calendarLocalTimezone = prefs.getBoolean("calendarLocalTimezone");

		//Set models passed in, limit to date range
		int today = 0;

		for(BaseModel model : baseModels) {
			if (model instanceof ModelInstance) {
				//if it's outside the day range don't even add it...gets other filters below
				int start, end;
				ModelInstance inst = (ModelInstance)model;
				// Local-timezone mode and all-day instances use the stored day range; otherwise
				// the range comes from absolute millis. An instance spanning days 100–102 is kept
				// for mJulianDay 101 and skipped for 103.
				if( calendarLocalTimezone || inst.drawAsAllDay() ) {
						start = inst.startDay;
						if (start > mJulianDay) continue;
						end = inst.endDay;
						if (end < mJulianDay) continue;
				} else {
					start = UtilsDate.getJulianDay(inst.getStartAbsoluteMillis());
					if (mJulianDay < start) continue;
					end = UtilsDate.getJulianDay(inst.getEndAbsoluteMillis());
					if (mJulianDay > end) continue;
				}
				//If we're showing only allday, only add allday instances,else add all instances
				if(mAllDay && !inst.drawAsAllDay())
					continue;

				mAdapter.mModels.add(inst);
			} 
			else if (model instanceof ModelTask) {
				ModelTask task = (ModelTask) model;
				//Drop non-allday tasks in the allday view when tasks are shown there
				if (mAllDay && showTaskAllDay && !task.drawAsAllDay()) continue;

				//If task completed on the day we're showing, add it.
				if (task.mCompletedDay == mJulianDay) {
					mAdapter.mModels.add(task);
					continue;
				}

				//On today, and every day when julianDay == 1, settings may show
				//undated, starred and overdue tasks.
				if (today == 0) {
					// today is computed only once, because the first task sets it to a nonzero
					// day.
					today = UtilsDate.getTodayJulianDay();
					if(today == mJulianDay) {
						undatedToday = prefs.getBoolean("taskUndatedToday");
						overdueToday = prefs.getBoolean("taskOverdueToday");
						starredToday = prefs.getBoolean("taskStarredToday");
					}
					if(julianDay == 1) {
						undatedToday |= prefs.getBoolean("taskUndated1DayEveryday");
						overdueToday |= prefs.getBoolean("taskOverdue1DayEveryday");
						starredToday |= prefs.getBoolean("taskStarred1DayEveryday");
					}
				}
				
				//Check explicit undated, starred, overdue options
				if ( (starredToday && task.isStarred()) || 
						(undatedToday && task.isUndated()) ||
						(overdueToday && task.isOverdue(mJulianDay) ) ) {
					mAdapter.mModels.add(task);
					continue;
				}

				//Filter tasks depending on users preferences for how to display between start/due dates
				if (logic != 0) {
					//Only add tasks ending on the given date instead of showing between 
					//start/end dates
					if (task.mEndDay != mJulianDay) continue;
				} else {
					// With logic 0, a task starting on 105 is skipped on 103, and a task due on
					// 100 is skipped on 103; a due day of 0 never ends the range.
					if ( (task.mStartDay > mJulianDay) ||
							(task.mEndDay != 0 && task.mEndDay < mJulianDay) ) {
						continue;
					}
				}

				//Handle undated tasks
				if ( (task.mStartDay == 0 && task.mEndDay != mJulianDay) || 
						(task.mEndDay == 0 && task.mStartDay > mJulianDay) ) {
					// A task with no start date shows only on its due day; for example, start 0
					// and due 105 passes the range check on 103 but is dropped here.
					continue;
				}
				mAdapter.mModels.add(task);
			}
			else if(model instanceof ModelNote) {
				ModelNote note = (ModelNote)model;
				// A note appears only on its pin day.
				if(note.getPinDay() == mJulianDay)
					mAdapter.mModels.add(note);
			}
		}

		// Dividers are added after sorting, and the weather row after the dividers, so the weather
		// row always comes first, ahead of any header.
		mAdapter.updateFloatModel();
        sortData();

		if(isPopup)addHeaders();

		if ((mShowWeather)) {
			Weather.DayInfo dayInfo = Weather.getInstance(getContext()).getDayInfo(mJulianDay);
			if (dayInfo != null)
				mAdapter.mModels.add(0, new ModelWeather(mJulianDay, dayInfo));
		}
		mAdapter.notifyDataSetChanged();
		if (mHeaderView != null) {
			// Feeds the final list to the header's timeline drawable.
			mHeaderView.setModels(mAdapter.mModels);
		}
		invalidate();
	}

	/**
	 * prevClass starts as a DividerClass, so the first model always gets a divider. For example,
	 * [Instance, Instance, Task] becomes [event divider, Instance, Instance, task divider, Task].
	 * Any class not listed gets the task label.
	 */
	private void addHeaders() {
		BaseModel prevClass = new DividerClass(R.string.label_no);
		ArrayList<BaseModel> resultList = new ArrayList<>();
		for (int i = 0; i < mAdapter.mModels.size(); i++) {
			BaseModel currentModel = mAdapter.mModels.get(i);

			if(prevClass != null && prevClass.getClass() != currentModel.getClass())
			{
				int resId = R.string.label_task;
				if(currentModel instanceof ModelTask)
				{
					resId = R.string.label_task;
				}
				else if(currentModel instanceof ModelNote)
				{
					resId = R.string.label_notes;
				}
				else if(currentModel instanceof ModelInstance)
				{
					resId = R.string.label_event;
				}
				else if (currentModel instanceof ModelWeather) {
					resId = R.string.label_settings_weather;
				}
				resultList.add(new DividerClass(resId));
			}

			resultList.add(mAdapter.mModels.get(i));
			prevClass = mAdapter.mModels.get(i);
		}
		mAdapter.mModels = resultList;
	}

	/**
	 * Adds the models contained in this DayListView to the given list
	 */
	public void getModels(ArrayList<BaseModel> modelList) {
		// The result includes any weather row and divider entries.
		modelList.addAll(mAdapter.mModels);
	}

	/**
	 * Placeholder model used as a group header in popup lists
	 */
	public class DividerClass extends BaseModel {
		private int title;

		public DividerClass(int resId) {
			this.title = resId;
		}

		public int getTitleResId() {
			return title;
		}

		@Override
		public String getUniqueId() {
			return "asds";
		}
	}

	/**
	 * Replaces every entry whose mId matches, without notifying the adapter or re-sorting.
	 */
	public void updateModel(BaseModel model) {
		//Replace the displayed model that has the same id
		for(int i=0;i<mAdapter.getCount();i++) {
			final BaseModel inst = mAdapter.mModels.get(i);
			if (inst != null && model != null && inst.mId == model.mId) {
				mAdapter.mModels.set(i, model);
			}
		}
	}

	/**
	 * Existing entries are replaced in place. Each model not found is appended, the list is
	 * re-sorted and headers are re-added, and the adapter is notified once at the end.
	 */
	public void updateAllModels(ArrayList<BaseModel> models) {
		for(BaseModel newModel : models) {
			//Assume you won't find the model and you'll have to add it
			boolean updatedModel = false;
			for(int i=0;i<mAdapter.getCount();i++) {
				final BaseModel oldModel = mAdapter.mModels.get(i);
				if(newModel.mId == oldModel.mId) {
					updatedModel = true;
					mAdapter.mModels.set(i, newModel);
				}
			}
			if(!updatedModel) {
				//New Item was not found, so add it
				mAdapter.mModels.add(newModel);
                sortData();
                if(isPopup)addHeaders();
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Remove all models, clear view
	 */
	public void cleanup() {
		// Used by setCurrentDay so that the previous day's items are not shown until setModels
		// runs.
		mAdapter.mModels.clear();
		mAdapter.notifyDataSetChanged();
		invalidate();
	}

	/**
	 * Adds missing parent tasks, sorts the models and places subtasks after their parents.
	 */
	@SuppressWarnings("unchecked")
	public void sortData() {
		// Collect ids of parent tasks that are not in the list yet

		ArrayList<String> parentIds=new ArrayList<>();
       // Gathers the ids of subtasks' parents that are not in the list, stored as strings and
       // de-duplicated, so each missing parent is loaded only once.
       for (int i=0;i<mAdapter.mModels.size();i++) {
            if(mAdapter.mModels.get(i) instanceof  ModelTask) {

                long parentID=((ModelTask) mAdapter.mModels.get(i)).mParentId;
                if (parentID == 0) continue;
                boolean found=false;
                for (int j=0;j<mAdapter.mModels.size();j++)
                {if(mAdapter.mModels.get(j) instanceof  ModelTask){
                    if(parentID==((ModelTask) mAdapter.mModels.get(j)).mId)
                        found=true;}
                }
                if(found)continue;
                if(!parentIds.contains(parentID+""))
                    parentIds.add(parentID+"");
            }
        }

		ArrayList<ModelTask> parentTasks=new ArrayList<>();
		// Loaded parents are appended even though they failed the day filter, so subtasks can be
		// grouped under them.
		ModelTask.loadTasks(mParent,parentTasks,parentIds);
		for(int i=0;i<parentTasks.size();i++)
		{
			mAdapter.mModels.add(parentTasks.get(i));
		}

		try {
			// If the comparator throws, the error is logged and the list keeps its current order
			// before the parent-child pass.
			Collections.sort(mAdapter.mModels, ModelComparators.eventTaskComparator(mParent));
		} catch(Exception e) {
			Log.e("PIA3", "DayListView.sortData() Collections.sort()", e);
		}

		sortParentChild(mAdapter.mModels);
	}

	/**
	 * Each pass moves at most one subtask, the first one not yet moved whose parent is in the
	 * list. It goes to the first top-level task or non-task found after its parent, or to the end
	 * if none follows. The moved set limits each subtask to one move, and the loop ends after a
	 * pass that moves nothing.
	 */
	public static void sortParentChild(ArrayList<BaseModel> models) {//Handle parents sorting
		boolean changes = true;
		boolean didStuff=false;
		HashSet<BaseModel> moved=new HashSet<>();
		while (changes == true) {
			changes = false;

				// didStuff stops this scan right after a move, because the indices are stale; the
				// while loop then starts a new scan.
				for (int ind = 0; ind < models.size()&&didStuff==false; ++ind) {
					try{
					BaseModel model = models.get(ind);
					if (model instanceof ModelTask && !moved.contains(model)) {
							long id = ((ModelTask) model).mParentId;
							boolean sub = false;
							boolean changeArray=false;
							if (id != 0) {

								// For [P, X, C] with C a child of P and X top-level, i=0 finds P
								// and sets sub, then i=1 hits X, so C is moved toward index 1.
								for (int i = 0; i < models.size(); i++) {
									BaseModel task = models.get(i);
									if (task instanceof ModelTask && ((ModelTask) task).mId == id) {
										sub = true;
									}
									else if (
											((task instanceof ModelTask && ((ModelTask) task).mParentId == 0) ||
													!(task instanceof ModelTask) ) &&
											sub == true && i > 0) {
										Utils.moveListItems(models,ind,i);
										changes = true;
										didStuff=true;
										changeArray = true;
										moved.add(model);
										break;

									}
								}

								// Reached with changes still false only when the parent was found
								// and nothing after it ended the group.
								if(sub==true&&changes==false)
								{//parent group is last, move child to the end of list
									Utils.moveListItems(models,ind,models.size() );
									changeArray = true;
									changes = true;
									didStuff=true;
									moved.add(model);
								}
								if (changeArray) {//array changed

										break;

								}
							}
					}
					}catch (Exception e){
						// A failure on one item is logged, and scanning continues with the next
						// index.
						GardaZaLog.logError("PIA3", "Child tasks sorting exception", e);
					}
				}
			didStuff=false;
		}


	}

    /**
	 * Set current day to show models for a new day
	 */
	public void setCurrentDay(int julianDay) {
		// Calling again with the same day does nothing, so the list is not cleared.
		if(julianDay == mJulianDay) return;

		mJulianDay = julianDay;
		DaysColor bg = new DaysColor();
		if(Prefs.getInstance(getContext()).getBoolean("tripShadeCalendar")) {
			final ArrayList<BaseModel> list = TravelAssist.getTrips(getContext());
			final Iterator<BaseModel> trips = list.iterator();
			while(trips.hasNext()) {
				final ModelInstance trip = (ModelInstance)trips.next();
				if(trip.startDay > mJulianDay || trip.endDay < mJulianDay) continue;
				// If several trips cover the day, the last one in the list sets the color.
				bg = new DaysColor(trip.getColor(), 0);
			}	
		}

		//Set my background and text color for my title header based on if today 
		// or a working day, or non-working day.  Trip color takes priority 
		int text;
		// The trip color takes priority; the today, holiday or main theme color is used only when
		// bg's color is 0.
		if (mJulianDay == UtilsDate.getJulianDay(System.currentTimeMillis())) {
			text = mTheme.getColor(ThemePrefs.COLOR_HEADER_TODAY);
			if(bg.getColor() == 0)
				bg = new DaysColor(mTheme.getColor(ThemePrefs.COLOR_BG_TODAY), 0);
		} else {
			final int weekday = UtilsDate.julianDayToWeekday(mJulianDay);
			if ( ! UtilsDate.isWorking(getContext(), weekday) ) {
				//Non-working day
				text = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
				if(bg.getColor() == 0)
					bg = new DaysColor(mTheme.getColor(ThemePrefs.COLOR_BG_HOLIDAY), 0);
			} else {
				text = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
				if(bg.getColor() == 0)
					bg = new DaysColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 0);
			}
		}
		setBackgroundColor(bg.getColor());
		mAdapter.setDay(mJulianDay);

		// Empties the list, so the caller must supply the new day's models with setModels.
		cleanup();

		//Update my mHeaderView with properly formatted date title
		if ( ! mAllDay && mHeaderView != null) {
			String info = "";
			//Week number is computed but not displayed
			if (mShowWeekNumber && (1 == UtilsDate.julianDayToWeekday(mJulianDay) || 0 == mDayIndexInView) ) {
				final int weekNumber = UtilsDate.julianDayToWeekNumber(mJulianDay);
				info = String.format(mParent.getString(R.string.label_week_short), weekNumber);
			}


			long dayMillis = UtilsDate.julianDayToDate(mJulianDay);
			Date dayDate = new Date();
			dayDate.setTime(dayMillis);
			// Formats with the device's default locale.
			SimpleDateFormat sdfDay = new SimpleDateFormat("EEE MMM dd");
			String headerDate = sdfDay.format(dayDate);

			headerDate = " " + headerDate;
			// The day color becomes the label background, and its contrast color becomes the text
			// color.
			mHeaderView.configureDay(headerDate, Utils.getContrastColor(text), text);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Keeps the box lines matched to the view's current size.
		mBoxLines.init(w, h);
	}


	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		//Draw indicator that there are more allday events hidden below
		final int width = this.getMeasuredWidth();
		final int height = this.getMeasuredHeight();
		if ( mAllDay ) {
			int totalH = 0;
			for (int i = 0; i < mListView.getChildCount(); i++) {
			    View row = mListView.getChildAt(i);
				totalH += row.getMeasuredHeight();
			}
			if (totalH >= this.getMeasuredHeight() && height > (2 * mMoreSize)) {
				mMore.setBounds(width - mMoreSize, height - (int)(1.5 * mMoreSize), width, height - (int)(.5 * mMoreSize));
				mMore.draw(canvas);
			} else if (totalH >= this.getMeasuredHeight()) {
				mMore.setBounds(width - mMoreSize, height - mMoreSize, width, height);
				mMore.draw(canvas);
			}
		}

		//Draw boxlines over rest of background
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long arg3) {
		Object obj = mAdapter.getItem(position);
		// Divider and weather rows are opened like any other BaseModel.
		if (obj != null && obj instanceof BaseModel && mParent instanceof MainActivity) {
			((MainActivity)mParent).openModel((BaseModel)obj, v);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long arg3) {
		// Returns false outside a MainActivity, so the item long click is not consumed.
		if (!(mParent instanceof MainActivity)) return false;
		//Open context menu for the item
		return ActionMenu.showMainViewContextMenu(((MainActivity)mParent), v, mAdapter.getItem(position));
	}

	@Override
	public boolean onLongClick(View v) {
		if (mParent instanceof MainActivity) {
			// Opens the day menu at the last intercepted touch point, with the current bgColor.
			ActionMenu.showDayContextMenu((MainActivity)mParent, this, mLastCoordinates, UtilsDate.julianDayToDate(mJulianDay), bgColor);
			return true;
		}
		return false;
	}

	//Day title header with either a time bar or a close button
	class HeaderView extends LinearLayout {

        /**
         * Holds the close button, created only when there is no time bar; otherwise closeBtn is
         * null and the time bar fields are set.
         */
        ImageButton closeBtn;
		TextView  mLabel;
        ImageView mTimeline;
		TimelineDrawable mTimelineDrawable;
		private final boolean popUp;
		/**
		 * DayListView always passes popup false, so the close button appears here only when the
		 * xdayTimeBar preference is off.
		 */
		public HeaderView(Context context, boolean popup, float multi) {
			super(context);
			popUp = popup;
			setOrientation(VERTICAL);

			mLabel = new TextView(context);
			mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, multi * FONT_SIZE_HEADER_DEFAULT);
			mLabel.setTextColor(Utils.getContrastColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG)));
			mLabel.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
			mLabel.setGravity(Gravity.CENTER);
			mLabel.setSingleLine();
			mLabel.setLayoutParams(Utils.fillLineLayout());
			// Padding grows with the header font; for example, multi 1 gives the scaled size of 18
			// minus 10 pixels on each side.
			int padding = (Utils.scale(context,  multi * FONT_SIZE_HEADER_DEFAULT) - 10);
			mLabel.setPadding(padding, padding,  padding, padding);
			addView(mLabel);

			if (!popup && Prefs.getInstance(getContext()).getBoolean("xdayTimeBar")) {
				mTimeline = new ImageView(context);
				mTimeline.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.scale(context, 10 * multi)));
				addView(mTimeline);
				mTimelineDrawable = new TimelineDrawable(context);
				mTimeline.setImageDrawable(mTimelineDrawable);
			}
			else {
				 closeBtn = new ImageButton(getContext());
				closeBtn.setImageResource(R.drawable.ic_arrow_up);
				closeBtn.setRotation(180);
				// getHeight() is still 0 during construction, so onLayout sets the real square
				// bounds.
				closeBtn.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getHeight()));
				TypedValue outValue = new TypedValue();
				getContext().getTheme().
						resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				closeBtn.setBackgroundResource(outValue.resourceId);
				addView(closeBtn);
			}
		}

		@Override
		protected void onLayout(boolean changed,int left,int top,int right,int bottom)
		{
			super.onLayout(changed,left,top,right,bottom);
			// Pins the close button as a square at the right edge, sized to the header height.
			if(closeBtn!=null)
			closeBtn.layout(getWidth()-getHeight(),0, getWidth(), getHeight());
		}
		public void setModels(ArrayList<BaseModel> models) {
			// Only a header with a time bar has a drawable to update.
			if(mTimelineDrawable != null) {
				mTimelineDrawable.setModels(mJulianDay, models);
			}
			if (mTimeline != null ) mTimeline.invalidate();
		}

		public void configureDay(String text, int textColor, int bgColor) {
				mLabel.setText(text);
			// A popup header keeps the theme header colors and ignores the passed day colors.
			if(!popUp) {
				mLabel.setBackgroundColor(bgColor);
				mLabel.setTextColor(textColor);
			}
			else
			{
				mLabel.setTextColor(Utils.getContrastColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG)));
				mLabel.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));

			}
		}

	}

	private class DayListMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UPDATE_FLOAT_MODEL:
					// Does the same refresh as setFloatModel, except that setting a new float
					// model is left to the caller.
					mAdapter.updateFloatModel();
                    sortData();
					mAdapter.notifyDataSetChanged();
					break;
				default:
                   super.handleMessage(msg);
			}
		}
	}

}
