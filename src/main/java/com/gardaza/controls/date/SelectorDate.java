/*
 * Picks a day with a month grid and a swipeable single-day list placed on either side of a
 * draggable divider, whose position is stored per orientation in RatioPrefs. Choosing a day in the
 * grid or swiping the day list reports the new day to the activity through dayChanged, while
 * setDay moves both views to a day without reporting back. Each day page first shows the models
 * the grid already holds for that day, then replaces them with a background load from the
 * activity's ModelLoader.
 */
package com.gardaza.controls.date;

import android.content.Context;
import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.month.MonthListView;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class SelectorDate extends FlexibleDividerViewGroup implements MonthListView.OnDaySelectedListener, ViewSwitcher.ViewFactory {

	/**
	 * Minimum divider ratios equal the defaults, so the divider cannot be dragged below 0.6.
	 */
	public final static float DEFAULT_RATIO_L = 0.6f	;
	public final static float DEFAULT_RATIO_P = 0.6f;
	public final static float MIN_RATIO_L = 0.6f	;
	public final static float MIN_RATIO_P = 0.6f;

	MonthListView mGrid;
	DateTimeSelectionActivity mParent;
	ViewSwitcher mViewSwitcher;
	Time mTime;

	public SelectorDate(DateTimeSelectionActivity activity) {
		super(activity);
		mParent = activity;
		mTime = new Time(); 

		ThemePrefs.getInstance(mParent);

		// The grid opens on the activity's current day and reports clicks to this class.
		mGrid = new MonthListView(activity, mParent, mParent.getCurrentDay(), this);

		mViewSwitcher = new ViewSwitcher(activity); 

		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// ViewSwitcher calls makeView to create both of its pages, each a DayViewContainer.
		mViewSwitcher.setFactory(this);

		mViewSwitcher.getCurrentView().requestFocus();

		// Divider for the two bottom elements 

		boolean isLandscape = Utils.isLandscape(activity);

		LinearLayout split = new LinearLayout(activity);
		split.setOrientation(LinearLayout.VERTICAL);
		split.addView(mGrid);

		// Same per-orientation keys that trackingFinished writes, so a dragged divider is restored
		// next time.
		float ratio = mParent.getRatioPrefs().getFloat(isLandscape ? "appDsDateRatioL" : "appDsDateRatioP");		
		
		// Landscape places the grid and day list side by side, portrait stacks them.
		init(new View[] { split, mViewSwitcher }, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, ratio, isLandscape ? MIN_RATIO_L:MIN_RATIO_P, 1.0f);
 
	}
	

	@Override
	protected void trackingFinished() {
		float ratio = getRatio();
		Context c = getContext();
		mParent.getRatioPrefs().setFloat(Utils.isLandscape(c) ? "appDsDateRatioL" : "appDsDateRatioP", ratio);
	}
	
	/**
	 * Moves both the day page and the grid without calling dayChanged, so the activity's field is
	 * not written again.
	 */
	public void setDay(int julianDay) {
		UtilsDate.jdToTime(julianDay, mTime);
		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(julianDay);
		((DayViewContainer) mViewSwitcher.getCurrentView()).reloadDayData();
		mGrid.goTo(julianDay, false, true, true, false);
	}
	
	public void setFloatModel(BaseModel model) {
		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setFloatModel(model);
	}
	

	@Override
	public View makeView() {
		DayViewContainer v = new DayViewContainer();
		v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return v;
	}

	/**
	 * A grid click refreshes the day page and then reports the day to the activity.
	 */
	@Override
	public void onDaySelected(int julianDay, boolean byUser) {
		UtilsDate.jdToTime(julianDay, mTime);
		((DayViewContainer) mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(julianDay);
		((DayViewContainer) mViewSwitcher.getCurrentView()).reloadDayData();
		mParent.dayChanged(julianDay);
	}

	/**
	 * Only the year and month follow the highlighted month; the selected day in mTime is left as
	 * it was.
	 */
	@Override
	public void onMonthHighlighted(Time highlightedMonth) {
		mTime.year = highlightedMonth.year;
		mTime.month = highlightedMonth.month;
	}

	/********************************************************/
	// Inner classes
	/********************************************************/

	private class DayViewContainer extends HScrollContainer {

		/**
		 * One of the two pages the ViewSwitcher swaps between during a horizontal swipe.
		 */
		DayListView mDayView;
 
		public DayViewContainer() {
			super(mViewSwitcher);
			// View directly added to the container
			mDayView = new DayListView(SelectorDate.this.mParent, SelectorDate.this.mParent.getCurrentDay(), 0, 3, false, false, true);
			boolean isLandscape = Utils.isLandscape(SelectorDate.this.mParent);
			mDayView.getBoxLines().set(false, !isLandscape, true, false);
			addView(mDayView);
		}


		private void reloadDayData() {
		 
			// Let's see first if there is any data already in the grid 
			ArrayList<BaseModel> models = mGrid.getModels(mDayView.getCurrentDay());			
			// Grid data is shown first when present; a null result leaves the page as it is until
			// the background load finishes.
			if (models!=null) {
				mDayView.setModels(models, 1);
			}

			final ArrayList<BaseModel> models2 = new ArrayList<BaseModel>();

			// The taskMonth and noteMonth preferences are passed to the loader, and the result
			// replaces the page's models in the first callback.
			SelectorDate.this.mParent.getLoader().loadModelsInBackground(1, models2, mDayView.getCurrentDay(), SelectorDate.this.mParent.getPrefs().getBoolean("taskMonth"), SelectorDate.this.mParent.getPrefs().getBoolean("noteMonth"), new Runnable () {
				@Override	
				public void run() {			
					mDayView.setModels(models2, 1);
				}
			},	
			new Runnable() {				
				@Override
				public void run() {
					
				}
			});
		}

		/**
		 * Called while a swipe moves one day, e.g. day 2460000 swiped to the next view gives
		 * 2460001, which is marked in the grid and sent to the activity.
		 */
		@Override
		protected void viewSwitchInProgress(boolean nextView) {
			// Set information for the month view
			int jd = mDayView.getCurrentDay();

			if (nextView) {
				jd++;
			} else {
				jd--;
			}

			UtilsDate.jdToTime(jd, mTime);
			mGrid.mAdapter.setSelectedDay(mTime);
			SelectorDate.this.mParent.dayChanged(jd);	
		}

		/**
		 * The incoming page gets no float model and is set one day after or before the current
		 * page, then loads its data.
		 */
		@Override
		protected void initNextView(HScrollContainer next, boolean nextView) {
			DayViewContainer c = (DayViewContainer)next;
			c.mDayView.setFloatModel(null);
			c.mDayView.setCurrentDay(mDayView.getCurrentDay()+(nextView ? 1 : -1));
			c.reloadDayData(); 
		}



		/**
		 * The single day list is given exactly the container's full size.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {			
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			mDayView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}


		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mDayView.layout(0, 0,  getMeasuredWidth(), getMeasuredHeight());
		}

	}




}
