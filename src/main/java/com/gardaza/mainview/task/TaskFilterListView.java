/*
 * Shows the task filters of a shared TaskFilterListAdapter as a single-choice list with a BoxLines
 * overlay drawn over its rows. A tap on a filter row hands that row's TaskFilter to the
 * OnSelectionListener. A long press opens a popup menu anchored at the touch point. The menu
 * always offers a new task; folder, context, tag and smart group filters also get edit and delete,
 * which go to the matching Action class. A delete also gets a Runnable that reloads the adapter.
 * BoxLines is sized in onSizeChanged and painted after the children in dispatchDraw.
 */
package com.gardaza.mainview.task;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionContext;
import com.gardaza.actions.ActionFolder;
import com.gardaza.actions.ActionSmartGroup;
import com.gardaza.actions.ActionTag;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.controls.GroupedListAdapter.ItemViewInterface;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelTask.TaskFilter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

/**
 * The view is its own click and long-click listener, so both handlers read rows from mAdapter
 * rather than from the AdapterView they receive.
 */
public class TaskFilterListView extends ListView implements
                AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Through mParent.mParent it gets the popup wrapper that hosts menus and dialogs, and the
     * context passed to the Action classes.
     */
    MainViewTask mParent;
    OnSelectionListener mSelectionListener;
    /**
     * Created once in the constructor, re-initialised with each new view size, and drawn on top of
     * the rows after every dispatchDraw.
     */
    BoxLines mBoxLines;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public TaskFilterListView(MainViewTask parent, OnSelectionListener listener) {
        super(parent.getContext());
        mParent = parent;
        mSelectionListener = listener;
        mBoxLines = new BoxLines(mParent.getContext());

        ThemePrefs prefs = ThemePrefs.getInstance(getContext());
        // A zero (transparent) cache color hint together with the solid theme background set
        // below.
        setCacheColorHint(0);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setDivider(null);
        setDividerHeight(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setBackgroundColor(prefs.getColor(ThemePrefs.COLOR_BG_MAIN));
        setFadingEdgeLength(0);
        setSelector(prefs.getButtonBg());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Must be set through setSharedAdapter before any click arrives, because both item handlers
     * dereference it. setSharedAdapter does not call setAdapter itself.
     */
    TaskFilterListAdapter mAdapter;
    public void setSharedAdapter(TaskFilterListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setListView(this);
        // Scrolls to the active filter only when it is not comfortably on screen. The check is
        // posted so it runs after layout, when the visible positions are valid. Example: visible
        // rows 5..12; pos 3 scrolls, pos 12 also scrolls since last <= pos, pos 8 stays put.
        if (mAdapter.getActiveFilter() != null) {
            final int pos = mAdapter.getActivePosition();
            post(new Runnable() {
                public void run() {
                    if (getFirstVisiblePosition() > pos ||
                            getLastVisiblePosition() <= pos)
                        setSelection(pos);
                }
            });
        }
    }

    /**
     * Keeps the scroll offset across adapter swaps by recording the first visible row and its
     * pixel top. Example: row 4 at top -20 is restored as row 4 at -20; with no children the top
     * falls back to 0.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
// save current position for .setSelectionFromTop()
        int posOld = getFirstVisiblePosition();
        View vTop = getChildAt(0);
        int top = vTop != null ? vTop.getTop() : 0;

        super.setAdapter(adapter);

// restore saved position
        setSelectionFromTop(posOld, top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after super so the box lines lie over the child rows rather than beneath them.
        mBoxLines.draw(canvas);
    }

    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Object o = mAdapter.getItem(pos);

        // Rows that are not GroupedListItems, or whose cookie is not a TaskFilter, are ignored. So
        // is a missing listener.
        if (o instanceof GroupedListItem) {
        GroupedListItem item = (GroupedListItem) o;
        if ((item.mCookie instanceof TaskFilter) && (mSelectionListener != null))
            mSelectionListener.onFilterSelected((TaskFilter) item.mCookie);
        }
    }

                // Popup menu results
    static final int MENU_RESULT_NEW = 8000;
    static final int MENU_RESULT_EDIT = 7004;
    static final int MENU_RESULT_DELETE = 7005;

    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                    long id) {
        Object o = mAdapter.getItem(pos);
        // Returning false leaves the long press unconsumed for rows that carry no filter, and for
        // views that cannot report touch coordinates.
        if (!(o instanceof GroupedListItem))
            return false;

        final GroupedListItem item = (GroupedListItem) o;
        if (!(item.mCookie instanceof TaskFilter) ||
                !(view instanceof ItemViewInterface))
            return false;

        final TaskFilter filter = (TaskFilter) item.mCookie;

        ArrayList<CharSequence> menu = new ArrayList<CharSequence>();
        ArrayList<Integer> resultIds = new ArrayList<Integer>();

        ItemViewInterface iview = (ItemViewInterface) view;
        final Point pt = iview.getLastCoordinates();

        // The last touch point is converted into the popup wrapper's coordinates so the menu opens
        // where the finger was.
        Utils.translateCoordinates(pt, view, mParent.mParent.getPopupWrapper());

        Context ctx = getContext();
        menu.add(ctx.getString(R.string.menu_new_task));
        resultIds.add(Integer.valueOf(MENU_RESULT_NEW));

        // The trimmed title serves both as the menu header and as the title value handed to edit
        // and delete.
        final String itemLabel = item.mTitle.toString().trim();
        boolean bCanEdit = false;
        // folder (10), context (11), tag (12) and smart group (100) filters can be edited
        switch(filter.getType()) {
        case 10:
        case 11:
        case 12:
        case 100:
                bCanEdit = true;
                break;
        }

        if (bCanEdit) {
                // menu and resultIds stay parallel, index for index. An editable filter yields
                // labels [new, null, edit, delete] with ids [8000, 0, 7004, 7005]; other types
                // yield only [new] and [8000].
                menu.add(null);
                resultIds.add(Integer.valueOf(0));

                menu.add(ctx.getString(R.string.menu_edit));
                resultIds.add(Integer.valueOf(MENU_RESULT_EDIT));
                menu.add(ctx.getString(R.string.menu_delete));
                resultIds.add(Integer.valueOf(MENU_RESULT_DELETE));
        }

        PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(),
                        itemLabel, Utils.toArrayCS(menu), Utils.toArrayInt(resultIds),
                        pt, PopupEngine.MenuDirection.UP_LEFT,
                        new PopupEngine.BasicMenuListener() {
                        public void itemSelected(int selection) {
                            // Passed only to the delete actions, which decide when to run it to
                            // refresh the list.
                            Runnable doit = new Runnable() {
                            public void run() {
                                mAdapter.reloadData();
                            } };

                            // A new task is created for any filter type, pre-set from this filter,
                            // before any per-type handling.
                            if (selection == MENU_RESULT_NEW) {
                                ActionTask.newTask(mParent.mParent, filter);
                                return;
                            }
                            // Each case puts _id, built from the filter's details with
                            // Long.valueOf, plus a type-specific title key. Other filter types,
                            // and any other selection, fall through without action.
                            ContentValues values = new ContentValues();
                            switch(filter.getType()) {
                            case 10:
                                values.put("_id",
                                                Long.valueOf(filter.getDetails()));
                                values.put("folder_title", itemLabel);
                                if (selection == MENU_RESULT_EDIT)
                                    ActionFolder.edit(mParent.mParent, values);
                                else if (selection == MENU_RESULT_DELETE)
                                    ActionFolder.delete(mParent.mParent.getPopupWrapper(),
                                            values, doit);
                                break;
                            case 11:
                                values.put("_id",
                                                Long.valueOf(filter.getDetails()));
                                values.put("context_title", itemLabel);
                                if (selection == MENU_RESULT_EDIT)
                                    ActionContext.edit(mParent.mParent, values);
                                else if (selection == MENU_RESULT_DELETE)
                                    ActionContext.delete(mParent.mParent.getPopupWrapper(),
                                            values, doit);
                                break;
                            case 12:
                                values.put("_id",
                                                Long.valueOf(filter.getDetails()));
                                values.put("tag_title", itemLabel);
                                if (selection == MENU_RESULT_EDIT)
                                    ActionTag.edit(mParent.mParent, values);
                                else if (selection == MENU_RESULT_DELETE)
                                    ActionTag.delete(mParent.mParent.getPopupWrapper(),
                                            values, doit);
                                break;
                            case 100:
                                values.put("_id",
                                                Long.valueOf(filter.getDetails()));
                                values.put("title", itemLabel);
                                if (selection == MENU_RESULT_EDIT)
                                    ActionSmartGroup.edit(mParent.mParent, values);
                                else if (selection == MENU_RESULT_DELETE)
                                    ActionSmartGroup.delete(mParent.mParent.getPopupWrapper(),
                                            values, doit);
                                break;
                            }
                        }
        });
        // Consuming the long press keeps a normal item click from also firing.
        return true;
    }

                // listener interface
    public interface OnSelectionListener {
        /**
         * Called from onItemClick with the TaskFilter stored as the tapped row's cookie.
         */
        public void onFilterSelected(TaskFilter filter);
    }

}
