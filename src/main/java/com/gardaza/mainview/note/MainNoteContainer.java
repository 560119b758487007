/*
 * Arranges three note panes, filters, notes and preview, in a divider group. The outer ratio
 * splits the filter-and-note pair from the preview, and the inner ratio splits filters from notes.
 * A ratio of 0 or 1 hides a pane, and the visibility checks read exactly that. Finished divider
 * drags replace the old entry in the parent's ratio history. Selecting a note shows the preview in
 * a pointer popup.
 */
package com.gardaza.mainview.note;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.shared.Utils;
import com.gardaza.widget.popup.PointerPopupWindow;

public class MainNoteContainer extends TripleDividerViewGroup implements NoteFilterListView.OnSelectionListener, NoteListView.OnSelectionListener {
    MainViewNote mParent;
    NoteListView mNotes;
    NoteFilterListView mFilters;
    ItemPreviewContainerNew mPreview;

    TripleDividerViewGroup.TripleRatio mOldRatio;

    public MainNoteContainer(MainViewNote parent) {
        super(parent.getContext());
        mParent = parent;
        mFilters = new NoteFilterListView(mParent, this);
        mNotes = new NoteListView(mParent, this);
        mPreview = new ItemPreviewContainerNew(mParent.mParent);

        boolean isLandscape = Utils.isLandscape(parent.getContext());
        boolean isTablet = Utils.isTablet(parent.getContext());

        // configure the edge lines of each pane
        mFilters.getBoxLines().set(false, false, true, !isLandscape);
        mNotes.getBoxLines().set(false, false, true, !isLandscape);
        mPreview.getBoxLines().set(false, false, true, false);

        View[] views = {mFilters, mNotes, mPreview};
        // Landscape uses left-right for both dividers, tablet portrait uses left-right then
        // top-bottom, and other portrait layouts use top-bottom for both.
        FlexibleDividerViewGroup.Orientation[] orientation;
        if (isLandscape || isTablet)
            orientation = new FlexibleDividerViewGroup.Orientation[] {FlexibleDividerViewGroup.Orientation.LEFT_RIGHT, isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM};
        else
            orientation = new FlexibleDividerViewGroup.Orientation[] {FlexibleDividerViewGroup.Orientation.TOP_BOTTOM, FlexibleDividerViewGroup.Orientation.TOP_BOTTOM};
        float[] defaultRatio = new float[] {0.4f, 0.625f};
        float[] min = new float[] {0f, 0f};
        float[] max = new float[] {0.6f, 1f};
        init(views, orientation, defaultRatio, min, max);
    }

    @Override
    protected void tripleTrackingStarted() {
        // Saves the ratio before the drag so the history can replace that entry when the drag
        // ends, and stops the swipe container from also treating this touch as a page swipe.
        mOldRatio = getTripleRatio();
        mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }

    @Override
    protected void tripleTrackingFinished() {
        // Refreshes the nav labels and makes the preview full-screen only when the note list is
        // gone and the preview still shows.
        mParent.mHistory.replace(mOldRatio, getTripleRatio());
        mParent.updateNavAssist(mParent.getCurrentSwipeView());
        mPreview.setFullScreen(!isNoteListVisible() && isPreviewVisible());
    }

    public void reloadData() {
    }

    public boolean isPreviewVisible() {
        // An outer ratio of 1 gives all the space to the filter-and-note pair, so the preview is
        // hidden.
        return getRatio() != 1.0f;
    }

    public boolean isNoteListVisible() {
        // Notes need the outer ratio above 0 and the inner ratio below 1; with outer 1 and inner 1
        // only the filters show.
        return getRatio() != 0f && mSubGroup.getRatio() != 1.0f;
    }

    public boolean isFilterListVisible() {
        return getRatio() != 0f && mSubGroup.getRatio() != 0f;
    }

    @Override
    public void onFilterSelected(ModelNote.NoteFilter filter) {
        // Stores the filter under appNoteCurrentFilter, the key MainViewNote's constructor reads
        // back to restore it.
        mParent.mParent.getPrefs().setString("appNoteCurrentFilter", filter.toString());
        mParent.setActiveFilter(filter);

        if (mParent.isMainContainer(this)) {
            // Only the container on screen reacts; when its note list is hidden, a forward fling
            // is posted so it runs after the current event and brings the list into view.
            if (!isNoteListVisible() && filter != null) {
                mParent.post(new Runnable() {
                    @Override
                    public void run() {
                        mParent.getCurrentSwipeView().doManualFling(true);
                    }
                });
            }
        }
    }

    @Override
    public void onNoteSelected(View view, ModelNote note) {
        // The preview is sized to half the popup wrapper's height and to the parent's width less
        // 50, and the popup is made 30 taller; for example, a wrapper of 800 and a parent of 600
        // give a 550x400 preview in a 550x430 popup.
        mPreview.setModel(note);

        int h = mParent.mParent.getPopupWrapper().getHeight();
        int w = mParent.getWidth() - 50;
        h /= 2;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, 1.0f);
        params.gravity = Gravity.CENTER;
        mPreview.setLayoutParams(params);

        mParent.mParent.tooltipView = new PointerPopupWindow(view.getContext(), w, h + 30);
        mParent.mParent.tooltipView.setContentView(mPreview);
        mParent.mParent.tooltipView.showAsPointer(view);
    }
}
