package com.gardaza.homewidgets.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.gardaza.R;
import com.gardaza.homewidgets.widget.listitems.TaskListItem;
import com.gardaza.homewidgets.widget.listitems.TaskSmallListItem;
import com.gardaza.homewidgets.widget.model.BaseTimedModel;
import com.gardaza.homewidgets.widget.model.ModelInstance;
import com.gardaza.homewidgets.widget.model.ModelTask;
import com.gardaza.homewidgets.widget.prefs.Prefs;
import com.gardaza.homewidgets.widget.shared.Utils;

import java.util.Set;

/**
 * The service which provides the factory to be bound to the collection service.
 */
public class InformantWidgetTaskListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Each bound widget gets its own factory, keyed by the widget id in the intent.
        return new TaskListFactory(getApplicationContext(), intent);
    }

    /**
     * This is the factory that will provide data to the collection widget.
     */
    public static class TaskListFactory implements RemoteViewsFactory {

        /* Contract which takes data about items and total view type count.*/
        public enum ViewCount {
            /**
             * View in case there is no items for the widget.
             */
            NO_ITEMS,
            LOADING,
            REGULAR_TASKS,
            ALL_DAY_TASKS,
            SMALL_TASKS
        }

        private static final boolean LOGD = false;
        private Context mContext;
        private int mAppWidgetId;
        /**
         * Replaced as a whole by onDataSetChanged; getCount, getViewAt and getItemId read only
         * this reference.
         */
        WidgetData mData;

        public void updateData() {
            mData = InformantWidgetProvider.getWidgetDataInstance(mAppWidgetId);
        }

        protected TaskListFactory(Context context, Intent intent) {
            mContext = context;
            // A missing extra gives INVALID_APPWIDGET_ID, and the data and preferences are then
            // looked up under that id.
            mAppWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            updateData();
        }

        public void onCreate() {
        }

        /**
         * Called when notifyDataSetChanged() is triggered on the remote adapter. This allows a
         * RemoteViewsFactory to respond to data changes by updating any internal references. Note:
         * expensive tasks can be safely performed synchronously within this method. In the
         * interim, the old data will be displayed within the widget.
         * @see android.appwidget.AppWidgetManager#notifyAppWidgetViewDataChanged(int[], int)
         */
        public void onDataSetChanged() {
            final WidgetData widgetData = InformantWidgetProvider
                    .getWidgetDataInstance(mAppWidgetId);
            if (widgetData != null) {
                // If no data instance exists for this widget, the previous mData is kept.
                widgetData.loadTasksListSync(mContext, mAppWidgetId);
                // Make copy of widget data to prevent additional reads by ui thread
                mData = widgetData.copy();
            }
        }

        @Override
        public RemoteViews getLoadingView() {
            return new RemoteViews(mContext.getPackageName(), R.layout.appwidget_loading);
        }

        /**
         * Builds the view for the list item at the given position.
         *
         * @return A RemoteViews object for the item, or null if the position is out of range.
         */
        @Override
        public RemoteViews getViewAt(int position) {
            Prefs prefs = Prefs.getInstance(mContext);
            int source = prefs.getInt("source", mAppWidgetId);
            boolean showSmallItems = prefs.getBoolean("compactModeKey", mAppWidgetId);
            // Position is checked against getCount, which is never below 1, so position 0 always
            // yields a view.
            if (position < 0 || position >= getCount()) {
                return null;
            }
            // A null list means the data is still loading; getCount has already requested a
            // refresh.
            if (mData.getTasksList() == null) {
                // Build item while data is loading
                final RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                        R.layout.appwidget_loading);
                // Open the app on click
                rv.setOnClickFillInIntent(R.id.appwidget_loading,
                        InformantWidgetProvider.getLaunchFillInIntent(mContext, 0, 0, 0, source));
                return rv;
            }
            // Get current item
            Object object = getItemAtPosition(position);
            // Perform switch by object type
            if (object instanceof ModelTask) {
                // Cast object as the task
                ModelTask task = (ModelTask) object;
                // The compact preference picks the small item layout. Both are built from the same
                // task, tags and day.
                if (showSmallItems) {
                    // Build small item
                    return new TaskSmallListItem(mContext, mAppWidgetId).createWithTask(task,
                            mData.mSettings, (Set) mData.mTaskTagsHelper.getTags().get(task.mId),
                            mData.mTaskTagsHelper.getTagsDetails(), task.getDay());
                } else {
                    return new TaskListItem(mContext, mAppWidgetId).createWithTask(task,
                            mData.mSettings, (Set) mData.mTaskTagsHelper.getTags().get(task.mId),
                            mData.mTaskTagsHelper.getTagsDetails(), task.getDay());
                }
            }
            // Build item in case there is no items
            final RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                    R.layout.appwidget_no_items);
            // Open the app on click
            rv.setOnClickFillInIntent(R.id.appwidget_no_items,
                    InformantWidgetProvider.getLaunchFillInIntent(mContext, 0, 0, 0, source));
            // Set header text size
            if (Utils.isAPI(Build.VERSION_CODES.JELLY_BEAN)) {
                rv.setTextViewTextSize(R.id.appwidget_no_items, TypedValue.COMPLEX_UNIT_SP,
                        mData.mSettings.mHeaderTextSize);
            }
            return rv;
        }

        /**
         *
         * @return Count of the different views in the list.
         */
        @Override
        public int getViewTypeCount() {
            // Returns 5, one per enum constant. This must be at least the number of distinct
            // layouts getViewAt returns.
            return ViewCount.values().length;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            if (mData.getTasksList() == null) {
                // Asking for a widget update while the list is null makes the data load. Until
                // then a single loading row is shown.
                Intent intent = new Intent(Utils.getWidgetUpdateAction(mContext));
                mContext.sendBroadcast(intent);
                // One additional item for no data sign
                return 1;
            }
            if (mData.getTasksList().size() == 0) {
                // One additional item for no data sign
                return 1;
            }
            // Math.max only matters for a size of 0, which was already handled above.
            return Math.max(1, mData.getTasksList().size());
        }

        Object getItemAtPosition(int position) {
            if (mData.getTasksList() == null || mData.getTasksList().size() == 0) {
                // Returns the Integer 0 as a placeholder when there is no item; getItemId maps it
                // to id 0.
                return 0;
            }
            if (position < mData.getTasksList().size()) {
                return mData.getTasksList().get(position);
            }
            return 0;
        }

        /**
         * Builds a stable id for the item from its id and start time.
         * @param position Position of the item.
         * @return Id of the item at position, 0 if there is no item.
         */
        @Override
        public long getItemId(int position) {
            // Check if list is empty - no id for task exists
            if (mData.getTasksList() == null || mData.getTasksList().size() == 0) {
                return 0;
            }
            long itemId = 0;
            Object object = getItemAtPosition(position);
            if (object instanceof Integer) {
                itemId = (Integer) object;
            } else {
                if (object instanceof BaseTimedModel) {
                    boolean instance = object instanceof ModelInstance;
                    BaseTimedModel task = (BaseTimedModel) object;
                    // Hash of the item id
                    long result = 31L * 31L + (int) (task.mId ^ (task.mId >>> 32));
                    // Combined with the start time
                    result = 31L * result + (int) (task.getStartMillis() ^ (task.getStartMillis()
                            >>> 32));
                    itemId = result;
                }
            }
            return itemId;
        }

        /**
         * Function sets visibility of the text view and, if it is visible, its text.
         * @param view View to make changes.
         * @param viewId Id of the text view.
         * @param visibility Visibility.
         * @param text Text to add to view.
         */
        static void updateTextView(RemoteViews view, int viewId, int visibility, String text) {
            view.setViewVisibility(viewId, visibility);
            // Hidden views keep their old text; only visible ones are updated.
            if (visibility == View.VISIBLE) {
                view.setTextViewText(viewId, text);
            }
        }

        /**
         * Called when the last RemoteViewsAdapter that is associated with this factory is
         * unbound.
         */
        @Override
        public void onDestroy() {
            // Nothing to do
        }
    }

}
