/*
 * Draws one week row of a month calendar grid as a custom Android view, or, after initHeaderMode,
 * the strip of weekday names above the grid. The caller must call init (or initHeaderMode) first,
 * because it sets the row height, the Julian day of column 0, the seven day Times and the layered
 * background colours. initModels then fills the per-day item lists, which must happen after init
 * because it maps days using mFirstJulianDay. onSizeChanged cuts the width into seven column
 * rects, and onDraw, getDatePoint and the hit-test methods all rely on those rects. onDraw paints
 * the backgrounds, the items (multi-day ones as bars across columns), the day numbers, the weather
 * icons, the grid lines and the month boundaries.
 */
package com.gardaza.mainview.month;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.DaysAssist;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.TravelAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;
import com.gardaza.shared.Weather;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * One row of the month grid; every column-indexed array below has DAYS_IN_WEEK entries, and index
 * 0 is the user's first day of the week.
 */
public class MonthWeekView extends View implements MonthListViewItem {

	public static final String TAG_STRING = "com.gardaza.mainview.month.MonthWeekView";

	public static final int DAYS_IN_WEEK = 7;

	/**
	 * Prefixed to the title of a task that is not completed.
	 */
	private static final String msTask = "\u25a1";  // White Box
	/**
	 * Prefixed to the title of a completed task.
	 */
	private static final String msTaskCompleted = "\u2713";  // Check
	/**
	 * Prefixed to the title of a note.
	 */
	private static final String msNote = new String(new char[] { (char)0xB7 });  // Center dot

	MonthListAdapter mAdapter;
	Prefs mPrefs;
	ThemePrefs mTheme;
	int mFirstDayOfWeek;
	/**
	 * Corner radius, in raw pixels and not scaled by density, used for the rounded multi-day item
	 * bars.
	 */
	int RADIUS = 18;
	/**
	 * isMulti formats millis with this pattern and parses them back, which truncates them to local
	 * midnight.
	 */
	private String DATE_FORMAT = "dd/MM/yyyy";
	boolean mOverdueBg;
	int mOverdueColor;
	/**
	 * Zero hides item start times. Any other value prefixes them, and the comparison with 1 is
	 * passed as the boolean flag to minutesToTimeString.
	 */
	int mShowTime;
	boolean mShowWeekNumber;
	int mColorSeparators;
	int mColorText;
	int mColorMonthHeader;
	int mColorNhBg;
	int mColorNhText;
	int mColorNhSeparators;
	private String[] mWeekdays;
	boolean mIs24;
	int mHeight;
	float TEXT_SIZE;
	float MINI_TEXT_SIZE;
	int WEEK_NUMBER_WIDTH;
	boolean mAlwaysHighlighted;
	int GRID_STROKE_WIDTH;
	/**
	 * Preview mode read from the preferences; value 4 draws only the item icons, with no bars, no
	 * titles and no clipping.
	 */
	int viewMode = 0;
	boolean mShowWeather;
	SparseArray<Drawable> mWeatherIcons;
	float mWeatherSizeScale;

	private boolean isShaded;

	int START_TIME_THRESHOLD;
	int END_TIME_THRESHOLD;

	boolean mHeaderMode;
	int mHighlightedMonth;
	/**
	 * Column of the selected date, or -1 when that date is not in this week.
	 */
	int mSelectedDateIndex;
	/**
	 * Column holding today, or -1 when today is outside this week.
	 */
	int mTodayIndex;
	private Time[] mDayTimes;
	private Rect[] mDayRects;
	private String[] mDayLabels;
	private DaysColor[] mDayColors;
	private int[] mDayLabelWidths;
	/**
	 * mSwipedFrom and mSwipedTo are the column range of a drag selection, ordered so that from is
	 * at most to, and both are -1 when nothing is selected.
	 */
	int mSwipedFrom;
	int mSwipedTo;
	Paint mTextPaint;
	Paint mMiniTextPaint;
	Paint mDrawPaint;
	Rect mHeaderRect;
	/**
	 * Julian day of column 0, so column i shows Julian day mFirstJulianDay + i.
	 */
	int mFirstJulianDay;
	/**
	 * Reused for every item to build its drawn text, and cleared before each item.
	 */
	SpannableStringBuilder mBuffer;

	/**
	 * These are static, so every row shares them. Each is set for a bar before its corners are
	 * chosen.
	 */
	static boolean isNew = true;
	static boolean hasNext = false;

	/**
	 * Items shown per column. An entry is null until initModels reaches that column, and onDraw
	 * then draws nothing there and stops a bar from extending into it.
	 */
	private ArrayList<BaseModel> mDayEvents[];

	/**
	 * Per column, the row slots already taken by bars that began in an earlier column; onDraw
	 * rebuilds these on every draw.
	 */
	private ArrayList<Integer> mBusyPositions[];
	/**
	 * Scratch rect reused for each item's bar.
	 */
	Rect mEventRect;

