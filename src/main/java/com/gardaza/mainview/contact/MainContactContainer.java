/*
 * Arranges the filter list, contact list and preview as three panes split by two draggable
 * dividers, with each divider's orientation chosen from landscape and tablet checks. It serves as
 * selection listener for both lists: a chosen filter is saved to prefs and applied through the
 * parent, and a chosen contact is shown in the preview inside a pointer popup anchored to the
 * tapped row. Each divider drag is bracketed by tracking callbacks that capture the ratio at the
 * start and record the change in the parent's history at the end.
 */
package com.gardaza.mainview.contact;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.ModelContact;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.shared.Utils;
import com.gardaza.widget.popup.PointerPopupWindow;

public class MainContactContainer extends TripleDividerViewGroup
        implements ContactFilterListView.OnSelectionListener,
        ContactListView.OnSelectionListener{

    MainViewContact mParent;

    ContactFilterListView mFilters;
    ContactListView mContacts;
    ItemPreviewContainerNew mPreview;

    /**
     * Ratio captured when a divider drag starts, paired with the final ratio in history.replace.
     */
    TripleDividerViewGroup.TripleRatio mOldRatio;

    public MainContactContainer(MainViewContact a_parent) {
        super(a_parent.getContext());

        mParent = a_parent;

        mFilters = new ContactFilterListView(mParent, MainContactContainer.this);
        mContacts = new ContactListView(mParent, MainContactContainer.this);
        mPreview =  new ItemPreviewContainerNew(mParent.mParent);

        boolean isLandsacpe = Utils.isLandscape(mParent.getContext());
        boolean isTablet = Utils.isTablet(mParent.getContext());

        mFilters.getBoxLines().set(false, false, true, !isLandsacpe);
        mContacts.getBoxLines().set(false, false, true, !isLandsacpe);
        mPreview.getBoxLines().set(false, false, true, false);

        // The first divider lies side by side in landscape or on tablets, the second only in
        // landscape; the float arrays are passed per divider.
        init(new View[] {mFilters, mContacts, mPreview},
                new FlexibleDividerViewGroup.Orientation[] {
                    isLandsacpe || isTablet ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
                    isLandsacpe ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM
                },
                new float[] {0.40f, 0.625f},
                new float[] {0.0f, 0.0f},
                new float[] {0.6f, 1.00f});
    }

    @Override
    protected void tripleTrackingStarted() {
        mOldRatio = getTripleRatio();
        // Disables the swipe view for this touch so a divider drag does not also page the swipe
        // view.
        mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
    }

    @Override
    protected void tripleTrackingFinished() {
        mParent.mHistory.replace(mOldRatio, getTripleRatio());
        mParent.updateNavAssist(mParent.getCurrentSwipeView());

        // The preview goes full screen when it is visible but the contact list is not.
        mPreview.setFullScreen(!isContactListVisible() && isPreviewVisible());
    }

    public boolean isPreviewVisible() {
        // An outer ratio of exactly 1.0 collapses the preview; exactly 0.0 hides both lists, and
        // the sub-group ratio hides the contact list at 1.0 and the filter list at 0.0.
        return getRatio() != 1.0f;
    }

    public boolean isContactListVisible() {
        return getRatio() != 0.0f && mSubGroup.getRatio() != 1.0f;
    }

    public boolean isFilterListVisible() {
        return getRatio() != 0.0f && mSubGroup.getRatio() != 0.0f;
    }

    @Override
    public void onFilterSelected(ModelContact.ContactFilter aFilter) {
        // The filter is stored as its toString text under the pref key before it is applied to the
        // parent.
        mParent.mParent.getPrefs().setString("appContactCurrentFilter", aFilter.toString());
        mParent.setActiveFilter(aFilter);
        if (mParent.isMainContainer(this)) {
            if (!isContactListVisible() && aFilter !=null) {
                // When this is the main container and the contact list is hidden, a manual fling
                // on the current swipe view is posted to run after the current event finishes.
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
    public void onContactSelected(View aSender, ModelContact aModel) {
        // The shared preview view is sized to half the popup wrapper's height and the parent's
        // width minus 50, then shown in a new pointer popup 30 px taller than it; each call
        // replaces the parent's tooltipView.
        mPreview.setModel(aModel);
        int height = mParent.mParent.getPopupWrapper().getHeight() / 2;
        int width = mParent.getWidth() - 50;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, 1F);
        lp.gravity = Gravity.CENTER;
        mPreview.setLayoutParams(lp);
        
        mParent.mParent.tooltipView = new PointerPopupWindow(aSender.getContext(), width, height + 30);
        mParent.mParent.tooltipView.setContentView(mPreview);
        mParent.mParent.tooltipView.showAsPointer(aSender);
    }

    public void reloadData() {

    }
}
