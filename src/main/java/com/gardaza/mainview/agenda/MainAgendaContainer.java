/*
 * Lays out a calendar, the agenda list and an item preview in a three-way divider group and keeps
 * them on the same day. A calendar tap clears the list mark and moves the list and calendar to the
 * tapped day. When this container is the current page, the tap also sets the activity's day and
 * swipes to show the list if it is hidden. Day changes from the list scroll the other way, to the
 * activity, the calendar and the header picker. When a divider drag ends, the history entry for
 * the old ratio is replaced with the new one and the visible parts are reloaded.
 */
package com.gardaza.mainview.agenda;

import android.view.View;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.BaseModel;
import com.gardaza.mainview.calendar.CalendarListView;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

public class MainAgendaContainer extends TripleDividerViewGroup implements
        AgendaListView.DayScrollingListener, AgendaListView.OnMarkedChangeListener {
    CalendarListView mCalendar;
    ItemPreviewContainerNew mPreview;
    AgendaListView mList;
    MainViewAgenda mParent;

    TripleDividerViewGroup.TripleRatio mOldRatio;
    private MainViewAgenda.HeaderNavigation headerNavigation;

    public MainAgendaContainer(MainViewAgenda parent) {
        super(parent.getContext());
        mParent = parent;

        mCalendar = new CalendarListView(parent.mParent, parent.mParent, true, 2) {
            @Override
            public void onDayTapped(int julianDay) {
                // Clearing the mark first stops the old day's marked model from staying selected,
                // or from allowing a forward swipe, once the list shows another day.
                MainAgendaContainer.this.mList.setMarkedModel(null);
                MainAgendaContainer.this.mList.setDay(julianDay);
                MainAgendaContainer.this.mCalendar.setSelection(julianDay, julianDay, true);

                if (MainAgendaContainer.this.mParent.isMainContainer(MainAgendaContainer.this)) {
                    MainAgendaContainer.this.mParent.mParent.setCurrentDay(julianDay);
                    if (!MainAgendaContainer.this.isListVisible()) {
                        MainAgendaContainer.this.mParent.getCurrentSwipeView().doManualFling(true);
                    }
                }

            }
        };

        mList = new AgendaListView(parent.mParent, this, this);
        // Mark mode makes list taps mark the model, and then either edit it or preview it.
        mList.setMarkMode(true);
        mPreview = new ItemPreviewContainerNew(parent.mParent);

        boolean isLandscape = Utils.isLandscape(parent.getContext());
        mCalendar.getBoxLines().set(false, false, true, !isLandscape);
        mList.getBoxLines().set(false, false, true, !isLandscape);
        mPreview.getBoxLines().set(false, false, true, false);

        // Both dividers follow the device orientation: side by side in landscape, stacked in
        // portrait.
        init(new View[]{mCalendar, mList, mPreview}, new FlexibleDividerViewGroup.Orientation[]{
                isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
                        : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT
                        : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM}, new float[]{0.4f,
                0.625f}, new float[]{0, 0}, new float[]{0.6f, 1f});
    }

    /**
     * Only visible parts are refreshed, so hidden parts keep their old day until a later reload.
     */
    public void reloadData() {
        // reload data for currently visible views
        int day = mParent.mParent.getCurrentDay();
        GardaZaLog.logError("jd", "=>" + day);

        if (isListVisible()) {
            mList.setDay(day);
        }

        if (isCalendarVisible()) {
            mCalendar.setSelection(day, day, true);
        }
    }

    @Override
    protected void tripleTrackingStarted() {
        // The ratio from before the drag is kept so the finished drag can replace that history
        // entry and not add a new one.
        mOldRatio = getTripleRatio();

        // on change, undo swipe
        mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }

    @Override
    protected void tripleTrackingFinished() {
        // Full-screen preview is used only when the list is hidden and the preview is shown.
        mParent.mHistory.replace(mOldRatio, getTripleRatio());

        mPreview.setFullScreen(!isListVisible() && isPreviewVisible());
        reloadData();

        // The calendar is flagged for repositioning because its size may have changed with the new
        // ratio.
        mCalendar.setNeedsRepositioning();
    }

    /**
     * The outer ratio splits the calendar and list from the preview: 0 hides the calendar and
     * list, and 1 hides the preview. The sub-group ratio is 0 when the calendar is hidden and 1
     * when the list is hidden.
     */
    public boolean isPreviewVisible() {
        return getRatio() != 1;
    }

    public boolean isListVisible() {
        return getRatio() != 0 && mSubGroup.getRatio() != 1;
    }

    public boolean isCalendarVisible() {
        return getRatio() != 0 && mSubGroup.getRatio() != 0;
    }

    @Override
    public void onDayScrolled(int julianDay) {
        mParent.mParent.setCurrentDay(julianDay);
        // false is passed where the calendar tap passes true.
        mCalendar.setSelection(julianDay, julianDay, false);
        if (headerNavigation != null) {
            headerNavigation.scrollTo(julianDay);
        }
    }

    @Override
    public void onModelMarked(BaseModel model) {
    }


    public void setHeaderNavigation(MainViewAgenda.HeaderNavigation headerNavigation) {
        this.headerNavigation = headerNavigation;
    }
}