	/**
	 * Reads every preference and theme colour once, at construction. Changing them later has no
	 * effect on an existing view. Text sizes start at 14 and 9 on phones, or 16 and 12 on tablets,
	 * and are then adjusted by the fontMonthGridP size preference.
	 */
	public MonthWeekView(Context context, MonthListAdapter adapter)
	{
		super(context);
		mAdapter = adapter;

		mIs24 = DateFormat.is24HourFormat(context);
		mBuffer = new SpannableStringBuilder();

		// Load the display preferences
		mPrefs = Prefs.getInstance(context);
		mTheme = ThemePrefs.getInstance(context);
		mShowTime = mPrefs.getInt("MonthGridShowTime1");
		mShowWeekNumber = mPrefs.getBoolean("MonthGridShowWeekNumber");
		viewMode = mPrefs.getInt("MonthGridPreviewMode");
		ThemePrefs theme = ThemePrefs.getInstance(context);
		mColorNhBg = theme.getColor(ThemePrefs.COLOR_NH_BG);
		mColorNhText = theme.getColor(ThemePrefs.COLOR_NH_TEXT);
		mColorNhSeparators = theme.getColor(ThemePrefs.COLOR_NH_SEPARATORS);
		mColorSeparators = theme.getColor(ThemePrefs.COLOR_SEPARATORS);
		mColorText = theme.getColor(ThemePrefs.COLOR_TEXT);
		mColorMonthHeader = theme.getColor(ThemePrefs.COLOR_ICONS);
		// When OverdueColor is 0, overdue tasks get a background fill in the overdue background
		// colour; otherwise their text is drawn in the overdue text colour.
		mOverdueBg = mPrefs.getInt("OverdueColor") == 0;
		mOverdueColor = theme.getColor(mOverdueBg ? ThemePrefs.COLOR_BG_OVERDUE : ThemePrefs.COLOR_TEXT_OVERDUE);
		// With month shading turned off, every day is treated as being in the highlighted month,
		// so nothing is dimmed.
		mAlwaysHighlighted = !mPrefs.getBoolean("monthShading");

		float scaledTextSize = Utils.isTablet(context) ? 16f : 14f;
		float scaledMiniTextSize = Utils.isTablet(context) ? 12f : 9f;
		TEXT_SIZE = Utils.scaleFontFloat(context, scaledTextSize);
		MINI_TEXT_SIZE = Utils.scaleFontFloat(context, scaledMiniTextSize);

		TEXT_SIZE = mPrefs.applySize("fontMonthGridP", TEXT_SIZE);
		MINI_TEXT_SIZE = mPrefs.applySize("fontMonthGridP", MINI_TEXT_SIZE);
		isShaded = Prefs.getInstance(getContext()).getBoolean("tripShadeCalendar");

		mShowWeather = mPrefs.getBoolean("weatherShowMonth");
		if (mShowWeather) {
			Collection<Integer> icons = Weather.getIcons();
			mWeatherIcons = new SparseArray<Drawable>();
			Resources res = context.getResources();
			// Weather icons are drawn at this fraction of their intrinsic size, starting from 0.6
			// and adjusted by the same font preference.
			mWeatherSizeScale = mPrefs.applySize("fontMonthGridP", 0.6f);
			// Icons are keyed by resource id and tinted with the text colour. onDraw only draws
			// ids that are present in this map.
			for (Integer i : icons) {
				mWeatherIcons.put(i, new FilteredDrawable(res.getDrawable(i), mColorText));
			}
		}

		WEEK_NUMBER_WIDTH = Utils.scale(context, 20f);
		GRID_STROKE_WIDTH = Utils.scale(context, 2f);
		START_TIME_THRESHOLD = Utils.scale(context, 70f);
		END_TIME_THRESHOLD = Utils.scale(context, 200f);

		mHeaderMode = false;
		mSwipedFrom = -1;
		mSwipedTo = -1;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(TEXT_SIZE);

		mMiniTextPaint = new Paint();
		mMiniTextPaint.setAntiAlias(true);
		mMiniTextPaint.setTextSize(MINI_TEXT_SIZE);
		mMiniTextPaint.setTextAlign(Paint.Align.LEFT);

		mDrawPaint = new Paint();
		mDrawPaint.setStyle(Paint.Style.FILL);

		mFirstDayOfWeek = UtilsDate.getFirstDayOfWeek(context);

		mDayRects = new Rect[DAYS_IN_WEEK];
		mDayTimes = new Time[DAYS_IN_WEEK];
		mDayLabels = new String[DAYS_IN_WEEK];
		mDayLabelWidths = new int[DAYS_IN_WEEK];
		mDayColors = new DaysColor[DAYS_IN_WEEK];
		mDayEvents = new ArrayList[DAYS_IN_WEEK];
		mBusyPositions = new ArrayList[DAYS_IN_WEEK];
		// The busy lists are allocated once and only cleared later. The event lists, by contrast,
		// stay null until initModels fills them.
		for (int i = 0; i < DAYS_IN_WEEK; i++)
			mBusyPositions[i] = new ArrayList<Integer>();

		mHeaderRect = new Rect();
		mHeaderRect.top = Utils.scale(context, -2f);
		mHeaderRect.bottom = (int) (mTextPaint.getTextSize() * 1.1f);

		mEventRect = new Rect();
	}
	
	/**
	 * Returns -1 when this week does not contain today.
	 */
	@Override
	public int getTodayIndex()
	{
		return mTodayIndex;
	}

	/**
	 * Returns this row only while it contains today, which lets a caller search the rows for the
	 * current week.
	 */
	@Override
	public MonthWeekView getTodayWeek()
	{
		if (mTodayIndex != -1)
			return this;
		else
			return null;
	}

	/**
	 * Switches the view to the weekday-name header. Its height is 1.3 times the text size, and the
	 * labels are rotated so that column 0 is the first day of the week. For example, with a first
	 * day of 1, the indices run from 1 to 7, and 7 % 7 = 0 puts WEEKDAY_3[0] in the last column.
	 * init is not needed in this mode.
	 */
	public void initHeaderMode()
	{
		mHeaderMode = true;
		mHeight = (int) (TEXT_SIZE * 1.3f);
		mWeekdays = new String[mDayRects.length];
		for (int i = mFirstDayOfWeek; i < mFirstDayOfWeek + 7; i++)
			mWeekdays[i - mFirstDayOfWeek] = UtilsDate.WEEKDAY_3[i % 7];
	}

