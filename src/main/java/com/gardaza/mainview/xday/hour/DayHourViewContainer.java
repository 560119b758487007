/*
 * Hosts one page of the multi-day hourly calendar: a vertically split area with the all-day strip
 * on top and a scrolling DayHourView below, plus a draggable vertical divider that changes how
 * many days are shown. The split ratio comes from the activity's preferences and is stored per
 * orientation. The divider position and the day count it selects come from DayHourView geometry.
 * As a page in a horizontally swiped switcher, it prepares the neighbouring page with a shifted
 * base day and the current scroll, and it reports the new current day to the activity. Touches are
 * watched for scroll distance and pinch gestures, and pinches go to DayHourView.
 */
package com.gardaza.mainview.xday.hour;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.format.Time;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.controls.DividerView;
import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.xday.BaseXDayContainer;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class DayHourViewContainer extends BaseXDayContainer {

    /**
     * Upper bound for the all-day strip's share of the height, applied when models are loaded and
     * when a neighbouring page is prepared.
     */
    public static final float MAX_RATIO = 0.5f;

    public static final float DEFAULT_RATIO_L = 0.15f;
    public static final float DEFAULT_RATIO_P = 0.1f;

    /**
     * Fraction of the width at the right edge within which a dragged divider jumps to full width.
     */
    public static final float SNAP_RATIO = 0.02f;
    /**
     * Touch movement in pixels past which a touch counts as a scroll; the constructor replaces it
     * with a density-scaled value, so it holds whatever the last instance set.
     */
    public static int MIN_SCROLL = 10;

    FlexibleDividerViewGroup mFlexDiv;
    ScrollView mDayScrollView;
    DayHourView mDayView;
    AllDayAreaContainer mAllDay;
    DividerView mDivider;
    Paint mTrackingDaySeparatorPaint;
    ScaleGestureDetector mScaleGestureDetector;
    View mTrackingView;
    Point mDown;
    /**
     * Divider x and day count as they were when dragging started; mTrackingNumDays then follows
     * the drag.
     */
    int mTrackingStartPosition;
    int mTrackingNumDays;
    /**
     * X of the divider centre; 0 means not yet computed, and onMeasure fills it in.
     */
    int mDividerPosition;

    public DayHourViewContainer(MainActivity parent, ViewSwitcher switcher, int numDays) {
        super(parent, switcher, numDays);

        // Runs before any child view exists, so it may use only the activity and the day count.
        int baseDay = adjustBaseDay(mParent.getCurrentDay());

        MIN_SCROLL = Utils.scale(parent, 10.0f);

        mFlexDiv = new FlexibleDividerViewGroup(parent) {
            @Override
            protected void trackingFinished() {
                // Saves under the landscape or portrait key, the same keys read back when a page
                // is built, prepared or reloaded.
                float ratio = getRatio();
                DayHourViewContainer.this.mParent.getRatioPrefs().setFloat(
                        Utils.isLandscape(getContext()) ? "appXDayHourRatioL"
                                : "appXDayHourRatioP", ratio);
            }
        };

        // Hr View
        mDayScrollView = new ScrollView(parent) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Every vertical scroll redraws the day view before the scroll view handles the
                // change.
                mDayView.invalidate();
                super.onScrollChanged(l, t, oldl, oldt);
            }
        };
        mDayScrollView.setVerticalFadingEdgeEnabled(false);

        mDayView = new DayHourView(parent, mDayScrollView, baseDay, numDays);
        mDayView.setLayoutParams(Utils.fillLayout());
        mDayView.setHScrollParent(this);
        mDayScrollView.addView(mDayView);

        // Built after mDayView, whose hour column width it reads when measuring.
        mAllDay = new AllDayAreaContainer(parent, mDayView, baseDay, numDays);

        float ratio = mParent.getRatioPrefs().getFloat(
                Utils.isLandscape(parent) ? "appXDayHourRatioL"
                        : "appXDayHourRatioP");
        // All-day strip on top, hour grid below, with the strip's share between 0 and MAX_RATIO
        // until onMeasure narrows it.
        mFlexDiv.init(new View[] {
                mAllDay, mDayScrollView
        }, FlexibleDividerViewGroup.Orientation.TOP_BOTTOM, ratio, 0, MAX_RATIO);
        addView(mFlexDiv);

        // Needs mDayView as the scale listener; the tracking overlay is added before the divider,
        // so the divider is the last child.
        initScaleListener();
        addView(mDivider = new DividerView(getContext(), DividerView.Orientation.VERTICAL,
                new DividerView.TrackingListener() {

                    @Override
                    public void trackingStart() {
                        // Lock swiping while the divider is dragged
                        disableSwipeOnThisTouch();
                        mTrackingStartPosition = mDividerPosition;
                        mTrackingNumDays = mNumDays;
                    }

                    @Override
                    public void trackingFinish() {
                        // The divider goes back to day 1's left edge for the current count,
                        // because the page keeps its count until the switch below.
                        mDividerPosition = mDayView.computeDayLeftPosition(1);
                        requestLayout();
                        mTrackingView.invalidate();
                        // Only a changed count triggers a view switch, and the vertical scroll is
                        // stored under appXDayHourScroll first.
                        if (mNumDays != mTrackingNumDays) {
                            mParent.getPrefs().setInt("appXDayHourScroll",
                                    mDayScrollView.getScrollY());
                            Log.e("mTrackingNumDays", "=> " + mTrackingNumDays);
                            mParent.setViewMode(0, mTrackingNumDays);
                        }
                    }

                    @Override
                    public void trackingContinue(int delta) {
                        // Example with width 1000 px: any position from 980 snaps to 1000;
                        // positions are then clamped between day 1's left edge in a 7-day layout
                        // and the full width.
                        mDividerPosition = mTrackingStartPosition + delta;
                        int totalWidth = getMeasuredWidth();
                        // Snap to full width
                        if (mDividerPosition >= totalWidth * (1.0f - SNAP_RATIO))
                            mDividerPosition = totalWidth;

                        // Min/Max
                        if (mDividerPosition < mDayView.computeDayLeftPositionForNumDays(1, 7))
                            mDividerPosition = mDayView.computeDayLeftPositionForNumDays(1, 7);
                        else if (mDividerPosition > totalWidth) {
                            mDividerPosition = totalWidth;
                        }

                        // Snap
                        while (mTrackingNumDays > 1
                                && mDividerPosition >= mDayView.computeDayLeftPositionForNumDays(1,
                                        mTrackingNumDays - 1))
                            mTrackingNumDays--;
                        // Together with the loop above, this settles the count: it drops while the
                        // divider lies at or right of day 1's edge for one day fewer, and it rises
                        // while the divider lies at or left of the edge for one day more, staying
                        // within 1 to 7.
                        while (mTrackingNumDays < 7
                                && mDividerPosition <= mDayView.computeDayLeftPositionForNumDays(1,
                                        mTrackingNumDays + 1))
                            mTrackingNumDays++;

                        // Update layout
                        DayHourViewContainer.this.requestLayout();
                        // The overlay redraws the separator preview for the new count.
                        mTrackingView.invalidate();
                    }
                }));
    }

    // ======================================================
    // Interaction with Parent
    // ======================================================

    @Override
    public int adjustBaseDay(int baseDay) {
        // Only a seven-day page is aligned to a week start; other counts keep the given day.
        if (mNumDays == 7) {
            int startWeekPref = mParent.getPrefs().getInt("xdayWeekStart");
            // A preference of 0 leaves the day unaligned, 1 uses the first weekday from
            // UtilsDate.getFirstDayOfWeek, and any other value starts on Monday (1).
            if (startWeekPref != 0) {
                // 1 is monday, 0 is sunday, 6 is saturday
                int weekDay = UtilsDate.julianDayToWeekday(baseDay);
                int prefDay = 1;
                if (startWeekPref == 1) {
                    prefDay = UtilsDate.getFirstDayOfWeek(mParent);
                }

                if (weekDay != prefDay) {
                    // Steps back to the preferred weekday, e.g. Wednesday (3) with Monday (1) goes
                    // back (3 - 1 + 7) % 7 = 2 days, and Sunday (0) goes back 6.
                    baseDay -= (weekDay - prefDay + 7) % 7;
                }
            }
        }
        return baseDay;
    }

    @Override
    public int getBaseDay() {
        return mDayView.getBaseDay();
    }

    @Override
    protected void initNextView(final HScrollContainer nextViewContainer, boolean forward) {
        // The cast requires the switcher's other page to be a DayHourViewContainer as well.
        DayHourViewContainer c = (DayHourViewContainer) nextViewContainer;
        c.mDayView.init();
        c.mDayView.setLayoutParams(mDayView.getLayoutParams());
        Log.e("onBaseDayChanged", "isforward " + forward + " " + (mDayView.getBaseDay() + (forward ? mNumDays : -mNumDays)));
        // The next page shows the adjacent block, e.g. base 100 with 3 days gives 103 forward or
        // 97 backward.
        c.setBaseDay(mDayView.getBaseDay() + (forward ? mNumDays : -mNumDays));
        // Hands the current vertical scroll offset to the new day view.
        c.mDayView.mOnLayoutScroll = mDayScrollView.getScrollY();

        float p = mParent.getRatioPrefs().getFloat(
                Utils.isLandscape(mParent) ? "appXDayHourRatioL"
                        : "appXDayHourRatioP");
        c.mFlexDiv.setMinMaxRatio(0, MAX_RATIO);
        c.mFlexDiv.setRatio(p);
        // Models are loaded last, after the new base day is set.
        c.reloadData();
    }

    @Override
    public void setBaseDay(int baseDay) {
        mDayView.setBaseDay(baseDay);
        mAllDay.setBaseDay(baseDay);
    }

    @Override
    protected void viewSwitchInProgress(boolean forward) {
        // Update parent with the new current day
        int baseDay = mDayView.getBaseDay();
        // Shifts by the same amount as initNextView, so the activity's current day matches the
        // page being switched in.
        if (forward) {
            baseDay += mNumDays;
        } else {
            baseDay -= mNumDays;
        }
        mParent.setCurrentDay(baseDay);
        if (mListener != null) {
            mListener.onBaseDayChanged(this, mParent.getCurrentDay());
        }
    }

    @Override
    public void reloadData() {
        final ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        // Background load for the shown range; tasks and notes are included according to separate
        // single-day and multi-day preference flags.
        mParent.getLoader().loadModelsInBackground(
                mNumDays,
                models,
                mDayView.getBaseDay(),
                mParent.getPrefs().getBoolean(
                        mNumDays == 1 ? "task1Day" : "taskMultiday"),
                mParent.getPrefs()
                        .getBoolean(
                                mNumDays == 1 ? "note1Day"
                                        : "noteMultiday"), new Runnable() {
                    @Override
                    public void run() {
                        // When loading ends, the tag filter is applied before the same filtered
                        // list goes to both the hour grid and the all-day strip; the stored ratio
                        // is then reapplied and a layout requested so onMeasure can narrow it.
                        mParent.applyTagFilter(models);
                        mDayView.setModels(models);
                        mAllDay.setModels(models);
                        float p = mParent.getRatioPrefs().getFloat(
                                Utils.isLandscape(mParent) ? "appXDayHourRatioL"
                                        : "appXDayHourRatioP");
                        mFlexDiv.setMinMaxRatio(0, MAX_RATIO);
                        mFlexDiv.setRatio(p);
                        requestLayout();
                    }
                }, new Runnable() {

                    @Override
                    public void run() {
                    }
                });
    }

    @Override
    public void refreshDisplay() {
        mDayView.refreshDisplay();
        mAllDay.refreshDisplay();
    }

    @Override
    public void updateColor(long color) {
        Log.e("update", "color 2");
        mDayView.updateBaseColor();
    }

    @Override
    public void adjustInitialScrolling() {
        Time t = new Time();
        t.setToNow();
        // scrollTo puts the current hour's position, as DayHourView maps it, at the top of the
        // scroll view.
        mDayView.mScrollParent.scrollTo(0, mDayView.hourToScrollPos(t.hour));
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        // Grid models first, then all-day models, in one new list.
        ArrayList<BaseModel> models = new ArrayList<BaseModel>();
        mDayView.getModels(models);
        mAllDay.getModels(models);
        return models;
    }

    // ======================================================
    // DRAWING, ..
    // ======================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Inform scrollview and dayview that it is just a scroll
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch starts as a non-scroll and becomes one once it moves more than
            // MIN_SCROLL px on either axis from the down point.
            mDayView.mScrolling = false;
            mDown = new Point((int) ev.getX(), (int) ev.getY());
        } else if (mDown != null
                && (Math.abs(mDown.x - ev.getX()) > MIN_SCROLL || Math.abs(mDown.y - ev.getY()) > MIN_SCROLL)) {
            mDayView.mScrolling = true;
        }
        // Every event reaches the scale detector here, and once a pinch is in progress the touch
        // is intercepted so children stop receiving it.
        mScaleGestureDetector.onTouchEvent(ev);
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception, further pinch events arrive here and are passed to the detector;
        // other touches go to the base class.
        if (mScaleGestureDetector.isInProgress()) {
            mScaleGestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // After a size change, the divider returns to day 1's left edge for the new size.
        mDividerPosition = mDayView.computeDayLeftPosition(1);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mTrackingView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mFlexDiv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Placed lazily on the first measure if no size change has set it yet.
        if (mDividerPosition == 0) {
            mDividerPosition = mDayView.computeDayLeftPosition(1);
        }
        mDivider.measure(widthMeasureSpec, heightMeasureSpec);

        // Adjust
        float minRatio = (float) mAllDay.getMinHeight() / (float) height;
        float maxRatio = mAllDay.hasItems() ? 0.5f : minRatio;
        // The split is measured again only when setMinMaxRatio returns true, so new bounds take
        // effect in this same pass.
        if (mFlexDiv.setMinMaxRatio(minRatio, maxRatio)) {
            mFlexDiv.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mTrackingView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        // Overlay and split both cover the whole container, and the divider is centred on
        // mDividerPosition, e.g. a 20 px divider at x 300 spans 290 to 310.
        mFlexDiv.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

        // Layout Divider
        mDivider.layout(mDividerPosition - (mDivider.getMeasuredWidth() / 2), 0, mDividerPosition
                + (mDivider.getMeasuredWidth() / 2), getMeasuredHeight());
    }

    private void initScaleListener() {
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mDayView);

        mTrackingDaySeparatorPaint = new Paint();
        mTrackingDaySeparatorPaint.setColor(ThemePrefs.getInstance(mParent).getColor(ThemePrefs.COLOR_SEPARATORS));
        mTrackingDaySeparatorPaint.setStrokeWidth(Utils.scale(mParent, 2));

        addView(mTrackingView = new View(mParent) {
            @Override
            protected void onDraw(Canvas c) {
                super.onDraw(c);
                // Only while the divider is dragged, one vertical line is drawn at each day's left
                // position for the count the drag currently selects.
                if (mDivider.isTracking()) {
                    for (int i = 1; i <= mTrackingNumDays; i++) {
                        float x = mDayView.computeDayLeftPositionForNumDays(i, mTrackingNumDays);
                        c.drawLine(x, 0, x, getMeasuredHeight(), mTrackingDaySeparatorPaint);
                    }
                }
            }
        });
    }
}
