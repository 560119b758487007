/*
 * Splits the screen between a manual time picker and a swipeable one-day list, and keeps the
 * selected day and time in one shared Time value. setDayTime loads that value, moves the day list
 * to the day and reloads it, then pushes minutes-of-day back into the picker. Picker edits rewrite
 * hour and minute and forward the minute count to the parent activity. Swiping the day list shifts
 * the date by one day and reports the new day to the parent. The divider ratio is read from, and
 * saved to, a preference chosen by orientation.
 */
package com.gardaza.controls.date;

import android.text.format.Time;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.xday.list.DayListView;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class SelectorTime extends FlexibleDividerViewGroup implements ViewSwitcher.ViewFactory, ManualTimePicker.OnTimeChangedListener {

	public static final float DEFAULT_RATIO_P		= 0.6f;
	public static final float MIN_RATIO_P			= 0.6f;
	
	public static final float DEFAULT_RATIO_L		= 0.6f;
	public static final float MIN_RATIO_L			= 0.6f;

	/**
	 * One page of the view switcher, holding a DayListView that fills it; makeView creates each
	 * page.
	 */
	private class DayViewContainer extends HScrollContainer {
		DayListView mDayView;
		
		public DayViewContainer() {
			super(mViewSwitcher);
			
			mDayView = new DayListView(SelectorTime.this.mParent, SelectorTime.this.mParent.getCurrentDay(), 0, 3, false, false, true);
			mDayView.getBoxLines().set(false, false, true, false);
			addView(mDayView);
		}
		
		/**
		 * Loads models for this page's current day in the background into a fresh list; the
		 * success callback hands that list to the view, and the failure callback does nothing.
		 */
		private void reloadDayData() {
			final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
			SelectorTime.this.mParent.getLoader().loadModelsInBackground(1, models, mDayView.getCurrentDay(), SelectorTime.this.mParent.getPrefs().getBoolean("task1Day"), SelectorTime.this.mParent.getPrefs().getBoolean("note1Day"), new Runnable() {
				public void run() {
					mDayView.setModels(models, 1);
				}
			}, new Runnable() {
				public void run() {
				}
			});
		}

		@Override
		protected void viewSwitchInProgress(boolean showingNext) {
			// The new day is derived from this outgoing page's day, so a swipe forward from day
			// 2459000 gives 2459001 and a swipe back gives 2458999.
			int newDay = mDayView.getCurrentDay();
			if(showingNext)
				++newDay;
			else
				--newDay;
			
			UtilsDate.jdToTime(newDay, mTime);
			
			SelectorTime.this.mParent.dayChanged(newDay);
		}

		@Override
		protected void initNextView(HScrollContainer nextView, boolean showingNext) {
			// The cast holds because makeView is the switcher's only factory. The stale float
			// model is cleared before the neighbour day is set and its data reloaded.
			DayViewContainer container = (DayViewContainer)nextView;
			container.mDayView.setFloatModel(null);
			container.mDayView.setCurrentDay(mDayView.getCurrentDay() + (showingNext ? 1 : -1));
			container.reloadDayData();
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec,
				int heightMeasureSpec) {
			// Takes the spec sizes as exact whatever their mode, so the page always fills the
			// space it is offered.
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			
			mDayView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mDayView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}
	
	DateTimeSelectionActivity mParent;
	ManualTimePicker mManualPicker;
	ViewSwitcher mViewSwitcher;
	Time mTime;
	
	/**
	 * mViewSwitcher must be assigned before setFactory runs, because each DayViewContainer
	 * constructor passes it to its superclass.
	 */
	public SelectorTime(DateTimeSelectionActivity parent) {
		super(parent);
		
		mParent = parent;
		
		mTime = new Time();
		
		mManualPicker = new ManualTimePicker(parent, this);

		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		mViewSwitcher.setFactory(this);
		// getCurrentView is only non-null here because setFactory has already built the pages.
		mViewSwitcher.getCurrentView().requestFocus();
		
		boolean isLandscape = Utils.isLandscape(parent);
		
		// The picker's border lines depend on orientation, since the divider is vertical in
		// landscape and horizontal in portrait.
		mManualPicker.getBoxLines().set(false, false, isLandscape, !isLandscape);

		float initialRatio;
		if(isLandscape) {
			initialRatio = parent.getRatioPrefs().getFloat("appDsTimeRatioL");
		}
		else {
			initialRatio = parent.getRatioPrefs().getFloat("appDsTimeRatioP");
		}
		
		// The ratio key, minimum ratio and split direction all follow the same landscape flag that
		// trackingFinished uses when it saves the ratio.
		init(new View[] { mManualPicker, mViewSwitcher }, isLandscape ? Orientation.LEFT_RIGHT : Orientation.TOP_BOTTOM, initialRatio, isLandscape ? MIN_RATIO_L : MIN_RATIO_P, 1.0f);
	}
	
	/**
	 * time is minutes since midnight, so 605 becomes 10:05. The picker position is reset to 0
	 * before the new value is shown.
	 */
	public void setDayTime(int day, int time) {
		mManualPicker.setPosition(0);
		
		UtilsDate.jdToTime(day, mTime);
		mTime.hour = time/60;
		mTime.minute = time % 60;
		// normalize(true) ignores the DST flag when recomputing the fields.
		mTime.normalize(true);
		
		((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setCurrentDay(day);
		((DayViewContainer)mViewSwitcher.getCurrentView()).reloadDayData();
		
		updateTimeDisplay();
	}
	
	public void consumeNumber(char key) {
		mManualPicker.consumeNumber(key);
	}
	
	public void pullChanges() {
		mManualPicker.pullChanges();
	}
	
	private void updateTimeDisplay() {
		// Turns hour and minute back into minutes of day, so 10:05 becomes 605.
		mManualPicker.setTime(mTime.hour*60 + mTime.minute);
	}

	public void setFloatModel(BaseModel model) {
		((DayViewContainer)mViewSwitcher.getCurrentView()).mDayView.setFloatModel(model);
	}

	@Override
	public void onTimeChanged(ManualTimePicker view, int time) {
		// Uses the same minute split as setDayTime, then notifies the parent with the raw minute
		// count.
		mTime.hour = time/60;
		mTime.minute = time % 60;
		mTime.normalize(true);
		
		mParent.timeChanged(time);
	}
	
	// FlexibleDividerViewGroup
	@Override
	protected void trackingFinished() {
		// Saves the final divider ratio under the orientation key that the constructor reads.
		float ratio = getRatio();
		boolean isLandscape = Utils.isLandscape(getContext());
		mParent.getRatioPrefs().setFloat(isLandscape ? "appDsTimeRatioL" : "appDsTimeRatioP", ratio);
	}

	// ViewFactory
	@Override
	public View makeView() {
		DayViewContainer container = new DayViewContainer();
		// -1 is MATCH_PARENT in both directions.
		container.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
		return container;
	}
}
