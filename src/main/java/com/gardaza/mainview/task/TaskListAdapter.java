/*
 * Backs the main task list: it loads the tasks for the active filter, splits them into titled
 * groups by the grouping chosen in preferences, sorts the groups and the tasks, and nests child
 * tasks under their parents. Loading, tag lookup, tag filtering, grouping and group ordering run
 * in TaskLoadRequest. The result is then passed through runOnUiThread, where the tag maps and
 * mGroups are replaced together and sortData adds any missing parents and indents children.
 * Filter, group-mode and sort-order changes and controller DATA_CHANGED events trigger a reload or
 * a re-sort. Expansion state lives in a static set shared by every instance.
 */
package com.gardaza.mainview.task;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ItemTagDetail;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelTask.TaskFilter;
import com.gardaza.mainview.ModelComparators;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.TaskSortOrderInfo;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class TaskListAdapter extends GroupedListAdapter
							 implements CalendarController.EventHandler {
	
	/**
	 * Group cookies for progress grouping (mode 1); sortGroups keeps sign 1 in that mode, so
	 * groups appear in this numeric order, from overdue to completed.
	 */
	public static final int PROGRESS_GROUP_OVERDUE = 0;
	public static final int PROGRESS_GROUP_STARTED = 1;
	public static final int PROGRESS_GROUP_DUE_TODAY = 2;
	public static final int PROGRESS_GROUP_DUE_TOMORROW = 3;
	public static final int PROGRESS_GROUP_DUE_WEEK = 4;
	public static final int PROGRESS_GROUP_DUE_MONTH = 5;
	public static final int PROGRESS_GROUP_OVER_MONTH = 6;
	public static final int PROGRESS_GROUP_UNDATED = 7;
	public static final int PROGRESS_GROUP_COMPLETED = 8;
	
	MainActivity mParent;
	TaskFilter mActiveFilter;
	ModelTask mActiveModel;

	ArrayList<TaskSortOrderInfo> mSortOrder;
	/**
	 * Chosen in arrangeModelsByGroups: 0 one untitled group, 1 progress, 2 day, 3 action, 4
	 * importance, 5 folder, 6 context, 7 tag.
	 */
	int mGroupMode;
	int mCellMode;
	/**
	 * Set only in the constructor; progress grouping, day headers and the task comparator all
	 * measure against this day.
	 */
	int mJdToday;
	/**
	 * True when the "taskImportance" preference equals 1; passed unchanged to
	 * ModelComparators.compareTasks.
	 */
	boolean mFc;
	boolean mExpandableParents; // True if user proned to see parent tasks as expandable items
	/**
	 * Static and keyed by parent task id, so expansion state is shared by every adapter instance
	 * and is kept when a new adapter is built.
	 */
	private static HashSet<Long> mExpandedParents = new HashSet<Long>();
	/**
	 * Built lazily by getActiveFilterIcon and cleared whenever the filter changes.
	 */
	Drawable mActiveFilterIcon = null;
	
	ThemePrefs mTheme;
	

	// mTaskTags - used for grouping by tags - each task can have more than one tag, so a task can appear in more than one group
	HashMap<Long, HashSet<Long>> mTaskTags = new HashMap<Long, HashSet<Long>>(); //taskId -> set of tagIds
	/**
	 * Tag id to tag info; set together with mTaskTags on the UI thread after each load, and read
	 * when item views are configured.
	 */
	HashMap<Long, ItemTagDetail.TagInfo> mTagDetails = new HashMap<Long, ItemTagDetail.TagInfo>();
	
	
	public TaskListAdapter(MainActivity context) {
		super(context, null, "fontTaskP");
		mTheme = ThemePrefs.getInstance(context);
		mParent = context;
		mSortOrder = TaskSortOrderInfo.stringToArray(mParent.getPrefs().getString(
				"appTaskSortOrder1"));
		mJdToday = UtilsDate.getTodayJulianDay();
		mFc = mParent.getPrefs().getInt("taskImportance")==1;
		mExpandableParents = mParent.getPrefs().getBoolean("taskExpandableParents");
		mCellMode = mParent.getPrefs().getInt("appTaskCellMode");
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		
		CalendarController controller = CalendarController.getInstance(context);
        controller.registerEventHandler(8, this);

		// While expandable parents are enabled, a child whose parent id is not in mExpandedParents
		// matches this field and gets an empty plain View with nothing configured, so collapsed
		// children show no task content.
		mCustomFields = new CustomFieldInitializer[] {
				new CustomFieldInitializer() {
					@Override
					public boolean isTypeOf(GroupedListItem item) {
						if (mExpandableParents  && item.mCookie instanceof ModelTask) {
							ModelTask task = (ModelTask)item.mCookie;
							if (task.mParentId != 0 && !mExpandedParents.contains(task.mParentId) ) {
								return true;
							}
							else {
								return false;
							}
						}
						else {
							return false;
						}
					}
					
					@Override
					public void configureView(View v,
							final GroupedListItem item, int position) {
					}
					
					@Override
					public View createView() {
						return new View(mParent);
					}
				}
		};
		
	}
	
	/**
	 * The cell mode is reread on every refresh, so a changed "appTaskCellMode" preference applies
	 * on the next notify; the content view is invalidated again 100 ms later.
	 */
	@Override
	public void notifyDataSetChanged() {
		mCellMode = mParent.getPrefs().getInt(
		        				"appTaskCellMode");
		super.notifyDataSetChanged();

		// Redraw the content view after a short delay
		mParent.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mParent.mContentView.invalidate();
				
			}
		}, 100);
	}


	public void updateGroupMode() {
		mGroupMode = mParent.getPrefs().getInt("appTaskGroup");
		reloadData();
	}	
	
	
	public TaskFilter getActiveFilter() {
		return mActiveFilter;
	}
	
	/**
	 * Reloads only when the filter actually differs; setActiveModel(null) clears the selection and
	 * refreshes the list before the asynchronous reload starts.
	 */
	public void setActiveFilter(TaskFilter mActiveFilter) {
		if (this.mActiveFilter == null || !this.mActiveFilter.equals(mActiveFilter)) {
			mActiveFilterIcon = null;
			this.mActiveFilter = mActiveFilter; 
			setActiveModel(null);
			reloadData();
		}
	}
	
	
	public Drawable getActiveFilterIcon() {
		if (mActiveFilterIcon==null && mActiveFilter != null) {
			mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);
		}
		return mActiveFilterIcon;
	}
	
	
	/**
	 * For type 12 the filter details are a tag id: the tag's colour is queried and used as the
	 * tint, and a colour of 0 leaves the icon untinted. Types 22 and 1 are never tinted; every
	 * other type takes the theme icon colour.
	 */
	public Drawable makeActiveFilterIcon(TaskFilter filter) {
		FilteredDrawable fd; 
		
		fd = new FilteredDrawable(mParent, filter.getIcon());
		if (filter.getType() == 12) {
			Uri tagUri = PIContract.PITags.CONTENT_URI.buildUpon().appendPath(Long.toString(filter.getDetails())).build();
	        
			Cursor c = mParent.getContentResolver().query(tagUri, new String[] {"tag_color"}, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					int color = c.getInt(0);
					if (color != 0) {
						fd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
				}
				c.close();
			}
		}
		else if (filter.getType() == 22 || 
				  filter.getType() == 1) {
			// No tinting 	
		}
		else {
			fd.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		}
		return fd;
	}
	

	/**
	 * Three passes per call. First, each group gets its missing parent tasks loaded and appended
	 * at indent 0. Then each group is sorted with msTasksComparator. Finally, top-level children
	 * are moved directly under their parents.
	 */
	public void sortData() {
		// Check parent tasks 
		for (final GroupedListGroup g : mGroups) {
			ArrayList<String> parentIds = new ArrayList<String>();
			boolean found;
			for (final GroupedListItem item : g) {
				long parentId = ((ModelTask)item.mCookie).mParentId; 
				if (parentId != 0) {
					// Check if this parent task is in this group as well
					found = false;
					for (final GroupedListItem pi : g) {
						if (parentId == ((ModelTask)pi.mCookie).mId) {
							found = true;
							break;
						}
					}
					// Ids are kept as strings because ModelTask.loadTasks is given this list; the
					// contains check stops a parent being loaded twice when several of its
					// children are in the group.
					if (!found && !parentIds.contains(""+parentId)) {
						parentIds.add(""+parentId);
					}
				}
			}
			ArrayList<ModelTask> newTasks = new ArrayList<ModelTask>();
			ModelTask.loadTasks(mCtx, newTasks,parentIds);
			for (ModelTask t : newTasks) {
				g.add(new GroupedListItem(0, t.getTitle().toString(), t));
			}
		}
		

		//Sort tasks 
		try {
			for (final GroupedListGroup g : mGroups) {
				Collections.sort(g,msTasksComparator);
			}
		}
		catch (Exception e) {
			GardaZaLog.logError("PIA3", "TaskListAdapter.sort()", e);
		}
		
		Iterator<GroupedListGroup> git = mGroups.iterator();
		GroupedListGroup group = null;
		boolean moved = false;
		// After a move the same group is rescanned from index 0, since moved keeps git from
		// advancing. Each move turns one indent-0 child into indent 1, so the loop ends after at
		// most one move per child. Example: [P, X, C] with C a child of P: at i=2, p=0 finds P,
		// p=1 finds X at indent 0, so C gets indent 1 and move(2,1) gives [P, C, X].
		while (git.hasNext() || moved == true) {
			if (!moved) {group = git.next();}
			moved = false;
			for (int i = 0; i < group.size() && !moved; i++) {
				try {
					final GroupedListItem item = group.get(i);
					if (item.mIndentLevel == 0 && ((ModelTask)item.mCookie).mParentId != 0) {
						long parentId = ((ModelTask)item.mCookie).mParentId;
						boolean hasParent = false;
						for (int p = 0; p < group.size() ; p++) {
							final GroupedListItem parent = group.get(p);
							if (((ModelTask)parent.mCookie).mId == parentId) {
								// this item has parent task in same group - okay
								hasParent = true;
								((ModelTask)parent.mCookie).setHasChildren(true);
							}
							else {
								// Move this child task under the parent
								if (hasParent && parent.mIndentLevel == 0 && p > 0) {
									item.mIndentLevel = 1;
									group.move(i,p);
									moved = true;
									hasParent = false;
									break;
								}
							}
						}
						if (hasParent) {
							// We are at the end - check if we need to move task to the end of the group
							item.mIndentLevel = 1;
							group.move(i, group.size());
							moved = true;
						}
					}
					
				}
				catch (Exception e) {
					GardaZaLog.logError("PIA3", "Child tasks sorting exception", e);
				}
			}
		}
	}
	

	/**
	 * The order matters: the new sort order must be loaded before both sorts, because sortGroups
	 * also reads it for day and importance grouping.
	 */
	public void sortOrderUpdated() {
		mSortOrder = TaskSortOrderInfo.stringToArray(mParent.getPrefs().getString(
											"appTaskSortOrder1"));
		sortData();
		sortGroups(mGroups);
		notifyDataSetChanged();
	}

	
	/**
	 * Asynchronous: the list changes only when TaskLoadRequest posts its result to the UI thread.
	 */
	public void reloadData() {
		mParent.getLoader().loadCustomRequest(new TaskLoadRequest(mActiveFilter));
	}
	
	
	public ModelTask getActiveModel() {
		return mActiveModel;
	}
	
	public void setActiveModel(ModelTask model) {
		mActiveModel = model;
		notifyDataSetChanged();
	}
	
	
    /**
     * Falls back to position 0 when nothing is selected.
     */
    public int getActivePosition() {
    	if (mActiveModel != null)
    		return getModelPosition(mActiveModel);
    	else 
    		return 0;
    }
    
    
    public int getModelPosition(ModelTask m) {
    	return getPositionByCookie(1, m);
    }

		
    
	/**
	 * Carries the filter captured at request time, so a later filter change needs a new request.
	 */
	public class TaskLoadRequest implements ModelLoader.LoadRequest {
		ModelTask.TaskFilter	mFilter;
		
		public TaskLoadRequest(ModelTask.TaskFilter filter) {
			mFilter = filter;
		}
		
		@Override
		public void processRequest(ModelLoader loader) {
	    	ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
			ModelTask.loadTasks(mParent,tasks,mFilter);
			
			// Load tags information
			final HashMap<Long, HashSet<Long>> taskTags = new HashMap<Long, HashSet<Long>>();
			final HashMap<Long, ItemTagDetail.TagInfo> tagDetails = new HashMap<Long, ItemTagDetail.TagInfo>(); 
			ItemTagDetail.loadTaskTagDetails(mParent, tasks, taskTags, tagDetails);
			// Filtering runs after the tag maps are loaded and before grouping, so tag groups hold
			// only the tasks that pass the tag filter.
			MainActivityUtils.filterByTags(tasks, taskTags, mParent.getTagFilter(), mParent.getTagFilterMode());

			// Tag grouping (mode 7) uses the newly loaded tag maps; mTaskTags and mTagDetails
			// are replaced on the UI thread together with mGroups.
			
			final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListAdapter.GroupedListGroup>();
			arrangeModelsByGroups(groups, tasks, taskTags, tagDetails);
			sortGroups(groups);
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTaskTags = taskTags;
					mTagDetails = tagDetails;
					mGroups.clear();
					// With no groups a single untitled, empty group is added; getEmptyGroupLabel
					// supplies its label.
					if (groups.size() != 0) {
						for (GroupedListGroup group : groups) {
							mGroups.add(group);
						}
					}
					else {
						GroupedListGroup g = new GroupedListGroup(TaskListAdapter.this, null, null, false, false, null, null);
						mGroups.add(g); 
					}
					// Runs here because it changes mGroups, adds parent items and needs the new
					// groups in place.
					sortData();
					notifyDataSetChanged();
				}
			});
			
		}

		@Override
		public void skipRequest(ModelLoader loader) {
			// Nothing to do here
		}
	}
	 
	
	
	@Override
	protected View createItemView() {
		TaskListItem view = (TaskListItem)mLayoutInflater.inflate(R.layout.list_item_task, null);
		// Item text is scaled by ITEM_FONT_SIZE relative to 16.
		view.init(ITEM_FONT_SIZE / 16.0f);
		return view;
	}
	
	
	@Override
	protected void configureItemView(View v, final GroupedListItem item, int position) {
		final ModelTask task = (ModelTask)item.mCookie;
		TaskListItem view = (TaskListItem)v;
		
		view.setTask(task,0,mTheme.getColor(ThemePrefs.COLOR_BG_MAIN),mCellMode,
						mExpandedParents.contains(task.mId),mTaskTags.get(task.mId),mTagDetails);
		view.setItem(item);
		view.setLeftIndent(item.mIndentLevel);
		
		// In multiselect mode the mark shows selection membership; otherwise only the row whose id
		// matches the active task is marked.
		if (mParent.isMultiselect()) {
			view.setMarked(mParent.isMultiselected(task));
		}
		else {
			view.setMarked(mActiveModel!=null && mActiveModel.mId == task.mId);
		}
		
		// Toggling expansion reloads all data, so the custom field above is evaluated again for
		// every child row.
		view.registerOnExpandListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mExpandedParents.contains(task.mId)) {
					mExpandedParents.remove(task.mId);
				}
				else {
					mExpandedParents.add(task.mId);
				}
				reloadData();
			}
		});
	}

	
	  /**
	   * Reads mSortOrder, mJdToday and mFc at compare time, so a sort-order update takes effect on
	   * the next sort without a new comparator.
	   */
	  Comparator<GroupedListItem> msTasksComparator = 
		  new Comparator<GroupedListItem>(){
			public int compare(GroupedListItem t1, GroupedListItem t2){
				return ModelComparators.compareTasks(
						(ModelTask)t1.mCookie, 
						(ModelTask)t2.mCookie, 
						mSortOrder, 
						mJdToday,
						mFc);
			}
	  };

	
	
	
	
	/**
	 * Group cookies are Integer in modes 1 to 4 and Long in modes 5 to 7; addToGroup matches by
	 * equals and sortGroups casts by mode, so each mode must keep one cookie type.
	 */
	private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups, ArrayList<BaseModel> tasks,
			HashMap<Long, HashSet<Long>> taskTags, HashMap<Long, ItemTagDetail.TagInfo> tagDetails) {
		GroupedListGroup undated = new GroupedListGroup(this,null,null,false, false, null, null);
		
		// Distribute tasks into groups; without grouping they all go into one untitled group
		for (BaseModel model : tasks) {
			final ModelTask task = (ModelTask)model;
			
			switch (mGroupMode) {
				case 0:
					undated.add(new GroupedListItem(0, task.getTitle().toString(),task));
					break;
					
				case 5:
					addToGroup(groups,task,task.getFolderTitle(),task.getFolderId());
					break;

				case 6:
					addToGroup(groups,task,task.getContextTitle(),task.getContextId());
					break;
					
				// Completed, overdue and undated tasks each join a single group. Any other task
				// may join two: a task that started two days ago and is due in three days is added
				// to STARTED (start < today) and to DUE_WEEK (end ≤ today+7).
				case 1:
					if (task.isCompleted()) {
						addToGroup(groups,task,R.string.label_task_progress_completed,PROGRESS_GROUP_COMPLETED);
					}
					else if (task.isOverdue(mJdToday)) {
						addToGroup(groups,task,R.string.label_task_progress_overdue,PROGRESS_GROUP_OVERDUE);
					}
					else if (task.isUndated()) {
						addToGroup(groups,task,R.string.label_task_progress_undated,PROGRESS_GROUP_UNDATED);
					}
					else {
						int day = task.getStartDay(); 
						if (day != 0) {
							if (day < mJdToday) {
								addToGroup(groups,task,R.string.label_task_progress_started,PROGRESS_GROUP_STARTED);
							}
						}
						day = task.getEndDay(); 
						if (day != 0) {
							if (day == mJdToday) {
								addToGroup(groups,task,R.string.label_task_progress_due_today,PROGRESS_GROUP_DUE_TODAY);
							}
							else if (day == mJdToday + 1) {
								addToGroup(groups,task,R.string.label_task_progress_due_tomorrow,PROGRESS_GROUP_DUE_TOMORROW);
							}
							else if (day <= mJdToday + 7) {
								addToGroup(groups,task,R.string.label_task_progress_due_week,PROGRESS_GROUP_DUE_WEEK);
							}
							else if (day <= mJdToday + 30) {
								addToGroup(groups,task,R.string.label_task_progress_due_month,PROGRESS_GROUP_DUE_MONTH);
							}
							else {
								addToGroup(groups,task,R.string.label_task_progress_over_month,PROGRESS_GROUP_OVER_MONTH);
							}
						}
					}
					break;

				case 2:
					// The cookie is the task's day itself, or 0 for undated, which is placed last
					// or first by sortGroups.
					int day = task.getDay(); 
					if (day == 0) {
						addToGroup(groups,task,R.string.label_task_progress_undated,0);
					}
					else {
						addToGroup(groups, task, null, day);
					}
					break;

				// The importance value is both the index into the label resource ids and the group
				// cookie; action grouping below works the same way.
				case 4:
					addToGroup(groups,task,ModelTask.LABELS_IMPORTANCE[task.getImportance()],task.getImportance());
					break;

				case 3: 
					addToGroup(groups,task,ModelTask.LABELS_ACTION[task.getAction()],task.getAction());
					break;

				case 7: 
					// A task with several tags is added once to each tag's group; untagged tasks
					// share cookie 0L, which gets the "none" title.
					if (taskTags.containsKey(task.mId)) {
						for (long tid : taskTags.get(task.mId)) {
							addToGroup(groups,task,tagDetails.get(tid).mTitle,tid);
						}
					}
					else {
						addToGroup(groups,task,null,(long)0);
					}
					break;
					
			}
		}
		
		// Appended only if it has items; it is filled in mode 0 only.
		if (undated.size()!=0) {
			groups.add(undated);
		}
	}
	
	
	// Adds the task to the group with the given cookie, creating that group if needed
	@SuppressWarnings("deprecation")
	private void addToGroup(ArrayList<GroupedListGroup> groups, ModelTask task, Object title, Object cookie) {
		// Used only to turn a day cookie into millis for the mode 2 header.
		Time time = new Time();   
		GroupedListGroup group = null;
		
		for(GroupedListGroup cgroup : groups) {
			if (cgroup.mCookie.equals(cookie)) {
				group = cgroup;
				break;
			}
		}
		if (group == null) {
			switch (mGroupMode) {
				case 1:
				case 3:
				case 4:
					// In these modes the title is a string resource id and is resolved here.
					group = new GroupedListGroup(this, mParent.getString((Integer)title), cookie, false, true,null,null);
					break;
				case 2:
					if ((Integer)cookie == 0) {
						// undated
						group = new GroupedListGroup(this, mParent.getString((Integer)title), cookie, false, true,null,null);
					}
					else {
						String dayName = UtilsDate.formatDayName(mParent, (Integer)cookie, mJdToday, UtilsDate.WEEKDAY_FULL);
						UtilsDate.jdToTime((Integer)cookie, time);
						// Day headers are the full weekday name and a medium date, joined by a
						// tab.
						String text = dayName
							  			+ "\t" +
							  		  UtilsDate.dateToMediumString(mParent, time.toMillis(true));
						group = new GroupedListGroup(this, text, cookie, false, true,null,null);
					}
					break;
				case 6:
				case 5:
				case 7:
					group = new GroupedListGroup(this, 
											title == null ? mParent.getString(R.string.label_none) : (String)title, 
											cookie, false, true,null,null);
					break;
				// No group is created, so a task added in mode 0 is dropped; arrangeModelsByGroups
				// never calls this method in mode 0.
				case 0:
					break;
			}
			if (group != null) {
				groups.add(group);
			}
		}
		if (group != null) {
			group.add(new GroupedListItem(0, task.getTitle().toString(), task));
		}
	}

	
	// Sorts the groups according to the current group mode
	private void sortGroups(ArrayList<GroupedListGroup> groups) {
		Comparator<GroupedListGroup> comparator = null;
		switch (mGroupMode) {
			case 0:
				break;
				
			case 5:
			case 6:
			case 7:
				// Groups are ordered by title, and the cookie-0 "none" group always comes last.
				comparator = new Comparator<GroupedListGroup>() {
					@Override
					public int compare(GroupedListGroup lhs,
										GroupedListGroup rhs) {
						if (((Long)lhs.mCookie) != 0 && ((Long)rhs.mCookie) != 0) {
							return lhs.getTitle().compareTo(rhs.getTitle());
						}
						else {
							if (((Long)lhs.mCookie) == 0 && ((Long)rhs.mCookie) == 0) {
								return 0;
							}
							else {
								return ((Long)lhs.mCookie) == 0 ? 1 : -1;
							}
						}
					}
				};
				break;
				
				
			case 4:
			case 3:
			case 1:
			case 2:
				final int sign;
				int si = 1;
				
				// The first sort field that matches the mode sets the direction: fields 2, 9 or 8
				// for day grouping, field 3 for importance. Progress and action groups stay
				// ascending.
				for (TaskSortOrderInfo t : mSortOrder) {
					if (mGroupMode== 2) {
						if (t.mFieldIndex == 2 
							||
							t.mFieldIndex == 9
							||
							t.mFieldIndex == 8					 
						) {
							si = t.mAsc ? 1 : -1;
							break;
						}
					}
					else if (mGroupMode== 4) {
						if (t.mFieldIndex == 3) {
							si = t.mAsc ? 1 : -1;
							break;							
						}
					}
				}
				sign = si;
				comparator = new Comparator<GroupedListGroup>() {
					@Override
					public int compare(GroupedListGroup lhs,
										GroupedListGroup rhs) {
						Integer leftt = (Integer)lhs.mCookie;
						Integer rightt = (Integer)rhs.mCookie;
						
						if (mGroupMode == 2) {
							// Undated (0) becomes the largest value, so it is last in ascending
							// order; with sign -1 it comes first.
							if (leftt == 0) { leftt = Integer.MAX_VALUE;};
							if (rightt == 0) { rightt = Integer.MAX_VALUE;};
						}
						
						return sign * leftt.compareTo(rightt);
					}
				};
				break;
		};
		if (comparator != null) {
			Collections.sort(groups, comparator);
		}
	}
	
	
	@Override
	public void handleEvent(CalendarController.EventInfo event) {
		// Data changes need a full reload; a display refresh only rebinds the existing rows.
		if (event.eventType == CalendarController.EventType.DATA_CHANGED) {
			reloadData();
		} else if (event.eventType == CalendarController.EventType.REFRESH_DISPLAY) {
			notifyDataSetChanged();			
		}

	}

	@Override
	public long getSupportedEventTypes() {
		// the two event types handleEvent reacts to; a new type handled there must be added to
		// this mask too
		return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY;
	}
	
		
	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group) {
		return R.string.label_no_tasks;
	}
}
