/*
 * Builds the task screen as a ViewSwitcher whose pages each hold one MainTaskContainer. Swiping
 * prepares the next page by applying the most recent history ratio that shows the pane being
 * revealed. It also shares the filter and task adapters, copies the preview model and carries over
 * the list scroll position. The ratio history is kept separately for each orientation and seeded
 * with default layouts when empty. The active filter is stored in the preferences and pushed to
 * both adapters and the activity. A navigation bar, placed opposite the action bar, names the
 * panes now shown and those a forward swipe would show.
 */
package com.gardaza.mainview.task;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionTask;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.HScrollContainer;
import com.gardaza.controls.NavAssistView;
import com.gardaza.controls.TripleDividerViewGroup;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.BaseMainView;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsPrint;

import java.util.ArrayList;

public class MainViewTask extends RelativeLayout implements BaseMainView, ViewSwitcher.ViewFactory {
	MainActivity mParent;
	TaskFilterListAdapter mFilterAdapter;
	public TaskListAdapter mTaskAdapter;

	TripleDividerViewGroup.TripleDividerHistory mHistory;

	ViewSwitcher mViewSwitcher;
	NavAssistView mNavAssist;

	public MainViewTask(MainActivity parent) {
		super(parent);
		// getTagFilterKey returns a constant, so calling it before mParent is assigned is
		// harmless.
		parent.updateTagFilter(getTagFilterKey());

		mParent = parent;
		mFilterAdapter = new TaskFilterListAdapter(parent);
		mTaskAdapter = new TaskListAdapter(parent);
		// The switcher does not exist yet here, so setActiveFilter skips resetting the preview and
		// only updates the adapters and the activity.
		setActiveFilter(new ModelTask.TaskFilter(mParent.getPrefs().getString("appTaskCurrentFilter")));

		boolean landscape = Utils.isLandscape(parent);
		// The suffix keeps landscape and portrait layouts apart, so rotating never applies ratios
		// recorded for the other orientation.
		String historyName = "appTaskRatioHistory" + (landscape ? "L" : "P");
		mHistory = TripleDividerViewGroup.TripleDividerHistory.load(mParent.getRatioPrefs(), historyName);
		// An empty history is seeded with three base layouts, plus two more in landscape and one
		// more on tablets.
		if (mHistory.size() == 0) {
			boolean tablet = Utils.isTablet(parent);
			mHistory.add(new TripleDividerViewGroup.TripleRatio(1F, 1F));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0F, 1F));
			mHistory.add(new TripleDividerViewGroup.TripleRatio(0F, 0F));
			if (landscape) {
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5F, 1F));
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0, 0.5F));
			}
			if (tablet) {
				mHistory.add(new TripleDividerViewGroup.TripleRatio(0.5F, 0.625F));
			}
		}

		mViewSwitcher = new ViewSwitcher(parent);
		mViewSwitcher.setLayoutParams(Utils.fillLayout());
		// ViewSwitcher.setFactory builds both pages through makeView right away, which is why the
		// current view can be focused on the next line.
		mViewSwitcher.setFactory(this);
		mViewSwitcher.getCurrentView().requestFocus();

		mNavAssist = new NavAssistView(parent);
		boolean navAssistOnTop = mParent.getActionBarEx().isOnTop();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The navigation bar sits at the edge opposite the action bar, and the switcher fills the
		// rest by referring to the bar's id.
		params.addRule(navAssistOnTop ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
		mNavAssist.setLayoutParams(params);
		mNavAssist.setId(1);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(navAssistOnTop ? RelativeLayout.ABOVE : RelativeLayout.BELOW, mNavAssist.getId());
		params.addRule(navAssistOnTop ? ALIGN_PARENT_TOP : ALIGN_PARENT_BOTTOM);
		mViewSwitcher.setLayoutParams(params);

		addView(mViewSwitcher);
		addView(mNavAssist);

		// init
		getCurrentSwipeView().reloadData();
		updateNavAssist(getCurrentSwipeView());
	}

	@Override
	public boolean supportsPrinting() {
		return mTaskAdapter != null;
	}

	@Override
	public void print() {
		if (mTaskAdapter != null) {
			UtilsPrint.printListView(mParent, mParent.getString(R.string.title_print_tasks), mTaskAdapter);
		}
	}

	/**
	 * Each label comes from the most recent history ratio that shows the pane a swipe would
	 * reveal: tasks first, then the preview or filters.
	 */
	protected void updateNavAssist(TaskSwipeContainer activeContainer) {
		String back = null;
		String forward = null;
		if (activeContainer.scrollAllowed(true)) {
			if (!activeContainer.mContainer.isTaskListVisible()) {
				back = ratioToString(mHistory.getRecentWithVisible(1));
			}
			else if (!activeContainer.mContainer.isPreviewVisible()) {
				back = ratioToString(mHistory.getRecentWithVisible(2));
			}
		}
		if (activeContainer.scrollAllowed(false)) {
			if (!activeContainer.mContainer.isTaskListVisible()) {
				forward = ratioToString(mHistory.getRecentWithVisible(1));
			}
			else if (!activeContainer.mContainer.isFilterListVisible()) {
				forward = ratioToString(mHistory.getRecentWithVisible(0));
			}
		}

		String current = ratioToString(activeContainer.mContainer.getTripleRatio());
		mNavAssist.setTexts(forward, "", current);
	}

	/**
	 * Visible panes are named in filter, task, preview order and joined with slashes, so a ratio
	 * showing tasks and preview gives the task label, "/", then the preview label.
	 */
	private String ratioToString(TripleDividerViewGroup.TripleRatio ratio) {
		Context c = getContext();
		StringBuffer sb = new StringBuffer();
		if (ratio.isVisible(0)) {
			sb.append(c.getString(R.string.label_filters));
		}
		if (ratio.isVisible(1)) {
			if (sb.length() != 0) sb.append("/");
			sb.append(c.getString(R.string.label_tasks));
		}
		if (ratio.isVisible(2)) {
			if (sb.length() != 0) sb.append("/");
			sb.append(c.getString(R.string.label_preview));
		}
		return sb.toString();
	}

	public void sortOrderUpdated() {
		mTaskAdapter.sortOrderUpdated();
	}

	public void updateGroupMode() {
		mTaskAdapter.updateGroupMode();
	}

	/**
	 * One swipe page; its constructor reads mViewSwitcher, so pages can only be built after that
	 * field is assigned.
	 */
	public class TaskSwipeContainer extends HScrollContainer {
		MainTaskContainer mContainer;

		public TaskSwipeContainer() {
			super(mViewSwitcher);
			mContainer = new MainTaskContainer(MainViewTask.this);
			// A new page starts with the last layout in which the task list was visible.
			mContainer.applyTripleRatio(mHistory.getRecentWithVisible(1));
			addView(mContainer);
		}

		public void reloadData() {
			mContainer.mFilters.setSharedAdapter(mFilterAdapter);
			mContainer.mTasks.setSharedAdapter(mTaskAdapter);
			mContainer.reloadData();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);

			mContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
			                   MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
		}

		@Override
		protected boolean scrollAllowed(boolean forward) {
			if (forward) {
				if (mContainer.isFilterListVisible() && !mContainer.isTaskListVisible()) return true; // show list
				if (mContainer.isPreviewVisible()) return false; // only show preview full screen
				return (mTaskAdapter.getActiveModel() != null); // need a active model to enable show preview
			}
			else {
				return (!mContainer.isFilterListVisible()); // hide list
			}
		}

		@Override
		protected void initNextView(HScrollContainer nextView, boolean forward) {
			MainTaskContainer currentView = getCurrentSwipeView().mContainer;
			MainTaskContainer swipeView = ((TaskSwipeContainer)nextView).mContainer;

			// init ratio
			if (forward) {
				if (!currentView.isTaskListVisible()) { // show tasks
					swipeView.applyTripleRatio(mHistory.getRecentWithVisible(1));
				}
				else if (!currentView.isPreviewVisible()) { // show preview
					swipeView.applyTripleRatio(mHistory.getRecentWithVisible(2));
				}
			}
			else {
				if (!currentView.isTaskListVisible()) { // show tasks
					swipeView.applyTripleRatio(mHistory.getRecentWithVisible(1));
				}
				else if (!currentView.isFilterListVisible()) { // show filters
					swipeView.applyTripleRatio(mHistory.getRecentWithVisible(0));
				}
			}

			// init adapters
			swipeView.mFilters.setSharedAdapter(mFilterAdapter);
			swipeView.mTasks.setSharedAdapter(mTaskAdapter);
			swipeView.mPreview.setModel(currentView.mPreview.getModel());
			// Full-screen preview mode applies exactly when the task list is hidden and the
			// preview shows, as in MainTaskContainer.tripleTrackingFinished.
			swipeView.mPreview.setFullScreen(!swipeView.isTaskListVisible() && swipeView.isPreviewVisible());

			// scroll position
			if (currentView.isTaskListVisible() && swipeView.isTaskListVisible()) {
				int position = currentView.mTasks.mListView.getFirstVisiblePosition();
				View v = currentView.mTasks.mListView.getChildAt(0);
				int top = (v == null) ? 0 : v.getTop();
				swipeView.mTasks.mListView.setSelectionFromTop(position, top);
			}

			// reload
			swipeView.reloadData();
		}

		@Override
		protected void viewSwitchInProgress(boolean nextViewVisible) {
			// The labels follow the page being swiped in, not the one leaving.
			updateNavAssist(((TaskSwipeContainer)mViewSwitcher.getNextView()));
		}
	}

	/**
	 * Changing the filter clears the current preview and closes any open task popup, since the
	 * previewed task may no longer match.
	 */
	public void setActiveFilter(ModelTask.TaskFilter filter) {
		mFilterAdapter.setActiveFilter(filter);
		mTaskAdapter.setActiveFilter(filter);
		if (mViewSwitcher != null) {
			getCurrentSwipeView().mContainer.mPreview.setModel(null);
			if (mParent.tooltipView != null && mParent.tooltipView.isShowing()) {
				mParent.tooltipView.dismiss();
			}
		}
		mParent.onFilterChange(mTaskAdapter.makeActiveFilterIcon(filter), filter.getDescription(mParent, true));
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
	public void setCurrentDay(int day) {}

	@Override
	public int getCurrentDay() {
		return 0;
	}

	/**
	 * Only items whose cookie is a BaseModel are collected; items with any other cookie are left
	 * out.
	 */
	@Override
	public ArrayList<BaseModel> getAllModels() {
		ArrayList<BaseModel> models = new ArrayList<BaseModel>();
		for (GroupedListAdapter.GroupedListItem gi : mTaskAdapter.getAllItems()) {
			if (gi.mCookie instanceof BaseModel) models.add((BaseModel)gi.mCookie);
		}
		return models;
	}

	@Override
	public String getTagFilterKey() {
		return "tagFilterTask";
	}

	@Override
	public void prepareMenu(ArrayList<CharSequence> menuTitles, ArrayList<Integer> menuIds) {
		// expand/collapse entries only make sense for grouped lists
		if (mTaskAdapter.mGroupMode != 0) {
			// These ids must match the ones processMenuCommand handles; a null title with id 0
			// follows them.
			menuTitles.add(mParent.getText(R.string.menu_expand_all));
			menuIds.add(10100);
			menuTitles.add(mParent.getText(R.string.menu_collapse_all));
			menuIds.add(10101);
			menuTitles.add(null);
			menuIds.add(0);
		}
	}

	@Override
	public boolean processMenuCommand(int actionId) {
		if (actionId == 8000) {
			// Action 8000 creates a new task under the current filter.
			ActionTask.newTask(mParent, mTaskAdapter.mActiveFilter);
			return true;
		}
		else if (actionId == 10100 || actionId == 10101) {
			mTaskAdapter.expandAll(actionId == 10100);
			return true;
		}
		return false;
	}

	@Override
	public boolean consumeBackButton() {
		MainTaskContainer currentView = getCurrentSwipeView().mContainer;
		if (!currentView.isTaskListVisible()) {
			if (currentView.isPreviewVisible()) {
				getCurrentSwipeView().doManualFling(false);
				return true;
			}
		}
		else {
			if (!currentView.isFilterListVisible()){
				getCurrentSwipeView().doManualFling(false);
				return true;
			}
		}
		return false;
	}

	@Override
	public void exitPreview() {
		GardaZaLog.logError("exit preview", "called");

		MainTaskContainer currentView = getCurrentSwipeView().mContainer;
		if (currentView.isTaskListVisible()) {
			return;
		}
		else {
			if (!currentView.isPreviewVisible()){
				return;
			}
			else {
				// jump back to task list
				getCurrentSwipeView().doManualFling(false);
			}
		}
	}

	@Override
	public void reloadPreviewModel() {
		getCurrentSwipeView().mContainer.mPreview.reloadModel();
	}

	public boolean isMainContainer(MainTaskContainer container) {
		// Identity comparison: true only for the container inside the page now shown.
		return getCurrentSwipeView().mContainer == container;
	}

	public TaskSwipeContainer getCurrentSwipeView() {
		return (TaskSwipeContainer)mViewSwitcher.getCurrentView();
	}

	@Override
	public View makeView() {
		TaskSwipeContainer v = new TaskSwipeContainer();
		v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return v;
	}
}
