/*
 * Shows a run of consecutive days, one DayListView per day, each placed in a rectangle worked out
 * from the view size, the orientation and the "xdayDirection" preference. The constructor snaps
 * the current day with adjustBaseDay, then setBaseDay creates or re-dates the day views, and
 * reloadData loads models in the background and gives the tag-filtered list to every day view.
 * Swipes move the base day by the day count through viewSwitchInProgress and initNextView. For
 * three or fewer days, a draggable divider and an overlay view let the user pick a new day count,
 * which is applied through setViewMode when the drag ends.
 */
package com.gardaza.mainview.xday.list.popup;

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
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class DayListViewContainer extends BaseXDayContainer {
	/**
	 * Fraction of the one-day divider position within which a drag snaps to it; with a split axis
	 * of 1000 px, any position at or past 980 becomes 1000.
	 */
	public static final float SNAP_RATIO = 0.02f;

	boolean mLandscape;

	ThemePrefs mTheme;

	/**
	 * First shown day, in the day numbering UtilsDate.julianDayToWeekday takes; day view i shows
	 * mBaseDay + i.
	 */
	int mBaseDay;

	/**
	 * Parallel arrays of length days; mDayRects[i] is the layout box of mDays[i], filled by
	 * calculateDayRects.
	 */
	DayListView[] mDays;
	Rect[] mDayRects;

	DividerView mDivider;
	View mTrackingView;
	Paint mTrackingDaySeparatorPaint;

	/**
	 * Divider center in pixels along the width in landscape or the height in portrait; -1 means it
	 * is worked out from the day count at the next layout.
	 */
	int mDividerPosition;
	/**
	 * Divider position when a drag began, and the day count the current drag position stands for;
	 * the count is compared with mNumDays when the drag ends.
	 */
	int mTrackingStartPosition;
	int mTrackingNumDays;

	public DayListViewContainer(MainActivity parent, ViewSwitcher switcher,
			int days) {
		super(parent, switcher, days);
		mLandscape = Utils.isLandscape(parent);

		mTheme = ThemePrefs.getInstance(parent);
		setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));

		// In 7-day mode the current day may first be moved to the configured week start.
		int currentDay = adjustBaseDay(mParent.getCurrentDay());
		mBaseDay = currentDay;
		mDays = new DayListView[days];
		mDayRects = new Rect[days];

		setBaseDay(currentDay);

		if (days <= 3) {
			initTracking();
		}
	}

	@Override
	public int adjustBaseDay(int baseDay) {
		if (mNumDays == 7) {
			int fdw = mParent.getPrefs().getInt("xdayWeekStart");
			if (fdw != 0) {
				int firstDay = 1;
				int day = UtilsDate.julianDayToWeekday(baseDay);
				if (fdw == 1) {
					firstDay = UtilsDate.getFirstDayOfWeek(mParent);
				}
				if (day != firstDay) {
					if (day == 0) {
						baseDay -= 6;
					} else {
						baseDay += firstDay - day;
					}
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
		// True for a single day, or for 2 or 3 days in portrait; only passed to newly created day
		// views.
		boolean twoPanes = (mNumDays == 1 || (mNumDays <= 3 && !mLandscape));

		for (int i = 0; i < mNumDays; i++) {
			// Views are created and added only on the first call; later calls re-date the existing
			// views, so each slot is added once.
			if (mDays[i] == null) {
				mDays[i] = new DayListView(mParent, baseDay, i, mNumDays,
						false, false, twoPanes);
				mDays[i].getBoxLines().set(false, false, true, true);
				addView(mDays[i]);
			} else {
				mDays[i].setCurrentDay(baseDay);
			}
			baseDay++;
		}

		// The listener hears of the change only after every view has been re-dated.
		if (mListener != null)
			mListener.onBaseDayChanged(this, mBaseDay);
	}

	@Override
	public int getDayIndex(int day) {
		for (int i = 0; i < mNumDays; i++) {
			if (mDays[i] != null && mDays[i].getCurrentDay() == day) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void reloadData() {
		// The loader fills this list. The first callback applies the tag filter and then gives the
		// same list to every day view; the second callback does nothing. Task and note inclusion
		// come from "task1Day"/"note1Day" for one day and from "taskMultiday"/"noteMultiday"
		// otherwise.
		final ArrayList<BaseModel> models = new ArrayList<BaseModel>();

		mParent.getLoader().loadModelsInBackground(
				mNumDays,
				models,
				mBaseDay,
				mParent.getPrefs().getBoolean(
						mNumDays == 1 ? "task1Day" : "taskMultiday"),
				mParent.getPrefs().getBoolean(
						mNumDays == 1 ? "note1Day" : "noteMultiday"),
				new Runnable() {
					public void run() {
						mParent.applyTagFilter(models);

						for (DayListView x : mDays) {
							x.setModels(models, mNumDays);
						}
					}

				}, new Runnable() {
					public void run() {
					};
				});
	}

	@Override
	public void refreshDisplay() {
		for (DayListView x : mDays) {
			x.refreshDisplay();
		}
	}

	@Override
	public void updateColor(long color) {
		Log.e("update", "color");
	}

	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> result = new ArrayList<BaseModel>();

		for (DayListView x : mDays) {
			x.getModels(result);
		}

		return result;
	}

	/**
	 * Lays out by day count. One day fills the view; 2 and 3 days split the width in landscape or
	 * the height in portrait; 4 is a 2x2 grid; 5 is a one-third first cell plus a 2x2 grid; any
	 * other count uses a six-cell grid. Direction 0 numbers the grid cells down columns, other
	 * values across rows. Example: 3 days in portrait with a height of 900 give rows 0-300,
	 * 300-600 and 600-900.
	 */
	private void calculateDayRects(int width, int height) {
		if (mDays.length == 1) {
			mDayRects[0] = new Rect(0, 0, width, height);
		} else if (mDays.length == 4) {
			if (mParent.getPrefs().getInt("xdayDirection") == 0) {
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				mDayRects[0] = new Rect(0, 0, halfWidth, halfHeight);
				mDayRects[2] = new Rect(halfWidth, 0, width, halfHeight);

				mDayRects[1] = new Rect(0, halfHeight, halfWidth, height);
				mDayRects[3] = new Rect(halfWidth, halfHeight, width, height);
			} else {
				int halfWidth = width / 2;
				int halfHeight = height / 2;
				mDayRects[0] = new Rect(0, 0, halfWidth, halfHeight);
				mDayRects[1] = new Rect(halfWidth, 0, width, halfHeight);

				mDayRects[2] = new Rect(0, halfHeight, halfWidth, height);
				mDayRects[3] = new Rect(halfWidth, halfHeight, width, height);
			}
		} else if (mDays.length == 2) {
			if (mLandscape) {
				int midX = width / 2;
				mDayRects[0] = new Rect(0, 0, midX, height);
				mDayRects[1] = new Rect(midX, 0, width, height);
			} else {
				int midY = height / 2;
				mDayRects[0] = new Rect(0, 0, width, midY);
				mDayRects[1] = new Rect(0, midY, width, height);
			}
		} else if (mDays.length == 3) {
			if (mLandscape) {
				int firstThird = width / 3;
				int secondThird = width * 2 / 3;
				mDayRects[0] = new Rect(0, 0, firstThird, height);
				mDayRects[1] = new Rect(firstThird, 0, secondThird, height);
				mDayRects[2] = new Rect(secondThird, 0, width, height);
			} else {
				int firstThird = height / 3;
				int secondThird = height * 2 / 3;
				mDayRects[0] = new Rect(0, 0, width, firstThird);
				mDayRects[1] = new Rect(0, firstThird, width, secondThird);
				mDayRects[2] = new Rect(0, secondThird, width, height);
			}
		} else if (mDays.length == 5) {
			if (mLandscape) {
				int firstThird = width / 3;
				int secondThird = width * 2 / 3;
				int midY = height / 2;
				mDayRects[0] = new Rect(0, 0, firstThird, height);
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					mDayRects[1] = new Rect(firstThird, 0, secondThird, midY);
					mDayRects[3] = new Rect(secondThird, 0, width, midY);

					mDayRects[2] = new Rect(firstThird, midY, secondThird,
							height);
					mDayRects[4] = new Rect(secondThird, midY, width, height);
				} else {
					mDayRects[1] = new Rect(firstThird, 0, secondThird, midY);
					mDayRects[2] = new Rect(secondThird, 0, width, midY);

					mDayRects[3] = new Rect(firstThird, midY, secondThird,
							height);
					mDayRects[4] = new Rect(secondThird, midY, width, height);
				}
			} else {
				int firstThird = height / 3;
				int secondThird = height * 2 / 3;
				int halfWidth = width / 2;
				mDayRects[0] = new Rect(0, 0, width, firstThird);
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					mDayRects[1] = new Rect(0, firstThird, halfWidth,
							secondThird);
					mDayRects[3] = new Rect(halfWidth, firstThird, width,
							secondThird);

					mDayRects[2] = new Rect(0, secondThird, halfWidth, height);
					mDayRects[4] = new Rect(halfWidth, secondThird, width,
							height);
				} else {
					mDayRects[1] = new Rect(0, firstThird, halfWidth,
							secondThird);
					mDayRects[2] = new Rect(halfWidth, firstThird, width,
							secondThird);

					mDayRects[3] = new Rect(0, secondThird, halfWidth, height);
					mDayRects[4] = new Rect(halfWidth, secondThird, width,
							height);
				}
			}
		} else {
			Rect summaryRect = null;

			// With "xdayWeekLargeFirst" on a 7-day page, a summary cell takes a third of the width
			// in landscape or a quarter of the height in portrait, and the six-cell grid is fitted
			// into what remains.
			boolean addExtraSummary = (mDays.length == 7 && mParent
					.getPrefs().getBoolean("xdayWeekLargeFirst"));

			if (addExtraSummary) {
				if (mLandscape) {
					int firstThird = width / 3;
					summaryRect = new Rect(0, 0, firstThird, height);
					width -= firstThird;
				} else {
					int firstQuarter = height / 4;
					summaryRect = new Rect(0, 0, width, firstQuarter);
					height -= firstQuarter;
				}
			}

			if (mLandscape) {
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					int firstThird = width / 3;
					int secondThird = width * 2 / 3;
					int midY = height / 2;

					mDayRects[0] = new Rect(0, 0, firstThird, midY);
					mDayRects[2] = new Rect(firstThird, 0, secondThird, midY);
					mDayRects[4] = new Rect(secondThird, 0, width, midY);

					mDayRects[1] = new Rect(0, midY, firstThird, height);
					mDayRects[3] = new Rect(firstThird, midY, secondThird,
							height);
					mDayRects[5] = new Rect(secondThird, midY, width, height);
				} else {
					int firstThird = width / 3;
					int secondThird = width * 2 / 3;
					int midY = height / 2;

					mDayRects[0] = new Rect(0, 0, firstThird, midY);
					mDayRects[1] = new Rect(firstThird, 0, secondThird, midY);
					mDayRects[2] = new Rect(secondThird, 0, width, midY);

					mDayRects[3] = new Rect(0, midY, firstThird, height);
					mDayRects[4] = new Rect(firstThird, midY, secondThird,
							height);
					mDayRects[5] = new Rect(secondThird, midY, width, height);
				}
			} else {
				if (mParent.getPrefs().getInt("xdayDirection") == 0) {
					int firstThird = height / 3;
					int secondThird = height * 2 / 3;
					int midX = width / 2;

					mDayRects[0] = new Rect(0, 0, midX, firstThird);
					mDayRects[3] = new Rect(midX, 0, width, firstThird);

					mDayRects[1] = new Rect(0, firstThird, midX, secondThird);
					mDayRects[4] = new Rect(midX, firstThird, width,
							secondThird);

					mDayRects[2] = new Rect(0, secondThird, midX, height);
					mDayRects[5] = new Rect(midX, secondThird, width, height);
				} else {
					int firstThird = height / 3;
					int secondThird = height * 2 / 3;
					int midX = width / 2;

					mDayRects[0] = new Rect(0, 0, midX, firstThird);
					mDayRects[1] = new Rect(midX, 0, width, firstThird);

					mDayRects[2] = new Rect(0, firstThird, midX, secondThird);
					mDayRects[3] = new Rect(midX, firstThird, width,
							secondThird);

					mDayRects[4] = new Rect(0, secondThird, midX, height);
					mDayRects[5] = new Rect(midX, secondThird, width, height);
				}
			}

			// The grid has six cells but seven days need a box, so either the summary cell is put
			// in front or one cell is halved.
			if (mDays.length == 7) {
				if (mParent.getPrefs().getBoolean("xdayWeekLargeFirst")
						&& summaryRect != null) {
					// Cells 0-5 move to 1-6. The grid was built from the origin in the reduced
					// area, so each moved cell is offset by the summary size; with a landscape
					// width of 900 the summary is 300 wide and a cell at left 0 moves to 300.
					for (int i = 6; i >= 1; i--) {
						mDayRects[i] = mDayRects[i - 1];

						// reposition
						if (mLandscape) {
							mDayRects[i].left += summaryRect.width();
							mDayRects[i].right += summaryRect.width();
						} else {
							mDayRects[i].top += summaryRect.height();
							mDayRects[i].bottom += summaryRect.height();
						}
					}
					mDayRects[0] = summaryRect;
				} else {
					// By default cell 5 is split into days 5 and 6. Without the large-first
					// preference, the first of days 0-5 that falls on weekday 6 is split instead,
					// so it and the next day share one slot.
					int index = mDays.length - 2;

					if (!mParent.getPrefs().getBoolean("xdayWeekLargeFirst")) {
						// split the Saturday cell so the weekend shares one slot
						for (int i = 0; i < mDays.length - 1; i++) {
							if (UtilsDate.julianDayToWeekday(mDays[i]
									.getCurrentDay()) == 6) {
								index = i;
								break;
							}
						}
					}

					// Shifting cells after the split index down one frees slot index + 1; with
					// index 2, cells 3-5 move to 4-6.
					for (int i = mDays.length - 1; i > index + 1; i--) {
						mDayRects[i] = mDayRects[i - 1];
					}

					mDayRects[index + 1] = new Rect(
							mDayRects[index].left,
							mDayRects[index].top
									+ mDayRects[index].height() / 2,
							mDayRects[index].right, mDayRects[index].bottom);
					// Trims the upper half so the two halves meet; a cell from 0 to 301 splits
					// into 0-150 and 150-301.
					mDayRects[index].bottom = mDayRects[index + 1].top;
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reset so onLayout re-centers the divider for the new size; rects must be rebuilt before
		// the superclass handles the change.
		mDividerPosition = -1;

		calculateDayRects(w, h);

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Rects are built here only when onSizeChanged has not yet run; each day is then measured
		// exactly to its rect, while the overlay takes the whole container.
		if (mDayRects[0] == null)
			calculateDayRects(parentWidth, parentHeight);

		for (int i = 0; i < mDays.length; i++) {
			mDays[i].measure(
					MeasureSpec.makeMeasureSpec(mDayRects[i].width(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mDayRects[i].height(),
							MeasureSpec.EXACTLY));
		}

		if (mTrackingView != null) {
			mTrackingView.measure(
					MeasureSpec.makeMeasureSpec(parentWidth,
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(parentHeight,
							MeasureSpec.EXACTLY));
		}

		if (mDivider != null) {
			mDivider.measure(widthMeasureSpec, heightMeasureSpec);
		}

		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < mDays.length; i++) {
			mDays[i].layout(mDayRects[i].left, mDayRects[i].top,
					mDayRects[i].right, mDayRects[i].bottom);
		}

		if (mTrackingView != null) {
			mTrackingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}

		if (mDivider != null) {
			// The divider is centered on the end of the first day; for 2 days in portrait with a
			// height of 800 it sits on 400, spanning its measured height around that line.
			if (mDividerPosition == -1) {
				mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
			}

			if (mLandscape) {
				mDivider.layout(mDividerPosition - mDivider.getMeasuredWidth()
						/ 2, 0, mDividerPosition + mDivider.getMeasuredWidth()
						/ 2, getMeasuredHeight());
			} else {
				mDivider.layout(0, mDividerPosition
						- mDivider.getMeasuredHeight() / 2, getMeasuredWidth(),
						mDividerPosition + mDivider.getMeasuredHeight() / 2);
			}
		}
	}

	@Override
	protected void viewSwitchInProgress(boolean swipeToLeft) {
		// Moves the activity's current day and the listener a full page ahead or back while the
		// swipe runs; mBaseDay itself stays as it is.
		int newDay = mBaseDay
				+ (swipeToLeft ? mNumDays : -mNumDays);

		mParent.setCurrentDay(newDay);

		if (mListener != null)
			mListener.onBaseDayChanged(this, newDay);
	}

	@Override
	protected void initNextView(HScrollContainer nextView, boolean swipedToLeft) {
		// The incoming page is one page away from this one; its base day is set directly, without
		// adjustBaseDay, and then its data is reloaded.
		final DayListViewContainer dayContainer = (DayListViewContainer) nextView;
		int newDay = getBaseDay()
		+ (swipedToLeft ? mNumDays : -mNumDays);

		dayContainer.setBaseDay(newDay);
		dayContainer.reloadData();
	}

	private void initTracking() {
		mDividerPosition = -1;

		mDivider = new DividerView(getContext(),
				mLandscape ? DividerView.Orientation.VERTICAL
						: DividerView.Orientation.HORIZONTAL,
				new DividerView.TrackingListener() {
					@Override
					public void trackingStart() {
						// Keeps the divider drag from being taken as a page swipe.
						disableSwipeOnThisTouch();

						mTrackingStartPosition = mDividerPosition;
						mTrackingNumDays = mNumDays;
					}

					@Override
					public void trackingFinish() {
						// On release the divider returns to the position for the current count; a
						// different chosen count switches the view mode.
						mDividerPosition = getFirstDayEndPositionForDays(mNumDays);
						requestLayout();
						mTrackingView.invalidate();

						if (mNumDays != mTrackingNumDays) {
							mParent.setViewMode(0, mTrackingNumDays);
						}
					}

					@Override
					public void trackingContinue(int moved) {
						// Example with a split axis of 900: the one-day position is 900 and the
						// three-day position is 300. A drag to 890 is at least 882, so it snaps to
						// 900, and the count then falls to 1.
						mDividerPosition = mTrackingStartPosition + moved;

						int fdeod1 = getFirstDayEndPositionForDays(1);

						if (mDividerPosition >= fdeod1 * (1 - SNAP_RATIO)) {
							mDividerPosition = fdeod1;
						}

						// Keeps the divider between the three-day and one-day positions, so the
						// chosen count stays from 1 to 3.
						if (mDividerPosition < getFirstDayEndPositionForDays(3)) {
							mDividerPosition = getFirstDayEndPositionForDays(3);
						} else if (mDividerPosition > getFirstDayEndPositionForDays(1)) {
							mDividerPosition = fdeod1;
						}

						// Lowers the count while the position reaches the boundary for one day
						// fewer, then raises it while the position is at or before the boundary
						// for one day more; from count 2, position 300 gives 3.
						while (mTrackingNumDays > 1
								&& mDividerPosition >= getFirstDayEndPositionForDays(mTrackingNumDays - 1)) {
							mTrackingNumDays--;
						}

						while (mTrackingNumDays < 7
								&& mDividerPosition <= getFirstDayEndPositionForDays(mTrackingNumDays + 1)) {
							mTrackingNumDays++;
						}

						requestLayout();
						mTrackingView.invalidate();
					}
				});

		// Only the horizontal divider used in portrait gets the half-size trigger drawables.
		if (!mLandscape)
			mDivider.setTriggerDrawable(R.drawable.divider_trigger_h_half,
					R.drawable.divider_trigger_over_h_half);

		addView(mDivider);

		mTrackingDaySeparatorPaint = new Paint();
		mTrackingDaySeparatorPaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mTrackingDaySeparatorPaint.setStrokeWidth(Utils.scale(mParent, 2.0f));

		// While dragging, draws a separator line at each multiple of size/count; for count 3 and a
		// height of 900, the lines fall at 300, 600 and 900.
		mTrackingView = new View(mParent) {
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				if (mDivider.isTracking()) {
					int pos = getFirstDayEndPositionForDays(mTrackingNumDays);
					for (int i = 1; i <= mTrackingNumDays; i++) {
						if (mLandscape) {
							canvas.drawLine(pos, 0, pos, getMeasuredHeight(),
									mTrackingDaySeparatorPaint);
						} else {
							canvas.drawLine(0, pos, getMeasuredWidth(), pos,
									mTrackingDaySeparatorPaint);
						}

						pos += getFirstDayEndPositionForDays(mTrackingNumDays);
					}
				}
			};
		};
		addView(mTrackingView);
	}

	private int getFirstDayEndPositionForDays(int days) {
		// Integer division of the measured size along the split axis; it gives 0 before the first
		// measure.
		return (mLandscape ? getMeasuredWidth() : getMeasuredHeight()) / days;
	}

	@Override
	public void adjustInitialScrolling() {
		return;
	}
}
