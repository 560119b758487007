/*
 * Backs the contact list. `reloadData` hands a `ContactLoadRequest` to the parent's loader, which
 * loads the contacts, account and name-index maps for the active filter, splits the contacts into
 * groups by the group-mode preference and orders those groups. It then posts a task to the UI
 * thread that swaps the groups into `mGroups`, sorts each group's items by the saved sort order,
 * rebuilds the alphabetical scroll index and notifies the list. The comparator in `sortData` reads
 * the name maps that the request replaces, so the maps must be replaced before the groups are
 * posted. Controller events either start a reload or only rebind the rows.
 */
package com.gardaza.mainview.contact;

import android.accounts.Account;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.mainview.listitems.ContactListItem;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.sort.ContactSortOrderInfo;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class ContactListAdapter extends GroupedListAdapter
                                implements CalendarController.EventHandler {

    /**
     * Group cookies for grouping by last contact; `sortGroups` compares these integers, so the
     * buckets show from today (1) down to old (5).
     */
    private static final int LAST_CONTACT_GROUP_TODAY = 1;
    private static final int LAST_CONTACT_GROUP_YESTERDAY = 2;
    private static final int LAST_CONTACT_GROUP_LAST_WEEK = 3;
    private static final int LAST_CONTACT_GROUP_LAST_MONTH = 4;
    private static final int LAST_CONTACT_GROUP_OLD = 5;

    MainActivity mParent;

    ModelContact mActiveModel;

    ModelContact.ContactFilter mActiveFilter;
    /**
     * Cached tint of the active filter's icon; cleared whenever the filter changes and rebuilt
     * lazily by `getActiveFilterIcon`.
     */
    Drawable mActiveFilterIcon = null;

    int mDisplayOrder;
    int mCellMode;

    /**
     * Sort keys applied in list order; the first key that gives a non-zero comparison decides the
     * order of two contacts.
     */
    ArrayList<ContactSortOrderInfo> mSortOrder;
    /**
     * Parallel lists of equal length: each first letter in `mScrollIndex` starts at the row in
     * `mScrollIndexPosition` at the same index; `sortData` replaces both each time it runs.
     */
    ArrayList<String> mScrollIndex;
    ArrayList<Integer> mScrollIndexPosition;

    HashMap<Long,Account> mContactAccounts;

    /**
     * Contact id to sort name, passed to `ModelContact.getSortName`; the load request replaces
     * these maps with new ones and never fills the maps already in use.
     */
    HashMap<Long,String> mFirstNameIndex;
    HashMap<Long,String> mLastNameIndex;

    /**
     * Captured once in the constructor, so last-contact buckets count days from the day the
     * adapter was created.
     */
    int mJdToday;

    /**
     * Per the switch comments: 0 no grouping, 1 by company, 2 by group, 3 by last contact.
     */
    int mGroupMode;

    ThemePrefs mTheme;
    AccountColorPrefs mAccountColors;

    public ContactListAdapter(MainActivity parent) {
        super(parent, null, "fontContactP");

        mTheme = ThemePrefs.getInstance(parent);
        mAccountColors = AccountColorPrefs.getInstance(parent);

        mContactAccounts = new HashMap<Long,Account>();
        mFirstNameIndex = new HashMap<Long,String>();
        mLastNameIndex = new HashMap<Long,String>();

        mScrollIndex = new ArrayList<String>();
        mScrollIndexPosition = new ArrayList<Integer>();

        mParent = parent;

        // The preference string is parsed into the ordered list of sort keys used by `sortData`.
        mSortOrder = ContactSortOrderInfo.stringToArray(parent.getPrefs()
            .getString("appContactSortOrder1"));

        mJdToday = UtilsDate.getTodayJulianDay();
        mCellMode = mParent.getPrefs().getInt("appContactCellMode");
        mGroupMode = mParent.getPrefs().getInt("appContactGroup");

        // Register for callback events
        CalendarController.getInstance(mParent).registerEventHandler(14, this);
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-read before the base class notifies, so rows rebound after this call see the current
        // cell mode.
        mCellMode = mParent.getPrefs().getInt("appContactCellMode");
        super.notifyDataSetChanged();

        // Invalidates the parent's content view 100 ms later on the parent's handler, after the
        // list has been told about the change.
        mParent.mHandler.postDelayed(new Runnable() {
            public void run() {
                mParent.mContentView.invalidate();
            }
        }, 100);
    }

    /**
     * Grouping is built only inside the load request, so a new group mode needs a full reload
     * rather than just `sortData`.
     */
    public void updateGroupMode() {
        mGroupMode = mParent.getPrefs().getInt("appContactGroup");
        reloadData();
    }

    public ModelContact.ContactFilter getActiveFilter() {
        return mActiveFilter;
    }

    public void setActiveFilter(ModelContact.ContactFilter filter) {
        // An equal filter returns early, leaving the selection and data untouched; a null filter
        // while none is set still falls through and reloads.
        if (mActiveFilter != null && mActiveFilter.equals(filter)) return;

        mActiveFilterIcon = null;
        mActiveFilter = filter;

        // Clears the selected contact, which also notifies the list, before the asynchronous
        // reload starts.
        setActiveModel(null);
        reloadData();
    }

    public Drawable getActiveFilterIcon() {
        if (mActiveFilterIcon == null)
            if (mActiveFilter != null)
                mActiveFilterIcon = makeActiveFilterIcon(mActiveFilter);

        return mActiveFilterIcon;
    }

    public Drawable makeActiveFilterIcon(ModelContact.ContactFilter filter) {
        FilteredDrawable fd = new FilteredDrawable(mParent, filter.getIcon());
        // Filters of type 4 keep their own colors; every other type is tinted with the theme's
        // icon color through `SRC_IN`, which keeps the icon's alpha but replaces its color.
        if (filter.getType() != 4)
            fd.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);

        return fd;
    }

    public void sortData() {

        for (GroupedListGroup group : mGroups) {
            // For each key in `mSortOrder` the comparator computes a result, negates it for
            // descending keys and stops at the first non-zero one. Example: with keys [starred
            // descending, last name ascending], a starred c1 against an unstarred c2 gives 1,
            // negated to -1, so starred contacts come first and only ties fall through to the last
            // name.
            Collections.sort(group, new Comparator<GroupedListItem>() {

                @Override
                public int compare(GroupedListItem lhs, GroupedListItem rhs) {
                    ModelContact c1 = (ModelContact) lhs.mCookie;
                    ModelContact c2 = (ModelContact) rhs.mCookie;

                    int result = 0;
                    for (ContactSortOrderInfo si : mSortOrder) {

                        switch (si.mFieldIndex) {
                        case 0: // first name
                            String firstName1 = ModelContact.getSortName(c1.mId, mFirstNameIndex,
                                c1.getFirstLastName().toString());
                            String firstName2 = ModelContact.getSortName(c2.mId, mFirstNameIndex,
                                c2.getFirstLastName().toString());
                            result = firstName1.compareToIgnoreCase(firstName2);

                            break;

                        case 1: // last name
                            String lastName1 = ModelContact.getSortName(c1.mId, mLastNameIndex,
                                c1.getLastFirstName().toString());
                            String lastName2 = ModelContact.getSortName(c2.mId, mLastNameIndex,
                                    c2.getLastFirstName().toString());
                            result = lastName1.compareToIgnoreCase(lastName2);

                            break;

                        case 2: // starred status
                            boolean c1s = c1.isStarred();
                            boolean c2s = c2.isStarred();

                            // Ascending order puts unstarred contacts (false) before starred ones.
                            if (c1s != c2s)
                                result = c1s ? 1 : -1;
                            break;

                        case 3: // last contact
                            long lc1 = c1.mLastContact;
                            long lc2 = c2.mLastContact;

                            if (lc1 < lc2)
                                result = -1;
                            else if (lc1 > lc2)
                                result = 1;

                            break;

                        // An unknown field index counts as a tie, so the next key decides.
                        default:
                            result = 0;
                            break;
                        }

                        if (!si.mAsc)
                            result *= -1;

                        if (result != 0)
                            break;
                    }

                    return result;
                }
            });
        }

        ArrayList<String> scrollIndex = new ArrayList<String>();
        ArrayList<Integer> scrollIndexPosition = new ArrayList<Integer>();
        // The scroll index is built only when there is a single group and the first key is a name;
        // otherwise it ends up empty. Example: sorted names "Adam", "alice", "Bob" give "A" at 0
        // and "B" at 2, because upper-casing puts "alice" under Adam's letter.
        if (mGroups.size() == 1 && mSortOrder.size() > 0) {
            int ind = mSortOrder.get(0).mFieldIndex;
            String prev = "";
            if (ind == 0 || ind == 1) {
                int pos = 0;
                for (GroupedListItem item : mGroups.get(0)) {
                    ModelContact c = (ModelContact) item.mCookie;

                    String name = ModelContact.getSortName(c.mId,
                        ind == 0 ? mFirstNameIndex : mLastNameIndex, ind == 0 ?
                            c.getFirstLastName() : c.getLastFirstName());

                    // Empty names add no letter but still advance `pos`, so positions stay aligned
                    // with the rows.
                    if (name.length() > 0)  {
                        String first = name.substring(0, 1).toUpperCase();
                        if (!first.equals(prev)) {
                            scrollIndex.add(first);
                            scrollIndexPosition.add(pos);
                            prev = first;
                        }
                    }
                    pos++;
                }
            }
        }
        // Fresh lists are assigned at the end instead of filling the old ones in place.
        mScrollIndex = scrollIndex;
        mScrollIndexPosition = scrollIndexPosition;
    }

    public void sortOrderUpdated() {
        mSortOrder = ContactSortOrderInfo.stringToArray(mParent.getPrefs()
                        .getString("appContactSortOrder1"));

        // The new sort order only re-sorts the current groups; nothing is reloaded.
        sortData();
        notifyDataSetChanged();
    }

    public void reloadData() {
         mDisplayOrder = mParent.getPrefs().getInt("displayOrder");

         mParent.getLoader().loadCustomRequest(
                  new ContactLoadRequest(mActiveFilter));
    }

    /**
     * Holds the filter given at creation, so changing the active filter later does not affect a
     * request that is already queued.
     */
    public class ContactLoadRequest implements ModelLoader.LoadRequest {

        ModelContact.ContactFilter mFilter;

        public ContactLoadRequest(ModelContact.ContactFilter filter) {
            mFilter = filter;
        }
        @Override
        public void processRequest(ModelLoader loader) {
            final ArrayList<BaseModel> models = new ArrayList<BaseModel>();

            ModelContact.loadContacts(mParent, models, mFilter);

            HashMap<Long, Account> ca = new HashMap<Long, Account>();
            HashMap<Long, Long> caId = new HashMap<Long, Long>();
            // `caId` is filled here and then passed on to `loadNameIndex`.
            ModelContact.loadContactAccounts(mParent, ca, caId);

            HashMap<Long,String> fn = new HashMap<Long,String>();
            HashMap<Long,String> ln = new HashMap<Long,String>();

            ModelContact.loadNameIndex(mParent, caId, fn, ln);

            // The name maps are swapped before the groups are posted to the UI thread, so
            // `sortData` there already compares with the new indexes.
            mContactAccounts = ca;
            mFirstNameIndex = fn;
            mLastNameIndex = ln;

            final ArrayList<GroupedListGroup> groups = new ArrayList<GroupedListGroup>();

            arrangeModelsByGroups(groups, models);
            sortGroups(groups);

            // The result is posted with `runOnUiThread`, so `mGroups` is changed only on the UI
            // thread.
            mParent.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mGroups.clear();
                    // With no groups, a single untitled empty group is added, so the adapter
                    // always holds at least one group.
                    if (groups.size() == 0) {
                        GroupedListGroup group = new GroupedListGroup(ContactListAdapter.this, null, null, false, false, null, null);
                        mGroups.add(group);
                    }
                    else {
                        for (GroupedListGroup group : groups)
                            mGroups.add(group);
                    }

                    // Must run after `mGroups` is filled, because it sorts those groups and builds
                    // the scroll index from them.
                    sortData();
                    notifyDataSetChanged();
                }});
        }

        @Override
        public void skipRequest(ModelLoader loader) {
        }
    }

    public ModelContact getActiveModel() {
        return mActiveModel;
    }

    public void setActiveModel(ModelContact modelContact) {
        mActiveModel = modelContact;
        notifyDataSetChanged();
    }

    public int getActivePosition() {
        // Returns 0 when no contact is active.
        if (mActiveModel != null)
            return getModelPosition(mActiveModel);
        return 0;
    }

    public int getModelPosition(ModelContact modelContact) {
        return getPositionByCookie(1, modelContact);
    }

    @Override
    protected View createItemView() {
        ContactListItem item = (ContactListItem) mLayoutInflater.inflate(
                R.layout.list_item_contact, null);

        // The item's scale is the base font size relative to 16.
        item.init(ITEM_FONT_SIZE /  16.0f);

        return item;
    }

    @Override
    protected void configureItemView(View view, GroupedListItem item,
                                     int position) {
        ModelContact model = (ModelContact)item.mCookie;
        ContactListItem clItem = (ContactListItem) view;
        clItem.setContact(model, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
        clItem.setItem(item);

        // In multiselect the parent's selection decides the mark; otherwise contacts are matched
        // by id, so a reloaded instance of the active contact is still marked.
        if (mParent.isMultiselect())
            clItem.setMarked(mParent.isMultiselected(model));
        else
            clItem.setMarked(mActiveModel != null &&
                             mActiveModel.mId == model.mId);
    }

    private void arrangeModelsByGroups(ArrayList<GroupedListGroup> groups,
                    ArrayList<BaseModel> models) {

        // Modes 0 and 3 share this case. Mode 0 fills the single untitled group, while mode 3 puts
        // each contact into a bucket through `addToGroup` and leaves the shared group empty, so it
        // is never added.
        switch (mGroupMode) {
        case 0: // no grouping
        case 3: // group by last contact

            GroupedListGroup group = new GroupedListGroup(this, null, null, false, false, null, null);

            for (BaseModel model : models) {
                ModelContact contact = (ModelContact) model;

                switch (mGroupMode) {
                case 0: // no grouping
                    group.add(new GroupedListItem(0, null, contact));

                    break;

                case 3:
                    int jd = UtilsDate.getJulianDay(contact.mLastContact);
                    // `gid` is the number of days since the last contact. Example: today 100 and
                    // last contact 95 give 5, which is last week; 7–29 is last month, 30 or more
                    // is old, and 0 or less, which includes future dates, is today.
                    int gid = mJdToday - jd;
                    if (gid <= 0)
                        addToGroup(groups, contact, R.string.label_contact_contacted_today, LAST_CONTACT_GROUP_TODAY);
                    else if (gid == 1)
                        addToGroup(groups, contact, R.string.label_contact_contacted_yesterday, LAST_CONTACT_GROUP_YESTERDAY);
                    else if (gid < 7)
                        addToGroup(groups, contact, R.string.label_contact_contacted_last_week, LAST_CONTACT_GROUP_LAST_WEEK);
                    else if (gid < 30)
                        addToGroup(groups, contact, R.string.label_contact_contacted_last_month, LAST_CONTACT_GROUP_LAST_MONTH);
                    else
                        addToGroup(groups, contact, R.string.label_contact_contacted_old, LAST_CONTACT_GROUP_OLD);
                }
            }

            if (!group.isEmpty())
                groups.add(group);
            break;
        case 1: // by company
        case 2: // by group

            // `idIndex` finds a loaded model by id, and `ids` keeps the contacts not yet placed in
            // any named group.
            HashMap<Long, BaseModel> idIndex = new HashMap<Long, BaseModel>();
            HashSet<Long> ids = new HashSet<Long>();
            for (BaseModel m : models) {
                idIndex.put(m.mId, m);
                ids.add(m.mId);
            }


            Log.d("models", "" + models.size());

            // The index maps each company or group name to contact ids. A contact may sit in
            // several groups, and ids that were not loaded, such as those filtered out, are
            // skipped by the `containsKey` check.
            HashMap<String, ArrayList<Long>> index = mGroupMode == 1 ?
                ModelContact.getOrgIndex(mParent, null) :
                ModelContact.getGroupIndex(mParent, null);
            for (String name : index.keySet()) {
                // The name is also used as the cookie, so `sortGroups` treats this as a named
                // group.
                GroupedListGroup g = new GroupedListGroup(this, name, name, false, true, null, null);
                ArrayList<Long> gIds = index.get(name);
                for (Long id : gIds) {
                    if (ids.contains(id))
                        ids.remove(id);
                    if (idIndex.containsKey(id))
                        g.add(new GroupedListItem(0, null, idIndex.get(id)));
                }

                // no need to allow empty groups here
                if (!g.isEmpty())
                    groups.add(g);
            }
            // Loaded contacts found in no named group go into a "none" group with a null cookie,
            // which `sortGroups` places last.
            if (!ids.isEmpty()) {
                GroupedListGroup g1 = new GroupedListGroup(this, mParent.getString(R.string.label_none), null, false, true, null, null);
                for (Long id : ids) {
                    if (idIndex.containsKey(id))
                        g1.add(new GroupedListItem(0, null, idIndex.get(id)));
                }
                if (!g1.isEmpty())
                    groups.add(g1);
            }
            break;

        }

    }

    /**
     * Looks up an existing group by cookie equality and creates one only in mode 3, titled from
     * the string resource id. In any other mode a contact without a matching group is dropped, and
     * each group in the list must have a non-null cookie for the lookup.
     */
    private void addToGroup(ArrayList<GroupedListGroup> groups,
                            ModelContact contact,
                            Object title, Object cookie) {

        GroupedListGroup g = null;
        for (GroupedListGroup g1 : groups)
            if (g1.mCookie.equals(cookie)) {
                g = g1;
                break;
            }

        if (g == null) {
            if (mGroupMode == 3)
                g = new GroupedListGroup(this, mParent.getString((Integer) title), cookie, false, true, null, null);

            if (g != null)
                groups.add(g);
        }

        if (g != null)
            g.add(new GroupedListItem(0, null, contact));
    }

    /**
     * Modes 1 and 2 order groups by title, with the group that has no cookie last; mode 3 orders
     * them by bucket number; mode 0 leaves the order as it is.
     */
    private void sortGroups(ArrayList<GroupedListGroup> groups) {

        Comparator<GroupedListGroup> comp = null;

        switch (mGroupMode) {
        case 1:
        case 2:
            comp = new Comparator<GroupedListGroup>() {
                @Override
                public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
                    if (lhs.mCookie != null && rhs.mCookie != null) {
                        // `String.compareTo` is case-sensitive, so titles starting with upper-case
                        // letters come before lower-case ones.
                        return lhs.getTitle().compareTo(rhs.getTitle());
                    }

                    // Group without a cookie is always last
                    return (lhs.mCookie == null && rhs.mCookie == null) ? 0 :
                            (lhs.mCookie == null ? 1 : -1);
                }
            };
            break;
        case 3:
            comp = new Comparator<GroupedListGroup>() {
                @Override
                public int compare(GroupedListGroup lhs, GroupedListGroup rhs) {
                    return ((Integer) lhs.mCookie).compareTo((Integer) rhs.mCookie);
                }
            };
            break;
        }

        if (comp != null)
            Collections.sort(groups, comp);

    }

    @Override
    public long getSupportedEventTypes() {
        // the two event types handled in handleEvent: DATA_CHANGED reloads the data and
        // REFRESH_DISPLAY only redraws.
        return CalendarController.EventType.DATA_CHANGED | CalendarController.EventType.REFRESH_DISPLAY;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // `DATA_CHANGED` reloads and regroups everything, while `REFRESH_DISPLAY` only rebinds the
        // rows that already exist.
        if (event.eventType == CalendarController.EventType.DATA_CHANGED)
            reloadData();
        else if (event.eventType == CalendarController.EventType.REFRESH_DISPLAY)
            notifyDataSetChanged();
    }

    @Override
    protected int getEmptyGroupLabel(GroupedListGroup group) {
        // Every group gets the same empty label, whatever group it is.
        return R.string.label_no_contacts;
    }
}