	/**
	 * Rebuilds all per-week state. The first day comes from weeksSinceFirstDay and is then moved
	 * back to the first day of the week. Background colours are layered in a fixed order, each
	 * layer overriding the one before: base colour, trips, DaysAssist days, then the selected
	 * date. initModels must run after this, because this method resets every column's item list to
	 * null.
	 */
	@Override
	public void init(int weeksSinceFirstDay, int height, int selectedJulianDay, int highlightedMonth)
	{
		mSwipedFrom = -1;
		mSwipedTo = -1;

		mHeight = height;
		mFirstJulianDay = UtilsDate.getJulianMondayFromWeeksSinceFirstDay(weeksSinceFirstDay);

		Time time = new Time();
		UtilsDate.jdToTime(mFirstJulianDay, time);
		// Moves back to the configured first weekday. For example, a Monday (weekDay 1) with a
		// Sunday start (0) gives diff 1, one day back. With a Saturday start (6), diff is 1 - 6 =
		// -5, which becomes 2, two days back.
		if (time.weekDay != mFirstDayOfWeek) {
			int diff = time.weekDay - mFirstDayOfWeek;
			if (diff < 0)
				diff += 7;
			time.monthDay -= diff;
			mFirstJulianDay -= diff;
			time.normalize(true);
		}
		Time today = new Time();
		today.setToNow();
		mTodayIndex = -1;
		mSelectedDateIndex = -1;

		// Each column keeps its own Time copy. Today is matched by year and day of year. Label
		// widths are measured with mTextPaint at whatever text size it holds at this moment.
		for (int i = 0; i < mDayTimes.length; i++)
		{
			mDayEvents[i] = null;
			mDayTimes[i] = new Time(time);

			if (mTodayIndex == -1 && time.year == today.year && time.yearDay == today.yearDay)
				mTodayIndex = i;

			mDayLabels[i] = Integer.toString(time.monthDay);
			mDayLabelWidths[i] = (int) Math.ceil(mTextPaint.measureText(mDayLabels[i]));
			time.monthDay++;
			time.normalize(true);
		}

		mHighlightedMonth = highlightedMonth;

		ThemePrefs theme = ThemePrefs.getInstance(getContext());
		for (int i = 0; i < mDayTimes.length; i++) {
			Time tempTime = mDayTimes[i];
			Log.e("time", "" + tempTime);
			// Days outside the highlighted month get the _DARK variants unless mAlwaysHighlighted
			// is set. Today takes priority over holiday, and holiday over work day.
			boolean shade = mAlwaysHighlighted || mHighlightedMonth == tempTime.month;
			int clr;

			if (mTodayIndex == i)
				clr = theme.getColor(shade ? ThemePrefs.COLOR_BG_TODAY : ThemePrefs.COLOR_BG_TODAY_DARK);
			else if (!UtilsDate.isWorking(getContext(), tempTime.weekDay))
				clr = theme.getColor(shade ? ThemePrefs.COLOR_BG_HOLIDAY : ThemePrefs.COLOR_BG_HOLIDAY_DARK);
			else
				clr = theme.getColor(shade ? ThemePrefs.COLOR_BG_WORK : ThemePrefs.COLOR_BG_WORK_DARK);

			mDayColors[i] = new DaysColor(clr, 0);
		}
		// Trip colours cover the columns from the trip's start to its end, clamped to 0..6. For
		// example, a trip from mFirstJulianDay - 2 to mFirstJulianDay + 1 colours columns 0 and 1.
		// A trip that ended before this week has end < 0, so the loop never runs. Every trip must
		// be a ModelInstance, or the cast throws.
		if (isShaded) {
			for (BaseModel m : TravelAssist.getTrips(getContext())) {
				ModelInstance instance = (ModelInstance) m;
				int start = instance.startDay - mFirstJulianDay;
				int end = instance.endDay - mFirstJulianDay;

				for (int i = Math.max(0, start); i <= end; i++) {
					if (i >= mDayColors.length)
						break;
					mDayColors[i] = new DaysColor(instance.getColor(), 0);
				}
			}
		}

		// Each DaysAssist entry colours at most one column, with type 1. For pos = -3, the loop
		// start is max(0, -3) = 0 > -3, so it does not run; for pos = 9, the index check breaks
		// out at once.
		for (DaysAssist.DaysInfo daysInfo : DaysAssist.getInstance(getContext()).getDaysColor()) {
			int pos = daysInfo.date - mFirstJulianDay;

			for (int i = Math.max(0, pos); i <= pos; i++) {
				if (i >= mDayColors.length)
					break;
				mDayColors[i] = new DaysColor(daysInfo.color, 1);
			}
		}

		// Applied after the other layers, so the marked colour wins over trip and DaysAssist
		// colours.
		setSelectedDate(selectedJulianDay);

		invalidate();
	}
	
	/**
	 * events holds one list per day, starting at beginJulianDay. For example, with beginJulianDay
	 * = mFirstJulianDay - 3, column 0 reads events.get(3). Columns before the data start, where
	 * index is negative, stay null. Events are always kept; tasks and notes are kept only when
	 * their preference is on. Each list is sorted. The view is not invalidated here.
	 */
	@Override
	public void initModels(int beginJulianDay, ArrayList<ArrayList<BaseModel>> events)
	{
		int index = mFirstJulianDay - beginJulianDay;
		final boolean showTasks = mAdapter.mPrefs.getBoolean("MonthGridShowTasks");
		final boolean showNotes = mAdapter.mPrefs.getBoolean("noteMonthGrid");
		for (int i = 0; i < DAYS_IN_WEEK && index < events.size(); i++, index++) {
			if (index >= 0 && index < events.size()) {
				mDayEvents[i] = new ArrayList<BaseModel>();
				for (BaseModel baseModel : events.get(index)) {
					if (baseModel instanceof ModelInstance) {
						mDayEvents[i].add(baseModel);
					} else if (baseModel instanceof ModelTask && showTasks) {
						mDayEvents[i].add(baseModel);
					} else if (baseModel instanceof ModelNote && showNotes) {
						mDayEvents[i].add(baseModel);
					}
				}
				Collections.sort(mDayEvents[i], ModelComparators.eventTaskComparator(getContext()));
			}
		}
	}

