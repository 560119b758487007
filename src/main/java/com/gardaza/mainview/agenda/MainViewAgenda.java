/*
 * Builds the agenda screen: a date-picker header above a ViewSwitcher whose two pages are each an
 * AgendaSwipeContainer holding a MainAgendaContainer. One AgendaListAdapter and one
 * CalendarListAdapter are shared by both pages and attached to a page whenever it is reloaded or
 * prepared for a swipe. The divider layouts come from a history saved for each orientation. A
 * swipe picks from it the most recent layout that reveals the list, the preview or the calendar.
 * Back handling and exitPreview also work by flinging between pages, not by setting ratios
 * directly.
 */
package com.gardaza.mainview.agenda;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.mainview.PINavigationDatePicker;
import com.gardaza.mainview.calendar.CalendarListAdapter;
import com.gardaza.mainview.calendar.DataLoaderEvents;
import com.gardaza.mainview.calendar.IDataLoader;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class MainViewAgenda extends ConstraintLayout implements BaseMainView,
        ViewSwitcher.ViewFactory {
    ViewSwitcher mViewSwitcher;

    CalendarListAdapter mCalendarAdapter;
    AgendaListAdapter mAdapter;

    TripleDividerViewGroup.TripleDividerHistory mHistory;
    MainActivity mParent;
    PINavigationDatePicker calenderViewHeader;

    public MainViewAgenda(MainActivity parent) {
        super(parent);

        parent.updateTagFilter(getTagFilterKey());
        mParent = parent;

        // Created once and shared, so switching pages keeps the loaded rows and day position in
        // one adapter.
        mAdapter = new AgendaListAdapter(mParent, null);
        mAdapter.registerEventHandler(parent);
        mCalendarAdapter =
                new CalendarListAdapter(mParent, mParent, null, new IDataLoader[]{new DataLoaderEvents(2)});

        // init history
        boolean isLandscape = Utils.isLandscape(parent);
        // Portrait and landscape keep separate histories under different keys.
        mHistory = TripleDividerViewGroup.TripleDividerHistory
                .load(mParent.getRatioPrefs(), isLandscape ? "appAgendaRatioHistoryL" : "appAgendaRatioHistoryP");
        // An empty history is seeded with three default layouts. Landscape adds two more and
        // tablets add one more.
        if (mHistory.size() == 0) {
            boolean isTablet = Utils.isTablet(parent);
            mHistory.add(new TripleDividerViewGroup.TripleRatio(1f, 1f));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 1f));
            mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 0f));

            if (isLandscape) {
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 1f));
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0f, 0.5f));
            }
            if (isTablet) {
                mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5f, 0.625f));
            }
        }

        calenderViewHeader = new PINavigationDatePicker(getContext(), 0, -1, getCurrentDay());
        LayoutParams layoutParams =
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        calenderViewHeader.setId(R.id.calender_view_header);
        addView(calenderViewHeader, layoutParams);
        mViewSwitcher = new ViewSwitcher(parent);
        // ViewSwitcher.setFactory calls makeView to create both pages at once, so getCurrentView
        // is non-null from here on.
        mViewSwitcher.setFactory(this);
        mViewSwitcher.getCurrentView().requestFocus();
        LayoutParams layoutParam2 =
                new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        mViewSwitcher.setLayoutParams(layoutParam2);
        mViewSwitcher.setId(R.id.calender_view_content);
        addView(mViewSwitcher);


        boolean isOnTop = mParent.getActionBarEx().isOnTop();
        ConstraintSet condition = new ConstraintSet();
        condition.clone(this);
        condition.connect(R.id.calender_view_header, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP);

        condition.connect(R.id.calender_view_header, ConstraintSet.START, ConstraintSet.PARENT_ID,
                ConstraintSet.START);
        condition.connect(R.id.calender_view_header, ConstraintSet.END, ConstraintSet.PARENT_ID,
                ConstraintSet.END);

        condition.connect(R.id.calender_view_content, ConstraintSet.TOP, R.id.calender_view_header,
                ConstraintSet.BOTTOM);

        condition.connect(R.id.calender_view_content, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM);
        condition.connect(R.id.calender_view_content, ConstraintSet.START, ConstraintSet.PARENT_ID,
                ConstraintSet.START);
        condition.connect(R.id.calender_view_content, ConstraintSet.END, ConstraintSet.PARENT_ID,
                ConstraintSet.END);
        condition.applyTo(this);

        // Attaches the shared adapters to the first page and loads the current day.
        getCurrentSwipeView().reloadData();
    }

    /**
     * Joins the labels of the visible parts with "/". For example, with only the calendar and list
     * visible the result is label_calendar + "/" + label_agenda.
     */
    private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
        Context context = getContext();

        StringBuffer buffer = new StringBuffer();

        if (ratio.isVisible(0)) {
            buffer.append(context.getString(R.string.label_calendar));
        }

        if (ratio.isVisible(1)) {
            if (buffer.length() != 0) {
                buffer.append("/");
            }
            buffer.append(context.getString(R.string.label_agenda));
        }

        if (ratio.isVisible(2)) {
            if (buffer.length() != 0) {
                buffer.append("/");
            }
            buffer.append(context.getString(R.string.label_preview));
        }

        return buffer.toString();
    }

    // -------------- BASE MAIN VIEW INTERFACE -----------------

    @Override
    public boolean isDateView() {
        return true;
    }

    @Override
    public ArrayList<BaseModel> getAllModels() {
        return mAdapter.getAllModels();
    }

    @Override
    public boolean isDateVisible() {
        // The date counts as visible when the calendar is shown or the list is hidden.
        return getCurrentSwipeView().mContainer.isCalendarVisible()
                || !getCurrentSwipeView().mContainer.isListVisible();
    }

    @Override
    public boolean supportsPrinting() {
        return true;
    }

    @Override
    public void prepareMenu(ArrayList<CharSequence> itemTitles, ArrayList<Integer> itemIds) {
    }

    @Override
    public boolean processMenuCommand(int requestCode) {
        // 8500 creates an event and 8000 creates a task, both on the current day. Any other code
        // returns false so another handler can take it.
        switch (requestCode) {
            case 8500:
                ActionEvent.newEvent(mParent, mParent.getCurrentDay());
                return true;
            case 8000:
                ActionTask.newTask(mParent, mParent.getCurrentDay());
                return true;
        }
        return false;
    }

    @Override
    public void setCurrentDay(int julianDay) {
        // The activity stores the day, and the current page is then reloaded so its visible parts
        // jump to that day.
        mParent.setCurrentDay(julianDay);
        getCurrentSwipeView().reloadData();
    }

    @Override
    public int getCurrentDay() {
        return mParent.getCurrentDay();
    }

    @Override
    public boolean consumeBackButton() {
        // When the list is hidden, Back flings toward it: true from a calendar view, false from a
        // preview-only view. initNextView then picks the latest layout with the list visible in
        // either direction. When the list is visible, Back is left to the caller.
        MainAgendaContainer container = getCurrentSwipeView().mContainer;
        if (!container.isListVisible()) {
            if (container.isCalendarVisible()) {
                getCurrentSwipeView().doManualFling(true);
            } else {
                getCurrentSwipeView().doManualFling(false);
            }
            return true;
        }
        return false;
    }

    @Override
    public void exitPreview() {
        MainAgendaContainer container = getCurrentSwipeView().mContainer;
        // Only a full-screen preview, with the list hidden, is left by flinging. A split view with
        // the list stays as it is.
        if (!container.isListVisible() && container.isPreviewVisible()) {
            getCurrentSwipeView().doManualFling(false);
        }
    }

    @Override
    public void reloadPreviewModel() {
        MainAgendaContainer container = getCurrentSwipeView().mContainer;
        if (container.isPreviewVisible()) {
            container.mPreview.reloadModel();
        }
    }


    // -------------------- specific implementation ---------------------

    public boolean isMainContainer(MainAgendaContainer container) {
        return getCurrentSwipeView().mContainer == container;
    }

    public AgendaSwipeContainer getCurrentSwipeView() {
        // The cast holds because makeView only ever creates AgendaSwipeContainer pages.
        return (AgendaSwipeContainer) mViewSwitcher.getCurrentView();
    }

    @Override
    public View makeView() {
        AgendaSwipeContainer container = new AgendaSwipeContainer();
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    @Override
    public String getTagFilterKey() {
        return "tagFilterAgenda";
    }

    @Override
    public void print() {
    }

    /**
     * One page of the switcher. It wraps a single MainAgendaContainer and decides which swipes are
     * allowed and what layout the incoming page shows.
     */
    public class AgendaSwipeContainer extends HScrollContainer {
        MainAgendaContainer mContainer;

        public AgendaSwipeContainer() {
            super(mViewSwitcher);

            mContainer = new MainAgendaContainer(MainViewAgenda.this);
            // A new page starts with the most recent history layout that shows the list.
            TripleDividerViewGroup.TripleRatio visibleItem = mHistory.getRecentWithVisible(1);
            mContainer.applyTripleRatio(visibleItem);

            mContainer.setHeaderNavigation(new HeaderNavigation() {
                @Override
                public void scrollTo(int julianDay) {
                    // Keeps the header picker on the same day as the list.
                    calenderViewHeader.updatePicker(julianDay);
                }
            });
            addView(mContainer);
        }

        public void reloadData() {
            mContainer.mList.setSharedAdapter(mAdapter);
            mContainer.mCalendar.setSharedAdapter(mCalendarAdapter);
            mContainer.reloadData();
        }

        @Override
        protected void viewSwitchInProgress(boolean inProgress) {

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The container is measured to exactly the page size, so it always fills the page.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            mContainer
                    .measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
        }

        /**
         * A forward swipe is allowed from calendar-only views. It is blocked whenever the preview
         * shows, and otherwise allowed only while a list model is marked. A backward swipe is
         * allowed whenever the calendar is hidden.
         */
        @Override
        protected boolean scrollAllowed(boolean forward) {
            if (forward) {
                // forward scroll only allowed from calendar, not from list
                if (mContainer.isCalendarVisible() && !mContainer.isListVisible()) {
                    return true;
                }
                if (mContainer.isPreviewVisible()) {
                    return false;
                }

                return mContainer.mList.getMarkedModel() != null;// allow swipe
                // when
                // something is
                // marked
            } else {
                return !mContainer.isCalendarVisible();
            }
        }

        @Override
        protected void initNextView(HScrollContainer view, boolean forward) {
            // Forward first reveals the list and then the preview; backward first reveals the list
            // and then the calendar. When the wanted part is already visible, the new page keeps
            // its previous ratio.
            MainAgendaContainer currentContainer = getCurrentSwipeView().mContainer;
            MainAgendaContainer newContainer = ((AgendaSwipeContainer) view).mContainer;
            if (forward) {
                if (!currentContainer.isListVisible()) {
                    // make list visible
                    TripleDividerViewGroup.TripleRatio boxes = mHistory.getRecentWithVisible(1);
                    newContainer.applyTripleRatio(boxes);
                } else if (!currentContainer.isPreviewVisible()) {
                    // make preview visible
                    TripleDividerViewGroup.TripleRatio boxes = mHistory.getRecentWithVisible(2);
                    newContainer.applyTripleRatio(boxes);
                }
            } else {
                if (!currentContainer.isListVisible()) {
                    // make list visible
                    TripleDividerViewGroup.TripleRatio boxes = mHistory.getRecentWithVisible(1);
                    newContainer.applyTripleRatio(boxes);
                } else if (!currentContainer.isCalendarVisible()) {
                    // make calendar visible
                    TripleDividerViewGroup.TripleRatio boxes = mHistory.getRecentWithVisible(0);
                    newContainer.applyTripleRatio(boxes);
                }
            }

            // The adapters are attached before the mark is copied, because setMarkedModel notifies
            // mAdapter.
            newContainer.mList.setSharedAdapter(mAdapter);
            newContainer.mCalendar.setSharedAdapter(mCalendarAdapter);

            // The mark carries over only when the old page showed the list. Otherwise it is
            // cleared, which also tells the new container's listener about null.
            if (currentContainer.isListVisible()) {
                newContainer.mList.setMarkedModel(currentContainer.mList.getMarkedModel());
            } else {
                newContainer.mList.setMarkedModel(null);
            }

            // The same full-screen rule as after a divider drag: list hidden and preview shown.
            newContainer.mPreview.setFullScreen(!newContainer.isListVisible()
                    && newContainer.isPreviewVisible());

            newContainer.reloadData();
        }
    }

    interface HeaderNavigation {
        void scrollTo(int julianDay);
    }
}
