/*
 * Lays out one DayListView per day in a grid of rectangles chosen by day count, orientation and
 * preferences, and for three or fewer days adds a draggable divider that changes how many days are
 * shown. setBaseDay creates or rebinds the day views in order from the base day. calculateDayRects
 * fills mDayRects, which onMeasure and onLayout read by index, so day i always occupies
 * mDayRects[i]. reloadData loads models in the background and then hands the whole list to every
 * day view. Swiping moves the base day by mNumDays, and releasing the divider asks the parent to
 * switch to the day count chosen while dragging.
 */
package com.gardaza.mainview.xday.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.controls.DividerView;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.xday.BaseXDayContainer;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.DaysAssist;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class DayListViewContainer extends BaseXDayContainer {
	/**
	 * Parallel arrays of length numDays: the view for day i is measured and laid out into
	 * mDayRects[i].
	 */
	DayListView[]	mDays;
	Rect[]			mDayRects;
    int				mBaseDay;
	boolean 		mLandscape;
	ThemePrefs 		mTheme;

	// Used for dynamic divider
	DividerView 	mDivider;
	/**
	 * Position along the split axis in pixels; -1 means it is recomputed from the current day
	 * count at the next layout.
	 */
	int 			mDividerPosition;
	View 			mTrackingView;
	Paint 			mTrackingDaySeparatorPaint;
	/**
	 * Day count shown while dragging, and the divider position when the drag began, which deltas
	 * are applied to.
	 */
	int 			mTrackingNumDays, mTrackingStartPosition;
	
	// this value is used to snap divider to the end of container
	public static final float SNAP_RATIO = 0.02f; 

	
	public DayListViewContainer(MainActivity parent, ViewSwitcher switcher, int numDays) {
		super(parent, switcher, numDays);
		mLandscape = Utils.isLandscape(parent);
		mTheme = ThemePrefs.getInstance(parent);
		this.setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		// mDays is allocated after this call, so adjustBaseDay must not touch the day views.
		mBaseDay = adjustBaseDay(mParent.getCurrentDay());
		mDays = new DayListView[numDays];
		mDayRects = new Rect[numDays];
		
		// All mDays entries are null here, so setBaseDay creates and adds every view; mDayRects[0]
		// is still null, so no rects are computed before the first measure.
		setBaseDay(mBaseDay);
		if (numDays <= 3)
			initTracking();
	}

	@Override
	public int adjustBaseDay(int baseDay) {
		// Only the seven-day view is aligned to a week start. Preference 0 keeps the day as is, 1
		// uses the locale's first weekday, and any other value targets weekday 1. Example: weekday
		// 4 with target 1 moves back (4-1+7)%7 = 3 days, and weekday 0 moves back 6.
		if (mNumDays == 7) {
			int weekStartPref = mParent.getPrefs().getInt("xdayWeekStart");
			if (weekStartPref != 0) {
				int weekday = UtilsDate.julianDayToWeekday(baseDay);
				int targetWeekday = 1;
				if (weekStartPref == 1) // Locale
					targetWeekday = UtilsDate.getFirstDayOfWeek(mParent);
				if (weekday != targetWeekday) {
					baseDay -= (weekday - targetWeekday + 7) % 7;
				}	
			}
		}
		return baseDay;
	}

	@Override
	public int getBaseDay() {
		return mBaseDay;
	}

	@Override
	public void setBaseDay(int baseDay) {
		mBaseDay = baseDay;
		// Striped boundaries are used for a single day, or for two or three days in portrait.
		boolean stripedBoundaries = mNumDays == 1 || (mNumDays <= 3 && !mLandscape);
		for (int i = 0; i < mNumDays; i++) {
			if (mDays[i] == null) {
				mDays[i] = new DayListView(mParent, baseDay, i, mNumDays, false, false, stripedBoundaries);
				mDays[i].getBoxLines().set(false, false, true, true);
				addView(mDays[i]);
			} else {
				mDays[i].setCurrentDay(baseDay);
			}
			baseDay++;
		}

		// Rects exist only after the first measure or size change; they are recomputed then
		// because the seven-day split depends on which day falls on weekday 6.
		if (mDayRects[0] != null) {
			calculateDayRects(getWidth(), getHeight());
			requestLayout();
		}

		if (mListener != null)
			mListener.onBaseDayChanged(this, mBaseDay);
		
		// apply color
		updateColor(-1l);
	}

	@Override
	public int getDayIndex(int julianDay) {
		for (int i = 0; i < mNumDays; i++)
			if ((mDays[i] != null) && (mDays[i].getCurrentDay() == julianDay))
				return i;
		return -1;
	}

	@Override
	public void reloadData() {
	    final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
	    // Separate preferences decide whether tasks and notes are loaded for the single-day view
	    // and for multi-day views. The same list is filled in the background and read only in the
	    // completion callback.
	    mParent.getLoader().loadModelsInBackground(mNumDays, models, mBaseDay, mParent.getPrefs().getBoolean(
	    		mNumDays == 1 ? "task1Day" : "taskMultiday"),
	    		mParent.getPrefs().getBoolean(mNumDays == 1 ? "note1Day" : "noteMultiday"),
	    		new Runnable() {
			    	@Override
			    	public void run() {
		    			// Tag filtering runs on the shared list before it reaches any day view,
		    			// and every view receives the full list together with the day count.
		    			mParent.applyTagFilter(models);

			    		for (DayListView day : mDays)
			    			day.setModels(models, mNumDays);
			    	}
			    }, 
			    new Runnable() {
			    	@Override
			    	public void run() {}
		    });
	}
	
	@Override
	public void refreshDisplay() {
		for (DayListView day : mDays)
			day.refreshDisplay(); 
	}
	
	@Override
	public void updateColor(long preffered) {
		Log.e("update","color1 "+preffered);
		
		ArrayList<DaysAssist.DaysInfo> daysfoInfos = DaysAssist.getInstance(getContext()).getDaysColor();
		// The day color list is fetched once and shared by all day views.
		for (DayListView day : mDays)
			day.updateColor(daysfoInfos); 
	}
	
	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> list = new ArrayList<BaseModel>();
		// Each day view appends its models into the one shared list, so a model held by several
		// views can appear more than once.
		for (DayListView day : mDays)
			day.getModels(list);
		return list;
	}

	/**
	 * Rects are indexed by day order. An xdayDirection of 0 fills the grid column by column, and
	 * any other value fills it row by row. Example: four days with direction 0 put day 1
	 * bottom-left, so the first two days read down the left column.
	 */
	private void calculateDayRects(int width, int height) {
		if (mDays.length == 1) {
			mDayRects[0] = new Rect(0, 0, width, height);  
		} else if (mDays.length == 4) {
			if (mParent.getPrefs().getInt("xdayDirection") == 0) {
				mDayRects[0] = new Rect(0, 0, width / 2, height / 2); // top - left
				mDayRects[2] = new Rect(width / 2, 0, width, height / 2); // top - right
				mDayRects[1] = new Rect(0, height / 2, width / 2, height); // bottom - left
				mDayRects[3] = new Rect(width / 2, height / 2, width, height); // bottom - right
			} else {
				mDayRects[0] = new Rect(0, 0, width / 2, height / 2); // top - left
				mDayRects[1] = new Rect(width / 2, 0, width, height / 2); // top - right
				mDayRects[2] = new Rect(0, height / 2, width / 2, height); // bottom - left
				mDayRects[3] = new Rect(width / 2, height / 2, width, height); // bottom - right
			}
		} else if (mDays.length == 2) {
			if (mLandscape) {
				mDayRects[0] = new Rect(0, 0, width / 2, height); // left rect
				mDayRects[1] = new Rect(width / 2, 0, width, height); // right rect
			} else {
				mDayRects[0] = new Rect(0, 0, width, height / 2); // top rect
				mDayRects[1] = new Rect(0, height / 2, width, height); // bottom rect
			}
		} else if (mDays.length == 3) {
			if (mLandscape) {
				mDayRects[0] = new Rect(0, 0, width / 3, height); // left rect
				mDayRects[1] = new Rect(width / 3, 0, width * 2 / 3, height); // center rect
				mDayRects[2] = new Rect(width * 2 / 3, 0, width, height); // right rect
			} else {
				mDayRects[0] = new Rect(0, 0, width, height / 3); // top rect
				mDayRects[1] = new Rect(0, height / 3, width, height * 2 / 3); // center rect
				mDayRects[2] = new Rect(0, height * 2 / 3, width, height); // bottom rect
			}
		} else if (mDays.length == 5) {
			if (mLandscape) {
				mDayRects[0] = new Rect(0, 0, width / 3, height); // left rect
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					mDayRects[1] = new Rect(width / 3, 0, width * 2 / 3, height / 2);
					mDayRects[3] = new Rect(width * 2 / 3, 0, width, height / 2);
					mDayRects[2] = new Rect(width / 3, height / 2, width * 2 / 3, height);
					mDayRects[4] = new Rect(width * 2 / 3, height / 2, width, height);
				} else {
					mDayRects[1] = new Rect(width / 3, 0, width * 2 / 3, height / 2);
					mDayRects[2] = new Rect(width * 2 / 3, 0, width, height / 2);
					mDayRects[3] = new Rect(width / 3, height / 2, width * 2 / 3, height);
					mDayRects[4] = new Rect(width * 2 / 3, height / 2, width, height);
				}
			} else {
				mDayRects[0] = new Rect(0, 0, width, height / 3); // top rect
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					mDayRects[1] = new Rect(0, height / 3, width / 2, height * 2 / 3);
					mDayRects[3] = new Rect(width / 2, height / 3, width, height * 2 / 3);
					mDayRects[2] = new Rect(0, height * 2 / 3, width / 2, height);
					mDayRects[4] = new Rect(width / 2, height * 2 / 3, width, height);
				} else {
					mDayRects[1] = new Rect(0, height / 3, width / 2, height * 2 / 3);
					mDayRects[2] = new Rect(width / 2, height / 3, width, height * 2 / 3);
					mDayRects[3] = new Rect(0, height * 2 / 3, width / 2, height);
					mDayRects[4] = new Rect(width / 2, height * 2 / 3, width, height);
				}
			}
		} else { // 6 rects, plus one more for 7 days
			// rect stays null unless seven days are shown with the large-first preference; width
			// or height is then reduced so the six cells below fill only the remaining area.
			Rect rect = null;
			if ((mDays.length == 7) && mParent.getPrefs().getBoolean("xdayWeekLargeFirst")) {
				if (mLandscape) { // split rect at the left landscape case
					rect = new Rect(0, 0, width / 3, height); // left rect 
					width -= rect.width();
				} else { // split rect at the top portrait case
					rect = new Rect(0, 0, width, height / 4); // top rect 
					height -= rect.height();
				}
			}

			if (mLandscape) {
				if (mParent.getPrefs().getInt("xdayDirection") == 0) { // landscape case, filled column by column
					mDayRects[0] = new Rect(0, 0, width / 3, height / 2); // top-left rect
					mDayRects[2] = new Rect(width / 3, 0, width * 2 / 3, height / 2); // top-center rect
					mDayRects[4] = new Rect(width * 2 / 3, 0, width, height / 2); // top-right rect
					mDayRects[1] = new Rect(0, height / 2, width / 3, height); // bottom-left rect
					mDayRects[3] = new Rect(width / 3, height / 2, width * 2 / 3, height); // bottom-center rect
					mDayRects[5] = new Rect(width * 2 / 3, height / 2, width, height); // bottom-right rect
				} else { // landscape case, filled row by row
					mDayRects[0] = new Rect(0, 0, width / 3, height / 2); // top-left rect
					mDayRects[1] = new Rect(width / 3, 0, width * 2 / 3, height / 2); // top-center rect
					mDayRects[2] = new Rect(width * 2 / 3, 0, width, height / 2); // top-right rect
					mDayRects[3] = new Rect(0, height / 2, width / 3, height); // bottom-left rect
					mDayRects[4] = new Rect(width / 3, height / 2, width * 2 / 3, height); // bottom-center rect
					mDayRects[5] = new Rect(width * 2 / 3, height / 2, width, height); // bottom-right rect
				}
			} else { // portrait case
				if (mParent.getPrefs().getInt("xdayDirection") == 0) { // portrait case, filled column by column
					mDayRects[0] = new Rect(0, 0, width / 2, height / 3); // top-left rect
					mDayRects[3] = new Rect(width / 2, 0, width, height / 3); // top-right rect
					mDayRects[1] = new Rect(0, height / 3, width / 2, height * 2 / 3); // center-left rect
					mDayRects[4] = new Rect(width / 2, height / 3, width, height * 2 / 3); // center-right rect
					mDayRects[2] = new Rect(0, height * 2 / 3, width / 2, height); // bottom-left rect
					mDayRects[5] = new Rect(width / 2, height * 2 / 3, width, height); // bottom-right rect
				} else { // portrait case, filled row by row
					mDayRects[0] = new Rect(0, 0, width / 2, height / 3); // top-left rect
					mDayRects[1] = new Rect(width / 2, 0, width, height / 3); // top-right rect
					mDayRects[2] = new Rect(0, height / 3, width / 2, height * 2 / 3); // center-left rect
					mDayRects[3] = new Rect(width / 2, height / 3, width, height * 2 / 3); // center-right rect
					mDayRects[4] = new Rect(0, height * 2 / 3, width / 2, height); // bottom-left rect
					mDayRects[5] = new Rect(width / 2, height * 2 / 3, width, height); // bottom-right rect
				}
			}
			
			if (mDays.length == 7) {
				boolean largeFirst = mParent.getPrefs().getBoolean("xdayWeekLargeFirst"); 
				// Large first: the six cells shift to indexes 1..6 and move past the large rect.
				// Example: landscape width 900 gives a rect 0..300, six cells laid out in 600 and
				// then moved right by 300.
				if (largeFirst && (rect != null)) {
					for (int i = 6; i >= 1; i--) {
						mDayRects[i] = mDayRects[i - 1];
						if (mLandscape) {
							mDayRects[i].left += rect.width();
							mDayRects[i].right += rect.width();
						} else {
							mDayRects[i].top += rect.height();
							mDayRects[i].bottom += rect.height();
						}
					}
					mDayRects[0] = rect;
				} else {
					// Otherwise one of the six cells is halved and the extra day takes its lower
					// half. The cell chosen is the first among the first six days whose weekday is
					// 6, or the sixth cell if none matches.
					int rectIndexToInsert = mDays.length - 2; // split the last of the six rects by default
					if (!mParent.getPrefs().getBoolean("xdayWeekLargeFirst")) {
						for (int i = 0; i < mDays.length - 1; i++) { // split the rect of weekday 6 so it shares its cell with the next day
							int day = UtilsDate.julianDayToWeekday(mDays[i].getCurrentDay());
							if (day == 6) {
								rectIndexToInsert = i;
								break;
							}
						}
					}
					
					// Rects after the split cell shift up one index to make room. Example: a split
					// at index 2 moves cells 3..5 to 4..6.
					for (int i = mDays.length - 1; i > rectIndexToInsert + 1; i--) 
						mDayRects[i] = mDayRects[i - 1]; 
					// The new rect is the lower half of the split cell, and the split cell is then
					// cut to end where it begins. Example: top 0 and bottom 300 give 0..150 and
					// 150..300.
					mDayRects[rectIndexToInsert + 1] = new Rect(mDayRects[rectIndexToInsert].left, 
							 mDayRects[rectIndexToInsert].top + mDayRects[rectIndexToInsert].height() / 2,
							 mDayRects[rectIndexToInsert].right, mDayRects[rectIndexToInsert].bottom);
					mDayRects[rectIndexToInsert].bottom = mDayRects[rectIndexToInsert + 1].top;
				}
			}
		} 
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A new size invalidates the divider position, so onLayout recomputes it from the new
		// dimensions.
		mDividerPosition = -1;
		calculateDayRects(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		// On the first pass no rects exist yet, so they are computed from the spec sizes before
		// each child is measured to its rect exactly.
		if (mDayRects[0] == null)
			calculateDayRects(w, h);
		
		for (int i = 0; i < mDays.length; i++) 
			mDays[i].measure(MeasureSpec.makeMeasureSpec(mDayRects[i].width(), MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(mDayRects[i].height(), MeasureSpec.EXACTLY));
		
		// The tracking overlay covers the whole container so it can draw separators anywhere.
		if (mTrackingView != null)
			mTrackingView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		
		if (mDivider != null)
			mDivider.measure(widthMeasureSpec, heightMeasureSpec);
		
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < mDays.length; i++) 
			mDays[i].layout(mDayRects[i].left, mDayRects[i].top, mDayRects[i].right, mDayRects[i].bottom);

		if (mTrackingView != null)
			mTrackingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		if (mDivider != null) {
			// After a reset, the divider sits at the end of the first day for the current day
			// count and is centered on that position across its thickness.
			if (mDividerPosition == -1)
				mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
			if (mLandscape)
				mDivider.layout(mDividerPosition - mDivider.getMeasuredWidth() / 2, 0, 
						mDividerPosition + mDivider.getMeasuredWidth() / 2, getMeasuredHeight());
			else
				mDivider.layout(0, mDividerPosition - mDivider.getMeasuredHeight() / 2, getMeasuredWidth(), 
						mDividerPosition + mDivider.getMeasuredHeight() / 2);
		}
	}

	@Override
	public void adjustInitialScrolling() {
		// no initial scrolling for list view 
	}

	@Override
	protected void viewSwitchInProgress(boolean bNext) {
		// Example: base day 100 showing three days moves to 103 for next and 97 for previous.
		int newBaseDay = mBaseDay + (bNext ? mNumDays : -mNumDays);
		mParent.setCurrentDay(newBaseDay);
		
		if (mListener != null)
		 	mListener.onBaseDayChanged(this, newBaseDay);
	 }
	
	@Override
	protected void initNextView(HScrollContainer nextView, boolean bNext) {
		// Assumes the incoming view is also a DayListViewContainer; it is rebased and reloaded
		// before it becomes visible.
		DayListViewContainer view = (DayListViewContainer)nextView;
		int newBaseDay = getBaseDay() + (bNext ? mNumDays : -mNumDays);
		view.setBaseDay(newBaseDay);
		view.reloadData();
	}
	
	private void initTracking() {
		mDividerPosition = -1;
		mDivider = new DividerView(getContext(), mLandscape ? DividerView.Orientation.VERTICAL : DividerView.Orientation.HORIZONTAL ,
			new DividerView.TrackingListener() {
				@Override
				public void trackingStart() {
					// A divider drag must not also start a page swipe; the start position and
					// count are saved so deltas are applied to them.
					disableSwipeOnThisTouch();
					mTrackingStartPosition = mDividerPosition;
					mTrackingNumDays = mNumDays;
				}

				@Override
				public void trackingFinish() {
					// On release the divider snaps back to the boundary for the current count, and
					// the view mode changes only if dragging chose a different count.
					mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
					requestLayout();
					mTrackingView.invalidate();
					
					if (mNumDays != mTrackingNumDays)
						mParent.setViewMode(0, mTrackingNumDays);
				}
					
				@Override
				public void trackingContinue(int delta) {
					// The position is snapped to the full length near the end and clamped between
					// the three-day and one-day boundaries. Example, landscape width 900: the
					// one-day end is 900 with a snap at 882, and the three-day end is 300.
					mDividerPosition = mTrackingStartPosition + delta;
					int firstDayEndPositionFor1Day = getFirstDayEndPositionForDays(1);
					float snapRatio = firstDayEndPositionFor1Day * 0.98F;
					if (mDividerPosition >= snapRatio)
						mDividerPosition = firstDayEndPositionFor1Day;
					if (mDividerPosition < getFirstDayEndPositionForDays(3))
						mDividerPosition = getFirstDayEndPositionForDays(3);
					else if (mDividerPosition > getFirstDayEndPositionForDays(1))
						mDividerPosition = firstDayEndPositionFor1Day;
					
					// The count drops while the position reaches the previous count's boundary.
					// Example: at 500, starting from 3, 500 >= 450 gives 2, then 500 < 900 stops
					// there.
					while (true) {
						if (mTrackingNumDays <= 1)
							break;
						if (mDividerPosition < getFirstDayEndPositionForDays(mTrackingNumDays - 1))
							break;
						else
							mTrackingNumDays--;
					}
					
					// The count rises while the position is at or before the next count's
					// boundary, up to seven. With the clamp above, the result stays between one
					// and three.
					while (true) {
						if (mTrackingNumDays >= 7)
							break;
						if (mDividerPosition > getFirstDayEndPositionForDays(mTrackingNumDays + 1))
							break;
						else
							mTrackingNumDays++;
					 }
					requestLayout();
					mTrackingView.invalidate();
				}
		});

		if (!mLandscape)
			mDivider.setTriggerDrawable(R.drawable.divider_trigger_h_half, R.drawable.divider_trigger_over_h_half);
		this.addView(mDivider);
		
		mTrackingDaySeparatorPaint = new Paint();
		mTrackingDaySeparatorPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mTrackingDaySeparatorPaint.setStrokeWidth(Utils.scale(mParent, 2.0F));
		
		mTrackingView = new View(mParent) {
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Separators are drawn only during a drag, spaced evenly for the tentative count,
				// so the user previews the layout before the mode changes.
				if (!mDivider.isTracking())
					return;
				int edge = getFirstDayEndPositionForDays(mTrackingNumDays);
				for (int i = 1; i <= mTrackingNumDays; i++) {
					if (mLandscape)
						canvas.drawLine(edge, 0, edge, getMeasuredHeight(), mTrackingDaySeparatorPaint);
					else
						canvas.drawLine(0, edge, getMeasuredWidth(), edge, mTrackingDaySeparatorPaint);
					edge += getFirstDayEndPositionForDays(mTrackingNumDays);
				}
			}
		};
		this.addView(mTrackingView);
	}

	private int getFirstDayEndPositionForDays(int numDays) {
		// Integer division of the measured size along the split axis. Example: height 900 gives
		// 450 for two days and 128 for seven. It returns 0 before the first measure.
		return (mLandscape ? getMeasuredWidth() : getMeasuredHeight()) / numDays;
	}
}
