/*
 * Supplies the calendar list with rows of month views and turns touches on them into day actions.
 * Each row shows mNumMonths months; getView recycles or builds a CalendarMonthView and registers
 * this adapter as its touch listener. onTouch records the touched view in the shared gesture
 * listener before passing the event on. A tap reports the day under the finger to the list view,
 * and a long press opens a menu to jump to today or to a chosen year. Day colours and scroll-state
 * changes are merged across, or forwarded to, every data loader.
 */
package com.gardaza.mainview.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.controls.CurrentDayTracker;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.SimpleIconTextAdapter;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class CalendarListAdapter extends BaseAdapter implements View.OnTouchListener
{
	/**
	 * Row count is this total divided by months per row; 1632 divides evenly by 1, 2, 3 and 4
	 * (1632, 816, 544, 408 rows), the range CalendarListView clamps to.
	 */
	protected static final int	MONTH_COUNT	= 6 * 17 * 16;

	/**
	 * One instance serves every month view, so mV must be set by onTouch before each event reaches
	 * the detector.
	 */
	protected class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		View mV;
		
		public void setView(View v)
		{
			mV = v;	
		}
		
		/**
		 * A result of 0 means the touch hit no day cell, and then nothing happens.
		 */
		private void monthTapped(MotionEvent event)
		{
			int jd = 0;
			jd = ((CalendarMonthView) mV).getDayFromLocation((int)event.getX(), (int)event.getY(), mParent.isMonthMode());

			if (jd != 0)
			{
				mParent.playSoundEffect(AudioManager.FX_KEY_CLICK);
				mParent.onDayTapped(jd);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			monthTapped(event);		
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent event)
		{
			// The popup needs MainActivity's popup wrapper, so other hosts get no menu.
			if (!(mMainActivity instanceof MainActivity)) return;			

			final Point p = new Point((int) event.getX(), (int) event.getY());
			final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			final ArrayList<Integer> ids = new ArrayList<Integer>();
			
			items.add(mMainActivity.getText(R.string.menu_goto_today));
			ids.add(Integer.valueOf(1000));
			
			items.add(mMainActivity.getText(R.string.menu_goto_year));
			ids.add(Integer.valueOf(1010));
			
			// finding the day at the time of the longpress
			int jd = ((CalendarMonthView) mV).getDayFromLocation((int)event.getX(), (int)event.getY(), mParent.isMonthMode());
			
			if (jd == 0)
			{
				// might be an empty space on the right, use first day of the view
				jd = ((CalendarMonthView) mV).getFirstJulianDay();
			}
			
			final int pressedJd = jd;
			// Converts the press point from month-view coordinates into the popup wrapper's
			// coordinates so the menu opens at the finger.
			Utils.translateCoordinates(p, mV, ((MainActivity) mMainActivity).getPopupWrapper());
			PopupEngine.showPopupMenu(((MainActivity) mMainActivity).getPopupWrapper(), null, Utils.toArrayCS(items), Utils.toArrayInt(ids), p,
					PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener()
					{
						@Override
						public void itemSelected(int id)
						{
							switch (id)
							{
								// Selects only today and forces a scroll to it, even if it is
								// already selected.
								case 1000:
								{
									int jd = UtilsDate.getTodayJulianDay();
								
									mParent.setSelection(jd, jd, true);
									break;
								}
								case 1010:
								{
									Time t = new Time();
									
									UtilsDate.jdToTime(pressedJd, t);
								
									// One entry per year from 1902 to 2038, 137 in all; list index
									// equals year minus 1902.
									CharSequence[] items = new CharSequence[2038 - 1902 + 1];
									for (int i = 1902; i <= 2038; i++) items[i - 1902] = "" + i;

									SimpleIconTextAdapter adapter = new SimpleIconTextAdapter(mMainActivity,items,null);
									
									adapter.setSelectedItem(t.year - 1902);
									adapter.setExtraLeftPadding(Utils.scale(mMainActivity, 5));
									adapter.setMinHeight(Utils.scale(mMainActivity, 40));
									
									final AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
									
									builder.setInverseBackgroundForced(true);
									builder.setTitle(R.string.title_year);
								
									// Preselects the pressed day's year, e.g. a day in 2015 gives
									// index 113.
									builder.setSingleChoiceItems(adapter, t.year - 1902,new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int item)
										{
											// The dialog can outlive the activity; a click after
											// that is ignored.
											if (mMainActivity.isDestroyed() || mMainActivity.isFinishing()) return;
									
											dialog.dismiss();
											
											Time t = new Time();
											
											UtilsDate.jdToTime(pressedJd, t);
											
											// Keeps the pressed day's month and day and replaces
											// only the year; normalize(true) rolls an invalid date
											// such as February 29 in a non-leap year forward.
											t.year = item + 1902;

											int jd = UtilsDate.getJulianDay(t.normalize(true));

											mParent.setSelection(jd, jd, true);
										}
									});
										
									AlertDialog alert = builder.create();
									alert.show();
								}								
							}
						}
					});
		}
	}
	
	int						mNumMonths;
	CalendarListView			mParent;
	CalendarGestureListener	mGestureListener;
	GestureDetector			mGestureDetector;
	ActivityWithLoader				mMainActivity;
	CurrentDayTracker			mCurDayTracker;
	Handler				mHandler;
	IDataLoader[] mDataLoaders;
	
	public void setListView(CalendarListView parent)
	{
		mParent = parent;
		if (mParent != null) mParent.setAdapter(this);
	}
	
	public int getNumMonths()
	{
		return mNumMonths;
	}
	
	public void setNumMonths(int nMonths)
	{
		mNumMonths = nMonths;
		// Changing months per row changes getCount, so the list must be told to rebuild.
		notifyDataSetChanged();
	}
	
	public CalendarListAdapter(ActivityWithLoader mainActivity, CurrentDayTracker currentDayTracker, CalendarListView parent, IDataLoader[] dataLoaders)
	{
		super();
		
		mParent = parent;
		mMainActivity = mainActivity;
		mNumMonths = 1;
		mCurDayTracker = currentDayTracker;
		mGestureListener = new CalendarGestureListener();
		mGestureDetector = new GestureDetector(mMainActivity,mGestureListener);
		mDataLoaders = dataLoaders;
		// Each loader receives this adapter before any rows are requested.
		for(IDataLoader dataLoader : mDataLoaders) {			
			dataLoader.initWithAdapter(this); 
		}
	}
		
	/**
	 * With one loader its list is returned as is, possibly null; with several, the non-null lists
	 * are concatenated in loader order, and null is returned if all are null.
	 */
	public ArrayList<Integer> getDayColors(int jd)
	{
		if(mDataLoaders.length == 1) {
			return mDataLoaders[0].getDayColors(jd);
		}
		ArrayList<Integer> userData = null;
		for(IDataLoader dataLoader : mDataLoaders) {
			ArrayList<Integer> data = dataLoader.getDayColors(jd);
			if(data != null) {
				if(userData == null) {
					userData  = new ArrayList<Integer> ();
				}
				userData.addAll(data);
			}
		}
		return userData;
	}

	public int getFirstLoadedJulianDay()
	{
		// The first child is the topmost visible row, or null before layout.
		CalendarMonthView child = (mParent == null ? null : (CalendarMonthView) mParent.getChildAt(0));

		if (child != null)
		{
			// Near the top of the list there is no earlier row to step back from, so about three
			// months before the current day is used instead.
			if (child.getPosition() <= getNumMonths())
			{
				// Estimate the current day
				return mCurDayTracker.getCurrentDay() - 3 * 31;
			}
			else
			{
				Time t = new Time();

				UtilsDate.jdToTime(child.getFirstJulianDay(), t);

				// Steps back one row's worth of months from the first visible month, e.g. 3 months
				// per row moves a March start back to December of the previous year.
				t.month -= getNumMonths();

				int dayGreg = UtilsDate.getJulianDay(t.normalize(true));

				return dayGreg;
			}
		}
		else
			return mCurDayTracker.getCurrentDay() - 3 * 31;
	}

	public int getLastLoadedJulianDay(int screenBottomJD)
	{
		Time t = new Time();
		UtilsDate.jdToTime(screenBottomJD, t);

		// Load the visible rows plus three more, at least a year ahead
		int extraMonths = 0;

		if (mParent != null)
		{
			// Rows that fit on screen plus three, times months per row: with 2 months, height 1000
			// and max row height 300, that is 2 * (3 + 3) = 12 months.
			extraMonths = getNumMonths() * (mParent.getMeasuredHeight() / CalendarMonthView.getMaxHeight(mMainActivity) + 3);
		}

		if (extraMonths < 12)
		{
			extraMonths = 12;
		}

		t.month += extraMonths;

		int dayGreg = UtilsDate.getJulianDay(t.normalize(true));

		// The end of the range never goes past this fixed upper day.
		if (dayGreg > 2465423)
		{
			return 2465423;
		}

		// A result that came out before the starting day is replaced by the same upper bound.
		if (dayGreg < screenBottomJD)
		{
			return 2465423;
		}

		return dayGreg;
	}

	@Override
	public int getCount()
	{
		return MONTH_COUNT / mNumMonths;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CalendarMonthView cv = null;

		// Only a recycled CalendarMonthView can be reused; anything else is replaced by a new view
		// wired to this adapter.
		if (convertView != null && convertView instanceof CalendarMonthView)
		{
			cv = (CalendarMonthView) convertView;
		}
		else
		{
			cv = new CalendarMonthView(mMainActivity, this);
			cv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
			cv.setClickable(true);
			cv.setOnTouchListener(this);
		}

		// Reused views must be re-initialised for the new position, then laid out and redrawn.
		cv.init(position, mNumMonths);
		cv.requestLayout();
		cv.invalidate();

		return cv;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// The gesture callbacks read the view from the listener, so it must be set before the
		// detector sees the event.
		mGestureListener.setView(v);

		if (mGestureDetector.onTouchEvent(event))
		{
			return true;
		}

		return false;
	}
	
		/**
		 * Every loader receives the new state in array order.
		 */
		public void onScrollStateChanged(int scrollState)
		{
		for(IDataLoader dataLoader : mDataLoaders) {			
			dataLoader.onScrollStateChanged(scrollState); 
			}
	}
}
