/*
 * Shows the contacts screen as three side-by-side panes (filters, contacts, preview) whose visible
 * widths come from a TripleRatio, hosted in a ViewSwitcher so a swipe can animate to a different
 * pane arrangement. Both switcher children wrap their own MainContactContainer but share one
 * filter adapter and one contact adapter, so the filter, list data and group mode are common to
 * both. Pane arrangements are taken from a ratio history kept separately for landscape and
 * portrait, and a NavAssistView labels the arrangements reachable by swiping back and forward. The
 * history and the switcher must exist before any swipe container is built, since containers read
 * both.
 */
package com.gardaza.mainview.contact;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.NavAssistView;
import com.gardaza.controls.TripleDividerViewGroup.TripleDividerHistory;
import com.gardaza.controls.TripleDividerViewGroup.TripleRatio;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelContact.ContactFilter;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class MainViewContact extends RelativeLayout implements BaseMainView, ViewSwitcher.ViewFactory {
    public ContactListAdapter mContactAdapter;
    ContactFilterListAdapter mFilterAdapter;
    ViewSwitcher mViewSwitcher;

    MainActivity mParent;

    NavAssistView mNavAssist;

    TripleDividerHistory mHistory;

    public MainViewContact(MainActivity ctx) {
        super(ctx);
        mParent = ctx;

        mFilterAdapter = new ContactFilterListAdapter(ctx);
        mContactAdapter = new ContactListAdapter(ctx);

        // Restores the last filter; mViewSwitcher is still null here, which is why setActiveFilter
        // skips touching the preview.
        String filterStr = mParent.getPrefs().getString("appContactCurrentFilter");
        setActiveFilter(new ModelContact.ContactFilter(filterStr));

        final boolean isLandscape = Utils.isLandscape(ctx);

        mHistory = TripleDividerHistory.load(mParent.getRatioPrefs(),
                isLandscape ? "appContactRatioHistoryL"
                        : "appContactRatioHistoryP");
        // Seeds default arrangements only when no history was saved for this orientation;
        // landscape and tablet add extra entries.
        if (mHistory.size() == 0) {
            final boolean isTablet = Utils.isTablet(ctx);
            mHistory.add(new TripleRatio(1f, 1f));
            mHistory.add(new TripleRatio(0f, 1f));
            mHistory.add(new TripleRatio(0f, 0f));
            if (isLandscape) {
                mHistory.add(new TripleRatio(0.5f, 1f));
                mHistory.add(new TripleRatio(0f, 0.5f));
            }
            if (isTablet) {
                mHistory.add(new TripleRatio(0.5f, 0.625f));
            }
        }

        mViewSwitcher = new ViewSwitcher(ctx);
        mViewSwitcher.setLayoutParams(Utils.fillLayout());
        // setFactory calls makeView to build the switcher children, and their constructors read
        // mHistory and mViewSwitcher, so both must already be assigned.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();

        mNavAssist = new NavAssistView(ctx);

        final boolean onTop = mParent.getActionBarEx().isOnTop();

        LayoutParams params;
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // The nav bar goes on the edge opposite the action bar, and the switcher fills the rest by
        // anchoring to id 1 (the nav bar).
        params.addRule(onTop ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : RelativeLayout.ALIGN_PARENT_TOP);

        mNavAssist.setLayoutParams(params);
        mNavAssist.setId(1);

        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.addRule(onTop ? RelativeLayout.ALIGN_PARENT_TOP
                : RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(onTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, 1);
        mViewSwitcher.setLayoutParams(params);

        addView(mViewSwitcher);
        addView(mNavAssist);

        getCurrentSwipeView().reloadData();
        updateNavAssist(getCurrentSwipeView());
    }

    /**
     * Builds the current label and, for each direction a swipe is allowed in, the label of the
     * arrangement initNextView would apply, so the text matches the result; directions that are
     * not allowed get null.
     */
    protected void updateNavAssist(ContactSwipeContainer view) {
        String prev = null;
        String next = null;
        String cur = ratioToString(view.mContainer.getTripleRatio());
        if (view.scrollAllowed(true)) {
            if (!view.mContainer.isContactListVisible()) {
                next = ratioToString(mHistory.getRecentWithVisible(1));
            } else if (!view.mContainer.isPreviewVisible()) {
                next = ratioToString(mHistory.getRecentWithVisible(2));
            }
        }
        if (view.scrollAllowed(false)) {
            if (!view.mContainer.isContactListVisible()) {
                prev = ratioToString(mHistory.getRecentWithVisible(1));
            } else if (!view.mContainer.isFilterListVisible()) {
                prev = ratioToString(mHistory.getRecentWithVisible(0));
            }
        }
        mNavAssist.setTexts(prev, cur, next);
    }

    /**
     * Joins the visible pane labels with "/" in filter, contact, preview order; e.g. panes 0 and 1
     * visible give "Filters/Contacts" (as the strings read), none visible gives "".
     */
    private String ratioToString(TripleRatio ratio) {
        Context ctx = getContext();
        StringBuffer text = new StringBuffer();
        if (ratio.isVisible(0)) {
            text.append(ctx.getString(R.string.label_filters));
        }
        if (ratio.isVisible(1)) {
            if (text.length() != 0) {
                text.append("/");
            }
            text.append(ctx.getString(R.string.label_contacts));
        }
        if (ratio.isVisible(2)) {
            if (text.length() != 0) {
                text.append("/");
            }
            text.append(ctx.getString(R.string.label_preview));
        }
        return text.toString();
    }

    /**
     * Collects the models behind the shared contact adapter's rows; rows whose cookie is not a
     * BaseModel are skipped.
     */
    public ArrayList<BaseModel> getAllModels() {
        ArrayList<BaseModel> ret = new ArrayList<BaseModel>();

        for (GroupedListItem item : mContactAdapter.getAllItems()) {
            if (item.mCookie instanceof BaseModel) {
                ret.add((BaseModel) item.mCookie);
            }
        }

        return ret;
    }

    public void sortOrderUpdated() {
        mContactAdapter.sortOrderUpdated();
    }

    public void updateGroupMode() {
        mContactAdapter.updateGroupMode();
    }

    /**
     * Both adapters get the filter first; once the views exist the preview is cleared and any open
     * tooltip dismissed, because the previewed model may no longer be in the list.
     */
    public void setActiveFilter(ContactFilter filter) {
        mFilterAdapter.setActiveFilter(filter);
        mContactAdapter.setActiveFilter(filter);
        if (mViewSwitcher != null) {
            getCurrentSwipeView().mContainer.mPreview.setModel(null);
            if (mParent.tooltipView != null && mParent.tooltipView.isShowing()) {
                mParent.tooltipView.dismiss();
            }
        }
        mParent.onFilterChange(mContactAdapter.makeActiveFilterIcon(filter),
                filter.getDescription(mParent, true));
    }

    /**
     * Text and command lists are filled in step so indexes stay aligned; the expand and collapse
     * entries, followed by a null/0 pair, appear only when grouping is on.
     */
    public void prepareMenu(ArrayList<CharSequence> textID, ArrayList<Integer> commandID) {
        if (mContactAdapter.mGroupMode != 0) {
            textID.add(mParent.getText(R.string.menu_expand_all));
            commandID.add(10100);
            textID.add(mParent.getText(R.string.menu_collapse_all));
            commandID.add(10101);
            textID.add(null);
            commandID.add(0);
        }
    }

    public boolean processMenuCommand(int commandId) {
        switch (commandId) {
        case 10100:
        case 10101:
            // One call serves both commands: 10100 expands all, 10101 collapses all.
            mContactAdapter.expandAll(commandId == 10100);
            return true;
        case 8004:
            ActionContact.newContact(mParent, mContactAdapter.mActiveFilter);
            return true;
        }
        // Unhandled ids return false so the caller can process them.
        return false;
    }

    /**
     * Back swipes one step toward the filter pane when the preview is shown without the list, or
     * the list is shown without the filters; otherwise it returns false and the back press is left
     * to the caller.
     */
    public boolean consumeBackButton() {
        MainContactContainer container = getCurrentSwipeView().mContainer;

        if (!container.isContactListVisible()) {
            if (container.isPreviewVisible()) {
                getCurrentSwipeView().doManualFling(false);
                return true;
            }
        } else if (!container.isFilterListVisible()) {
            getCurrentSwipeView().doManualFling(false);
            return true;
        }
        return false;
    }

    /**
     * Same step back as consumeBackButton, but only from the preview-without-list arrangement.
     */
    public void exitPreview() {
        MainContactContainer container = getCurrentSwipeView().mContainer;
        if (!container.isContactListVisible()) {
            if (container.isPreviewVisible()) {
                getCurrentSwipeView().doManualFling(false);
            }
        }
    }

    public void reloadPreviewModel() {
        MainContactContainer container = getCurrentSwipeView().mContainer;
        if (container.isPreviewVisible()) {
            container.mPreview.reloadModel();
        }
    }

    /**
     * Identity check; the switcher's off-screen child gives false.
     */
    public boolean isMainContainer(MainContactContainer container) {
        return getCurrentSwipeView().mContainer == container;
    }

    public ContactSwipeContainer getCurrentSwipeView() {
        return (ContactSwipeContainer) mViewSwitcher.getCurrentView();
    }

    public class ContactSwipeContainer extends HScrollContainer {
        MainContactContainer mContainer;

        public ContactSwipeContainer() {
            super(mViewSwitcher);
            mContainer = new MainContactContainer(MainViewContact.this);
            // New containers start on the arrangement the history gives for the contact pane
            // (index 1).
            mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
            addView(mContainer);
        }

        public void reloadData() {
            // Adapters are attached here because the two switcher children share them and either
            // may be the one shown.
            mContainer.mFilters.setSharedAdapter(mFilterAdapter);
            mContainer.mContacts.setSharedAdapter(mContactAdapter);
            mContainer.reloadData();
        }

        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int w = MeasureSpec.getSize(widthMeasureSpec);
            final int h = MeasureSpec.getSize(heightMeasureSpec);

            // The container is forced to exactly this view's size, whatever the incoming spec
            // modes are.
            mContainer.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

            setMeasuredDimension(w, h);
        }

        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }

        @Override
        protected boolean scrollAllowed(boolean next) {

            // Forward needs a model to preview: if the filter pane is hidden or the list is shown,
            // a visible preview blocks the swipe and otherwise an active model is required.
            // Filters shown without the list always allow it. Back is allowed whenever the filter
            // pane is hidden.
            if (next) {
                if (!mContainer.isFilterListVisible() || mContainer.isContactListVisible()) {
                    if (mContainer.isPreviewVisible()) {
                        return false;
                    }
                    return mContactAdapter.getActiveModel() != null;
                }
            } else {
                return !mContainer.isFilterListVisible();
            }

            return true;
        }

        @Override
        protected void initNextView(HScrollContainer container, boolean next) {
            MainContactContainer curView = getCurrentSwipeView().mContainer;
            MainContactContainer nextView = ((ContactSwipeContainer) container).mContainer;

            // Picks the incoming arrangement with the same branches as updateNavAssist; if no
            // branch matches, nextView keeps the ratio it already had.
            if (next) {
                if (!curView.isContactListVisible()) {
                    nextView.applyTripleRatio(mHistory.getRecentWithVisible(1));
                } else if (!curView.isPreviewVisible()) {
                    nextView.applyTripleRatio(mHistory.getRecentWithVisible(2));
                }
            } else {
                if (!curView.isContactListVisible()) {
                    nextView.applyTripleRatio(mHistory.getRecentWithVisible(1));
                } else if (!curView.isFilterListVisible()) {
                    nextView.applyTripleRatio(mHistory.getRecentWithVisible(0));
                }
            }

            nextView.mFilters.setSharedAdapter(mFilterAdapter);
            nextView.mContacts.setSharedAdapter(mContactAdapter);
            // The preview model is carried over, and full-screen is set only when the preview is
            // visible and the list is not.
            nextView.mPreview.setModel(curView.mPreview.getModel());
            nextView.mPreview.setFullScreen(nextView.isContactListVisible()
                    || !nextView.isPreviewVisible() ? false : true);

            // When both views show the list, the first visible row and its pixel offset are copied
            // so the list does not jump; an empty list uses offset 0.
            if (curView.isContactListVisible() && nextView.isContactListVisible()) {
                final int position = curView.mContacts.mListView.getFirstVisiblePosition();
                final View listRow = curView.mContacts.mListView.getChildAt(0);
                final int offset = listRow != null ? listRow.getTop() : 0;

                nextView.mContacts.mListView.setSelectionFromTop(position, offset);
            }

            nextView.reloadData();
        }

        @Override
        protected void viewSwitchInProgress(boolean next) {
            // Labels are computed for the incoming view so they describe where the swipe lands.
            updateNavAssist((ContactSwipeContainer) mViewSwitcher.getNextView());
        }
    }

    @Override
    public View makeView() {
        ContactSwipeContainer ret = new ContactSwipeContainer();
        // -1 is MATCH_PARENT for both width and height.
        ret.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        return ret;
    }

    /**
     * The members from here on return fixed values or do nothing: this view has no day, tag
     * filter, date or printing support.
     */
    @Override
    public int getCurrentDay() {
        return 0;
    }

    @Override
    public void setCurrentDay(int day) {
    }

    @Override
    public String getTagFilterKey() {
        return null;
    }

    @Override
    public boolean isDateView() {
        return false;
    }

    @Override
    public boolean isDateVisible() {
        return false;
    }

    @Override
    public void print() {
    }

    @Override
    public boolean supportsPrinting() {
        return false;
    }

}