	/**
	 * Only a from date inside this week is handled. If just one end falls in this week, the swap
	 * leaves mSwipedFrom at -1, so nothing is painted. For example, from in column 3 and to
	 * outside gives 3 and -1, which swap to -1 and 3. The painted colours replace the init layers
	 * until the next init. Any exception is caught and ignored, and there is no invalidate here.
	 */
	@Override
	public void setSwipedCells(Time from, Time to)
	{
		mSwipedFrom = -1;
		mSwipedTo = -1;
		try {
			int highlightColor = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_MARKED_PROGRESS);
			if (Time.compare(from, mDayTimes[0]) >= 0 && Time.compare(from, mDayTimes[mDayTimes.length - 1]) <= 0) {

				for (int i = 0; i < mDayTimes.length; i++) {
					if (from.year == mDayTimes[i].year && from.yearDay == mDayTimes[i].yearDay)
						mSwipedFrom = i;
					if (to.year == mDayTimes[i].year && to.yearDay == mDayTimes[i].yearDay)
						mSwipedTo = i;
				}

				if (mSwipedFrom > mSwipedTo) {
					int tmp = mSwipedFrom;
					mSwipedFrom = mSwipedTo;
					mSwipedTo = tmp;
				}

				if (mSwipedFrom != -1 && mSwipedTo != -1) {
					for (int i = mSwipedFrom; i <= mSwipedTo; i++)
						mDayColors[i] = new DaysColor(highlightColor, 0);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Millis at the start of column 0, computed with DST ignored, as in the normalize calls in
	 * init.
	 */
	@Override
	public long getFirstDay()
	{
		return mDayTimes[0].toMillis(true);
	}

	@Override
	public int getFirstJulianDay()
	{
		return mFirstJulianDay;
	}

	/**
	 * Returns column 0's own Time object rather than a copy, so a caller that mutates it changes
	 * this row's day.
	 */
	@Override
	public Time getFirstTime(int julianDay)
	{
		return mDayTimes[0];
	}

	@Override
	public Time getLastTime(int julianDay)
	{
		return mDayTimes[mDayTimes.length - 1];
	}

	/**
	 * Both month getters return Time's 0-based month; the two differ when the week crosses a month
	 * boundary.
	 */
	@Override
	public int getFirstMonth()
	{
		return mDayTimes[0].month;
	}

	@Override
	public int getLastMonth()
	{
		return mDayTimes[mDayTimes.length - 1].month;
	}

	/**
	 * Finds the column with the same year and day of year and paints it in the marked colour. If
	 * the day is outside the week, the index stays -1 and no colour changes.
	 */
	private void setSelectedDate(int julianDay) {
		mSelectedDateIndex = -1;
		Time time = new Time();
		UtilsDate.jdToTime(julianDay, time);
		time.normalize(true);

		int selectedColor = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_MARKED);
		for (int i = 0; i < mDayTimes.length; i++) {
			if (time.year == mDayTimes[i].year && time.yearDay == mDayTimes[i].yearDay) {
				mSelectedDateIndex = i;
				mDayColors[i] = new DaysColor(selectedColor, 0);
				break;
			}
		}

		invalidate();
	}

	/**
	 * Width comes from the parent. Height is the fixed mHeight, so init or initHeaderMode must run
	 * before layout.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
	}

	/**
	 * Reserves the week-number column at the left, then splits the rest into seven adjacent rects
	 * using Utils.getSizeArray. Each rect starts where the previous one ends and is mHeight tall,
	 * ignoring h.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		int left = 0;
		if (mShowWeekNumber) {
			w -= WEEK_NUMBER_WIDTH;
			left += WEEK_NUMBER_WIDTH;
		}

		int widths[] = Utils.getSizeArray(w, mDayRects.length);

		for (int i = 0; i < mDayRects.length; i++) {
			mDayRects[i] = new Rect(left, 0, widths[i] + left, mHeight);
			left += widths[i];
		}
	}

	/**
	 * Header mode fills each column with the holiday or work header colour and centres the weekday
	 * name in a contrasting colour. Normal mode paints, in order: backgrounds, week number, items,
	 * day labels with weather icons, grid lines, then month boundaries and month labels.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mHeaderMode) {
			mDrawPaint.setColor(mColorNhBg);
			canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mDrawPaint);

			mTextPaint.setColor(mColorNhText);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			// The cast applies before the shift, so leading is the integer text size divided by 8.
			// The baseline, stored in x, is the vertical centre adjusted by that amount. For
			// TEXT_SIZE 40 and mHeight 52, leading is 5 and the baseline is 46 - 5 = 41.
			int leading = (int) TEXT_SIZE >> 3;
			int x = (int) ((mHeight + TEXT_SIZE) / 2f) - leading;

			for (int i = 0; i < mDayRects.length; i++) {
				int color;
				if (!UtilsDate.isWorking(getContext(), (mFirstDayOfWeek + i) % DAYS_IN_WEEK))
					color = mTheme.getColor(ThemePrefs.COLOR_HEADER_HOLIDAY);
				else
					color = mTheme.getColor(ThemePrefs.COLOR_HEADER_WORK);
				mDrawPaint.setColor(color);
				canvas.drawRect(mDayRects[i], mDrawPaint);

				mTextPaint.setColor(Utils.getContrastColor(color));
				mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, Resources.getSystem().getDisplayMetrics()));
				canvas.drawText(mWeekdays[i], mDayRects[i].centerX(), x, mTextPaint);
			}

			// One vertical separator between each pair of columns: six lines of four floats each,
			// so 24 floats.
			float[] linePts = new float[(mDayRects.length - 1) << 2];
			int j = 0;
			for (int i = 0; i < mDayRects.length - 1; i++) {
				Rect r = mDayRects[i];

				linePts[j++] = r.right;
				linePts[j++] = r.top;
				linePts[j++] = r.right;
				linePts[j++] = r.bottom;
			}
			mDrawPaint.setColor(mColorNhSeparators);
			canvas.drawLines(linePts, mDrawPaint);

		} else {
			Context context = getContext();

			for (int i = 0; i < mDayTimes.length; i++) {
				mDrawPaint.setColor(mDayColors[i].getColor());
				canvas.drawRect(mDayRects[i], mDrawPaint);
			}

			int today = UtilsDate.getTodayJulianDay();

			if (mShowWeekNumber) {
				mDrawPaint.setColor(mColorNhBg);
				canvas.drawRect(0.5f, 0.5f, mDayRects[0].left, mHeight, mDrawPaint);

				mTextPaint.setColor(mColorNhText);
				mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_week_number));
				mTextPaint.setTextAlign(Paint.Align.CENTER);
				// The week number shown is the one for the third column's day, centred
				// horizontally in the reserved left strip.
				int weekNum = mDayTimes[2].getWeekNumber();
				canvas.drawText(Integer.toString(weekNum), mDayRects[0].left / 2, (mHeight + TEXT_SIZE) / 2f, mTextPaint);
			}

			mTextPaint.setColor(mColorText);
			mTextPaint.setTextAlign(Paint.Align.RIGHT);

			// Bars reserve rows again on every draw, so stale reservations must be cleared before
			// the layout starts.
			for (ArrayList<Integer> busyPositions : mBusyPositions) {
				busyPositions.clear();
			}

			for (int i = 0; i < mDayRects.length; i++) {
				// The AND keeps only the top bit of each colour's alpha byte for days outside the
				// highlighted month, so an opaque 0xFF becomes 0x80.
				int alpha = mAlwaysHighlighted || mDayTimes[i].month == mHighlightedMonth
						? 0xFFFFFFFF : 0x80FFFFFF;

				Rect r = mDayRects[i];
				if (mDayEvents[i] != null) {
					int textSize = (int) Math.ceil(mMiniTextPaint.getTextSize());

					// Width of the colour bar drawn in front of an item
					int borderDp = (textSize + 7) >> 3;
					int x = r.left + (textSize / 3);
					// Item rows start below the day label, leaving room for the text height, the
					// bar width and 30 extra pixels.
					int y = r.top + (int) mTextPaint.getTextSize() + borderDp + 30;
					int border = textSize / 8;
					int spacing = textSize / 4;
					int count = 0;

					mEventRect.left = r.left + border;
					for (BaseModel event : mDayEvents[i]) {
						// A null entry still occupies a row, which keeps later rows aligned.
						if (event == null) {
							count++;
							y += border * 3 + textSize + spacing;
							continue;
						}
						// Skip rows already taken by items spanning from earlier days
						while (mBusyPositions[i].contains(count)) {
							count++;
							y += border * 3 + textSize + spacing;
						}
						mEventRect.right = r.right - border;
						boolean canDraw = false;
						// An item also present on the previous day was already drawn as part of that day's bar
						if (i > 0 && mDayEvents[i - 1] != null) {
							canDraw = true;
							if (!checkTaskRange(event, i)) {
								for (int j = 0; j < mDayEvents[i - 1].size(); j++) {
									BaseModel tempModel = mDayEvents[i - 1].get(j);
									if (event.equals(tempModel)) {
										canDraw = false;
										break;
									}
								}
							}
							if (!canDraw) {
								continue;
							}
						}
						boolean canBreak = false;
						// Extend the bar over the following days that contain the same item, reserving its row there
						for (int j = i + 1; j < mDayRects.length && mDayEvents[j] != null; j++) {
							canBreak = false;
							for (int k = 0; k < mDayEvents[j].size(); k++) {
								BaseModel tempModel = mDayEvents[j].get(k);
								isNew = !event.equals(tempModel);
								if (event.equals(tempModel)) {
									if (!checkTaskRange(event, j)) {
										canBreak = true;
										mEventRect.right += mDayRects[j].width();
										mBusyPositions[j].add(count);
										break;
									} else {
										canBreak = false;
										break;
									}
								}
							}
							if (!canBreak)
								break;
						}
						count++;
						int startTime = 0, startDay = 0, calColor = 0;
						CharSequence text = "";
						boolean isAllDay = false;
						boolean isOverdue = false;
						boolean isEvent = event instanceof ModelInstance;
						// Colour mode taken from the preferences
						int textColor = -1;
						// Mask applied to the text colour, dimmed for completed tasks
						int textAlpha = -1;
						// @formatter:off
						if (isEvent) {
							ModelInstance model = ((ModelInstance)event);
							startDay = model.startDay;
							startTime = model.startTime;
							calColor = model.getColor();
							text = model.title;
							isAllDay = model.allDay;
							textColor = mPrefs.getInt(isAllDay ? "EventDayColor" : "EventRegColor");
						} else if (event instanceof ModelTask) {
							ModelTask model = ((ModelTask)event);
							startDay = model.getStartDay();
							startTime = model.getStartTime();
							calColor = model.getColor();
							textAlpha = model.isCompleted() ? 0x60FFFFFF : 0xFFFFFFFF;
							text = (model.isCompleted() ? msTaskCompleted : msTask) + model.getTitle();
							isAllDay = model.drawAsAllDay();
							textColor = mPrefs.getInt(isAllDay ? "TaskDayColor" : "TaskRegColor");
							isOverdue = model.isOverdue(today);
						} else if (event instanceof ModelNote) {
							ModelNote model = ((ModelNote)event);
							startDay = model.getPinDay();
							calColor = model.getColor();
							text = msNote + model.getTitle();
							isAllDay = model.drawAsAllDay();
							textColor = mPrefs.getInt("NoteColor");
						} else
							continue;
						// @formatter:on
						isNew = startDay < mFirstJulianDay;
						mEventRect.top = y + border;
						y += textSize;
						mEventRect.bottom = y + border * 3 + spacing;
						mBuffer.clear();
						mBuffer.clearSpans();

						// Trip shading forces opaque white text. Otherwise the overdue text colour
						// is used only when overdue items are not shown with a background fill.
						int standardColor = isShaded ? -1 : (isOverdue && !mOverdueBg ? mOverdueColor : mColorText);
						mMiniTextPaint.setColor(standardColor & alpha & textAlpha);
						if (viewMode != 4) {
							if (textColor == 2) {
								if (isMulti(event)) {
									// Masking with 0x10FFFFFF leaves a faint translucent fill.
									// next squares the right corners when the bar reaches the last
									// column and the item ends on a later or different day.
									mDrawPaint.setColor(standardColor & 0x10FFFFFF);
									// Whether the item continues after this week
									hasNext = findLast(event);
									boolean next = mEventRect.right >= mDayRects[6].left && hasNext;
									boolean before = mEventRect.left <= mDayRects[0].right;
									Path path = RoundedRect(mEventRect.left, mEventRect.top, mEventRect.right, mEventRect.bottom, RADIUS, RADIUS, !before || !isNew, !next, !next, !before || !isNew);
									isNew = !isNew;
									canvas.drawPath(path, mDrawPaint);
									Paint paint = new Paint();
									paint.setStyle(Paint.Style.STROKE);
									paint.setColor(mMiniTextPaint.getColor());
									canvas.drawPath(path, paint);
								} else {
									if (isOverdue && mOverdueBg) {
										mDrawPaint.setColor(mOverdueColor);
										canvas.drawRect(mEventRect, mDrawPaint);
									}
								}
								// The stripe is borderDp wide at the bar's left edge. x is shifted
								// past it for the text and moved back after drawing.
								mDrawPaint.setColor(calColor & alpha);
								canvas.drawRect(mEventRect.left, mEventRect.top, mEventRect.left + borderDp, mEventRect.bottom, mDrawPaint);
								x += borderDp;
							} else {
								// Mode 1 derives the text colour from the day background and the
								// calendar colour; the default mode picks whichever of the
								// standard and calendar colours contrasts with the day. Either
								// way, completed-task and out-of-month dimming are applied
								// afterwards.
								mMiniTextPaint.setColor((textColor == 1
										? Utils.makeColorContrast(mDayColors[i].getColor(), calColor)
										: Utils.pickContrastColor(mDayColors[i].getColor(), standardColor, calColor)) & textAlpha & alpha);
								if (textColor == 1) {
									if (isMulti(event)) {
										if (isShaded)
											mDrawPaint.setColor(-1);
										else
											mDrawPaint.setColor(standardColor & 0x10FFFFFF);
										hasNext = findLast(event);
										boolean next = mEventRect.right >= mDayRects[6].left && hasNext;
										boolean before = mEventRect.left <= mDayRects[0].right;
										Path path = RoundedRect(mEventRect.left, mEventRect.top, mEventRect.right, mEventRect.bottom, RADIUS, RADIUS, !before || !isNew, !next, !next, !before || !isNew);
										isNew = !isNew;
										canvas.drawPath(path, mDrawPaint);
										if (!isShaded) {
											Paint paint = new Paint();
											paint.setStyle(Paint.Style.STROKE);
											paint.setColor(mMiniTextPaint.getColor());
											canvas.drawPath(path, paint);
										}
									} else {
										if (isOverdue && mOverdueBg) {
											mDrawPaint.setColor(mOverdueColor);
											canvas.drawRect(mEventRect, mDrawPaint);
										}
									}
								} else if (isMulti(event)) {
									mDrawPaint.setColor((isOverdue && mOverdueBg ? mOverdueColor : calColor) & alpha);
									hasNext = findLast(event);
									boolean next = mEventRect.right >= mDayRects[6].left && hasNext;
									boolean before = mEventRect.left <= mDayRects[0].right;
									Path path = RoundedRect(mEventRect.left, mEventRect.top, mEventRect.right, mEventRect.bottom, RADIUS, RADIUS, !before || !isNew, !next, !next, !before || !isNew);
									isNew = !isNew;
									canvas.drawPath(path, mDrawPaint);
									if (!isShaded) {
										Paint paint = new Paint();
										paint.setStyle(Paint.Style.STROKE);
										paint.setColor(mMiniTextPaint.getColor());
										canvas.drawPath(path, paint);
									}
								} else {
									mDrawPaint.setColor((isOverdue && mOverdueBg ? mOverdueColor : calColor) & alpha);
									canvas.drawRect(mEventRect, mDrawPaint);
								}
								// Prefix the start time on the item's first day
								if (mShowTime != 0 && startDay == mFirstJulianDay + i && !isAllDay) {
									UtilsDate.minutesToTimeString(mIs24, mBuffer, startTime, mShowTime == 1);
									mBuffer.append(" ");
								}
							}
						}
						// Emoji icons are added in every mode, including mode 4, where they are
						// the only text drawn.
						if (isEvent) {
							ModelInstance model = ((ModelInstance) event);
							mBuffer.append(UtilsText.emojiToString(model.mEventIcon));
							mBuffer.append(UtilsText.emojiToString(model.mTagIcon));
							mBuffer.append(UtilsText.emojiToString(CalendarInfoCache
									.getInstance(context).getIcon(model.mCalendarId)));
						} else if (event instanceof ModelTask) {
							ModelTask model = (ModelTask)event;
							mBuffer.append(UtilsText.emojiToString(model.mIcon));
							mBuffer.append(UtilsText.emojiToString(model.mTagIcon));
							mBuffer.append(UtilsText.emojiToString(model.mContextIcon));
						}
						if (viewMode != 4)
							mBuffer.append(text);
						canvas.save();
						if (viewMode != 4) {
							// The text is clipped to the bar, widened by border on the left, so
							// long titles stop at the bar's edge.
							canvas.clipRect(mEventRect.left - border, mEventRect.top, mEventRect.right, mEventRect.bottom);
						}
						canvas.drawText(mBuffer.toString(), x + spacing, y + spacing, mMiniTextPaint);
						canvas.restore();
						if (viewMode != 4 && textColor == 2)
							x -= borderDp;
						y += border * 3 + spacing;
					}
				}

				mDrawPaint.setColor(alpha & mColorNhBg);
				mDrawPaint.setColor(0xff00ff00);
				mHeaderRect.left = r.left;
				mHeaderRect.right = r.right;

				canvas.save();
				// Clipping to the column keeps the day number and the weather icon inside this
				// day.
				canvas.clipRect(r);

				mTextPaint.setTextAlign(Paint.Align.LEFT);
				mTextPaint.setColor(alpha & mColorText);
				// A quarter of the text size is used as the label's left inset, the same inset
				// getDatePoint uses.
				int margin = ((int) mTextPaint.getTextSize()) >> 2;

				int defaultTextSize = (int) mTextPaint.getTextSize();
				float savedTextSize = mTextPaint.getTextSize();
				// Day numbers are drawn at the week-number dimension; the previous size is
				// restored afterwards for the next column.
				mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_size_week_number));

				Paint paint = new Paint();
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.FILL);

				// The rect spans the label plus 10 pixels of padding on each side. Today gets a
				// red circle of half that width, shifted 10 pixels right, with the number drawn in
				// white, offset 10 pixels right and down. Other days are drawn at the top-left
				// inset.
				Rect circle = getTextBackgroundSize(r.left + margin, r.top + defaultTextSize + 10, mDayLabels[i], mTextPaint);
				float circleWidth = circle.right - circle.left;
				float circleHeight = circle.bottom - circle.top;
				float circleRadius = Math.max(circleHeight, circleWidth);

				if (mTodayIndex == i) {
					canvas.drawCircle(circle.centerX() + 10, circle.centerY(), circleWidth / 2, paint);
					mTextPaint.setColor(Color.WHITE);
					canvas.drawText(mDayLabels[i], (r.left + margin) + 10, r.top + defaultTextSize + 10, mTextPaint);
				} else {
					canvas.drawText(mDayLabels[i], r.left + margin, defaultTextSize, mTextPaint);
				}
				mTextPaint.setTextSize(savedTextSize);
				if (mShowWeather) {
					Weather.DayInfo info = Weather.getInstance(context).getDayInfo(mFirstJulianDay + i);
					if (info != null) {
						// Only icons preloaded in the constructor can be drawn; any other resource
						// id is skipped. Each icon is scaled and pinned to the column's top-right
						// corner.
						Drawable icon = mWeatherIcons.get(info.mIconResId, null);
						if (icon != null) {
							icon.setBounds((int) (r.right - mWeatherSizeScale * icon.getIntrinsicWidth()),
									r.top,
									r.right,
									(int) (r.top + mWeatherSizeScale * icon.getIntrinsicHeight()));
							icon.draw(canvas);
						}
					}
				}
				canvas.restore();
			}

			// Space for two lines per column, a top edge and a right edge, plus room for the
			// week-number strip's top edge. Only j floats are drawn. For example, with week
			// numbers shown, 16 lines (64 floats) are allocated and 60 are filled.
			int lineCount = mDayRects.length * 2;
			if (mShowWeekNumber)
				lineCount += 2;

			float[] linePts = new float[lineCount << 2];
			int j = 0;

			if (mShowWeekNumber) {
				linePts[j++] = 0f;
				linePts[j++] = mDayRects[0].top + 0.5f;
				linePts[j++] = mDayRects[0].left + 0.5f;
				linePts[j++] = mDayRects[0].top + 0.5f;
			}

			// Counts the month-boundary segments. There is one vertical segment after each last
			// day of a month, and one top segment over each day of a month's first week. For
			// example, a week of days 29, 30, 31, 1, 2, 3, 4 gives 1 + 4 = 5 segments, which is 20
			// floats.
			int monthsCount = 0;
			for (int i = 0; i < mDayRects.length; i++) {
				Rect r = mDayRects[i];
				linePts[j++] = r.left;
				linePts[j++] = r.top + 0.5f;
				linePts[j++] = r.right;
				linePts[j++] = r.top + 0.5f;
				linePts[j++] = r.right;
				linePts[j++] = r.top;
				linePts[j++] = r.right;
				linePts[j++] = r.bottom;
				if (i != mDayRects.length - 1 && mDayTimes[i + 1].monthDay == 1) {
					monthsCount++;
				}
				if (mDayTimes[i].monthDay <= 7) {
					monthsCount++;
				}
			}
			mDrawPaint.setColor(mColorNhSeparators);
			mDrawPaint.setStrokeWidth(4);
			// Grid separators
			canvas.drawLines(linePts, 0, j, mDrawPaint);
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
			int strokeWidth = 2;
			//We are using dimen file to get text size.
			int textDim = getResources().getDimensionPixelSize(R.dimen.text_size_month_name);
			Paint paint = new Paint();
			paint.setColor(mColorMonthHeader);
			paint.setTextSize(textDim);
			// The height of the short name for month index 2, measured with the month-name size,
			// sets how far the boundary lines are offset below the month labels.
			Rect monthRect = getTextBackgroundSize(0, textDim - 5, 500, 10, getMonth(2).toUpperCase(), paint);

			// Month boundaries and month labels
			if (monthsCount != 0) {
				// The boundary stroke is 2 dp in pixels. The line array is reused when it is large
				// enough and replaced otherwise.
				float borderWidth = strokeWidth * metrics.density;
				if (monthsCount * 4 > linePts.length) {
					linePts = new float[monthsCount * 4];
				}
				j = 0;
				for (int i = 0; i < mDayRects.length; i++) {
					Rect r = mDayRects[i];
					// Draws a stepped outline between months: a vertical line after the last day,
					// starting half a label height down, and a top line across the first-week
					// days. On the 1st, the top line starts after the label's height.
					if (i != mDayRects.length - 1 && mDayTimes[i + 1].monthDay == 1) {
						linePts[j++] = r.right + (borderWidth / 2);
						linePts[j++] = r.top + (int) (monthRect.height() * 0.5);
						linePts[j++] = r.right + (borderWidth / 2);
						linePts[j++] = r.bottom;
					}
					if (mDayTimes[i].monthDay <= 7) {
						if (mDayTimes[i].monthDay == 1) {
							linePts[j++] = r.left + monthRect.height();
						} else {
							linePts[j++] = r.left;
						}
						linePts[j++] = r.top + 0.5f;
						linePts[j++] = r.right + borderWidth;
						linePts[j++] = r.top + 0.5f;
					}
					// Each month's first day gets a label: the short upper-case month name drawn
					// in the main background colour over a rounded pill in the header colour,
					// which runs from the column's left edge to its right edge.
					if (mDayTimes[i].monthDay == 1) {
						int monthTextSize = getResources().getDimensionPixelSize(R.dimen.text_size_month_name);
						Paint monthPaint = new Paint();
						monthPaint.setColor(mColorMonthHeader);
						monthPaint.setTextSize(monthTextSize);
						String month = getMonth(mDayTimes[i].month).toUpperCase();
						int left = r.left + 10;
						int top = r.top + monthTextSize - 5;
						Rect m = getTextBackgroundSize(left, top, r.right, 10, month, monthPaint);

						Path path = RoundedRect(m.left, m.top, m.right, m.bottom, 20, 20);
						canvas.drawPath(path, monthPaint);
						monthPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
						canvas.drawText(month, left + 10, top + 5, monthPaint);
					}
				}

				mDrawPaint.setStrokeWidth(borderWidth);
				mDrawPaint.setColor(mColorMonthHeader);
				canvas.drawLines(linePts, 0, j, mDrawPaint);
			}
		}
	}

	/**
	 * Truncates start and end to local calendar days, and counts the item as multi-day when the
	 * end day comes after the start day. For example, 23:00 on one day to 01:00 on the next
	 * counts. Notes never count. A parse failure is logged and treated as a single day.
	 */
	private boolean isMulti(BaseModel model) {
		boolean multi = false;
		Date first = null;
		Date last = null;
		try {
			if (model instanceof ModelInstance) {
				first = getDate(((ModelInstance) model).getStartMillis(), DATE_FORMAT);
				last = getDate(((ModelInstance) model).getEndMillis(), DATE_FORMAT);
			} else if (model instanceof ModelTask) {
				first = getDate(((ModelTask) model).getStartMillis(), DATE_FORMAT);
				last = getDate(((ModelTask) model).getEndMillis(), DATE_FORMAT);
			}
		} catch (ParseException e) {
			GardaZaLog.logError("error", e.getLocalizedMessage());
			e.printStackTrace();
		}
		if (first != null && last != null) {
			if (last.compareTo(first) > 0)
				multi = true;
		}
		return multi;
	}

	/**
	 * Formatting and then parsing with the day-only pattern drops the time of day, giving local
	 * midnight in the default time zone.
	 */
	public Date getDate(long milliSeconds, String dateFormat) throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		String date = formatter.format(calendar.getTime());
		return formatter.parse(date);
	}

	/**
	 * Compares the calendar day of the end, by year and day of year, with the last cell's day.
	 */
	public boolean findLast(BaseModel model) {
		boolean isLast = false;
		long endDate = 0;
		if (model instanceof ModelInstance) {
			endDate = ((ModelInstance) model).getEndMillis();
		} else if (model instanceof ModelTask) {
			endDate = ((ModelTask) model).getEndMillis();
		}
		Time end = new Time();
		end.set(endDate);
		if (end.year != mDayTimes[6].year || end.yearDay != mDayTimes[6].yearDay) {
			isLast = true;
		}
		return isLast;
	}

	/*
		 RoundedRect
		 Builds a closed rectangle path with arc corners
		 */
	public static Path RoundedRect(
			float left, float top, float right, float bottom, float rx, float ry
	) {

		Path path = new Path();
		if (rx < 0) rx = 0;
		if (ry < 0) ry = 0;
		float width = right - left;
		float height = bottom - top;
		if (rx > width / 2) rx = width / 2;
		if (ry > height / 2) ry = height / 2;
		float widthMinusCorners = (width - (2 * rx));
		float heightMinusCorners = (height - (2 * ry));

		path.moveTo(right, top + ry);
		path.arcTo(right, top, right, top, 0, -90, false);//top-right corner
		path.rLineTo(-widthMinusCorners, 0f);
		path.arcTo(left, top, left + 2 * rx, top + 2 * ry, 270, -90, false); //top-left corner
		path.rLineTo(0, heightMinusCorners);

		path.arcTo(left, bottom, left, bottom, 180, -180, false);//bottom-left corner
		path.rLineTo(widthMinusCorners, 0);
		path.arcTo(right - 2 * rx, bottom - 2 * ry, right, bottom, 90, -90, false); //bottom-right corner

		path.rLineTo(0, -heightMinusCorners);
		path.close();

		return path;
	}

	/*
		 RoundedRect
		 Builds a closed rectangle path, rounding only the corners whose flag is set
		 */
	public static Path RoundedRect(
			float left, float top, float right, float bottom, float rx, float ry, boolean tl, boolean tr, boolean br, boolean bl
	) {

		Path path = new Path();

		if (rx < 0)
			rx = 0;
		if (ry < 0)
			ry = 0;

		float width = right - left;
		float height = bottom - top;

		if (rx > width / 2)
			rx = width / 2;
		if (ry > height / 2)
			ry = height / 2;

		float widthMinusCorners = (width - (2 * rx));
		float heightMinusCorners = (height - (2 * ry));

		path.moveTo(right, top + ry);
		if (tr)
			path.rQuadTo(0, -ry, -rx, -ry);//top-right corner
		else {
			path.rLineTo(0, -ry);
			path.rLineTo(-rx, 0);
		}
		path.rLineTo(-widthMinusCorners, 0f);
		if (tl)
			path.rQuadTo(-rx, 0, -rx, ry); //top-left corner
		else {
			path.rLineTo(-rx, 0);
			path.rLineTo(0, ry);
		}
		path.rLineTo(0, heightMinusCorners);

		if (bl)
			path.rQuadTo(0, ry, rx, ry);//bottom-left corner
		else {
			path.rLineTo(0, ry);
			path.rLineTo(rx, 0);
		}

		path.rLineTo(widthMinusCorners, 0);
		if (br)
			path.rQuadTo(rx, 0, rx, -ry); //bottom-right corner
		else {
			path.rLineTo(rx, 0);
			path.rLineTo(0, -ry);
		}

		path.rLineTo(0, -heightMinusCorners);

		path.close();//Given close, last lineto can be removed.

		return path;
	}

	/**
	 * Short month name in the default locale for Time's 0-based month index.
	 */
	public String getMonth(int month) {
		return new DateFormatSymbols().getShortMonths()[month];
	}

	/*
	    getTextBackgroundSize
	    To get Bounds of text, to draw background for text.
	     */
	private Rect getTextBackgroundSize(float x, float y, int marginLeft, String text, Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float m = textPaint.measureText(text) / 2;
		return new Rect((int) (x - marginLeft),
				(int) (y + fm.top),
				(int) (x + m * 2 + marginLeft),
				(int) (y + fm.bottom));
	}

	/*
    getTextBackgroundSize
    To get Bounds of text, to draw background for text.
     */
	private Rect getTextBackgroundSize(float x, float y, float width, int marginLeft, String text, Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		textPaint.measureText(text);
		return new Rect((int) (x - marginLeft),
				(int) (y + fm.top) + 5,
				(int) (width + 0),
				(int) (y + fm.bottom + marginLeft));
	}

	/*
	    getTextBackgroundSize
	    To get Bounds of text, to draw background for text.
	    Here 10, is padding to the text.
	     */
	private Rect getTextBackgroundSize(float x, float y, String text, Paint textPaint) {
		return getTextBackgroundSize(x, y, 10, text, textPaint);
	}

	/*
	    checkTaskRange
	    Returns true when the given day of this week lies outside the task's start/end range.
	    A task without an end day is open-ended; a task with only an end day starts on that day.
	     */
	private boolean checkTaskRange(BaseModel task, int day) {

		if (task instanceof ModelTask) {
			int startDay = ((ModelTask) task).getStartDay();
			int endDay = ((ModelTask) task).getEndDay();
			if (startDay != 0 && endDay == 0)
				endDay = Integer.MAX_VALUE;
			startDay = startDay == 0 && endDay != 0 ? endDay : startDay;
			return mFirstJulianDay + day < startDay || mFirstJulianDay + day > endDay;
		}
		return false;

	}

	/**
	 * A column's background colour with a tag. init uses type 1 for DaysAssist colours and 0 for
	 * all others, and getDayColorFrom hands the pair to callers.
	 */
	public static class DaysColor {
		private int color;
		private int type = 0;

		public DaysColor() {
		}

		public DaysColor(int color, int type) {
			this.color = color;
			this.type = type;
		}

		public int getColor() {
			return color;
		}

		public int getType() {
			return type;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	/**
	 * Approximate centre of a column's day number. x is the left inset plus half the measured
	 * label width. y is 0.6 times the text size below the top. It needs onSizeChanged and init to
	 * have run.
	 */
	public Point getDatePoint(int day) {
		Rect dayRect = mDayRects[day];
		int defaultTextSize = (int) mTextPaint.getTextSize();
		int x = dayRect.left + (mDayLabelWidths[day] / 2) + (defaultTextSize >> 2);
		int y = (int) (dayRect.top + defaultTextSize * 1.2f / 2);
		return new Point(x, y);
	}

	/**
	 * Matches columns by x only, ignoring y. The strict comparisons return null exactly on a
	 * column edge and over the week-number strip.
	 */
	@Override
	public Time getDayFromLocation(int x, int y) {
		for (int day = 0; day<mDayRects.length; day++) {
			if (mDayRects[day].left < x && mDayRects[day].right > x) {
				return mDayTimes[day];
			}
		}
		return null;
	}

	/**
	 * Same x-only hit test as getDayFromLocation; it returns the live DaysColor object for the
	 * column.
	 */
	@Override
	public MonthWeekView.DaysColor getDayColorFrom(int x, int y) {
		for (int day = 0; day<mDayRects.length; day++) {
			if (mDayRects[day].left < x && mDayRects[day].right > x) {
				return mDayColors[day];
			}
		}
		return null;
	}

	/**
	 * Only a touch inside the visible week-number strip returns column 0's Time. Everywhere else
	 * it returns null.
	 */
	@Override
	public Time getWeekFromLocation(int x, int y) {
		if (mShowWeekNumber && x <= mDayRects[0].left) {
			return getFirstTime(y);
		}
		return null;
	}
}
