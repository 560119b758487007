/*
 * Shows the events, tasks, notes and optional weather for one julian day as grouped sections in a
 * RecyclerView, with a day header above it unless it is in all-day mode. setModels keeps only the
 * models that belong to the current day, putting them into three child lists. It sorts them,
 * places subtasks after their parents, and then rebuilds the SectionHeaderItem list that it shares
 * with ModelListAdapter before notifying it. setCurrentDay picks the background and header colours
 * from today, non-working days and trip shading, and clears the lists, so models have to be set
 * again after a day change. Item clicks and long clicks from the adapter go to MainActivity when
 * the host activity is one.
 */
package com.gardaza.mainview.xday.list.popup;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.gardaza.MainActivity;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.drawables.TimelineDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as listener both for the framework AdapterView callbacks and for the adapter's
 * ModelListner callbacks; a long click on the view itself opens the day context menu at the last
 * recorded touch point.
 */
public class DayListView extends LinearLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, ModelListAdapter.ModelListner {

	private boolean isPopup = false;
	RecyclerView recyclerView;
	/**
	 * Passed by reference to ModelListAdapter in the constructor and in notifyDataChanged, so
	 * sections are edited in place. Lookups use contains, indexOf and remove with freshly built
	 * SectionHeaderItem objects, so matching depends on SectionHeaderItem.equals.
	 */
	ArrayList<SectionHeaderItem> sectionHeaders = new ArrayList<>();

	ModelListAdapter mAdapter;
	/**
	 * setModels replaces these three lists with new instances, so a caller that kept an earlier
	 * reference still holds the old list.
	 */
	public ArrayList<BaseModel> childListTask = new ArrayList<>();
	public ArrayList<BaseModel> childListEvent = new ArrayList<>();

	public ArrayList<BaseModel> childListNotes = new ArrayList<>();
	/**
	 * Section type ids; sortHeaderOrder sorts sections by these values, so weather comes before
	 * events, events before tasks and tasks before notes.
	 */
	private final int TYPE_WEATHER = 0;
	private final int TYPE_EVENT = 1;
	private final int TYPE_TASK = 2;
	private final int TYPE_NOTE = 3;
	private final int TYPE_TRIP = 4;

	Activity mParent;
	HeaderView mHeaderView;

	ThemePrefs mTheme;
	BoxLines mBoxLines;
	/**
	 * Starts at 0, so the constructor's first setCurrentDay call passes its same-day check unless
	 * day 0 itself is requested.
	 */
	int mJulianDay;
	/**
	 * Captured by the setBackgroundColor override and returned by getDayColor for the day being
	 * shown.
	 */
	int mBgColor;
	/**
	 * Preference key chosen in the constructor (month, single day or multi-day); its int value
	 * selects the task date rule in setModels and updateAllModels.
	 */
	String mTaskLogicSetting;
	/**
	 * All-day strip mode: there is no header view, the base font is 16, only instances drawn as
	 * all day are kept, and an overflow icon is drawn.
	 */
	boolean mAllDay;
	boolean mShowWeather;
	boolean mShowWeekNumber;
	int mDayIndexInView;
	Point mLastCoordinates; // last touch point, used to place the day context menu
	/**
	 * Created in the constructor, so its messages run on the looper of the constructing thread,
	 * where the adapter may be touched.
	 */
	Handler mHandler;
	/**
	 * Only created in all-day mode; dispatchDraw reads it only in that mode.
	 */
	Drawable mMore;
	int mMoreSize;

	private static final int MSG_UPDATE_FLOAT_MODEL = 1;

