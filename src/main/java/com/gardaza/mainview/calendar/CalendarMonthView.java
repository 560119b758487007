/*
 * Draws one page of a scrolling calendar: one or more consecutive months side by side, each with a
 * month header, a row of weekday names and a grid of up to six weeks. The constructor fixes the
 * cell layout once. init(position, nmonths) fills each month's grid with Julian days and labels
 * and sets the view height. onDraw spreads the months across the measured width, then paints
 * selection highlights and per-day colour blocks obtained from the adapter. getDayFromLocation
 * maps a point back to a day using the same month centres and cell rectangles, so it gives real
 * results only after onDraw has placed the months.
 */
package com.gardaza.mainview.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;

import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CalendarMonthView extends View {

	public static SimpleDateFormat mHeaderFormat = new SimpleDateFormat("MMM yyyy");
	/**
	 * Stays 0 until the first init, so that call always allocates the per-month arrays.
	 */
	int mNumMonths;
	
	/**
	 * Unscaled sizes, used as-is by getHeightForWeeks and scaled into the float fields below by
	 * the constructor.
	 */
	private static int U_HEADER_TEXT_SIZE = 18;
	private static int U_DAYS_TEXT_SIZE = 13;
	private static int U_BASE_MARGIN = 5;
	private float HEADER_TEXT_SIZE;
	private float DAYS_TEXT_SIZE;
	private float BASE_MARGIN;

	ThemePrefs mTheme;
	Paint mBgPaint, mTextPaint, mLinePaint;

	Point mTodayPoint;

	int mPosition;
	int mHeight;
	int mFirstWeekday;
	/**
	 * A value of 0 in slot 0 tells onDraw that the horizontal layout still has to be computed.
	 */
	int[] mMonthCenterX;
	int mGridWidth;
	int mNumWeeks;
	String[] mHeaders;
	String[] mWeekdays;
	/**
	 * Julian day for each of the 42 grid cells of each month; 0 marks an empty cell before the 1st
	 * or after the last day.
	 */
	int[][] mDays;
	String[][] mDayLabels;
	int[] mDayX;
	/**
	 * Set by init when any shown month is December; onDraw then draws a separator line along the
	 * bottom edge.
	 */
	boolean mYearEnd;

	/**
	 * Cell rectangles shared by every month, with x relative to the grid's left edge and y in view
	 * coordinates below the header and weekday rows.
	 */
	Rect[] mDayRects;
	Rect[] mColorRects;
	Point mLastCoordinates;

	public static final int MAX_DAY_GRID_SIZE = 6 * 7;

	/**
	 * Epoch shifted back 68 years (12 * 68 months); positions count groups of months from the
	 * month of this day.
	 */
	public static final int POSITION_0_JULIAN_DAY;
	static {
		final Time time = new Time();
		time.set(0);
		time.month -= 12 * 68;
		POSITION_0_JULIAN_DAY = UtilsDate.getJulianDay(time.normalize(true));
	}

	public int getPosition() {
		return mPosition;
	}

	public Point getTodayPoint() {
		// onDraw resets x to 0 and sets it only when today's cell is painted, so null means today
		// is not on this page.
		if (mTodayPoint.x == 0) return null;
		else return mTodayPoint;
	}

	CalendarListAdapter mAdapter;
	public CalendarMonthView(Context context, CalendarListAdapter adapter) {
		super(context);
		mAdapter = adapter;

		mNumMonths = 0;
		
		mTodayPoint = new Point(0, 0);
		
		mTheme = ThemePrefs.getInstance(context);
		mColorRects = new Rect[4];
		
		HEADER_TEXT_SIZE = Utils.scaleFont(context, U_HEADER_TEXT_SIZE);
		DAYS_TEXT_SIZE = Utils.scaleFont(context, U_DAYS_TEXT_SIZE);
		BASE_MARGIN = Utils.scaleFont(context, U_BASE_MARGIN);

		final Prefs prefs = Prefs.getInstance(context);
		HEADER_TEXT_SIZE = prefs.applySize("fontCalendarP", HEADER_TEXT_SIZE);
		DAYS_TEXT_SIZE = prefs.applySize("fontCalendarP", DAYS_TEXT_SIZE);
		BASE_MARGIN = prefs.applySize("fontCalendarP", BASE_MARGIN);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		
		mBgPaint = new Paint();
		mBgPaint.setStyle(Paint.Style.FILL);
		
		mLinePaint = new Paint();
		mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_NH_SEPARATORS));
		mLinePaint.setStrokeWidth(Utils.scale(context, 2.0f));

		mDayRects = new Rect[MAX_DAY_GRID_SIZE];
		mDayX = new int[7];
		mWeekdays = new String[7];
		mFirstWeekday = UtilsDate.getFirstDayOfWeek(context);
		for (int i = 0; i < mWeekdays.length; i++) {
			// Rotates the weekday names so that column 0 is the user's first day of the week; the
			// + 7 keeps the index non-negative.
			mWeekdays[i] = UtilsDate.WEEKDAY_1[(mFirstWeekday + 7 + i) % 7];
		}
		mGridWidth = getGridWidth(context);
		// Column widths that split the grid width into 7 parts; the same widths place both the
		// cells and the column centres.
		final int[] col = Utils.getSizeArray(mGridWidth, 7);

		int x = 0;
		// First cell row starts below the header band (2 margins, header, 2 margins), the weekday
		// row and half a margin, plus a sixth of the day text size.
		int y = (int) ((int) (2 * BASE_MARGIN + HEADER_TEXT_SIZE + 2 * BASE_MARGIN + DAYS_TEXT_SIZE + BASE_MARGIN / 2) + DAYS_TEXT_SIZE / 6);
		for (int i = 0; i < mDayRects.length; i++) {
			mDayRects[i] = new Rect(x, y, x + col[i % 7], (int) (y + DAYS_TEXT_SIZE + BASE_MARGIN));

			x += col[i % 7];
			if (i % 7 == 6) {
				y += DAYS_TEXT_SIZE + BASE_MARGIN;
				x = 0;
			}
		}
		
		x = 0;
		for (int i = 0; i < 7; i++) {
			// Centre x of each column, relative to the grid's left edge, used as the text anchor
			// for centred labels.
			mDayX[i] = col[i] / 2 + x;
			x += col[i];
		}
	}

	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Kept for callers that later need the touch point, for example to pass to
		// getDayFromLocation.
		mLastCoordinates = new Point((int)event.getX(), (int)event.getY());
		return super.onTouchEvent(event);
	}

	public static int getGridWidth(Context context) {
		final Paint p = new Paint();
		p.setTextSize(Prefs.getInstance(context).applySize("fontCalendarP", Utils.scaleFont(context, U_DAYS_TEXT_SIZE)));
		// Grid width is seven times the width of " XX " at the day text size, so a two-digit day
		// fits each column with padding.
		return (int) (p.measureText(" XX ") * 7);
	}

	public static int julianDayToPosition(int jd, int nmonths) {
		final Time t = new Time();
		UtilsDate.jdToTime(jd, t);
		final Time p0t = new Time();
		UtilsDate.jdToTime(POSITION_0_JULIAN_DAY, p0t);
		// Counts whole months from the base month, then divides by the page size; for example with
		// nmonths 3, 14 months after the base gives position 4.
		return ((t.year - p0t.year) * 12 + t.month - p0t.month) / nmonths;
	}

	/**
	 * Returns 0 if the first month's grid holds no day.
	 */
	public int getFirstJulianDay() {
		for (int i = 0; i < mDays[0].length; i++) {
			if (mDays[0][i] != 0) return mDays[0][i];
		}
		return 0;
	}

	public void init(int position, int nmonths) {
		mPosition = position;
		// Index, in months from the base month, of the first month on this page.
		int month = position * nmonths;
		
		// if number of months are different, re-init arrays
		if (mNumMonths != nmonths) {
			mDays = new int[nmonths][MAX_DAY_GRID_SIZE];
			mDayLabels = new String[nmonths][MAX_DAY_GRID_SIZE];
			mMonthCenterX = new int[nmonths];
			mHeaders = new String[nmonths];
			mNumMonths = nmonths;
		} else Arrays.fill(mMonthCenterX, 0);
		mNumWeeks = 0;
		mYearEnd = false;
		
		for (int m = 0; m < mNumMonths; m++) {
			final Time t = new Time();
			t.set(0);
			t.monthDay = 1;
			// Starting from the epoch and shifting by months lets normalize roll the month count
			// over into years.
			t.month += month - 12 * 68;

			final long firstDay = t.normalize(true);
			mHeaders[m] = mHeaderFormat.format(new Date(firstDay));
	
			Arrays.fill(mDays[m], 0);
			Arrays.fill(mDayLabels[m], null);
	
			// Column of the 1st, counted from the first day of the week and wrapped into 0..6.
			int gridIndex = t.weekDay - mFirstWeekday;
			if (gridIndex < 0) gridIndex += 7;
			int day = UtilsDate.getJulianDay(firstDay);
			while (true) {
				if (t.month == 11) mYearEnd = true;
				// Stops once all 42 cells are filled, whatever the month length.
				if (gridIndex >= mDays[m].length) break;
	
				mDays[m][gridIndex] = day++;
				mDayLabels[m][gridIndex] = Integer.toString(t.monthDay);
	
				gridIndex++;
				t.monthDay++;
				t.normalize(true);
				// normalize rolls the day past month end over to the 1st of the next month, which
				// ends this month's fill.
				if (t.monthDay <= 1) break;
			}

			// Rows actually used, rounded up; for example a month starting in column 5 with 31
			// days ends at index 36, giving (36 + 6) / 7 = 6 weeks.
			mNumWeeks = Math.max(mNumWeeks, (gridIndex + 6) / 7);
	
			month++;
		}
		mHeight = getHeightForWeeks(getContext(), mNumWeeks);
	}

	private static int getHeightForWeeks(Context context, int numWeeks) {
		final Prefs prefs = Prefs.getInstance(context);
		// Worked in unscaled units: for 6 weeks, 10 + 18 + 10 + 13 + 5 = 56, plus 6 * 18 = 108,
		// plus 10 gives 174 before scaling.
		int y = 2 * U_BASE_MARGIN + U_HEADER_TEXT_SIZE + 2 * U_BASE_MARGIN + U_DAYS_TEXT_SIZE + U_BASE_MARGIN;
		y += numWeeks * (U_DAYS_TEXT_SIZE + U_BASE_MARGIN);
		y += 2 * U_BASE_MARGIN;
		return (int) prefs.applySize("fontCalendarP", Utils.scale(context, y));
	}

	public static int getMaxHeight(Context context) {
		return getHeightForWeeks(context, 6);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width comes from the parent; height is the one init computed for the week count.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, mHeight);
	}

	public int getDayFromLocation(int x, int y, boolean returnFirstDay) {
		for (int m = 0; m < mNumMonths; m++) {
			final int centerX = mMonthCenterX[m];
			// Skips months whose grid, mGridWidth wide and centred on the month, does not contain
			// x.
			if (x < (centerX - mGridWidth / 2) || x > (centerX + mGridWidth / 2)) continue;
			
			if (returnFirstDay) {
				for (int i = 0; i < mDays[m].length; i++) {
					int day = mDays[m][i];
					if (day != 0) return day;
				}
				continue;
			}
			// Cell rectangles are relative to the grid's left edge, so x is compared after adding
			// the grid's start.
			int startX = centerX - mGridWidth / 2;
			for (int i = 0; i < mDayLabels[m].length; i++) {
				int day = mDays[m][i];
				if (day == 0) continue;
				Rect r = mDayRects[i];
				if (x >= startX + r.left && x <= startX + r.right && y >= r.top && y <= r.bottom) return day;
			}
		}

		return 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mTodayPoint.x = 0;
		mTodayPoint.y = 0;
		final int todayJd = UtilsDate.getTodayJulianDay();
		
		// Splits the measured width among the months and centres each grid in its share.
		if (mMonthCenterX[0] == 0) {
			int x = 0;
			int[] wx = Utils.getSizeArray(getMeasuredWidth(), mNumMonths);
			for (int i = 0; i < mNumMonths; i++) {
				mMonthCenterX[i] = x + wx[i] / 2;
				x += wx[i];
			}
		}
		for (int m = 0; m < mNumMonths; m++) {
			int y = (int) (2 * BASE_MARGIN);
			mTextPaint.setTextSize(HEADER_TEXT_SIZE);
			canvas.drawText(mHeaders[m], mMonthCenterX[m], y + HEADER_TEXT_SIZE, mTextPaint);
			y += HEADER_TEXT_SIZE + 2 * BASE_MARGIN;
			int startX = mMonthCenterX[m] - mGridWidth / 2;
			
			mTextPaint.setTextSize(DAYS_TEXT_SIZE);
			mTextPaint.setFakeBoldText(true);
			for (int i = 0; i < mWeekdays.length; i++) {
				canvas.drawText(mWeekdays[i], startX + mDayX[i], y + DAYS_TEXT_SIZE, mTextPaint);
			}
			y += DAYS_TEXT_SIZE + BASE_MARGIN;
	
			mTextPaint.setFakeBoldText(false);
			for (int i = 0; i < mDayLabels[m].length; i++) {
				final int day = mDays[m][i];
				if (mDayLabels[m][i] != null) {
					if (day == todayJd) {
						Rect r = mDayRects[i];
						mTodayPoint.x = startX + r.centerX();
						mTodayPoint.y = y + (int) (DAYS_TEXT_SIZE * 0.6);
					}
					// Fills the whole cell when its day lies in the parent's selected range,
					// inclusive at both ends.
					if (day >= mAdapter.mParent.mSelectedFrom && day <= mAdapter.mParent.mSelectedTo) {
						Rect r = mDayRects[i];
						mBgPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_HIGHLIGHT));
						canvas.drawRect(startX + r.left, r.top, startX + r.right, r.bottom, mBgPaint);
					}
				}


				// Looked up for every cell, including empty ones where day is 0.
				final ArrayList<Integer> dayColors = mAdapter.getDayColors(day);
				if (dayColors != null && dayColors.size() > 0) {
					Rect r = mDayRects[i];
					// Shrinks the shared cell rectangle to leave a margin around the colour
					// blocks; it is restored after drawing.
					r.inset((int)(BASE_MARGIN / 2), (int)(BASE_MARGIN / 2));
					switch (dayColors.size()) {
					case 1:
						mBgPaint.setColor(dayColors.get(0));
						mColorRects[0] = new Rect(startX + r.left, r.top, startX + r.right, r.bottom);
						break;
					case 2:
						int wx = r.width() / 2;
						mColorRects[0] = new Rect(startX + r.left, r.top, startX + r.left + wx, r.bottom);
						mColorRects[1] = new Rect(startX + r.left + wx, r.top, startX + r.right, r.bottom);
						break;
					case 3:
						int between = r.width() / 3;
						mColorRects[0] = new Rect(startX + r.left, r.top, startX + r.left + between, r.bottom);
						mColorRects[1] = new Rect(startX + r.left + between, r.top, startX + r.left + 2 * between, r.bottom);
						mColorRects[2] = new Rect(startX + r.left + 2 * between, r.top, startX + r.right, r.bottom);
						break;
					// Four or more colours: a 2x2 split with the left column a third of the width
					// and the top row a third of the height.
					default:
						int v = r.width() / 3;
						int h = r.height() / 3;
						mColorRects[0] = new Rect(startX + r.left, r.top, startX + r.left + v, r.top + h);
						mColorRects[1] = new Rect(startX + r.left + v, r.top, startX + r.right, r.top + h);
						mColorRects[2] = new Rect(startX + r.left, r.top + h, startX + r.left + v, r.bottom);
						mColorRects[3] = new Rect(startX + r.left + v, r.top + h, startX + r.right, r.bottom);
						break;
					}
					// Only the first four colours are drawn. Each block redraws the day label
					// clipped to itself in a contrasting colour, so the number stays readable
					// across blocks.
					for (int j = 0; j < Math.min(dayColors.size(), 4); j++) {
						mBgPaint.setColor(dayColors.get(j));
						canvas.drawRect(mColorRects[j], mBgPaint);
						canvas.save();
						canvas.clipRect(mColorRects[j]);
						mTextPaint.setColor(Utils.getContrastColor(dayColors.get(j)));
						if (mDayLabels[m][i] != null) {
							canvas.drawText(mDayLabels[m][i], startX + mDayX[i % 7], y + DAYS_TEXT_SIZE, mTextPaint);
						}
						canvas.restore();
					}
					// Undoes the inset so the shared rectangle stays correct for later cells,
					// months and hit tests.
					r.inset(-(int)(BASE_MARGIN / 2), -(int)(BASE_MARGIN / 2));
				} else {
					// Resets the text colour, which a coloured cell may have changed.
					mTextPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
					if (mDayLabels[m][i] != null) {
						canvas.drawText(mDayLabels[m][i], startX + mDayX[i % 7], y + DAYS_TEXT_SIZE, mTextPaint);
					}
				}
	
				// After the seventh column, moves the text baseline down one row.
				if (i % 7 == 6) {
					y += BASE_MARGIN + DAYS_TEXT_SIZE;
				}
			}
		}
		if (mYearEnd) canvas.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, mLinePaint);
	}

}
