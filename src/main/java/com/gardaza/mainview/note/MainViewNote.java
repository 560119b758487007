/*
 * Hosts the notes screen: a ViewSwitcher with two swipe pages, each holding a three-pane note
 * container, plus a navigation strip that names the layouts a swipe would show. Both pages share
 * one filter adapter and one note adapter, so swapping pages keeps the data and selection. A ratio
 * history, kept separately per orientation, supplies the pane layout that each swipe moves to.
 * Filter changes, menu commands, the back key and preview exits go through the current page's
 * container, and its pane visibility decides what happens.
 */
package com.gardaza.mainview.note;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionNote;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.NavAssistView;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.controls.TripleDividerViewGroup.TripleDividerHistory;
import com.gardaza.controls.TripleDividerViewGroup.TripleRatio;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelNote;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class MainViewNote extends RelativeLayout implements BaseMainView, ViewSwitcher.ViewFactory {
    MainActivity mParent;
    ViewSwitcher mViewSwitcher;
    TripleDividerViewGroup.TripleDividerHistory mHistory;
    NavAssistView mNavAssist;

    NoteFilterListAdapter mFilterAdapter;
    public NoteListAdapter mNoteAdapter;

    public MainViewNote(MainActivity parent) {
        super(parent);

        // Uses the parent argument because mParent is not yet assigned at this point.
        parent.updateTagFilter(getTagFilterKey());

        mParent = parent;

        mFilterAdapter = new NoteFilterListAdapter(parent);
        mNoteAdapter = new NoteListAdapter(parent);
        // Runs before mViewSwitcher exists, which is why setActiveFilter checks it for null.
        setActiveFilter(new ModelNote.NoteFilter(mParent.getPrefs().getString("appNoteCurrentFilter")));

        boolean isLand = Utils.isLandscape(parent);
        // Separate history keys for landscape and portrait, so each orientation keeps its own
        // layouts.
        String name = isLand ? "appNoteRatioHistoryL" : "appNoteRatioHistoryP";
        mHistory = TripleDividerHistory.load(mParent.getRatioPrefs(), name);

        // save a few history items for first run
        if (mHistory.size() == 0) {
            boolean isTablet = Utils.isTablet(parent);

            mHistory.add(new TripleRatio(1.0f, 1.0f));

            mHistory.add(new TripleRatio(0.0f, 1.0f));

            mHistory.add(new TripleRatio(0.0f, 0.0f));

            if (isLand) {
                mHistory.add(new TripleRatio(0.5f, 1.0f));
                mHistory.add(new TripleRatio(0.0f, 0.5f));
            }

            if (isTablet) {
                mHistory.add(new TripleRatio(0.5f, 0.625f));
            }
        }

        // add the view switcher
        mViewSwitcher = new ViewSwitcher(mParent);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        // setFactory calls makeView to create both pages, and each page's constructor reads
        // mViewSwitcher and mHistory, so both must be set before this line.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        // create the navigation buttons
        mNavAssist = new NavAssistView(mParent);
        // The strip goes to the bottom when the action bar is on top and to the top otherwise, and
        // the switcher fills the rest of the space.
        boolean topNavigation = (mParent.getActionBarEx().isOnTop());
        RelativeLayout.LayoutParams navParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        navParams.addRule(topNavigation ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
        mNavAssist.setLayoutParams(navParams);
        // Id 1 is the anchor that the switcher's ABOVE or BELOW rule refers to.
        mNavAssist.setId(1);

        RelativeLayout.LayoutParams switchParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        switchParams.addRule(topNavigation ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);

        // put the views in
        switchParams.addRule(topNavigation ? ABOVE : BELOW, 1);
        mViewSwitcher.setLayoutParams(switchParams);
        addView(mViewSwitcher);
        addView(mNavAssist);
        // Attaches the shared adapters to the first page and sets the initial labels.
        getCurrentSwipeView().reloadData();
        updateNavAssist(getCurrentSwipeView());
    }

    /**
     * The right label names the layout a forward swipe leads to and the left label the backward
     * one, using the same checks and history indices as initNextView, so each label matches what
     * the swipe will apply. A label stays null when that swipe is not allowed or no case matches.
     * Indices 0, 1 and 2 are filters, notes and preview, in the same order as ratioToString.
     */
    protected void updateNavAssist(NoteSwipeContainer parent) {
        String left = null, right = null;
        if (parent.scrollAllowed(true)) {
            if (!parent.mContainer.isNoteListVisible())
                right = ratioToString(mHistory.getRecentWithVisible(1));
            else if (!parent.mContainer.isPreviewVisible())
                right = ratioToString(mHistory.getRecentWithVisible(2));
        }

        if (parent.scrollAllowed(false)) {
            if (!parent.mContainer.isNoteListVisible())
                left = ratioToString(mHistory.getRecentWithVisible(1));
            else if (!parent.mContainer.isFilterListVisible())
                left = ratioToString(mHistory.getRecentWithVisible(0));
        }

        String center = ratioToString(parent.mContainer.getTripleRatio());
        mNavAssist.setTexts(left, center, right);
    }

    /**
     * Joins the names of the visible panes with a slash, in filters, notes, preview order; the
     * result is empty when no pane is visible.
     */
    private String ratioToString(TripleRatio ratio) {
        Context c = getContext();
        StringBuffer b = new StringBuffer();
        if (ratio.isVisible(0))
            b.append(c.getString(R.string.label_filters));

        if (ratio.isVisible(1)) {
            if (b.length() != 0)
                b.append("/");
            b.append(c.getString(R.string.label_notes));
        }

        if (ratio.isVisible(2)) {
            if (b.length() != 0)
                b.append("/");
            b.append(c.getString(R.string.label_preview));
        }

        return b.toString();
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        ArrayList<BaseModel> ret = new ArrayList<>();
        for (GroupedListAdapter.GroupedListItem item : mNoteAdapter.getAllItems()) {
            if (item.mCookie instanceof BaseModel)
                ret.add((BaseModel) item.mCookie);
        }

        return ret;
    }

    public void sortOrderUpdated() {
        mNoteAdapter.sortOrderUpdated();
    }

    public void updateGroupMode() {
        mNoteAdapter.updateGroupMode();
    }

    /**
     * The null check covers the call made from the constructor before the switcher exists; after
     * that, a filter change also clears the current page's preview and dismisses any open preview
     * popup.
     */
    public void setActiveFilter(ModelNote.NoteFilter filter) {
        mFilterAdapter.setActiveFilter(filter);
        mNoteAdapter.setActiveFilter(filter);
        if (mViewSwitcher != null) {
            getCurrentSwipeView().mContainer.mPreview.setModel(null);
            if (mParent.tooltipView != null && mParent.tooltipView.isShowing())
                mParent.tooltipView.dismiss();
        }
        // filter must be non-null here, since its description is read.
        mParent.onFilterChange(mNoteAdapter.makeActiveFilterIcon(filter), filter.getDescription(mParent, true));
    }

    @Override
    public void print() {
    }

    @Override
    public boolean supportsPrinting() {
        return false;
    }

    @Override
    public void prepareMenu(ArrayList<CharSequence> itemStrings, ArrayList<Integer> itemIds) {
        // The expand and collapse entries appear only when the note list is grouped (group mode
        // not 0), followed by a null entry with id 0.
        if (mNoteAdapter.mGroupMode != 0) {
            itemStrings.add(mParent.getText(R.string.menu_expand_all));
            itemIds.add(10100);

            itemStrings.add(mParent.getText(R.string.menu_collapse_all));
            itemIds.add(10101);

            itemStrings.add(null);
            itemIds.add(0);
        }
    }

    // Return true if the command was handled.
    @Override
    public boolean processMenuCommand(int commandId) {
        // 10100 and 10101 share a case: expandAll gets true for 10100 (expand all) and false for
        // 10101 (collapse all). New text and voice notes are created under the active filter. Any
        // other id returns false.
        switch (commandId) {
            case 10100:
            case 10101:
                mNoteAdapter.expandAll(commandId == 10100);
                return true;
            case 8002:
                ActionNote.newNote(mParent, mNoteAdapter.mActiveFilter);
                return true;
            case 8006:
                ActionNote.newVoiceNote(mParent, mNoteAdapter.mActiveFilter);
                return true;
        }
        return false;
    }

    @Override
    public int getCurrentDay() {
        return 0;
    }

    @Override
    public void setCurrentDay(int day) {
    }

    @Override
    public boolean isDateVisible() {
        return false;
    }

    @Override
    public boolean isDateView() {
        return false;
    }

    @Override
    public String getTagFilterKey() {
        return "tagFilterNote";
    }

    @Override
    public boolean consumeBackButton() {
        // Back flings backward out of a layout that shows the preview without notes, or out of one
        // that shows notes without filters; in every other case it returns false and the key is
        // left unconsumed.
        MainNoteContainer parent = getCurrentSwipeView().mContainer;
        if (!parent.isNoteListVisible()) {
            if (parent.isPreviewVisible()) {
                getCurrentSwipeView().doManualFling(false);
                return true;
            }
        } else if (!parent.isFilterListVisible()) {
            getCurrentSwipeView().doManualFling(false);
            return true;
        }

        return false;
    }

    @Override
    public void exitPreview() {
        // Flings back only when the preview is shown without the note list; otherwise nothing
        // happens.
        MainNoteContainer parent = getCurrentSwipeView().mContainer;
        if (!parent.isNoteListVisible()) {
            if (parent.isPreviewVisible()) {
                getCurrentSwipeView().doManualFling(false);
            }
        }
    }

    @Override
    public void reloadPreviewModel() {
        MainNoteContainer parent = getCurrentSwipeView().mContainer;
        // Skips reloading while the preview pane is hidden.
        if (parent.isPreviewVisible()) {
            parent.mPreview.reloadModel();
        }
    }

    public boolean isMainContainer(MainNoteContainer container) {
        return getCurrentSwipeView().mContainer == container;
    }

    public NoteSwipeContainer getCurrentSwipeView() {
        return (NoteSwipeContainer) mViewSwitcher.getCurrentView();
    }

    @Override
    public View makeView() {
        NoteSwipeContainer view = new NoteSwipeContainer();
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        return view;
    }

    /**
     * One swipe page; its container starts with the history's layout for index 1, the notes pane.
     */
    public class NoteSwipeContainer extends HScrollContainer {
        MainNoteContainer mContainer;

        public NoteSwipeContainer() {
            super(MainViewNote.this.mViewSwitcher);
            mContainer = new MainNoteContainer(MainViewNote.this);
            mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
            addView(mContainer);
        }

        /**
         * Both pages receive the same adapter instances, so data and the active model are shared
         * between them.
         */
        public void reloadData() {
            mContainer.mFilters.setSharedAdapter(mFilterAdapter);
            mContainer.mNotes.setSharedAdapter(mNoteAdapter);
            mContainer.reloadData();
        }

        @Override
        protected void onMeasure(int width, int height) {
            int w = MeasureSpec.getSize(width);
            int h = MeasureSpec.getSize(height);
            mContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }

        @Override
        protected boolean scrollAllowed(boolean next) {
            if (next) {
                if (mContainer.isFilterListVisible() && !mContainer.isNoteListVisible())
                    return true;
                else if (!mContainer.isPreviewVisible())
                    return mNoteAdapter.getActiveModel() != null;
                else
                    return false;
            } else {
                return !mContainer.isFilterListVisible();
            }
        }

        @Override
        protected void initNextView(HScrollContainer other, boolean next) {
            // thiz is read from the switcher's current page and that is the page being prepared;
            // the target layout is chosen with the same rules updateNavAssist uses for its labels.
            MainNoteContainer thiz = getCurrentSwipeView().mContainer;
            MainNoteContainer that = ((NoteSwipeContainer) other).mContainer;
            if (next) {
                if (!thiz.isNoteListVisible())
                    // no notes -> notes
                    that.applyTripleRatio(mHistory.getRecentWithVisible(1));
                else if (!thiz.isPreviewVisible())
                    // no preview -> preview
                    that.applyTripleRatio(mHistory.getRecentWithVisible(2));
            } else {
                if (!thiz.isNoteListVisible())
                    // no notes -> notes
                    that.applyTripleRatio(mHistory.getRecentWithVisible(1));
                else if (!thiz.isFilterListVisible())
                    // no filter -> filter
                    that.applyTripleRatio(mHistory.getRecentWithVisible(0));
            }

            // rely on sharing the adapters
            that.mFilters.setSharedAdapter(mFilterAdapter);
            that.mNotes.setSharedAdapter(mNoteAdapter);

            // take the previously selected model
            that.mPreview.setModel(thiz.mPreview.getModel());
            // The preview is full-screen only when the page has no note list and does show the
            // preview.
            that.mPreview.setFullScreen(that.isNoteListVisible() || !that.isPreviewVisible() ? false : true);

            // keep the positions in list view
            if (thiz.isNoteListVisible() && that.isNoteListVisible()) {
                int pos = thiz.mNotes.mListView.getFirstVisiblePosition();
                View v = thiz.mNotes.mListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                that.mNotes.mListView.setSelectionFromTop(pos, top);
            }
            that.reloadData();
        }

        @Override
        protected void viewSwitchInProgress(boolean deltaLeft) {
            // The labels follow the incoming page during the switch, which is the switcher's next
            // view.
            NoteSwipeContainer view = (NoteSwipeContainer) mViewSwitcher.getNextView();
            updateNavAssist(view);
        }
    }
}
