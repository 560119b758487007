/*
 * List view that shows the shared note filter adapter, reports taps to a selection listener, and
 * opens a long-press menu. The menu creates notes and edits or deletes folders and tags. It draws
 * BoxLines over its rows after each dispatchDraw and resizes them on every size change.
 * setSharedAdapter must be called before any click, because both click handlers read mAdapter, and
 * a folder or tag delete makes the adapter reload.
 */
package com.gardaza.mainview.note;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionFolder;
import com.gardaza.actions.ActionNote;
import com.gardaza.actions.ActionTag;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelNote.NoteFilter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class NoteFilterListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Its own parent supplies the popup wrapper for menus and is passed to the note, folder and
     * tag actions.
     */
    MainViewNote mParent;
    OnSelectionListener mSelectionListener;
    NoteFilterListAdapter mAdapter;
    BoxLines mBoxLines;

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    public NoteFilterListView(MainViewNote parent, OnSelectionListener selectionListener) {
        super(parent.getContext());
        mParent = parent;
        
        mSelectionListener = selectionListener;
        mBoxLines = new BoxLines(parent.getContext());
        final ThemePrefs tp = ThemePrefs.getInstance(getContext());

        // A cache color hint of 0 stops a solid hint color from showing over the theme background
        // while the list scrolls.
        setCacheColorHint(0);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setDivider(null);
        setDividerHeight(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setBackgroundColor(tp.getColor(ThemePrefs.COLOR_BG_MAIN));
        setFadingEdgeLength(0);
        setSelector(tp.getButtonBg());
        setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Attaches the adapter shared with the notes view and registers this list with it. If a filter
     * is already active, the list scrolls to that filter's row once layout has finished.
     */
    public void setSharedAdapter(NoteFilterListAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setListView(this);
        if (mAdapter.getActiveFilter() != null) {
            final int pos = mAdapter.getActivePosition();
            post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls only when the active row is above the first visible row, or at or
                    // past the last visible row.
                    if (getFirstVisiblePosition() > pos || getLastVisiblePosition() <= pos) {
                        setSelection(pos);
                    }
                }
            });
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Remembers the first visible row and its pixel offset, so swapping adapters keeps the
        // scroll position. For example, row 5 at -12px is restored to row 5 at -12px.
        final int p = getFirstVisiblePosition();
        final View v = getChildAt(0);
        final int t = v != null ? v.getTop() : 0;
        super.setAdapter(adapter);
        setSelectionFromTop(p, t);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // BoxLines must know the new size before the next draw.
        mBoxLines.init(width, height);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so that the lines lie on top of the rows.
        mBoxLines.draw(canvas);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row is reported only when its cookie is a NoteFilter and a listener is set.
        final Object obj = mAdapter.getItem(position);
        if (obj instanceof GroupedListAdapter.GroupedListItem) {
            GroupedListAdapter.GroupedListItem gli = (GroupedListAdapter.GroupedListItem) obj;
            if (gli.mCookie instanceof NoteFilter) {
                if (mSelectionListener != null) {
                    mSelectionListener.onFilterSelected((NoteFilter) gli.mCookie);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Object obj = mAdapter.getItem(position);
        if (obj instanceof GroupedListAdapter.GroupedListItem) {
            final GroupedListAdapter.GroupedListItem gli = (GroupedListAdapter.GroupedListItem) obj;
            // The view must implement ItemViewInterface to give the last touch point for placing
            // the menu. Otherwise this returns false and the long press is not consumed.
            if (gli.mCookie instanceof NoteFilter && view instanceof GroupedListAdapter.ItemViewInterface) {
                final NoteFilter filter = (NoteFilter) gli.mCookie;

                final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
                final ArrayList<Integer> actions = new ArrayList<Integer>();

                final Point p = ((GroupedListAdapter.ItemViewInterface) view).getLastCoordinates();
                // Converts the touch point from the row's coordinates into the popup wrapper's
                // coordinates.
                Utils.translateCoordinates(p, view, mParent.mParent.getPopupWrapper());

                final Context ctx = getContext();
                titles.add(ctx.getString(R.string.menu_new_note));
                // Action 8002 creates a note in the pressed filter and is offered for every
                // filter.
                actions.add(8002);

                // The menu title is the row title trimmed, which drops the trailing spaces added
                // after folder names.
                final String title = gli.mTitle.toString().trim();

                switch (filter.getType()) {
                case 1:
                case 2:
                    // Edit (7004) and delete (7005) are offered only for folder and tag filters,
                    // after a null entry with id 0.
                    titles.add(null);
                    actions.add(0);
                    titles.add(ctx.getString(R.string.menu_edit));
                    actions.add(7004);
                    titles.add(ctx.getString(R.string.menu_delete));
                    actions.add(7005);
                    break;
                }

                // Passed to the delete actions so that the list reloads when their callback runs.
                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.reloadData();
                    }
                };

                PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), title, Utils.toArrayCS(titles), Utils.toArrayInt(actions), p, PopupEngine.MenuDirection.UP_LEFT,
                        new PopupEngine.BasicMenuListener() {
                            @Override
                            public void itemSelected(int action) {
                                if (action == 8002) {
                                    ActionNote.newNote(mParent.mParent, filter);
                                } else {
                                    // Values carry the filter's detail as _id and the trimmed row
                                    // title, stored under the folder or tag column name depending
                                    // on the filter type.
                                    final ContentValues values = new ContentValues();
                                    switch (filter.getType()) {
                                    case 1:
                                        values.put("_id", filter.getDetails());
                                        values.put("folder_title", gli.mTitle.toString().trim());
                                        if (action == 7004) {
                                            ActionFolder.edit(mParent.mParent, values);
                                        } else if (action == 7005) {
                                            ActionFolder.delete(mParent.mParent.getPopupWrapper(), values, r);
                                        }
                                        break;
                                    case 2:
                                        values.put("_id", filter.getDetails());
                                        values.put("tag_title", gli.mTitle.toString().trim());
                                        if (action == 7004) {
                                            ActionTag.edit(mParent.mParent, values);
                                        } else if (action == 7005) {
                                            ActionTag.delete(mParent.mParent.getPopupWrapper(), values, r);
                                        }
                                        break;
                                    }
                                }
                            }
                        });

                // Consuming the long press keeps a click from following it.
                return true;
            }
        }
        return false;
    }

    /**
     * Receives the filter of a tapped row.
     */
    public interface OnSelectionListener {
        void onFilterSelected(NoteFilter filter);
    }
}