	private class DayListMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Does the same re-sort and refresh as setFloatModel, but posted through the handler.
			if (msg.what == MSG_UPDATE_FLOAT_MODEL) {
				sortData();
				mAdapter.notifyDataSetChanged();
			} else {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Day header stacked vertically: a label, then either a timeline strip (not a popup, and the
	 * xdayTimeBar preference on) or a close button, then a divider.
	 */
	class HeaderView extends LinearLayout {
		TextView mLabel;
		ImageView mTimeline;
		TimelineDrawable mTimelineDrawable;
		ImageButton closeBtn;
		View divider;
		private final boolean popUp;

		public HeaderView(Context context, boolean popUp, float sizeFactor) {
			super(context);
			this.popUp = popUp;
			setOrientation(VERTICAL);
			// Text colour is derived from the header background so the label stays readable on
			// that background.
			int textColor = Utils.getContrastColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
			// Text view
			mLabel = new TextView(context);
			mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFactor * DayListView.FONT_SIZE_HEADER_DEFAULT);
			mLabel.setTextColor(textColor);
			mLabel.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
			mLabel.setGravity(Gravity.CENTER);
			mLabel.setSingleLine();
			mLabel.setLayoutParams(Utils.fillLineLayout());
			// Padding follows the header font. For example, with sizeFactor 1.0 it is Utils.scale
			// of 18 minus 10 pixels on every side.
			int pad = Utils.scale(context, sizeFactor * DayListView.FONT_SIZE_HEADER_DEFAULT) - 10;
			mLabel.setPadding(pad, pad, pad, pad);
			addView(mLabel);

			if (!popUp && Prefs.getInstance(getContext()).getBoolean("xdayTimeBar")) {
				// Timeline view
				mTimeline = new ImageView(context);
				mTimeline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.scale(context, 10.0f * sizeFactor)));
				addView(mTimeline);
				mTimelineDrawable = new TimelineDrawable(context);
				mTimeline.setImageDrawable(mTimelineDrawable);
			} else {
				closeBtn = new ImageButton(getContext());
				closeBtn.setImageResource(R.drawable.ic_arrow_up);
				closeBtn.setRotation(180);
				// getHeight() is still zero during construction; onLayout gives the button its
				// real square bounds afterwards.
				closeBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getHeight()));
				TypedValue outValue = new TypedValue();
				// Resolves the theme's selectableItemBackground so the button shows the standard
				// pressed feedback.
				getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
				closeBtn.setColorFilter(textColor);
				closeBtn.setBackgroundResource(outValue.resourceId);
				addView(closeBtn);
			}
			// Add a horizontal divider
			divider = new View(context);
			divider.setLayoutParams(Utils.fillLineLayout());
			divider.setBackgroundColor(textColor);
			divider.setAlpha(0.5f);
			addView(divider);
		}

		/**
		 * In popup mode the passed colours are ignored and the label keeps the header background
		 * with its contrast text colour.
		 */
		public void configureDay(String dayString, int color, int backgroundColor) {

			mLabel.setText(dayString);

			if (!popUp) {
				mLabel.setBackgroundColor(backgroundColor);
				mLabel.setTextColor(color);
			} else {
				mLabel.setTextColor(Utils.getContrastColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG)));
				mLabel.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_NH_BG));
			}
		}

		/**
		 * Only has an effect when the timeline strip was created; otherwise both fields are null
		 * and nothing happens.
		 */
		public void setModels(ArrayList<BaseModel> models) {
			if (mTimelineDrawable != null) mTimelineDrawable.setModels(mJulianDay, models);
			if (mTimeline != null) mTimeline.invalidate();
		}

		/**
		 * After the normal vertical layout, the close button is forced into a square at the right
		 * edge as tall as the header, and the divider into a 3-pixel strip along the top.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (closeBtn != null) {
				closeBtn.layout(getWidth() - getHeight(), 0, getWidth(), getHeight());
			}
			if (divider != null) {
				divider.layout(0, 0, getWidth(), 3);
			}
		}

	}

	/**
	 * Base font sizes scaled by the day-count factor; getListFontSizeForDays uses the same values.
	 */
	public static int FONT_SIZE_REGULAR_DEFAULT = 20;
	public static int FONT_SIZE_TABLET_DEFAULT = 22;
	public static int FONT_SIZE_HEADER_DEFAULT = 18;

	/**
	 * The font factor shrinks linearly with the number of days. For a list on a phone with numDays
	 * 4, it is 0.8 + 3 × 0.2 / 6 = 0.9, giving 20 × 0.9 = 18 before prefs.applySize adjusts it.
	 */
	public DayListView(Activity parent, int julianDay, int dayIndexInView, int numDays, boolean allDay, boolean month, boolean popup) {
		super(parent);
		mParent = parent;
		setOrientation(VERTICAL);
		mHandler = new DayListMessageHandler();
		// Month views, single-day views and multi-day views each read their own task logic
		// setting.
		mTaskLogicSetting = month ? "taskLogicMonth" : ((numDays == 1) ? "taskLogic1Day" : "taskLogicMultiday");
		mTheme = ThemePrefs.getInstance(parent);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));

		float baseFontSize;
		float baseFontFactor;
		mAllDay = allDay;
		if (mAllDay) {
			baseFontSize = 16.0f;
		} else {
			baseFontSize = Utils.isTablet(parent) ? FONT_SIZE_TABLET_DEFAULT : FONT_SIZE_REGULAR_DEFAULT;
		}
		if (mAllDay) {
			// All-day factor runs from 0.75 at seven days to 1.0 at one day; for example, numDays
			// 3 gives 0.75 + 4 × 0.25 / 6 ≈ 0.917.
			baseFontFactor = 0.75f + (7 - numDays) * 0.25f / 6.0f;
		} else {
			baseFontFactor = 0.8f + (7 - numDays) * 0.2f / 6.0f;
		}
		float fontSize = baseFontFactor * baseFontSize;
		Prefs prefs = Prefs.getInstance(mParent);
		mShowWeather = false;
		// Weather visibility comes from the month preference, the day preference for up to three
		// days, or else the week preference.
		if (month) {
			mShowWeather = prefs.getBoolean("weatherShowMonth");
		} else if (numDays <= 3) {
			mShowWeather = prefs.getBoolean("weatherShowDay");
		} else {
			mShowWeather = prefs.getBoolean("weatherShowWeek");
		}
		mShowWeekNumber = month ? false : prefs.getBoolean("xdayWeekNumber");
		mDayIndexInView = dayIndexInView;
		String fontPrefKey = (mAllDay) ? "fontDayHourP" : (month ? "fontMonthP" : "fontDayListP");
		fontSize = prefs.applySize(fontPrefKey, fontSize);
		if (mAllDay) {
			// Masking with 0x80FFFFFF keeps the RGB of the text colour and cuts the alpha byte, so
			// an opaque text colour gives a half-transparent icon.
			mMore = Utils.getExactColoredIcon(parent, R.drawable.icon_more, mTheme.getColor(ThemePrefs.COLOR_TEXT) & 0x80FFFFFF);
			mMoreSize = (int) (Utils.scale(parent, fontSize) * 0.75f);
		}
		recyclerView = new RecyclerView(parent);

		// The adapter gets the shared sectionHeaders list. Rows are single line in all-day mode,
		// or in seven-day views when xday7SingleLine is set.
		ModelListAdapter adapter = new ModelListAdapter(sectionHeaders, this, this, numDays, fontSize,
				mAllDay, mAllDay || (prefs.getBoolean("xday7SingleLine") && numDays == 7), popup);

		mAdapter = adapter;
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutParams(Utils.fillLineLayout());
		addView(recyclerView);


		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);

		// The header is inserted at index 0 so it sits above the list. It is always built with
		// popUp true, so it shows the close button and uses its own fixed colours.
		if (!mAllDay) {
			mHeaderView = new HeaderView(parent, true, baseFontFactor);
			addView(mHeaderView, 0);
		}
		mBoxLines = new BoxLines(mParent);
		recyclerView.setPadding(0, 0, 0, 0);
		recyclerView.setFadingEdgeLength(0);
		// Must come after mAdapter and mHeaderView exist, because setCurrentDay calls
		// mAdapter.setDay and configures the header.
		setCurrentDay(julianDay);
		// Clears the will-not-draw flag so this layout is drawn as a view with its own content.
		setWillNotDraw(false);
		setOnLongClickListener(this);
	}

	public RecyclerView getListView() {
		return recyclerView;
	}

	public int getCurrentDay() {
		return mJulianDay;
	}

	public BoxLines getBoxLines() {
		return mBoxLines;
	}

	/**
	 * Same formula as the constructor's non-all-day path, without the user size preference. For
	 * example, a tablet with one day gives 22 × 1.0 = 22.
	 */
	public static float getListFontSizeForDays(Context context, int numDays) {
		return (Utils.isTablet(context) ? FONT_SIZE_TABLET_DEFAULT : FONT_SIZE_REGULAR_DEFAULT) * (0.8f + (7 - numDays) * 0.2f / 6.0f);
	}

	/**
	 * Re-sends the current sections to the adapter without re-filtering or re-sorting.
	 */
	public void refreshDisplay() {
		mAdapter.notifyDataChanged(sectionHeaders);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Records every touch position before children see it; onLongClick uses it to place the
		// day context menu. Calling super leaves interception unchanged.
		mLastCoordinates = new Point((int) event.getX(), (int) event.getY());
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Only the shown day gets the day-specific colour; any other day gets the theme's main
	 * background.
	 */
	public int getDayColor(int julianDay) {
		if (julianDay == mJulianDay) return mBgColor;
		else return mTheme.getColor(ThemePrefs.COLOR_BG_MAIN);
	}

	public boolean isMarked(BaseModel model) {
		if (mParent instanceof MainActivity) return ((MainActivity) mParent).isMultiselected(model);
		return false;
	}

	/**
	 * Overridden so the last background colour can be read back through mBgColor.
	 */
	@Override
	public void setBackgroundColor(int color) {
		mBgColor = color;
		super.setBackgroundColor(color);
	}

	/**
	 * Framework item clicks are ignored; adapter clicks arrive through onItemClick(int, Object,
	 * View).
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!(mParent instanceof MainActivity)) return false;
		return ActionMenu.showMainViewContextMenu((MainActivity) mParent, view, null);
	}


	/**
	 * Tasks are matched by unique id, and the first match is removed before returning at once.
	 * Other models are removed by equals from all three lists, and then any section whose list
	 * became empty is dropped.
	 */
	public void removeItem(BaseModel mModel) {
		Log.e("mModel", "" + mModel);
		if (mModel instanceof ModelTask) {
			Iterator<BaseModel> iterator = childListTask.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getUniqueId().equals(mModel.getUniqueId())) {
					iterator.remove();
					return;
				}
			}
		}
		childListTask.remove(mModel);
		childListNotes.remove(mModel);
		childListEvent.remove(mModel);

		// Builds an empty header of the same type and title so remove can match the stored one
		// through equals.
		if (childListEvent.size() == 0) {
			sectionHeaders.remove(getSections(childListEvent, R.string.label_event, TYPE_EVENT));
		}

		if (childListTask.size() == 0) {
			sectionHeaders.remove(getSections(childListTask, R.string.label_task, TYPE_TASK));
		}
		if (childListNotes.size() == 0) {
			sectionHeaders.remove(getSections(childListNotes, R.string.label_notes, TYPE_NOTE));
		}


	}

	/**
	 * Long clicks on adapter rows open the popup context menu for the pressed object, but only
	 * when hosted by MainActivity.
	 */
	@Override
	public boolean onItemLongClick(int posision, Object object, View view) {

		if (!(mParent instanceof MainActivity)) return false;
		return ActionMenu.showPopupContextMenu((MainActivity) mParent, view, object);
	}

	/**
	 * Re-sorts all three lists and refreshes the adapter; the model argument is not read here.
	 */
	public void setFloatModel(BaseModel model) {
		sortData();
		mAdapter.notifyDataSetChanged();
	}

	public void updateModels(ArrayList<BaseModel> mModels) {
		setModels(mModels, getCurrentDay());
	}

	/**
	 * Each model goes into the list for its kind only when it belongs to mJulianDay. totalDays
	 * equal to 1 turns on the every-day task options.
	 */
	public void setModels(ArrayList<BaseModel> mModels, int totalDays) {

		GardaZaLog.logError("models", "=> " + mModels.size());

		for (BaseModel model : mModels) {
			GardaZaLog.logError("mod", model.getCompareTitle() + "");
		}

		// Fresh lists, so models from an earlier call never carry over.
		childListTask = new ArrayList<BaseModel>();
		childListEvent = new ArrayList<BaseModel>();
		childListNotes = new ArrayList<>();

		Prefs prefs = Prefs.getInstance(getContext());
		int calTaskType = prefs.getInt("calendarTasks");
		// calendarTasks equal to 1 hides tasks that are not drawn as all day, but only in all-day
		// mode.
		boolean todayHideNonAllDay = (calTaskType == 1);
		int calendarTaskLogic = prefs.getInt(mTaskLogicSetting);
		// When set, or for all-day instances, the stored startDay and endDay are compared;
		// otherwise the days are computed from the absolute start and end millis.
		boolean everything = prefs.getBoolean("calendarLocalTimezone");
		boolean todayUndated = false;
		boolean todayOverdue = false;
		boolean todayStarred = false;
		int todaysDay = 0;
		for (BaseModel model : mModels) {
			if (model instanceof ModelInstance) {
				ModelInstance instance = (ModelInstance) model;
				if (everything || instance.drawAsAllDay()) {
					if (instance.startDay > mJulianDay || instance.endDay < mJulianDay) continue;
				} else {
					int startDay = UtilsDate.getJulianDay(instance.getStartAbsoluteMillis());
					if (mJulianDay < startDay) continue;
					int endDay = UtilsDate.getJulianDay(instance.getEndAbsoluteMillis());
					if (mJulianDay > endDay) continue;
				}
				// In all-day mode only instances drawn as all day are kept; the regular list keeps
				// every instance that overlaps the day.
				if (!mAllDay || instance.drawAsAllDay()) {
					childListEvent.add(instance);
				}
			} else if (model instanceof ModelNote) {
				ModelNote note = (ModelNote) model;
				// A note appears only on the exact day it is pinned to.
				if (note.getPinDay() == mJulianDay) {
					childListNotes.add(note);
				}
			} else if (model instanceof ModelTask) {
				ModelTask task = (ModelTask) model;

				if (mAllDay && todayHideNonAllDay && !task.drawAsAllDay()) continue;

				// A task completed on this day is always shown (the else branch); the date rules
				// apply to all other tasks.
				if (task.mCompletedDay != mJulianDay) {
					// todaysDay 0 means today has not been looked up yet, so today and the task
					// preferences are read once per call, on the first task that needs them.
					if (todaysDay == 0) {
						todaysDay = UtilsDate.getTodayJulianDay();
						if (todaysDay == mJulianDay) {
							todayUndated = prefs.getBoolean("taskUndatedToday");
							todayOverdue = prefs.getBoolean("taskOverdueToday");
							todayStarred = prefs.getBoolean("taskStarredToday");
						}
						// For single-day views, each every-day option is ORed in, so starred,
						// undated or overdue tasks can show on any day, not just today.
						if (totalDays == 1) {
							todayUndated |= prefs.getBoolean("taskUndated1DayEveryday");
							todayOverdue |= prefs.getBoolean("taskOverdue1DayEveryday");
							todayStarred |= prefs.getBoolean("taskStarred1DayEveryday");
						}
					}
					// Tasks include some days...
					if ((todayStarred && task.isStarred()) || (todayUndated && task.isUndated()) || (todayOverdue && task.isOverdue(mJulianDay))
							|| !((calendarTaskLogic == 0 ? ((task.mStartDay > mJulianDay) || (task.mEndDay != 0 && task.mEndDay < mJulianDay)) : task.mEndDay != mJulianDay)
							|| (task.mStartDay == 0 && task.mEndDay != mJulianDay && task.mType == 0) || (task.mEndDay == 0 && task.mStartDay > mJulianDay && task.mType == 0))) {
						// The task is added when a starred, undated or overdue flag matches, or
						// when no date rule excludes it. With logic 0 and day 105: start 100 and
						// end 0 passes, but start 110 is excluded. Another logic value keeps only
						// tasks whose end day is 105. Type 0 tasks are also excluded when they
						// have no start and end elsewhere, or no end and a later start.
						childListTask.add(task);
					}
				} else {
					childListTask.add(task);
				}
			}
		}
		// Sorting happens before sections are built, because groupByParent only attaches a subtask
		// to a parent that comes earlier in its list.
		sortData();
		// A new empty weather header is built and used to remove any stored one, so the weather
		// section is rebuilt from scratch on every call.
		SectionHeaderItem weatherHeader = new SectionHeaderItem(new ArrayList<GroupModel>(), R.string.label_settings_weather, TYPE_WEATHER);
		sectionHeaders.remove(weatherHeader);
		if (mShowWeather) {
			Weather.DayInfo dayInfo = Weather.getInstance(getContext()).getDayInfo(mJulianDay);
			if (dayInfo != null) {
				// The weather section holds a single group with the day's forecast and appears
				// only when Weather has data for the day.
				weatherHeader.getChildItems().add(new GroupModel(new ModelWeather(mJulianDay, dayInfo), new ArrayList<>()));
				sectionHeaders.add(weatherHeader);
			}
		}

		mAdapter.notifyDataSetChanged();

		// The header gets events, tasks and notes combined, for its timeline.
		if (mHeaderView != null) {
			ArrayList<BaseModel> headerModels = new ArrayList<BaseModel>();
			headerModels.addAll(childListEvent);
			headerModels.addAll(childListTask);
			headerModels.addAll(childListNotes);
			mHeaderView.setModels(headerModels);
		}
		invalidate();
		// Rebuilds the event, task and note sections from the freshly sorted lists and restores
		// the type order.
		updateSecions();
		for (BaseModel model : childListTask) {

			Log.e("model tasks", "=> " + model.getCompareTitle());
		}
		mAdapter.notifyDataChanged(sectionHeaders);

	}

	/**
	 * Wraps the grouped models in a header whose title and type identify the section.
	 */
	private SectionHeaderItem getSections(ArrayList<BaseModel> modelsData, int title, int unique) {
		List<GroupModel> data = groupByParent(modelsData);
		return new SectionHeaderItem(data, title, unique);

	}

	/**
	 * Top-level tasks, instances and notes each become a group, and top-level tasks take their
	 * expanded state from the adapter's static mExpandedParents. A subtask is added to a group
	 * already built with its parent's id, so a subtask whose parent is absent or comes later gets
	 * no group.
	 */
	private List<GroupModel> groupByParent(ArrayList<BaseModel> ungroupedData) {
		ArrayList<GroupModel> groups = new ArrayList<>();
		for (BaseModel tk : ungroupedData) {
			if (tk instanceof ModelTask) {
				if (((ModelTask) tk).mParentId == 0) {
					GardaZaLog.logError("executing", "1");
					GroupModel groupModel = new GroupModel(tk, new ArrayList<>());
					groupModel.setExpanded(ModelListAdapter.mExpandedParents.contains(tk.mId));
					groups.add(groupModel);
				} else if (((ModelTask) tk).mParentId != 0) {
					GardaZaLog.logError("executing", "2 parentId " + ((ModelTask) tk).mParentId + " " + ((ModelTask) tk).getTitle());

					for (GroupModel groupModel : groups) {
						if (groupModel.getItem().mId == ((ModelTask) tk).mParentId) {
							// Guards against a group whose child list was set to null elsewhere.
							if (groupModel.getChildrens() == null) {
								groupModel.setChildrens(new ArrayList<>());
							}
							groupModel.getChildrens().add(tk);
						}
					}

				}
			} else if (tk instanceof ModelInstance) {

				GroupModel groupModel = new GroupModel(tk, new ArrayList<>());
				groups.add(groupModel);

			} else if (tk instanceof ModelNote) {
				GroupModel groupModel = new GroupModel(tk, new ArrayList<>());
				groups.add(groupModel);
			}
		}
		return groups;
	}

	/**
	 * Appends events, then tasks, then notes to the caller's list without clearing it first.
	 */
	public void getModels(ArrayList<BaseModel> models) {
		models.addAll(childListEvent);
		models.addAll(childListTask);
		models.addAll(childListNotes);
	}

	/**
	 * Replaces a matching entry in place, found by equals, without re-sorting or changing
	 * membership; weather models and unmatched models are left as they are. The adapter is still
	 * notified.
	 */
	public void updateModel(BaseModel model) {
		if (model instanceof ModelInstance) {
			int index = childListEvent.indexOf(model);
			if (index >= 0) childListEvent.set(index, model);
		} else if (model instanceof ModelTask) {
			int index = childListTask.indexOf(model);
			if (index >= 0) childListTask.set(index, model);
		} else if (model instanceof ModelNote) {
			int index = childListNotes.indexOf(model);
			if (index >= 0) childListNotes.set(index, model);
		} else if (model instanceof ModelWeather) {
		}
		mAdapter.notifyDataChanged(sectionHeaders);
	}

	/**
	 * Merges models into the current lists by mId instead of rebuilding them. Matching entries are
	 * replaced in place, and unmatched events and notes are appended without a day check.
	 * Unmatched tasks pass the starred, undated, overdue and logic tests from setModels, but not
	 * the extra type 0 clauses.
	 */
	public void updateAllModels(ArrayList<BaseModel> mModels, int totalDays) {

		Prefs prefs = Prefs.getInstance(getContext());
		int calTaskType = prefs.getInt("calendarTasks");
		int calendarTaskLogic = prefs.getInt(mTaskLogicSetting);
		boolean todayUndated = false;
		boolean todayOverdue = false;
		boolean todayStarred = false;
		int todaysDay = 0;
		boolean itemUpdated;
		for (BaseModel model : mModels) {
			if (model instanceof ModelInstance) {
				GardaZaLog.logError("model", "=>" + new Gson().toJson(model));
				itemUpdated = false;
				for (int i = 0; i < childListEvent.size(); i++) {
					BaseModel instance = childListEvent.get(i);
					// Every entry with the same id is replaced, not only the first one.
					if (model.mId == instance.mId) {
						childListEvent.set(i, model);
						itemUpdated = true;
					}
				}
				if (!itemUpdated) childListEvent.add(model);

			} else if (model instanceof ModelNote) {
				itemUpdated = false;
				for (int i = 0; i < childListNotes.size(); i++) {
					BaseModel instance = childListNotes.get(i);
					if (model.mId == instance.mId) {
						childListNotes.set(i, model);
						itemUpdated = true;
					}
				}
				if (!itemUpdated) childListNotes.add(model);
			} else {
				GardaZaLog.logError("model", "Task =>" + new Gson().toJson(model));
				itemUpdated = false;
				for (int i = 0; i < childListTask.size(); i++) {
					ModelTask task1 = (ModelTask) childListTask.get(i);
					ModelTask task = (ModelTask) model;
					GardaZaLog.logError("model", "id =>" + task.mId + " Adapter model " + task1.mId);

					if (task.mId == task1.mId) {
						childListTask.set(i, model);
						itemUpdated = true;
					}

				}
				if (!itemUpdated) {
					ModelTask task = (ModelTask) model;
					// The lazy one-time loading of today and the preferences works as in
					// setModels.
					if (task.mCompletedDay != mJulianDay) {
						if (todaysDay == 0) {
							todaysDay = UtilsDate.getTodayJulianDay();
							if (todaysDay == mJulianDay) {
								todayUndated = prefs.getBoolean("taskUndatedToday");
								todayOverdue = prefs.getBoolean("taskOverdueToday");
								todayStarred = prefs.getBoolean("taskStarredToday");
							}
							if (totalDays == 1) {
								todayUndated |= prefs.getBoolean("taskUndated1DayEveryday");
								todayOverdue |= prefs.getBoolean("taskOverdue1DayEveryday");
								todayStarred |= prefs.getBoolean("taskStarred1DayEveryday");
							}
						}
						// Tasks include some days...
						if ((todayStarred && task.isStarred()) || (todayUndated && task.isUndated()) || (todayOverdue && task.isOverdue(mJulianDay))
								|| !(calendarTaskLogic == 0 ? ((task.mStartDay > mJulianDay) || (task.mEndDay != 0 && task.mEndDay < mJulianDay)) : task.mEndDay != mJulianDay)) {
							childListTask.add(model);
						}
					} else {
						childListTask.add(model);
					}
				}
			}
		}
		// Re-sorts so appended models and changed parents land in the right order before sections
		// are rebuilt.
		sortData();
		updateSecions();
		mAdapter.notifyDataChanged(sectionHeaders);

	}

	/**
	 * Returns true only if at least one task has mType 0 or 1; otherwise the task section stays
	 * hidden even when tasks exist.
	 */
	private boolean hasItem(ArrayList<BaseModel> models) {
		for (BaseModel model : models) {
			if (model instanceof ModelTask) {
				ModelTask task = (ModelTask) model;
				if (task.mType == 0 || task.mType == 1) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * For each kind, an existing section of the same identity is replaced at its index, a missing
	 * one is appended, and an empty kind has its section removed.
	 */
	private void updateSecions() {


		SectionHeaderItem taskHeader = getSections(childListTask, R.string.label_task, TYPE_TASK);

		// The size check is needed because hasItem on an empty list returns false.
		if (childListTask.size() > 0 && hasItem(childListTask)) {
			if (!sectionHeaders.contains(taskHeader)) {
				sectionHeaders.add(taskHeader);
			} else {
				int index = sectionHeaders.indexOf(taskHeader);
				sectionHeaders.set(index, taskHeader);
			}
		} else {
			sectionHeaders.remove(taskHeader);
		}


		SectionHeaderItem eventHeader = getSections(childListEvent, R.string.label_event, TYPE_EVENT);
		if (childListEvent.size() > 0) {
			if (!sectionHeaders.contains(eventHeader)) {
				sectionHeaders.add(eventHeader);
			} else {
				int index = sectionHeaders.indexOf(eventHeader);
				sectionHeaders.set(index, eventHeader);
			}
		} else {
			sectionHeaders.remove(eventHeader);
		}


		SectionHeaderItem noteHeader = getSections(childListNotes, R.string.label_notes, TYPE_NOTE);
		if (childListNotes.size() > 0) {
			if (!sectionHeaders.contains(noteHeader)) {
				sectionHeaders.add(noteHeader);
			} else {
				int index = sectionHeaders.indexOf(noteHeader);
				sectionHeaders.set(index, noteHeader);
			}
		} else {
			sectionHeaders.remove(noteHeader);
		}

		// Sorting by type fixes the order as weather (0), events (1), tasks (2), notes (3),
		// however sections were added.
		sortHeaderOrder();


	}


	/**
	 * Empties the three model lists and refreshes the adapter; setCurrentDay calls it so that
	 * models from the previous day disappear.
	 */
	public void cleanup() {
		childListTask.clear();
		childListEvent.clear();
		childListNotes.clear();
		if (mAdapter != null) mAdapter.notifyDataSetChanged();
		invalidate();
	}

	@Override
	public boolean onLongClick(View view) {
		// Any open popup is dismissed first, and then the day menu opens at the last touch point
		// for this day's date in millis.
		if (mParent instanceof MainActivity) {
			((MainActivity) mParent).dismissPopup(null);
			ActionMenu.showDayContextMenu((MainActivity) mParent, this, mLastCoordinates, UtilsDate.julianDayToDate(mJulianDay));
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each list is sorted with the shared comparator and then has its subtasks moved after their
	 * parents. findMissingChilds runs between the event and task sorts.
	 */
	public void sortData() {

		Prefs prefs = Prefs.getInstance(mParent);

		Collections.sort(childListEvent, ModelComparators.eventTaskComparator(mParent));
		sortParentChild(childListEvent);
		findMissingChilds(prefs);
		Collections.sort(childListTask, ModelComparators.eventTaskComparator(mParent));


		sortParentChild(childListTask);

		Collections.sort(childListNotes, ModelComparators.eventTaskComparator(mParent));
		sortParentChild(childListNotes);
	}

	/**
	 * For each top-level task, queries the task provider for rows whose parentId equals its id,
	 * builds those into models and sorts them. An exception in one task's sort is printed and the
	 * loop goes on; any other exception is logged and ends the scan.
	 */
	private void findMissingChilds(Prefs prefs) {
		try {
			for (int i = 0; i < childListTask.size(); i++) {
				BaseModel tk2 = childListTask.get(i);
				if (tk2 instanceof ModelTask) {
					if (((ModelTask) tk2).mParentId == 0) {
						GardaZaLog.logError(" mParentId", ((ModelTask) tk2).mTitle + " " + ((ModelTask) tk2).mParentId);
						Cursor cursor = mParent.getContentResolver().query(PIContract.PITasks.CONTENT_URI, ModelTask.TASK_PROJECTION, "parentId=" + ((ModelTask) tk2).mId, null, null);
						ArrayList<BaseModel> data = new ArrayList<>();
						ModelTask.buildTasksFromCursor(data, cursor, mParent, 0, 0);
						try {
							ArrayList<TaskSortOrderInfo> sortOrder = TaskSortOrderInfo.stringToArray(prefs.getString("appTaskSortOrder1"));
							boolean importanceFirst = (prefs.getInt("taskImportance") == 1);
							int todayJulian = UtilsDate.getTodayJulianDay();
							Collections.sort(data, new Comparator<BaseModel>() {
								@Override
								public int compare(final BaseModel t1, final BaseModel t2) {
									ModelTask taskOne = (ModelTask) t1;
									ModelTask taskTwo = (ModelTask) t2;
									// Incomplete subtasks sort before completed ones, and ties
									// fall back to compareTasks with the user's sort order and
									// importance setting.
									if (taskOne.isCompleted() == taskTwo.isCompleted()) {
										return ModelComparators.compareTasks(taskOne, taskTwo, sortOrder, todayJulian, importanceFirst);
									} else {
										return taskOne.isCompleted() ? 1 : -1;
									}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("PIA3", "DayListView.findMissingChilds()", e);
		}
	}

	/**
	 * For each subtask not yet moved, finds its parent and marks it as having children, then the
	 * first later item that is not a subtask. It calls Utils.moveListItems with the subtask index
	 * and that position, or models.size() if none follows. For example, in [P id 5, Q top-level, C
	 * parent 5], C at index 2 gives a call with indexes 2 and 1.
	 */
	public void sortParentChild(ArrayList<BaseModel> models) {
		// Each subtask is moved at most once, so the loop ends. Membership uses BaseModel's equals
		// and hashCode.
		HashSet<BaseModel> parentUpdated = new HashSet<>();
		boolean itemSwapped = true;
		long parentId = 0;
		// After any move the indices have shifted, so the scan starts over; it stops after a full
		// pass with no move.
		while (itemSwapped) {
			itemSwapped = false;
			for (int i = 0; i < models.size(); i++) {
				if (itemSwapped) break;
				try {
					BaseModel tk2 = models.get(i);
					if (tk2 instanceof ModelTask && !parentUpdated.contains(tk2)) {
						if (((ModelTask) tk2).mParentId != 0) {
							parentId = ((ModelTask) tk2).mParentId;
							boolean parentFound = false;
							for (int j = 0; j < models.size(); j++) {
								BaseModel tk1 = models.get(j);
								if (tk1 instanceof ModelTask && ((ModelTask) tk1).mId == parentId) {
									parentFound = true;
									((ModelTask) tk1).setHasChildren(true);
								} else if (parentFound && (!(tk1 instanceof ModelTask) || ((ModelTask) tk1).mParentId == 0)) {
									Utils.moveListItems(models, i, j);
									parentUpdated.add(tk2);
									itemSwapped = true;
									parentFound = false;
									break;
								}
							}
							// The parent was found but no top-level item follows it, so the
							// subtask goes to the end of the list.
							if (parentFound) {
								Utils.moveListItems(models, i, models.size());
								parentUpdated.add(tk2);
								itemSwapped = true;
							}
						}
					}
				} catch (Exception e) {
					// An error on one item is logged and the scan goes on with the next index.
					PI.log(e);
				}
			}
		}
	}

	/**
	 * Collections.sort is stable, so sections of the same type keep their relative order.
	 */
	public void sortHeaderOrder() {
		if (sectionHeaders != null) {
			Collections.sort(sectionHeaders, new Comparator<SectionHeaderItem>() {
				@Override
				public int compare(SectionHeaderItem lhs, SectionHeaderItem rhs) {
					return Integer.compare(lhs.getType(), rhs.getType());
				}
			});
		}


	}

	/**
	 * Calls for the same day return early; otherwise the colours, adapter day and header are
	 * updated, and the models are cleared until new ones are set.
	 */
	public void setCurrentDay(int julianDay) {
		if (julianDay == mJulianDay) return;
		mJulianDay = julianDay;
		int tripColor = 0;
		if (Prefs.getInstance(getContext()).getBoolean("tripShadeCalendar")) {
			// find a trip for this day, if exists and use it for background
			ArrayList<BaseModel> trips = TravelAssist.getTrips(getContext());
			for (BaseModel b : trips) {
				ModelInstance trip = (ModelInstance) b;
				// When trips overlap the day, the last matching trip in the list decides the
				// colour.
				if ((trip.startDay <= mJulianDay) && (trip.endDay >= mJulianDay)) {
					tripColor = trip.getColor();
				}
			}
		}
		int color = 0;
		int textColor = 0;
		// Today's colours take precedence; after that, non-working weekdays get the holiday
		// colours. A trip colour replaces only the background, never the header text colour.
		int todayJulian = UtilsDate.getJulianDay(System.currentTimeMillis());
		if (mJulianDay == todayJulian) {
			color = (tripColor != 0) ? tripColor : mTheme.getColor(ThemePrefs.COLOR_BG_TODAY);
			textColor = mTheme.getColor(ThemePrefs.COLOR_HEADER_TODAY);
		} else {
			int day = UtilsDate.julianDayToWeekday(mJulianDay);
			if (!UtilsDate.isWorking(getContext(), day)) {
				color = (tripColor != 0) ? tripColor : mTheme.getColor(ThemePrefs.COLOR_BG_HOLIDAY);
				textColor = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
			} else {
				color = (tripColor != 0) ? tripColor : mTheme.getColor(ThemePrefs.COLOR_BG_MAIN);
				textColor = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
			}
		}
		setBackgroundColor(color);
		mAdapter.setDay(mJulianDay);
		cleanup();
		if (!mAllDay && mHeaderView != null) {
			String weekText = "";
			if (mShowWeekNumber) {
				// The week label appears on Sundays and on the first day column, so each visible
				// week is labelled once.
				if (UtilsDate.julianDayToWeekday(mJulianDay) == Calendar.SUNDAY || mDayIndexInView == 0) {
					weekText = String.format(mParent.getString(R.string.label_week_short), UtilsDate.julianDayToWeekNumber(mJulianDay)) + " ";
				}
			}
			long millis = UtilsDate.julianDayToDate(mJulianDay);
			Date dt = new Date();
			dt.setTime(millis);
			// Uses the default locale for the abbreviated weekday and month names, followed by a
			// two-digit day.
			SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd");
			String dayHeader = format.format(dt);
			dayHeader = " " + dayHeader;
			// The header colour is used as the label background and its contrast colour as the
			// text, although a popup header ignores both.
			mHeaderView.configureDay(dayHeader, Utils.getContrastColor(textColor), textColor);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// BoxLines is given the new size before it is next drawn.
		mBoxLines.init(w, h);
	}

	/**
	 * Children are drawn first, so the overflow icon and box lines appear on top. The icon is
	 * shown in all-day mode when the children's measured heights add up to at least the view
	 * height. With mMoreSize 30 and height 100, it spans h-45 to h-15; when the height is 60 or
	 * less, it is placed at the bottom edge.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		if (mAllDay) {
			int sumHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				sumHeight += child.getMeasuredHeight();
			}
			if (sumHeight >= getMeasuredHeight()) {
				if (getMeasuredHeight() > mMoreSize * 2) {
					mMore.setBounds(w - mMoreSize, h - (int) (mMoreSize * 1.5), w, h - (int) (mMoreSize * 0.5));
				} else {
					mMore.setBounds(w - mMoreSize, h - mMoreSize, w, h);
				}
				mMore.draw(canvas);
			}
		}
		mBoxLines.draw(canvas);
	}


	/**
	 * The header exists only outside all-day mode, so this must not be called on an all-day view.
	 */
	public void setCloseListener(OnClickListener clickListener) {
		onClickListener = clickListener;
		if (mHeaderView.closeBtn != null) {
			mHeaderView.closeBtn.setOnClickListener(onClickListener);
		}
	}

	/**
	 * Group rows open their item, and plain model rows open themselves; nothing happens outside
	 * MainActivity.
	 */
	@Override
	public void onItemClick(int posision, Object object, View view) {

		if (mParent instanceof MainActivity) {
			if (object instanceof GroupModel) {
				((MainActivity) mParent).openModel(((GroupModel) object).getItem(), view);
			} else if (object instanceof BaseModel) {
				((MainActivity) mParent).openModel((BaseModel) object, view);
			}
		}
	}

	/**
	 * Kept so the close button listener set through setCloseListener stays referenced.
	 */
	private OnClickListener onClickListener;


	public void setPopup(boolean isPopup) {
		this.isPopup = isPopup;
	}
}
