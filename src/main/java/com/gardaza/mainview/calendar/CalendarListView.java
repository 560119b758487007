/*
 * Displays the calendar as a scrolling list of month rows, owning the selected day range and a
 * marker drawn on today's cell. Size changes decide how many months fit side by side and may
 * re-centre on the selection. setSelection stores a range, redraws the rows and scrolls the
 * selected month into view when it is not fully visible. The adapter is either built here or
 * supplied later through setSharedAdapter.
 */
package com.gardaza.mainview.calendar;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.UtilsDate;

public class CalendarListView extends ListView implements AbsListView.OnScrollListener
{
	BoxLines					mBoxLines;
	
	ActivityWithLoader	mParent;
	/**
	 * Julian days of the selected range; a zero start means today in updateScrolling.
	 */
	int						mSelectedFrom;
	int						mSelectedTo;
	Drawable				mTodayIndicator;
	Point					mIndicatorHalfSize;
	boolean					mNeedsRepositioning;
	boolean					mMonthMode;
	CalendarListAdapter 	mAdapter;

	public void setMonthMode(boolean mode)
	{
		mMonthMode = mode;
	}
	
	public boolean isMonthMode()
	{
		return mMonthMode;
	}
	
	public void setNeedsRepositioning()
	{
		mNeedsRepositioning = true;
	}

	
	public BoxLines getBoxLines()
	{
		return mBoxLines;
	}
	
	public CalendarListView(ActivityWithLoader context, CurrentDayTracker currentDayTracker, boolean hasSharedAdapter, int dataLoadType) {
		this(context, currentDayTracker, hasSharedAdapter, new IDataLoader[]{ new DataLoaderEvents(dataLoadType) });		
	}

	public CalendarListView(ActivityWithLoader context, CurrentDayTracker currentDayTracker, boolean hasSharedAdapter, IDataLoader[] dataLoaders)
	{
		super(context);

		mParent = context;
		mBoxLines = new BoxLines(context);

		// With a shared adapter, mAdapter stays null until setSharedAdapter is called.
		if (!hasSharedAdapter)
		{
			mAdapter = new CalendarListAdapter(context, currentDayTracker, this, dataLoaders);

			setAdapter(mAdapter);
		}

		setCacheColorHint(0);
		setDivider(null);
		setDividerHeight(0);
		setVerticalScrollBarEnabled(false);
		setOnScrollListener(this);
		setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);

		mTodayIndicator = mParent.getResources().getDrawable(R.drawable.icon_today);

		mIndicatorHalfSize = new Point(mTodayIndicator.getIntrinsicWidth() / 2, mTodayIndicator.getIntrinsicHeight() / 2);

		Prefs prefs = Prefs.getInstance(mParent);

		// The marker's half size is scaled by the same preference as calendar text.
		mIndicatorHalfSize.x = (int) prefs.applySize("fontCalendarP", mIndicatorHalfSize.x);
		mIndicatorHalfSize.y = (int) prefs.applySize("fontCalendarP", mIndicatorHalfSize.y);
		
		setWillNotDraw(false);
	}

	public void setSharedAdapter(CalendarListAdapter sharedAdapter)
	{
		mAdapter = sharedAdapter;

		mSelectedFrom = UtilsDate.getTodayJulianDay();
		mSelectedTo = UtilsDate.getTodayJulianDay();

		// setListView also installs the adapter on this list.
		mAdapter.setListView(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Get number of months
		int numMonths = (int) ((float) (w) / (CalendarMonthView.getGridWidth(getContext()) * 1.1f));

		if (numMonths < 1)
		{
			numMonths = 1;
		}
		
		if (numMonths > 4)
		{
			numMonths = 4;
		}		

		if (numMonths != mAdapter.getNumMonths() || mNeedsRepositioning)
		{
			// Scroll to the selected day
			mNeedsRepositioning = false;
			mAdapter.setNumMonths(numMonths);

			updateScrolling();
		}
		else
		{
			// On the first real layout the list still has to be scrolled to the selection.
			if (oldh == 0)
			{
				updateScrolling();
			}

			mAdapter.notifyDataSetChanged();
		}

		mBoxLines.init(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		mBoxLines.draw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		// Drawn after the children so the marker sits on top; the first view reporting a today
		// point wins.
		for (int nIndex = 0; nIndex < getChildCount(); nIndex++)
		{
			View child = getChildAt(nIndex);

			if (child instanceof CalendarMonthView)
			{
				Point pt = ((CalendarMonthView) child).getTodayPoint();

				if (pt != null)
				{
					// The point is relative to the month view, so the child's top moves it into
					// list coordinates.
					mTodayIndicator.setBounds(pt.x - mIndicatorHalfSize.x, pt.y + child.getTop() - mIndicatorHalfSize.y, pt.x + mIndicatorHalfSize.x, pt.y + child.getTop() + mIndicatorHalfSize.y);
					mTodayIndicator.draw(canvas);
					break;
				}
			}
		}
	}

	public void setSelection(int from, int to, boolean forceScroll)
	{
		// Unchanged ranges are skipped unless forceScroll is set.
		if (!forceScroll && mSelectedFrom == from && mSelectedTo == to)
		{
			return;
		}
		
		mSelectedFrom = from;
		mSelectedTo = to;
		
		mAdapter.notifyDataSetChanged();
		
		// After a jump, loaders are told the list is idle so they can react to the new position.
		if (updateScrolling())
			onScrollStateChanged(this, SCROLL_STATE_IDLE);
	}

	/**
	 * Returns false when the selected month's row is already fully on screen, otherwise scrolls to
	 * it and returns true.
	 */
	private boolean updateScrolling()
	{
		int julianDay = mSelectedFrom;
		
		if (julianDay == 0) julianDay = UtilsDate.getTodayJulianDay();

		final int position = CalendarMonthView.julianDayToPosition(julianDay, mAdapter.getNumMonths());

		int nIndex = 0;

		while (nIndex < getChildCount())
		{
			View child = getChildAt(nIndex);

			if (child instanceof CalendarMonthView)
			{
				if (((CalendarMonthView) child).getPosition() == position)
				{
					if (child.getTop() >= 0 && child.getBottom() <= getMeasuredHeight())
					{
						return false;
					}
					else
						break;
				}
			}

			nIndex++;
		}

		// With no children yet, the list is not laid out, so the scroll is retried after 100 ms.
		if (getChildCount() == 0)
		{
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The int overload inherited from ListView, which scrolls to a row.
					setSelection(position);
				}
			}, 100);
		}
		else
		{
			setSelection(position);
		}
		
		return true;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstvisibleitem, int visibleitemcount, int totalitemcount)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (mAdapter != null) mAdapter.onScrollStateChanged(scrollState);
	}
	
	// method can be overriten optionally. Be aware this is a UI thread method, cannot take too much time to complete
	public void onDayTapped(int julianDay)
	{
		
	}

}
