/*
 * Shows tasks in a ListView backed by a TaskListAdapter passed in from outside, and routes taps,
 * long presses and pinches to task actions. Touches pass first through onInterceptTouchEvent,
 * which records the point and feeds a ScaleGestureDetector. While a pinch is in progress this
 * layout keeps the events, so the list neither scrolls nor long-clicks. A pinch changes the stored
 * "appTaskCellMode" preference and rebinds the list. Taps select, multiselect or edit a task, and
 * a long press on the layout opens a popup menu at the last recorded touch.
 */
package com.gardaza.mainview.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelTask;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsMainViews;

import java.util.ArrayList;

public class TaskListView extends LinearLayout implements
    AdapterView.OnItemClickListener,
    android.view.ScaleGestureDetector.OnScaleGestureListener,
    AdapterView.OnItemLongClickListener,
    View.OnLongClickListener
{

    MainViewTask mParent;

    ListView mListView;
    TaskListAdapter mAdapter;
    OnSelectionListener mSelectionListener;
    BoxLines mBoxLines;
    Paint mBgPaint;

    ScaleGestureDetector mScaleGestureDetector;
    /**
     * Span at pinch start, never below MIN_Y_SPAN; onScale compares the current span against it.
     */
    float mStartingSpan;
    float MIN_Y_SPAN;
    /**
     * Cell mode read when the pinch began, so every onScale step derives the new mode from this
     * fixed base rather than from the mode it last wrote.
     */
    int mCellModeBeforeScaleGesture;
    /**
     * Last touch in this view's coordinates, set on every intercepted event and used as the popup
     * anchor in onLongClick.
     */
    Point mLastCoordinates;
    int mMargin;
    int mTopMargin;

    public BoxLines getBoxLines() { return mBoxLines; }

    public TaskListView(MainViewTask parent, final OnSelectionListener selectionListener)
    {
        super(parent.getContext());

        Context context = getContext();
        ThemePrefs prefs = ThemePrefs.getInstance(context);

        mParent = parent;
        mSelectionListener = selectionListener;

        mBoxLines = new BoxLines(context);

        mBgPaint = new Paint();
        // The mask keeps the header colour's RGB and ANDs its alpha with 0xA0, so an opaque
        // 0xFF336699 becomes 0xA0336699.
        mBgPaint.setColor(prefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER) & 0xA0FFFFFF);
        mBgPaint.setStyle(Paint.Style.FILL);

        // Floor for pinch spans, so a pinch that starts with the fingers close together cannot
        // turn small movements into large span ratios.
        MIN_Y_SPAN = Utils.scale(context, 100);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mTopMargin = (!Utils.isLandscape(context) && !Utils.isTablet(context)) ? Utils.scale(context, 8) : 0;
        mMargin = Utils.scale(context, 2);

        // setAdapter keeps the scroll position: the first visible position and its child's top
        // offset are read before the swap and restored afterwards. This happens only when the new
        // adapter has an active model; otherwise the list starts from the top. The cast assumes
        // every adapter set here is a TaskListAdapter.
        mListView = new ListView(context) {
                @Override 
                public void setAdapter(ListAdapter adapter) {
                    int firstPosition = getFirstVisiblePosition();
                    View view = getChildAt(0);
                    int top = (view == null) ? 0 : view.getTop();
                    super.setAdapter(adapter);

                    if (((TaskListAdapter)adapter).mActiveModel != null) {
                        setSelectionFromTop(firstPosition, top);
                    }
                }
            };
        // A zero cache colour hint lets the list background show through while scrolling.
        mListView.setCacheColorHint(0);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        mListView.setFadingEdgeLength(0);
        mListView.setLayoutParams(Utils.fillLineLayout());
        mListView.setSelector(prefs.getButtonBg());

        addView(mListView);

        setOnLongClickListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Remember the touch position for the long-click popup menu
        mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());

        // The detector must see every event, including those the list will consume, or it would
        // miss the second finger going down.
        mScaleGestureDetector.onTouchEvent(ev);
        // Once a pinch is detected, returning true takes the rest of the gesture from the
        // ListView, and the following events arrive in onTouchEvent below.
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Events routed here after interception keep feeding the detector so the pinch can
        // continue and end.
        mScaleGestureDetector.onTouchEvent(ev);
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }

        return super.onTouchEvent(ev);
    }

    public interface OnSelectionListener {
        /**
         * userSelected is true for taps coming from onItemClick.
         */
        void onTaskSelected(View view, ModelTask taskPreview, boolean userSelected);
    }

    public void setSharedAdapter(TaskListAdapter adapter)
    {
        mAdapter = adapter;
        mAdapter.setListView(mListView);

        if (mAdapter.getActiveModel() != null) {
            final int pos = mAdapter.getActivePosition();

            // Posted so the check runs after the list has laid out with the new adapter; before
            // that the visible positions do not reflect it.
            post(new Runnable() {
                    public void run() {
                        // Scrolls only when the active row is outside the visible range, and the
                        // last visible row counts as outside: with rows 3 to 10 visible and the
                        // active row at 10, setSelection(10) brings it to the top.
                        if ((mListView.getFirstVisiblePosition() > pos) ||
                            (mListView.getLastVisiblePosition() <= pos)) {
                            mListView.setSelection(pos);
                        }
                    }
                });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);

        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Drawn after the children so the lines sit over the list.
        mBoxLines.draw(canvas);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        Object o = mAdapter.getItem(position);

        // Only grouped items whose cookie is a ModelTask react; other rows are ignored.
        if (o instanceof GroupedListAdapter.GroupedListItem) {
            GroupedListAdapter.GroupedListItem item = (GroupedListAdapter.GroupedListItem)o;
            if (item.mCookie instanceof ModelTask) {
                // In multiselect mode a tap toggles the task; otherwise the "editOnTap" preference
                // chooses between opening the editor and saving the task as the preview model and
                // telling the listener.
                if (mParent.mParent.isMultiselect()) {
                    mParent.mParent.toggleMultiselect((BaseModel)item.mCookie);

                } else { // single select mode
                    ModelTask model = (ModelTask)item.mCookie;
                    if (mParent.mParent.getPrefs().getBoolean("editOnTap")) {
                        ActionTask.edit(mParent.mParent, model.mId);
                    } else {
                        mParent.mParent.savePreviewModel(model);
                        if (mSelectionListener != null) {
                            mSelectionListener.onTaskSelected(view, model, true);
                        }
                    }
                }
            }
        }
    }

    // ScaleGestureDetector 
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        mStartingSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());
        mCellModeBeforeScaleGesture = mParent.mParent.getPrefs().getInt("appTaskCellMode");

        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector)
    {
    }

    public boolean onScale(ScaleGestureDetector detector)
    {
        float curSpan = Math.max(MIN_Y_SPAN, detector.getCurrentSpan());

        final int MAX_MODE = 3;
        // adjustMode gets the starting mode, the highest mode 3, both spans and the factor 1.3.
        int mode = UtilsMainViews.adjustMode(mCellModeBeforeScaleGesture, MAX_MODE,
                                             mStartingSpan, curSpan, 1.3f);
        // The preference is written and the adapter notified only when the mode changes, so the
        // list rebinds once per step rather than on every scale callback.
        if (mParent.mParent.getPrefs().getInt("appTaskCellMode") != mode) {
            mParent.mParent.getPrefs().setInt("appTaskCellMode", mode);
            mAdapter.notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
    {
        Object o = mAdapter.getItem(position);

        return ActionMenu.showMainViewContextMenu(mParent.mParent, view, o);
    }

    @Override
    public boolean onLongClick(View view)
    {
        // A long press that fires during a pinch opens nothing; returning false leaves it
        // unhandled.
        if (mScaleGestureDetector.isInProgress()) {
            return false;
        }
        
        ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        ArrayList<Integer> actions = new ArrayList<Integer>();

        Context context = mParent.mParent;

        // New
        items.add(context.getString(R.string.menu_new_task));
        // The same action code 8000 is matched in the listener below, so both must change
        // together.
        actions.add(8000);

        // Utils.translateCoordinates is given the recorded point, this view and the popup wrapper
        // before the same Point anchors the menu.
        Utils.translateCoordinates(mLastCoordinates, view, 
                                   mParent.mParent.getPopupWrapper());

        PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), 
                                  mAdapter.getActiveFilter().getDescription(context, false),
                                  Utils.toArrayCS(items),
                                  Utils.toArrayInt(actions),
                                  mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT,
                                  new PopupEngine.BasicMenuListener() {
                                      public void itemSelected(int action) {
                                          if (action == 8000) {
                                              // The new task is created against the adapter's
                                              // active filter, the same one whose description
                                              // titles the menu.
                                              ActionTask.newTask(mParent.mParent, mAdapter.getActiveFilter());
                                          }
                                      }
                                  });

        return true;
    }

}
