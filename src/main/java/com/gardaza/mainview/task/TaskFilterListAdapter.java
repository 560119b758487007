/*
 * Builds the sidebar list of task filters and draws a count badge beside each entry that has
 * matching tasks. FilterLoadRequest runs on the model loader and reads folders, contexts, tags and
 * smart groups into GroupedListGroup objects. It posts them so they are installed into mGroups,
 * then counts matching tasks per filter and stores badges in the maps that onDraw reads. Both
 * sides synchronize on the adapter instance. A DATA_CHANGED event calls reloadData, which repeats
 * the load. setActiveFilter decides which row getView marks.
 */
package com.gardaza.mainview.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.drawables.BadgeDrawable;
import com.gardaza.data.model.ModelTask;
import com.gardaza.data.model.ModelTask.TaskFilter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.TreeGroupPrefs;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.HashMap;

public class TaskFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
    /**
     * Tags for the four database-backed groups. getEmptyGroupLabel uses them to pick the text
     * shown when a group has no rows. The main group and the smart-list group never get a tag.
     */
    public final static int FOLDERS_GROUP_TAG = 101;
    public final static int CONTEXTS_GROUP_TAG = 102;
    public final static int TAGS_GROUP_TAG = 103;
    public final static int SG_GROUP_TAG = 104;

    /** The badges per filter */
    HashMap<Long, Drawable> mFolderBadges = new HashMap<Long, Drawable>();
    /**
     * Keyed by context id, the details of a type-11 filter. Entries are added or removed by
     * addGroupedBadge under the adapter lock.
     */
    HashMap<Long, Drawable> mContextBadges = new HashMap<Long, Drawable>();
    /**
     * Keyed by tag id, the details of a type-12 filter. Filled from the tag statistics URI by
     * addGroupedBadge.
     */
    HashMap<Long, Drawable> mTagBadges = new HashMap<Long, Drawable>();
    /**
     * Keyed by smart group id. Filled in processRequest by running each group's stored predicate
     * as a count query.
     */
    HashMap<Long, Drawable> mSgBadges = new HashMap<Long, Drawable>();

    /**
     * Badges for filters whose details are 0, keyed by filter type rather than by id. The types
     * are the eleven listed in the all array of processRequest.
     */
    SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>();

    /** The current filter */
    ModelTask.TaskFilter mActiveFilter;

    /**
     * Passed to every BadgeDrawable so badge size follows the configured item font size relative
     * to 16.
     */
    float mScale;

    /**
     * Account icons placed into folder and context labels through ImageSpan. They are loaded once
     * in the constructor and shared by every label built afterwards.
     */
    Drawable mPIDrawable;
    Drawable mToodledoDrawable;
    Drawable mGTaskDrawable;
    Drawable mExTaskDrawable;

    /**
     * The hosting activity supplies the handler used by reloadData, the model loader, and the
     * popup wrapper that showMenu positions menus against.
     */
    MainActivity mParent;

    /***
     * ctor
     * @param activity
     */
    public TaskFilterListAdapter(MainActivity activity)
    {
        // The null second argument and the font preference key are handed to GroupedListAdapter.
        // Groups start empty, so the first load sees mGroups.size() == 0 and scrolls to the active
        // filter.
        super(activity, null, "fontTaskP");
        mParent = activity;

        // register for updates
        CalendarController.getInstance(activity).registerEventHandler(7, this);

        // Icons are sized to 1.25 times the scaled item font size; a scaled size of 16 gives
        // 20-pixel bounds. They then get alpha 128 (256 / 2), half opacity, so they sit quietly
        // beside the label text.
        int bounds = (int) (Utils.scale(activity, ITEM_FONT_SIZE) * 1.25f);
        mScale = ITEM_FONT_SIZE / 16;

        mPIDrawable = Utils.loadAndResize(activity, R.drawable.icon_pi_online, bounds);
        mPIDrawable.setAlpha(256 / 2);
        mToodledoDrawable = Utils.loadAndResize(activity, R.drawable.icon_toodledo, bounds);
        mToodledoDrawable.setAlpha(256 / 2);
        mGTaskDrawable = Utils.loadAndResize(activity, R.drawable.icon_gtask, bounds);
        mGTaskDrawable.setAlpha(256 / 2);
        mExTaskDrawable = Utils.loadAndResize(activity, R.drawable.icon_exchange, bounds);
        mExTaskDrawable.setAlpha(256 / 2);
        // This starts the first load. reloadData only posts, so the request is queued after the
        // constructor returns.
        reloadData();
    }

    @Override
    public void showMenu(View anchor, final GroupedListGroup group, int x, int y)
    {
        // create a menu
        if (!(group.mCookie instanceof TaskFilter)) return;
        // Only group headers carrying a TaskFilter cookie get a menu. The main and smart-list
        // groups are built with a null cookie and return at the instanceof check above.
        TaskFilter cookie = (TaskFilter) group.mCookie;

        // items and keys are parallel lists: the label at index i is reported with the key at
        // index i. Each branch adds a new entry and an edit entry for its kind of filter.
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        final ArrayList<Integer> keys = new ArrayList<Integer>();

        Context ctx = mCtx;
        // Type 10 is the cookie given to the projects group in processRequest. Types 11, 12 and
        // 100 match the contexts, tags and smart groups groups.
        if (cookie.getType() == 10) // projects
        {
            items.add(ctx.getString(R.string.menu_new_project));
            keys.add(6000);
            items.add(ctx.getString(R.string.menu_edit_projects));
            keys.add(6001);
        }
        else if (cookie.getType() == 11) // contexts
        {
            items.add(ctx.getString(R.string.menu_new_context));
            keys.add(6004);
            items.add(ctx.getString(R.string.menu_edit_contexts));
            keys.add(6005);
        }
        else if (cookie.getType() == 12) // tags
        {
            items.add(ctx.getString(R.string.menu_new_tag));
            keys.add(6002);
            items.add(ctx.getString(R.string.menu_edit_tags));
            keys.add(6003);
        }
        else if (cookie.getType() == 100) // smart groups
        {
            items.add(ctx.getString(R.string.menu_new_sg));
            keys.add(6008);
            items.add(ctx.getString(R.string.menu_edit_sgs));
            keys.add(6009);
        }

        // prevent showing an empty menu
        if (items.size() == 0) return;

        // display the menu on the screen
        Point position = new Point(x, y);
        // The touch point is converted from the anchor's coordinates into the popup wrapper's
        // coordinates, because the menu is placed inside that wrapper. mParent receives the chosen
        // key.
        Utils.translateCoordinates(position, anchor, mParent.getPopupWrapper());
        PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(items), Utils.toArrayInt(keys),
                position, PopupEngine.MenuDirection.UP_LEFT, mParent);
    }

    /***
     * Reload the underlying data in the background
     */
    public void reloadData()
    {
        // The load request is handed to the loader through the activity's handler rather than
        // directly. Several calls therefore each queue their own FilterLoadRequest in post order.
        mParent.mHandler.post(new Runnable(){
            @Override
            public void run()
            {
                mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
            }
        });
    }

    /***
     * @return the active filter
     */
    public ModelTask.TaskFilter getActiveFilter()
    {
        return mActiveFilter;
    }

    /***
     * Set the current filter and update the display(s)
     * @param filter
     */
    public void setActiveFilter(ModelTask.TaskFilter filter)
    {
        // Only the marker drawn by getView depends on the active filter, so a redraw is enough; no
        // data is reloaded.
        mActiveFilter = filter;
        notifyDataSetChanged();
    }

    /***
     * Get the string label to display for an empty group
     * @param group
     * @return
     */
    @Override
    protected int getEmptyGroupLabel(GroupedListAdapter.GroupedListGroup group)
    {
        if (group.getTag() == FOLDERS_GROUP_TAG) return R.string.label_no_folders_configured;
        else if (group.getTag() == CONTEXTS_GROUP_TAG) return R.string.label_no_contexts_configured;
        else if (group.getTag() == TAGS_GROUP_TAG) return R.string.label_no_tags_configured;
        else if (group.getTag() == SG_GROUP_TAG) return R.string.label_no_smart_groups_configured;
        // Groups without one of the four tags get 0 in place of a string resource.
        return 0;
    }

    /***
     * Get the position of the active filter
     * @return
     */
    public int getActivePosition()
    {
        // With no active filter, position 0 is reported, which is the top of the list.
        if (mActiveFilter != null) return getFilterPosition(mActiveFilter);
        return 0;
    }

    /***
     * Get the position for a given filter
     * @param filter
     * @return
     */
    public int getFilterPosition(ModelTask.TaskFilter filter)
    {
        // Lookup is by cookie equality. The result depends on the groups currently loaded, so
        // before the first load finishes it cannot find a filter row.
        return getPositionByCookie(1, filter);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v;
        // The base adapter creates or recycles the row. Recycled ItemViews keep their old mark, so
        // the mark is recomputed on every bind.
        v = super.getView(position, convertView, parent);

        if (v instanceof ItemView)
        {
            ItemView iv = (ItemView) v;
            // The row is marked when its cookie equals the active filter by TaskFilter.equals, not
            // by identity. This lets a newly built filter match rows built by a later reload.
            iv.setMarked(mActiveFilter != null &&
                    mActiveFilter.equals(iv.getItem().mCookie));
        }
        return v;
    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected View createItemView()
    {
        return new ItemView(mListView.getContext())
        {
            @Override
            protected void onDraw(Canvas c)
            {
                super.onDraw(c);
                // Every ItemView here holds a TaskFilter cookie, because processRequest only
                // creates items with TaskFilter cookies.
                TaskFilter filter = (TaskFilter) getItem().mCookie;

                // get the badge based on the filter
                Drawable badge = null;
                // The lock matches the one the loader thread holds while changing the badge maps,
                // so a badge is never read while its map is being changed.
                synchronized (TaskFilterListAdapter.this)
                {
                    // A nonzero details value means the row is one folder, context, tag or smart
                    // group, and its badge is looked up by that id. Built-in filters have details
                    // 0 and are looked up by type in mOtherBadges.
                    if (filter.getDetails() != 0)
                    {
                        if (filter.getType() == 10)
                            badge = mFolderBadges.get(filter.getDetails());
                        else if (filter.getType() == 11)
                            badge = mContextBadges.get(filter.getDetails());
                        else if (filter.getType() == 12)
                            badge = mTagBadges.get(filter.getDetails());
                        else if (filter.getType() == 100)
                            badge = mSgBadges.get(filter.getDetails());
                    }
                    else badge = mOtherBadges.get(filter.getType());
                }

                // draw the badge if one is found
                if (badge != null)
                {
                    int w = getMeasuredWidth();
                    int h = getMeasuredHeight();
                    int dh = badge.getIntrinsicHeight();

                    // The badge is pinned to the right edge and centred vertically. For example, a
                    // 300x48 row and a 20x24 badge give bounds (280, 12, 300, 36).
                    badge.setBounds(
                            w - badge.getIntrinsicWidth(), (h - dh)/2,
                            w, (h + dh)/2);
                    badge.draw(c);
                }
            }
        };
    }

    /***
     * A request that loads the filter groups and their badges
     * in the background and updates the entire view
     */
    public class FilterLoadRequest implements ModelLoader.LoadRequest
    {
        /**
         * Runs the whole load in one pass. It builds the groups, posts them for display, then
         * computes badges and posts a second refresh. The list therefore appears before the slower
         * count queries finish.
         */
        @Override
        public void processRequest(ModelLoader loader)
        {
            Context ctx = mCtx;
            ContentResolver cr = ctx.getContentResolver();
            Cursor cs = null;

            // common preferences
            TreeGroupPrefs tgp = TreeGroupPrefs.getInstance(ctx);
            // themeBaseColor is only compared against tag colours below. themeHoloBlue, read from
            // the text colour, tints most item icons.
            ThemePrefs tp = ThemePrefs.getInstance(ctx);
            int themeBaseColor = tp.getColor(ThemePrefs.COLOR_BG_MAIN);
            int themeHoloBlue = tp.getColor(ThemePrefs.COLOR_TEXT);

            // create the group model
            final GroupedListGroup mainGroup = new GroupedListGroup(TaskFilterListAdapter.this, null, null,
                    false, false, tgp, "appTaskFilterCollapsedMain");
            // add the main groups
            mainGroup.add(new GroupedListItem(R.drawable.icon_inbox,
                    ctx.getString(R.string.label_filter_inbox), themeHoloBlue,
                    new TaskFilter(0)));
            mainGroup.add(new GroupedListItem(R.drawable.icon_starred,
                    ctx.getString(R.string.label_filter_starred),
                    new TaskFilter(1)));
            mainGroup.add(new GroupedListItem(R.drawable.icon_action_next_action,
                    ctx.getString(R.string.label_filter_next_action), themeHoloBlue,
                    new TaskFilter(2)));

            // 2nd group of main tasks
            GroupedListGroup group;

            group = new GroupedListGroup(TaskFilterListAdapter.this, ctx.getString(R.string.label_filter_groups),
                    null, false, true, tgp, "appTaskFilterCollapsedGroups");
            group.add(new GroupedListItem(R.drawable.icon_all_active,
                    ctx.getString(R.string.label_filter_all_active), themeHoloBlue,
                    new TaskFilter(20)));
            group.add(new GroupedListItem(R.drawable.icon_in_progress,
                    ctx.getString(R.string.label_filter_in_progress), themeHoloBlue,
                    new TaskFilter(21)));
            group.add(new GroupedListItem(R.drawable.icon_overdue,
                    ctx.getString(R.string.label_filter_overdue),
                    new TaskFilter(22)));
            group.add(new GroupedListItem(R.drawable.icon_today_tomorrow,
                    ctx.getString(R.string.label_filter_today_tomorrow), themeHoloBlue,
                    new TaskFilter(23)));
            group.add(new GroupedListItem(R.drawable.icon_undated,
                    ctx.getString(R.string.label_filter_undated), themeHoloBlue,
                    new TaskFilter(24)));
            group.add(new GroupedListItem(R.drawable.icon_notes,
                    ctx.getString(R.string.label_filter_notes), themeHoloBlue,
                    new TaskFilter(25)));
            group.add(new GroupedListItem(R.drawable.icon_completed_today,
                    ctx.getString(R.string.label_filter_completed_today), themeHoloBlue,
                    new TaskFilter(26)));
            group.add(new GroupedListItem(R.drawable.icon_completed,
                    ctx.getString(R.string.label_filter_completed), themeHoloBlue,
                    new TaskFilter(27)));
            // groupsGroup is captured as a final local because the Runnable posted below must
            // reference it. Later code reuses the group variable for other groups.
            final GroupedListGroup groupsGroup = group;

            // create the projects group
            final SpannableStringBuilder sb = new SpannableStringBuilder();
            final GroupedListGroup foldersGroup = new GroupedListGroup(TaskFilterListAdapter.this,
                    ctx.getString(R.string.label_filter_projects), new TaskFilter(10),
                    true, true, tgp, "appTaskFilterCollapsedFolders");
            // The tag is what lets getEmptyGroupLabel return the no-folders message when the query
            // yields no rows.
            foldersGroup.setTag(FOLDERS_GROUP_TAG);

            // add the project list in order, with headers
            cs = PIDatabaseHelper.getInstance(ctx).getReadableDatabase().rawQuery(
                    "SELECT " +
                    "view_folders._id, " +
                    "view_folders.folder_title, " +
                    "view_folders.account_type, " +
                    "calendars.calendar_displayName " +
                    // get all the folders joined with the calendar to get the target
                    "FROM view_folders " +
                    "INNER JOIN calendars " +
                    "ON view_folders.taskCalendarId = calendars._id " +
                    // not synced folders first, then by calendar display name
                    "ORDER BY " +
                        "CASE " +
                        "WHEN view_folders.account_type = 0 THEN 1 " +
                        "ELSE calendars.calendar_displayName END ASC," +
                        "calendars.calendar_displayName ASC", null);

            if (cs != null)
            {
                if (cs.moveToFirst())
                {
                    // This tracks the account type of the previous row. The initial -1 guarantees
                    // that the first row with a non-null account type opens a header.
                    int lastUrlType = -1;
                    do
                    {
                        sb.clear();
                        sb.clearSpans();
                        sb.append(UtilsText.notNull(mCtx, cs.getString(1), R.string.label_no_name));

                        if (!cs.isNull(2))
                        {
                            // The two spaces separate the folder title from the end of the label.
                            // No icon span is put on them here.
                            sb.append("  ");
                            // A header row is inserted whenever the account type differs from the
                            // previous row's. Consecutive folders of one type share the header
                            // above them.
                            if (lastUrlType != cs.getInt(2))
                            {
                                // we found a new valid URL type, add a group
                                SpannableStringBuilder tmp = new SpannableStringBuilder();
                                // Each synced case appends two spaces and puts an ImageSpan on the
                                // last one, so the icon replaces that space after the title. Types
                                // 0 and 4 get plain text, and any other type leaves tmp empty.
                                switch (cs.getInt(2))
                                {
                                    case 0:
                                    case 4:
                                        tmp.append(ctx.getString(R.string.label_calendar_not_synced));
                                        tmp.append("  ");
                                        break;
                                    case 1:
                                        tmp.append(ctx.getString(R.string.title_sync_pi_online));
                                        tmp.append("  ");
                                        tmp.setSpan(new ImageSpan(mPIDrawable), tmp.length()-1, tmp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 2:
                                    case 7:
                                        tmp.append(ctx.getString(R.string.title_sync_toodledo));
                                        tmp.append("  ");
                                        tmp.setSpan(new ImageSpan(mToodledoDrawable), tmp.length()-1, tmp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 3:
                                        tmp.append(ctx.getString(R.string.label_gtask));
                                        tmp.append("  ");
                                        tmp.setSpan(new ImageSpan(mGTaskDrawable), tmp.length()-1, tmp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                                // Headers carry a TaskFilter(0, 1L) cookie, so onDraw can cast it
                                // like any other row.
                                foldersGroup.add(new GroupedListItemHeader(0,
                                        tmp, themeHoloBlue, new TaskFilter(0, 1L)));
                                // This is recorded only for rows whose account type is non-null.
                                // Rows with a null type leave the last header in effect.
                                lastUrlType = cs.getInt(2);
                            }
                        }

                        // add item into list
                        foldersGroup.add(new GroupedListItem(R.drawable.icon_folder,
                                new SpannedString(sb), themeHoloBlue,
                                new TaskFilter(10, cs.getLong(0))));
                    }
                    while (cs.moveToNext());
                }
                cs.close();
            }

            // create the contexts group
            group = new GroupedListGroup(TaskFilterListAdapter.this,
                    ctx.getString(R.string.label_filter_contexts), new TaskFilter(11),
                    true, true, tgp, "appTaskFilterCollapsedContexts");
            // The tag selects the no-contexts label for an empty group.
            group.setTag(CONTEXTS_GROUP_TAG);
            final GroupedListGroup contextsGroup = group;

            // add the contexts in order
            cs = cr.query(PIContract.PIContexts.CONTENT_URI, new String[] {
                    "_id",
                    "context_title",
                    "account_type",
                    "context_icon",
            }, "taskCalendarId IN (SELECT _id FROM calendars WHERE visible=1)", null,
            "context_title COLLATE NOCASE");
            if (cs != null)
            {
                if (cs.moveToFirst())
                {
                    do
                    {
                        sb.clear();
                        sb.clearSpans();

                        // add the context icon
                        sb.append(UtilsText.emojiToString(cs.getString(3)));

                        // add the title
                        sb.append(UtilsText.notNull(mCtx, cs.getString(1), R.string.label_no_name));
                        if (!cs.isNull(2))
                        {
                            // The second of these two spaces is replaced by an account icon when
                            // the type is 1, 2 or 7. Other types leave two plain spaces.
                            sb.append("  ");

                            switch (cs.getInt(2))
                            {
                                case 1:
                                    // ALIGN_BOTTOM lines the icon up with the bottom of the text
                                    // line, unlike the default alignment used in the folder
                                    // headers.
                                    sb.setSpan(new ImageSpan(mPIDrawable, ImageSpan.ALIGN_BOTTOM), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    break;
                                case 2:
                                case 7:
                                    sb.setSpan(new ImageSpan(mToodledoDrawable, ImageSpan.ALIGN_BOTTOM), sb.length()-1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    break;
                            }
                        }

                        contextsGroup.add(new GroupedListItem(R.drawable.icon_context,
                                new SpannedString(sb), themeHoloBlue,
                                new TaskFilter(11, cs.getLong(0))));
                    }
                    while (cs.moveToNext());
                }
                cs.close();
            }

            // create the tags group
            group = new GroupedListGroup(TaskFilterListAdapter.this,
                    ctx.getString(R.string.label_filter_tags), new TaskFilter(12),
                    true, true, tgp, "appTaskFilterCollapsedTags");
            // The tag selects the no-tags label for an empty group.
            group.setTag(TAGS_GROUP_TAG);
            final GroupedListGroup tagsGroup = group;

            // add the tags in order
            cs = cr.query(PIContract.PITags.CONTENT_URI, new String[] {
                    "_id",
                    "tag_title",
                    "tag_color",
                    "tag_icon",
            }, null, null,
            "tag_title COLLATE NOCASE");
            if (cs != null)
            {
                if (cs.moveToFirst())
                {
                    do
                    {
                        // Tag labels are plain strings, with no spans: the icon text followed by
                        // the title, or the no-name string when the title is null.
                        GroupedListItem li = new GroupedListItem(R.drawable.icon_tag,
                            UtilsText.emojiToString(cs.getString(3)) +
                                    UtilsText.notNull(mCtx, cs.getString(1), R.string.label_no_name), new TaskFilter(12, cs.getLong(0)));
                        // a tag color equal to the theme base color is replaced by a softened contrast color
                        int color = cs.getInt(2);
                        if (color == themeBaseColor)
                        {
                            color = Utils.getContrastColor(color);
                            if (color == Color.BLACK) color = -14540254;
                            else if (color == Color.WHITE) color = -1118482;
                        }
                        // The tag's own colour, possibly adjusted, tints its icon in place of the
                        // theme colour used by other rows.
                        li.mIconColor = color;
                        tagsGroup.add(li);
                    }
                    while (cs.moveToNext());
                }
                cs.close();
            }

            // create the custom filter group
            group = new GroupedListGroup(TaskFilterListAdapter.this,
                    ctx.getString(R.string.label_filter_smart_groups), new TaskFilter(100),
                    true, true, tgp, "appTaskFilterCollapsedSmartGroups");
            // The tag selects the no-smart-groups label for an empty group.
            group.setTag(SG_GROUP_TAG);
            final GroupedListGroup sgGroup = group;

            // add the smart groups in order
            cs = cr.query(PIContract.PISmartGroups.CONTENT_URI, new String[] {
                    "_id", "title", "predicate_parsed" },
                null, null,
                "title COLLATE NOCASE");
            if (cs != null)
            {
                if (cs.moveToFirst())
                {
                    do
                    {
                        TaskFilter tf = new TaskFilter(100, cs.getLong(0));
                        // The parsed predicate is stored on the filter as its extras. The smart
                        // group badge loop below reads it back from there to count tasks.
                        tf.setExtras(cs.getString(2));

                        sgGroup.add(new GroupedListItem(R.drawable.smart_icon, cs.getString(1), themeHoloBlue, tf));
                    }
                    while (cs.moveToNext());
                }
                cs.close();
            }

            // notify the changes
            loader.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The first completed load is detected by an empty group list, and only that
                    // load scrolls to the active filter. Later reloads leave the user's scroll
                    // position alone.
                    boolean showPos = mGroups.size() == 0;
                    // The groups are replaced in this order on the loader handler's thread.
                    // Display order is main, folders, contexts, tags, groups, smart groups,
                    // whatever order they were built in.
                    mGroups.clear();
                    mGroups.add(mainGroup);
                    mGroups.add(foldersGroup);
                    mGroups.add(contextsGroup);
                    mGroups.add(tagsGroup);
                    mGroups.add(groupsGroup);
                    mGroups.add(sgGroup);
                    notifyDataSetChanged();

                    // The position is read after notifyDataSetChanged, so it is computed against
                    // the groups just installed.
                    final int pos = getActivePosition();
                    if (mListView != null && showPos)
                    {
                        // Posting to the list view defers the check until the list has handled the
                        // data change, so the visible range reflects the new rows.
                        mListView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The list scrolls only when the row is outside the visible range.
                                // With rows 0 to 9 visible, pos 15 triggers setSelection(15) and
                                // pos 4 does not.
                                if (mListView.getFirstVisiblePosition() > pos ||
                                    mListView.getLastVisiblePosition() <= pos) mListView.setSelection(pos);
                            }
                        });
                    }
                }
            });

            // get badges for all other entries
            String selection;
            // These are the built-in filter types created above with details 0. Their badges go
            // into mOtherBadges keyed by type.
            int[] all = new int[] {
                    0, 1, 2,
                    20, 21, 22,
                    23, 24, 25,
                    26, 27 };

            for (int type : all)
            {
                selection = TaskFilter.getFilterSelection(ctx, type, 0, null);
                // The count(*) projection makes each query return one row with the number of
                // visible tasks matching the filter's selection.
                cs = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "count(*)" },
                        "(" + selection + ") AND visible=1", null, null);
                if (cs != null)
                {
                    if (cs.moveToFirst())
                    {
                        String tmp = cs.getString(0);
                        synchronized (TaskFilterListAdapter.this)
                        {
                            // The count arrives as text, and only the count "0" starts with '0'.
                            // So "12" produces a badge reading 12, while "0" removes any badge
                            // left from a previous load.
                            if (tmp.charAt(0) != '0')
                            {
                                Drawable badge = new BadgeDrawable(ctx, tmp, mScale, true);
                                mOtherBadges.put(type, badge);
                            }
                            else mOtherBadges.delete(type);
                        }
                    }
                    cs.close();
                }
            }

            // update the grouped entries
            addGroupedBadge(cr, mFolderBadges, PIContract.PITasks.STATS_FOLDERS_URI, "statsFolderId");
            // Folders, contexts and tags share one routine because each statistics URI returns an
            // id column and a statsCount column.
            addGroupedBadge(cr, mContextBadges, PIContract.PITasks.STATS_CONTEXTS_URI, "statsContextId");
            addGroupedBadge(cr, mTagBadges, PIContract.PITasks.STATS_TAGS_URI, "statsTagId");

            // update the smart groups
            for (GroupedListItem gi : sgGroup)
            {
                TaskFilter tf = (TaskFilter) gi.mCookie;
                // The placeholder is replaced with today's Julian day number at load time.
                // Date-relative smart groups are therefore counted against the day the reload
                // runs.
                selection = tf.getExtras().replace("%JD_TODAY%", "" + UtilsDate.getTodayJulianDay());
                cs = cr.query(PIContract.PITasks.CONTENT_URI, new String[] { "count(*)" },
                        "(" + selection + ") AND visible=1", null, null);
                if (cs != null)
                {
                    if (cs.moveToFirst())
                    {
                        String tmp = cs.getString(0);
                        synchronized (TaskFilterListAdapter.this)
                        {
                            // This uses the same rule as the built-in filters: a count of "0"
                            // removes the smart group's badge and any other count replaces it.
                            if (tmp.charAt(0) != '0')
                            {
                                Drawable badge = new BadgeDrawable(ctx, tmp, mScale, true);
                                mSgBadges.put(tf.getDetails(), badge);
                            }
                            else mSgBadges.remove(tf.getDetails());
                        }
                    }
                    cs.close();
                }
            }

            // done
            loader.mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The second refresh makes rows already on screen redraw with the badges just
                    // computed. The first post showed the groups before any counts existed.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public void skipRequest(ModelLoader loader){ }
    }

    /***
     * Add one grouped entry from a group by statement
     * @param cr
     * @param map
     * @param uri
     * @param col
     */
    private void addGroupedBadge(ContentResolver cr, HashMap<Long, Drawable> map, Uri uri, String col)
    {
        // The selection drops rows whose id is 0. Each remaining row updates the badge for one
        // folder, context or tag id in the given map.
        Cursor cs;
        cs = cr.query(uri, new String[] { col, "statsCount" }, col + "!= 0", null, null);
        if (cs != null)
        {
            if (cs.moveToFirst())
            {
                do
                {
                    Long id = cs.getLong(0);
                    String value = cs.getString(1);
                    synchronized (this)
                    {
                        // The count is compared as text: "0" removes the entry for that id and any
                        // other value replaces it with a new BadgeDrawable. Ids missing from the
                        // result keep whatever badge they already had.
                        if (value.charAt(0) != '0')
                        {
                            Drawable badge = new BadgeDrawable(mParent, value, mScale, true);
                            map.put(id, badge);
                        }
                        else map.remove(id);
                    }
                }
                while (cs.moveToNext());
            }
            cs.close();
        }
    }

    /***
     * Handle event and react on the data change
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(CalendarController.EventInfo event)
    {
        // Only DATA_CHANGED is handled. It triggers a full reload of groups and badges, because
        // any task, folder, context, tag or smart group may have changed.
        if (event.eventType == CalendarController.EventType.DATA_CHANGED)
        {
            reloadData();
        }
    }

    @Override
    public long getSupportedEventTypes()
    {
        // This declares the single event type handleEvent responds to, matching the check it
        // performs.
        return CalendarController.EventType.DATA_CHANGED;
    }
}
