/*
 * Shows agenda rows from a shared AgendaListAdapter, reports the day at the top of the list to a
 * DayScrollingListener, and asks the adapter to load more rows once a scroll that touched either
 * end comes to rest. With mark mode on, a single "marked" model is kept, and the adapter and an
 * OnMarkedChangeListener are told about each change. setSharedAdapter must run before setDay,
 * setMarkedModel, taps or idle scroll callbacks, because they use mAdapter directly. BoxLines are
 * sized in onSizeChanged and painted over the children in dispatchDraw.
 */
package com.gardaza.mainview.agenda;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardaza.MainActivity;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionMenu;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.BoxLines;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelWeather;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

public class AgendaListView extends ListView implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    MainActivity mParent;
    DayScrollingListener mListener;

    AgendaListAdapter mAdapter;

    /**
     * Set only in the constructor, so getDayColor compares days against the date the view was
     * created.
     */
    int mTodayJulianDay;

    boolean mMarkMode;
    OnMarkedChangeListener mMarkListener;
    BaseModel mMarkedModel;

    /**
     * Outside mark mode callers get null whatever is stored.
     */
    public BaseModel getMarkedModel() {
        return mMarkMode ? mMarkedModel : null;
    }

    /**
     * Ignored unless mark mode is on; passing null clears the mark. The adapter is notified before
     * the listener so rows redraw the mark first.
     */
    public void setMarkedModel(BaseModel model) {
        if (mMarkMode) {
            mMarkedModel = model;
            mAdapter.notifyDataSetChanged();
            if (mMarkListener != null) {
                mMarkListener.onModelMarked(mMarkedModel);
            }
        }
    }

    /**
     * Turning mark mode off clears a stored mark and reports null to the listener, but only when
     * something was marked. Turning it on leaves the stored model unchanged.
     */
    public void setMarkMode(boolean set) {
        if (!set && mMarkMode && mMarkedModel != null) {
            mMarkedModel = null;
            mAdapter.notifyDataSetChanged();
            if (mMarkListener != null) {
                mMarkListener.onModelMarked(null);
            }
        }
        mMarkMode = set;
    }

    // draw additional divider lines
    BoxLines mBoxLines;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public AgendaListView(MainActivity parent, DayScrollingListener listener,
                          OnMarkedChangeListener markListener) {
        super(parent);
        mBoxLines = new BoxLines(parent);
        mParent = parent;
        mListener = listener;
        mMarkListener = markListener;
        mMarkMode = false;
        long currentMillis = System.currentTimeMillis();
        mTodayJulianDay = UtilsDate.getJulianDay(currentMillis);

        // other initializations
        setCacheColorHint(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setVerticalScrollBarEnabled(false);
        setOnScrollListener(this);
        setFadingEdgeLength(0);
        setSelector(ThemePrefs.getInstance(parent).getButtonBg());
        setWillNotDraw(false);
    }

    public void setSharedAdapter(AgendaListAdapter adapter) {
        mAdapter = adapter;
        adapter.setListView(this);
    }

    public void setDay(int julianDay) {
        mAdapter.setDay(julianDay);
    }

    public int getDayColor(int julianDay) {
        return Utils.getDayColor(mParent, julianDay, mTodayJulianDay);
    }

    public void onDaySelected(Time day) {
        if (mListener != null) {
            mListener.onDayScrolled(UtilsDate.getJulianDay(day.toMillis(true)));
        }
    }

    /**
     * Moves the scroll position by diff rows and keeps the top row's partial offset. When an item
     * is selected, the last call puts that item at the top with offset 0, which replaces the
     * offset that shiftPosition applied.
     */
    public void shiftSelection(int diff) {
        int selectedItem = getSelectedItemPosition();
        shiftPosition(diff);
        if (selectedItem != INVALID_POSITION) {
            setSelectionFromTop(selectedItem + diff, 0);
        }
    }

    private void shiftPosition(int diff) {
        // With no visible child, the selected position is the only anchor left, and it is shifted
        // without any pixel offset.
        View firstView = getFirstVisibleView();
        if (firstView != null) {
            Rect r = new Rect();
            firstView.getLocalVisibleRect(r);
            int y = r.top;
            int position = getPositionForView(firstView);

            // getLocalVisibleRect gives how many pixels of the child are clipped at the top. For
            // example, r.top = 12 gives offset -12, so row position+diff is placed with the same
            // 12 pixels hidden.
            setSelectionFromTop(position + diff, y > 0 ? -y : y);
        } else if (getSelectedItemPosition() >= 0) {
            // no view visible => set position, currently visible date null
            setSelection(getSelectedItemPosition() + diff);
        }
    }

    /**
     * Returns the first child whose visible rect starts at or below its own top, which skips
     * children that lie fully above the list. Returns null when there are no children.
     */
    public View getFirstVisibleView() {
        int count = getChildCount();
        Rect r = new Rect();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.getLocalVisibleRect(r);
            if (r.top >= 0) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        mBoxLines.draw(canvas);
    }

    /**
     * Multiselect takes precedence over mark mode. Outside both modes a tap does nothing, and rows
     * that are not BaseModel, such as those from getItem, are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
        if (mParent.isMultiselect()) {
            Object o = mAdapter.getItem(pos);
            if (o instanceof BaseModel) {
                mParent.toggleMultiselect((BaseModel) o);
            }
        } else if (mMarkMode) {
            Object o = mAdapter.getItem(pos);
            if (o instanceof BaseModel) {
                // The tapped model is marked first. With editOnTap, events and tasks then open
                // straight in their editors. Otherwise any model except weather is stored as the
                // preview model and opened.
                setMarkedModel((BaseModel) o);
                if (mParent.getPrefs().getBoolean("editOnTap")) {
                    if (o instanceof ModelInstance) {
                        ActionEvent.edit(mParent, (ModelInstance) o);
                    } else if (o instanceof ModelTask) {
                        ActionTask.edit(mParent, ((ModelTask) o).mId);
                    }
                } else if (!(o instanceof ModelWeather)) {
                    mParent.savePreviewModel((BaseModel) o);
                    mParent.openModel((BaseModel) o, v);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id) {
        Object o = mAdapter.getItem(pos);
        return ActionMenu.showMainViewContextMenu(mParent, v, o);
    }

    /**
     * Set during scrolling and consumed in onScrollStateChanged, so loadMore runs at most once
     * when the scroll comes to rest, not on every scroll frame.
     */
    boolean mLoadForward, mLoadBackward;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // An empty list sets no flag. The start check comes first, so a list that fits on screen
        // sets only mLoadBackward; for example, 3 rows with firstVisibleItem 0 never requests
        // forward loading.
        if (totalItemCount != 0) {
            if (firstVisibleItem == 0) {
                // beginning reached
                mLoadBackward = true;
            } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                // end reached
                mLoadForward = true;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            // A day of 0 from the adapter means the top position has no day, and nothing is
            // reported.
            int firstDay = mAdapter.getDayForPosition(getFirstVisiblePosition());
            if (firstDay != 0) {
                Log.e("scrolled to ", "=> " + firstDay);
                mListener.onDayScrolled(firstDay);
            }

            // Forward loading wins when both flags are set. The backward flag then stays set until
            // a later idle state.
            if (mLoadForward) {
                mLoadForward = false;
                mAdapter.loadMore(true);
            } else if (mLoadBackward) {
                mLoadBackward = false;
                mAdapter.loadMore(false);
            }
        }
    }

    // listener interface for ListView to notify AgendaContainer and CalendarContainer about
    // scrolled days
    public interface DayScrollingListener {
        void onDayScrolled(int julianDay);
    }

    public interface OnMarkedChangeListener {
        void onModelMarked(BaseModel model);
    }
}
