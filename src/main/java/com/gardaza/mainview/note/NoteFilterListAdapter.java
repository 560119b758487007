/*
 * Builds and keeps the grouped filter list shown beside the notes: fixed filters, folders split by
 * account type, and tags, with each row carrying a NoteFilter as its cookie. Loading is done by
 * FilterLoadRequest, which is handed to the parent's model loader. It builds the three groups,
 * swaps them into mGroups on the UI thread, then counts notes per filter and stores count badges
 * in three maps that item views read while drawing. The badge maps are written during loading and
 * read in onDraw, so every access locks the map itself. A DATA_CHANGED event from the calendar
 * controller starts a fresh load, and the active filter decides which row is drawn as marked.
 */
package com.gardaza.mainview.note;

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
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelNote.NoteFilter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.TreeGroupPrefs;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler {

    /**
     * Tags set on the folders and tags groups so that getEmptyGroupLabel can pick the right
     * empty-state text for each.
     */
    public static final int FOLDERS_GROUP_TAG = 101;
    public static final int TAGS_GROUP_TAG = 102;

    MainActivity mParent;
    /**
     * Filter whose row is drawn as marked. When it is null no row is marked and getActivePosition
     * reports 0.
     */
    ModelNote.NoteFilter mActiveFilter;
    /**
     * Count badges keyed by folder id. addGroupedBadge fills them and item views read them in
     * onDraw, both while holding this map's lock.
     */
    HashMap<Long, Drawable> mFolderBadges = new HashMap<Long, Drawable>();
    /**
     * Count badges keyed by tag id, filled and read under this map's lock in the same way as the
     * folder badges.
     */
    HashMap<Long, Drawable> mTagBadges = new HashMap<Long, Drawable>();
    /**
     * Count badges for filters with no detail id, keyed by filter type (the fixed types 3 to 6
     * loaded in the request).
     */
    SparseArray<Drawable> mOtherBadges = new SparseArray<Drawable>(); 

    /**
     * Badge scale relative to a 16-unit base font size; for example, an ITEM_FONT_SIZE of 12 gives
     * 0.75.
     */
    float mScale;
    /**
     * Account icons placed inside the folder section headers.
     */
    Drawable mPIDrawable;
    Drawable mToodledoDrawable;
    Drawable mEvernoteDrawable;


    public NoteFilterListAdapter(MainActivity parent) {
        super(parent, null, "fontNoteP");
        mParent = parent;
        final CalendarController controller = CalendarController.getInstance(parent);
        // Registering here lets DATA_CHANGED events reach handleEvent, which then rebuilds the
        // list.
        controller.registerEventHandler(10, this);

        // Icons are 1.25 times the scaled item font size. For example, a scaled size of 17 gives
        // 21.25, which is truncated to 21 pixels.
        int size = (int) (1.25f * Utils.scale(parent, ITEM_FONT_SIZE)); 
        mScale = ITEM_FONT_SIZE / 16f;
        mPIDrawable = Utils.loadAndResize(parent, R.drawable.icon_pi_online, size);
        // An alpha of 128 out of 255 draws the icon at about half opacity.
        mPIDrawable.setAlpha(128);
        mToodledoDrawable = Utils.loadAndResize(parent, R.drawable.icon_toodledo, size);
        mToodledoDrawable.setAlpha(128);
        mEvernoteDrawable = Utils.loadAndResize(parent, R.drawable.icon_evernote, size);
        mEvernoteDrawable.setAlpha(128);
        
        // Queues the first load. The groups appear only once the request posts them to the UI
        // thread, and until then mGroups is empty.
        reloadData();
    }

    @Override
    public void showMenu(View button, GroupedListGroup group, int x, int y) {
        // Only headers whose cookie is a NoteFilter get a menu, as the folders and tags groups are
        // built with. The fixed filters group has a null cookie, so it shows no menu.
        if (!(group.mCookie instanceof NoteFilter)) {
            return;
        }

        final NoteFilter filter = (NoteFilter) group.mCookie;
        final ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        final ArrayList<Integer> ids = new ArrayList<Integer>();
        final Context ctx = mCtx;

        // Add specific filter actions
        if (filter.getType() == 1) {
            titles.add(ctx.getString(R.string.menu_new_project));
            ids.add(6000);
            titles.add(ctx.getString(R.string.menu_edit_projects));
            ids.add(6001);
        } else if (filter.getType() == 2) {
            titles.add(ctx.getString(R.string.menu_new_tag));
            ids.add(6002);
            titles.add(ctx.getString(R.string.menu_edit_tags));
            ids.add(6003);
        }

        // Any other filter type leaves the lists empty, so no popup opens.
        if (titles.size() != 0) {
            final Point p = new Point(x, y);
            // Converts the touch point from the button's coordinates into the popup wrapper's
            // coordinates so the menu opens where the touch happened.
            Utils.translateCoordinates(p, button, mParent.getPopupWrapper());
            PopupEngine.showPopupMenu(mParent.getPopupWrapper(), Utils.toArrayCS(titles), Utils.toArrayInt(ids), p, PopupEngine.MenuDirection.UP_LEFT, mParent);
        }
    }

    public void reloadData() {
        // Rebuilds everything: the request reloads all groups and recomputes every badge.
        mParent.getLoader().loadCustomRequest(new FilterLoadRequest());
    }

    public ModelNote.NoteFilter getActiveFilter() {
        return mActiveFilter;
    }

    public void setActiveFilter(ModelNote.NoteFilter filter) {
        // Refreshes the list so that getView marks rows again against the new filter.
        mActiveFilter = filter;
        notifyDataSetChanged();
    }

    @Override
    protected int getEmptyGroupLabel(GroupedListGroup group) {
        if (group.getTag() == FOLDERS_GROUP_TAG) {
            return R.string.label_no_folders_configured;
        } else if (group.getTag() == TAGS_GROUP_TAG) {
            return R.string.label_no_tags_configured;
        }
        // Returns 0 for groups with neither tag, such as the fixed filters group.
        return 0;
    }

    public int getActivePosition() {
        if (mActiveFilter != null) {
            // The position of the active row is used to scroll to it after a load or after the
            // adapter is attached.
            return getFilterPosition(mActiveFilter);
        }
        return 0;
    }

    public int getFilterPosition(NoteFilter filter) {
        // Finds the row whose cookie equals the given filter.
        return getPositionByCookie(1, filter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v = super.getView(position, convertView, parent);
        if (v instanceof ItemView) {
            final ItemView itemView = (ItemView) v;
            // Views are recycled, so the mark is set on every bind and is cleared whenever the
            // row's cookie differs from the active filter.
            itemView.setMarked((mActiveFilter != null) && mActiveFilter.equals(itemView.getItem().mCookie));
        }
        return v;
    }

    @Override
    protected View createItemView() {
        // Item rows draw a count badge at the right edge after their normal content.
        return new ItemView(mListView.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                final NoteFilter filter = (NoteFilter) getItem().mCookie;
                Drawable badge;

                // Get badge specific to this item
                if (filter.getDetails() != 0L) {
                    if (filter.getType() == 1) {
                        // The load request writes these maps, so reads here take the same lock.
                        synchronized (mFolderBadges) {
                            badge = mFolderBadges.get(filter.getDetails());
                        }
                    } else if (filter.getType() == 2) {
                        synchronized (mTagBadges) {
                            badge = mTagBadges.get(filter.getDetails());
                        }
                    } else {
                        // Filters of any other type that have a detail id get no badge.
                        badge = null;
                    }
                } else {
                    synchronized (mOtherBadges) {
                        badge = mOtherBadges.get(filter.getType());
                    }
                }

                if (badge != null) {
                    final int width = getMeasuredWidth();
                    final int height = getMeasuredHeight();
                    final int h = badge.getIntrinsicHeight();
                    // The badge's right edge meets the view's edge, and the badge is centered
                    // vertically. For example, a 20px badge in a 48px row spans y 14 to 34.
                    badge.setBounds(width - badge.getIntrinsicWidth(), (height - h) / 2, width, (height + h) / 2);
                    badge.draw(canvas);
                }
            }
        };
    }
    
    /**
     * Queries one stats URI for rows of (id, statsCount) with a nonzero id. It stores a badge for
     * each id whose count is nonzero and removes the entry for each id whose count is zero.
     */
    private void addGroupedBadge(ContentResolver cr, HashMap<Long, Drawable> map, Uri statsUri, String statsColumn) {
        final Cursor cursor = cr.query(statsUri, new String[]{statsColumn, "statsCount"}, statsColumn + "!= 0", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final long id = cursor.getLong(0);
                    final String countString = cursor.getString(1);
                    synchronized (map) {
                        // A count is treated as zero when its text starts with '0'. For example,
                        // "0" removes the badge and "12" adds one; this reads the first character,
                        // so the count must be a non-empty string.
                        if (countString.charAt(0) != '0') {
                            map.put(id, new BadgeDrawable(mParent, countString, mScale, true));
                        } else {
                            map.remove(id);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed whether or not it held any rows.
            cursor.close();
        }
    }

    /**
     * Load job run by the model loader. The groups are posted before the badges are computed, so
     * rows can briefly appear without counts until the final redraw.
     */
    public class FilterLoadRequest implements ModelLoader.LoadRequest {
        @Override
        public void processRequest(ModelLoader loader) {
            final Context ctx = mCtx;
            final ContentResolver cr = ctx.getContentResolver();
            final TreeGroupPrefs tgp = TreeGroupPrefs.getInstance(ctx);
            final ThemePrefs tp = ThemePrefs.getInstance(ctx);

            // Theme colors. The background color is used to detect tag colors that would be
            // invisible against it.
            final int bgc = tp.getColor(ThemePrefs.COLOR_BG_MAIN);
            final int ic = tp.getColor(ThemePrefs.COLOR_TEXT);

            //***************
            // General configuration
            
            final GroupedListGroup filtersGroup = new GroupedListGroup(NoteFilterListAdapter.this, null, null, false, false, null, null);
            // Fixed filters of types 3 to 6 with no detail id. These same types are counted for
            // badges further down.
            filtersGroup.add(new GroupedListItem(R.drawable.icon_notes, ctx.getString(R.string.label_filter_note_all), ic, new NoteFilter(3)));
            filtersGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_starred), new NoteFilter(6)));
            filtersGroup.add(new GroupedListItem(R.drawable.icon_today_tomorrow, ctx.getString(R.string.label_filter_note_today), ic, new NoteFilter(4)));
            filtersGroup.add(new GroupedListItem(R.drawable.icon_voice, ctx.getString(R.string.label_filter_note_voice), ic, new NoteFilter(5)));

            // ******************
            // Folders configuration

            final GroupedListGroup foldersGroup = new GroupedListGroup(NoteFilterListAdapter.this, ctx.getString(R.string.label_filter_projects), new NoteFilter(1), true, true, tgp, "appNoteFilterCollapsedFolders");
            // This tag lets getEmptyGroupLabel show the no-folders text when the group has no
            // rows.
            foldersGroup.setTag(FOLDERS_GROUP_TAG);

            final PIDatabaseHelper dbHelper = PIDatabaseHelper.getInstance(ctx);
            // Joins folders to their calendars. Folders with account type 0 sort by the integer 1,
            // which SQLite orders before any text, so they come first. All other folders sort by
            // calendar display name, and the display name then breaks ties.
            final String query = "SELECT view_folders._id, view_folders.folder_title, view_folders.account_type, calendars.calendar_displayName FROM view_folders INNER JOIN calendars ON view_folders.noteCalendarId = calendars._id ORDER BY CASE WHEN view_folders.account_type = 0 THEN 1 ELSE calendars.calendar_displayName END ASC,calendars.calendar_displayName ASC";

            Cursor c = dbHelper.getReadableDatabase().rawQuery(query, null);
            if (c != null) {
                // The header check compares against this value, so rows with account type 0 at the
                // start never produce a header.
                int lastType = 0;   // invalid type
                if (c.moveToFirst()) {
                    do {
                        final SpannableStringBuilder name = new SpannableStringBuilder();
                        name.clear();
                        name.clearSpans();
                        name.append(UtilsText.notNull(mCtx, c.getString(1), R.string.label_no_name));

                        if (!c.isNull(2)) {
                            // Account type set: add a second-level header when it differs from the previous one
                            name.append("  ");
                            // A header is added only when the account type differs from the
                            // previous row. For example, types 1, 1, 6 give a header before the
                            // first folder and another before the third.
                            if (lastType != c.getInt(2)) {
                                // Second level header
                                final SpannableStringBuilder calName = new SpannableStringBuilder();
                                // Types 2 and 7 share one header label. Any type not listed here
                                // still adds a header, but with empty text.
                                switch (c.getInt(2)) {
                                case 6:
                                    calName.append(ctx.getString(R.string.label_evernote));
                                    calName.append("  ");
                                    // The image span covers only the last of the two appended
                                    // spaces, so the icon follows the label with one space between
                                    // them.
                                    calName.setSpan(new ImageSpan(mEvernoteDrawable), calName.length() - 1, calName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    break;
                                case 2:
                                case 7:
                                    calName.append(ctx.getString(R.string.title_sync_toodledo));
                                    calName.append("  ");
                                    calName.setSpan(new ImageSpan(mToodledoDrawable), calName.length() - 1, calName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    break;
                                case 1:
                                    calName.append(ctx.getString(R.string.title_sync_pi_online));
                                    calName.append("  ");
                                    calName.setSpan(new ImageSpan(mPIDrawable), calName.length() - 1, calName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                    break;
                                }
                                // The header row is inserted just before the folder that starts
                                // the new account type.
                                foldersGroup.add(new GroupedListItemHeader(0, calName, ic, new NoteFilter(1, 1L)));
                                lastType = c.getInt(2);
                            }
                        }
                        // Each folder row filters by type 1 with the folder's _id as its detail.
                        // The same id is the key into mFolderBadges.
                        foldersGroup.add(new GroupedListItem(R.drawable.icon_folder, new SpannedString(name), ic, new NoteFilter(1, c
                                .getLong(0))));
                    } while (c.moveToNext());
                }
                c.close();
            }

            // ******************
            // Tags configuration

            final GroupedListGroup tagsGroup = new GroupedListGroup(NoteFilterListAdapter.this, ctx.getString(R.string.label_filter_tags), new NoteFilter(2), true, true, tgp,
                    "appNoteFilterCollapsedTags");
            // This tag lets getEmptyGroupLabel show the no-tags text.
            tagsGroup.setTag(TAGS_GROUP_TAG);

            // Tags are ordered by title without regard to case.
            c = cr.query(PIContract.PITags.CONTENT_URI, new String[] { "_id", "tag_title", "tag_color", "tag_icon" }, null, null, "tag_title COLLATE NOCASE");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        // The title is the tag's emoji text followed by its name, with a fallback
                        // label when the name is null.
                        final GroupedListItem gli = new GroupedListItem(R.drawable.icon_tag,
                                UtilsText.emojiToString(c.getString(3)) + UtilsText.notNull(mCtx, c.getString(1), R.string.label_no_name), new NoteFilter(2, c.getLong(0)));
                        int c2 = c.getInt(2);
                        // Check actual color used for icon
                        if (c2 == bgc) {
                            // Tag color matches the background and would not show; use a contrasting color instead
                            c2 = Utils.getContrastColor(c2);
                            // A pure black or pure white contrast color is softened to near-black
                            // 0xff222222 or near-white 0xffeeeeee.
                            if (c2 == Color.BLACK) {
                                c2 = 0xff222222;
                            } else if (c2 == Color.WHITE) {
                                c2 = 0xffeeeeee;
                            }
                        }
                        // Tag colors that differ from the background are used exactly as stored.
                        gli.mIconColor = c2;
                        tagsGroup.add(gli);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // The groups are swapped on the UI thread, where the list reads mGroups.
            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first fill scrolls automatically. Later reloads leave the user's
                    // scroll position alone.
                    final boolean wasEmpty = mGroups.size() == 0;

                    // Clear old entries
                    mGroups.clear();

                    mGroups.add(filtersGroup);
                    mGroups.add(foldersGroup);
                    mGroups.add(tagsGroup);

                    notifyDataSetChanged();

                    // Scroll to the active position if the list was empty before
                    final int pos = getActivePosition();
                    // Posting waits for the list to lay out the new rows, so the visible range is
                    // current. It scrolls when the active row is above the first visible row or at
                    // or beyond the last one, so a partly shown last row also counts as
                    // off-screen.
                    if (mListView != null && wasEmpty) {
                        mListView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos) {
                                    mListView.setSelection(pos);
                                }
                            }
                        });
                    }
                }
            });

            // ******************
            // Config loaded, now do badges

            StringBuilder filerSelect;
            
            // These are the same types as the fixed filters. Each gets a count of the visible
            // notes that match its selection.
            final int[] statsType = new int[] { 3, 4, 5, 6 };

            for (int type : statsType) {
                filerSelect = new StringBuilder();
                // The filter's selection is wrapped in parentheses before the AND, so any OR
                // inside it stays grouped, as in (a OR b) AND visible=1.
                filerSelect.append('(').append(NoteFilter.getFilterSelection(type, 0L)).append(')');
                filerSelect.append(" AND ").append("visible").append("=1");
                c = cr.query(PIContract.PINotes.CONTENT_URI, new String[] { "count(*)" }, filerSelect.toString(), null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        final String countString = c.getString(0);
                        // A zero count deletes the badge, so a stale number does not stay on
                        // screen.
                        if (countString.charAt(0) != '0') {
                            final BadgeDrawable badge = new BadgeDrawable(ctx, countString, mScale, true);
                            synchronized (mOtherBadges) {
                                mOtherBadges.put(type, badge);
                            }
                        } else {
                            synchronized (mOtherBadges) {
                                mOtherBadges.delete(type);
                            }
                        }
                    }
                    c.close();
                }
            }

            // Compute grouped badges
            addGroupedBadge(cr, mFolderBadges, PIContract.PINotes.STATS_FOLDERS_URI, "statsFolderId");
            addGroupedBadge(cr, mTagBadges, PIContract.PINotes.STATS_TAGS_URI, "statsTagId");
            
            // Redraw all
            mParent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * A skipped request leaves the current groups and badges as they are.
         */
        @Override
        public void skipRequest(ModelLoader loader) {
        }
    }

    @Override
    public void handleEvent(CalendarController.EventInfo info) {
        // Any data change rebuilds the whole list and all of its badges.
        if (info.eventType == CalendarController.EventType.DATA_CHANGED) {
            reloadData();
        }
    }

    @Override
    public long getSupportedEventTypes() {
        // This is the only event type the handler asks to receive.
        return CalendarController.EventType.DATA_CHANGED;
    }
}
