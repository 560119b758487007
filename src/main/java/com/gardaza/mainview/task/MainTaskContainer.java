/*
 * Lays out a filter list, a task list and a preview in one three-pane view whose two divider
 * ratios decide which panes show. The owning MainViewTask supplies the shared adapters, the ratio
 * history and the swipe container. Choosing a filter saves it in the preferences and applies it
 * through the parent. Choosing a task shows the preview in a pointer popup anchored at the tapped
 * row. The tracking callbacks record each ratio change in the parent's history and refresh its
 * navigation labels.
 */
package com.gardaza.mainview.task;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.gardaza.controls.FlexibleDividerViewGroup;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.preview.ItemPreviewContainerNew;
import com.gardaza.shared.Utils;
import com.gardaza.widget.popup.PointerPopupWindow;

public class MainTaskContainer extends TripleDividerViewGroup
	implements TaskFilterListView.OnSelectionListener, TaskListView.OnSelectionListener {
	MainViewTask mParent;

	TaskFilterListView mFilters;
	TaskListView mTasks;
	ItemPreviewContainerNew mPreview;

	public MainTaskContainer(MainViewTask parent) {
		super(parent.getContext());
		mParent = parent;

		mFilters = new TaskFilterListView(mParent, this);
		mTasks = new TaskListView(mParent, this);
		mPreview = new ItemPreviewContainerNew(mParent.mParent);

		boolean landscape = Utils.isLandscape(parent.getContext());
		boolean tablet = Utils.isTablet(parent.getContext());
		// The fourth border flag is cleared in landscape, where both dividers lay the panes side
		// by side.
		mFilters.getBoxLines().set(false, false, true, !landscape);
		mTasks.getBoxLines().set(false, false, true, !landscape);
		mPreview.getBoxLines().set(false, false, true, false);

		// The first divider runs side by side on landscape or tablet screens and the second only
		// in landscape, so a portrait tablet mixes both orientations.
		init(new View[] {
			mFilters, mTasks, mPreview
		}, new FlexibleDividerViewGroup.Orientation[] {
			landscape || tablet ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
			landscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM
		},
			new float[] { 0.4F, 0.625F },
			new float[] { 0F, 0F },
			new float[] { 0.6F, 1F });

		setTrackingAllowed(false);
	}

	public void reloadData() {
	}

	TripleDividerViewGroup.TripleRatio mOldRatio;

	/**
	 * The ratio at drag start is kept so the finish callback can replace that exact history entry,
	 * and this touch is withheld from the swipe container.
	 */
	@Override
	protected void tripleTrackingStarted() {
		mOldRatio = getTripleRatio();
		mParent.getCurrentSwipeView().disableSwipeOnThisTouch();
	}

	@Override
	protected void tripleTrackingFinished() {
		mParent.mHistory.replace(mOldRatio, getTripleRatio());
		mParent.updateNavAssist(mParent.getCurrentSwipeView());

		mPreview.setFullScreen(!isTaskListVisible() && isPreviewVisible());
	}

	/**
	 * Pane visibility comes only from the ratios: an outer ratio of 1 hides the preview, 0 hides
	 * both lists, and the inner ratio then picks the list (1 hides tasks, 0 hides filters).
	 */
	public boolean isPreviewVisible() {
		if (getRatio() == 1F) return false;
		return true;
	}
	public boolean isTaskListVisible() {
		if (getRatio() == 0F) return false;
		if (mSubGroup.getRatio() == 1F) return false;
		return true;
	}
	public boolean isFilterListVisible() {
		if (getRatio() == 0F) return false;
		if (mSubGroup.getRatio() == 0F) return false;
		return true;
	}

	@Override
	public void onFilterSelected(ModelTask.TaskFilter filter) {
		mParent.mParent.getPrefs().setString("appTaskCurrentFilter", filter.toString());
		mParent.setActiveFilter(filter);
		// Posting defers the forward fling until the current event is handled, so a filter picked
		// while the task list is hidden then reveals the tasks.
		if (mParent.isMainContainer(MainTaskContainer.this) && !isTaskListVisible() && filter != null) {
			mParent.post(new Runnable() {
				@Override
				public void run() {
					mParent.getCurrentSwipeView().doManualFling(true);
				}
			});
		}
	}

	@Override
	public void onTaskSelected(View view, ModelTask t, boolean swiped) {
		mPreview.setModel(t);
		// The popup is half the wrapper height and the parent width minus 50; for example, an
		// 800-pixel wrapper gives a 400-pixel preview in a 430-pixel popup.
		int height = mParent.mParent.getPopupWrapper().getHeight() / 2;
		int width = mParent.getWidth() - 50;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 1);
		params.gravity = Gravity.CENTER;
		mPreview.setLayoutParams(params);
		mParent.mParent.tooltipView = new PointerPopupWindow(view.getContext(), width, height + 30);
		mParent.mParent.tooltipView.setContentView(mPreview);
		mParent.mParent.tooltipView.showAsPointer(view);
	}
}
