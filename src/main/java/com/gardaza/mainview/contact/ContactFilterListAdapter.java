/*
 * Builds and maintains the side list of contact filters: a fixed group with the all-contacts and
 * starred entries, plus optional groups and companies sections read from the contacts provider
 * when their preferences are on. reloadData hands a FilterLoadRequest to the activity's
 * ModelLoader. Its processRequest runs the queries and posts the new group list with
 * runOnUiThread. It then counts matching contacts per entry and posts a second update that
 * installs the badge maps. The item view reads those maps in onDraw to paint a count badge at the
 * row's right edge. getView marks the row whose cookie equals the active filter, and a
 * DATA_CHANGED event from CalendarController triggers the same reload.
 */
package com.gardaza.mainview.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.gardaza.CalendarController;
import com.gardaza.MainActivity;
import com.gardaza.ModelLoader;
import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.drawables.BadgeDrawable;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelContactAccount;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.TreeGroupPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ContactFilterListAdapter extends GroupedListAdapter implements CalendarController.EventHandler
{
	/**
	 * Tags applied to the companies and groups section headers in processRequest; the main group
	 * gets no tag.
	 */
	public static final int						ORGS_GROUP_TAG		= 101;
	public static final int						GROUPS_GROUP_TAG	= 102;

	MainActivity								mParent;
	ModelContact.ContactFilter					mActiveFilter;
	/**
	 * Badges for the fixed filters are keyed by filter type, while the group and company maps are
	 * keyed by the displayed title, matching the single item built per title.
	 */
	SparseArray<Drawable>						mOtherBadges		= new SparseArray<Drawable>();
	HashMap<String, Drawable> 					mGroupBadges		= new HashMap<String, Drawable>();
	HashMap<String, Drawable> 					mOrgBadges			= new HashMap<String, Drawable>();
	/**
	 * Scale passed to each BadgeDrawable, ITEM_FONT_SIZE relative to 16; for example a font size
	 * of 24 gives 1.5.
	 */
	float										mScale;

	public ContactFilterListAdapter(MainActivity parent)
	{
		super(parent, null, "fontContactP");
		mParent = parent;

		// Registration lets handleEvent receive DATA_CHANGED, which reruns reloadData.
		CalendarController.getInstance(parent).registerEventHandler(13, this);

		Utils.scale(parent, ITEM_FONT_SIZE);
		mScale = ITEM_FONT_SIZE / 16f;

		// The first load starts at construction, so the list stays empty until the loader's first
		// UI post arrives.
		reloadData();
	}

	@Override
	public void
	showMenu(View anchor, GroupedListGroup group, int atX, int atY)
	{
		// Only headers whose cookie is a ContactFilter get a menu: the groups header carries
		// ContactFilter(2), the companies header ContactFilter(1), and the main group has no
		// cookie.
		if (!(group.mCookie instanceof ModelContact.ContactFilter))
			return;

		ModelContact.ContactFilter filter = (ModelContact.ContactFilter)group.mCookie;
		ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
		ArrayList<Integer> menuActions = new ArrayList<Integer>();
		Context ctx = mCtx;

		// Only the groups section offers actions; for any other filter menuItems stays empty and
		// the method returns below without a popup.
		if (filter.getType() == 2)
		{
			menuItems.add(ctx.getString(R.string.menu_new_group));
			menuActions.add(6006);

			menuItems.add(ctx.getString(R.string.menu_edit_groups));
			menuActions.add(6007);
		}

		if (menuItems.size() == 0)
			return;

		Point origin = new Point(atX, atY);
		// Converts the touch point from the anchor's coordinates into the popup wrapper's, since
		// the menu is positioned inside that wrapper; mParent receives the chosen action id.
		Utils.translateCoordinates(origin, anchor, mParent.getPopupWrapper());

		PopupEngine.showPopupMenu(mParent.getPopupWrapper(),
				Utils.toArrayCS(menuItems),
				Utils.toArrayInt(menuActions),
				origin, PopupEngine.MenuDirection.UP_LEFT,
				mParent);
	}

	public void
	reloadData()
	{
		// The request object does the reading of prefs and provider data when the loader processes
		// it, not here.
		FilterLoadRequest lr = new FilterLoadRequest();
		mParent.getLoader().loadCustomRequest(lr);
	}

	public ModelContact.ContactFilter
	getActiveFilter()
	{
		return mActiveFilter;
	}

	public void
	setActiveFilter(ModelContact.ContactFilter filter)
	{
		mActiveFilter = filter;
		notifyDataSetChanged();
	}

	public int
	getActivePosition()
	{
		// Falls back to 0, the top row, when no filter is active.
		int position = 0;
		if (mActiveFilter != null)
			position = getFilterPosition(mActiveFilter);
		return position;
	}

	public int
	getFilterPosition(ModelContact.ContactFilter filter)
	{
		return getPositionByCookie(1, filter);
	}

	@Override
	public View
	getView(int position, View convertView, ViewGroup parent)
	{
		View view = super.getView(position, convertView, parent);
		if (view instanceof ItemView)
		{
			ItemView iv = (ItemView)view;
			// Views are recycled, so the mark is recomputed on every bind: the row whose cookie
			// equals the active filter is marked and every other row is cleared.
			boolean active = mActiveFilter != null && mActiveFilter.equals(iv.getItem().mCookie);
			iv.setMarked(active);
		}
		return view;
	}

	@Override
	protected View
	createItemView()
	{
		return new ItemView(mListView.getContext())
		{
			@Override
			protected void
			onDraw(Canvas canvas)
			{
				super.onDraw(canvas);

				// Companies (type 1) and groups (type 2) look up their badge by row title; any
				// other type looks it up by the type itself in mOtherBadges.
				ModelContact.ContactFilter filter = (ModelContact.ContactFilter)getItem().mCookie;
				Drawable badge = null;
				switch (filter.getType())
				{
					case 1:
					{
						String title = getItem().mTitle.toString();
						if (mOrgBadges.containsKey(title))
						{
							badge = mOrgBadges.get(title);
						}
						break;
					}

					case 2:
					{
						String title = getItem().mTitle.toString();
						if (mGroupBadges.containsKey(title))
						{
							badge = mGroupBadges.get(title);
						}
						break;
					}

					default:
					{
						badge = mOtherBadges.get(filter.getType());
					}
				}

				if (badge != null)
				{
					int width = getMeasuredWidth();
					int height = getMeasuredHeight();
					int height2 = badge.getIntrinsicHeight();
					// Right-aligns the badge and centres it vertically; e.g. a 300x48 row with a
					// 40x20 badge gets bounds (260, 14, 300, 34).
					badge.setBounds(width - badge.getIntrinsicWidth(), (height - height2) / 2, width, (height + height2) / 2);
					badge.draw(canvas);
				}
			}
		};
	}

	@Override
	public void
	handleEvent(CalendarController.EventInfo event)
	{
		// Any DATA_CHANGED event rebuilds the whole list and recounts all badges.
		if (event.eventType == CalendarController.EventType.DATA_CHANGED)
			reloadData();
	}

	@Override
	public long
	getSupportedEventTypes()
	{
		return CalendarController.EventType.DATA_CHANGED;
	}

	public class
	FilterLoadRequest implements ModelLoader.LoadRequest
	{
		@Override
		public void
		processRequest(ModelLoader loader)
		{
			Context ctx = mCtx;
			ContentResolver resolver = ctx.getContentResolver();
			Prefs prefs = mParent.getPrefs();
			TreeGroupPrefs treeGroupPrefs = TreeGroupPrefs.getInstance(ctx);
			ThemePrefs themePrefs = ThemePrefs.getInstance(ctx);
			themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN);
			int allContactColor = themePrefs.getColor(ThemePrefs.COLOR_TEXT);

			// The main group has no title or cookie and always holds the two fixed entries.
			final GroupedListGroup mainGroup = new GroupedListGroup(ContactFilterListAdapter.this, null, null, false, false, null, null);
			mainGroup.add(new GroupedListItem(R.drawable.icon_contact, ctx.getString(R.string.label_filter_contact_all), allContactColor, new ModelContact.ContactFilter(3)));
			mainGroup.add(new GroupedListItem(R.drawable.icon_starred, ctx.getString(R.string.label_filter_contact_starred), new ModelContact.ContactFilter(4)));

			final GroupedListGroup groupsGroup;
			// A section is built only when its preference is on; a null section is skipped when
			// groups are assembled and when badges are counted. Its collapsed state lives in
			// TreeGroupPrefs under the given key.
			if (prefs.getBoolean("contactGroupFilter"))
			{
				groupsGroup = new GroupedListGroup(ContactFilterListAdapter.this, ctx.getString(R.string.label_filter_groups), new ModelContact.ContactFilter(2), false, true, treeGroupPrefs, "appContactFilterCollapsedGroups");
			}
			else
			{
				groupsGroup = null;
			}

			if (groupsGroup != null)
			{
				groupsGroup.setTag(GROUPS_GROUP_TAG);

				// Without READ_CONTACTS the groups header is still shown, just with no items and
				// no badges.
				if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.READ_CONTACTS" }))
				{
					Uri uri = ContactsContract.Groups.CONTENT_URI;
					// Deleted groups are excluded, and titles are sorted case-insensitively so the
					// items appear alphabetically.
					String selection = ContactsContract.Groups.DELETED + "=0";
					String[] selectionArgs = null;
					String[] projection = new String[] { ContactsContract.Groups._ID, ContactsContract.Groups.TITLE };
					String sort = ContactsContract.Groups.TITLE + " COLLATE NOCASE";
					Cursor c = resolver.query(uri, projection, selection, selectionArgs, sort);
					if (c != null)
					{
						if (c.moveToFirst())
						{
							do
							{
								String groupTitle = c.getString(1);
								String groupId = c.getString(0);
								// Inside this do-while, continue jumps to the moveToNext()
								// condition, so untitled rows are skipped without ending the loop.
								if (TextUtils.isEmpty(groupTitle))
									continue;

								// Deal with multiple accounts that have the same group title
								boolean found = false;
								// Each row scans the existing items. For example, groups titled
								// "Family" with ids 5 and 9 from two accounts yield one item whose
								// details hold both ids.
								for (GroupedListItem test : groupsGroup)
								{
									if (groupTitle.equals(test.mTitle.toString()))
									{
										((ModelContact.ContactFilter)test.mCookie).getDetails().add(groupId);
										found = true;
									}
								}

								if (!found)
									groupsGroup.add(new GroupedListItem(R.drawable.icon_group, groupTitle, new ModelContact.ContactFilter(2, groupId)));
							}
							while (c.moveToNext());
						}
						c.close();
					}
				}
			}

			final GroupedListGroup orgsGroup;
			if (prefs.getBoolean("contactCompanyFilter"))
			{
				orgsGroup = new GroupedListGroup(ContactFilterListAdapter.this, ctx.getString(R.string.label_filter_companies), new ModelContact.ContactFilter(1), false, true, treeGroupPrefs, "appContactFilterCollapsedOrgs");
			}
			else
			{
				orgsGroup = null;
			}

			if (orgsGroup != null)
			{
				orgsGroup.setTag(ORGS_GROUP_TAG);
				if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.READ_CONTACTS" }))
				{
					String lastOrg = "";
					HashSet<String> seenOrgs = new HashSet<String>();
					Uri uri = ContactsContract.Data.CONTENT_URI;
					// Organization data rows with a non-null company are read one per row, so the
					// same company can arrive many times.
					String selection = ContactsContract.CommonDataKinds.Organization.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Organization.COMPANY + " IS NOT NULL";
					String[] args = new String[] { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
					String[] projection = new String[] { ContactsContract.CommonDataKinds.Organization.COMPANY };
					Cursor c = resolver.query(uri, projection, selection, args, ContactsContract.CommonDataKinds.Organization.COMPANY + " COLLATE NOCASE");
					if (c != null)
					{
						if (c.moveToFirst())
						{
							do
							{
								String org = c.getString(0);
								if (TextUtils.isEmpty(org))
									continue;

								// Skip spellings already added, since the case-insensitive sort may interleave them
								if (org.equals(lastOrg) || !seenOrgs.add(org))
									continue;

								// lastOrg catches an adjacent repeat before the set lookup;
								// together they keep exact spellings unique, so "acme", "Acme",
								// "acme" yields the items "acme" and "Acme".
								lastOrg = org;
								orgsGroup.add(new GroupedListItem(R.drawable.icon_org, org, new ModelContact.ContactFilter(1, org)));
							}
							while (c.moveToNext());
						}
						c.close();
					}
				}
			}

			// The groups are swapped in on the UI thread because mGroups backs the adapter;
			// counting continues afterwards, so rows first appear without their new badges.
			mParent.runOnUiThread(new Runnable()
			{
				@Override
				public void
				run()
				{
					// emptyList is true only when no groups were shown before, and it triggers the
					// one-time scroll below.
					boolean emptyList = mGroups.size() == 0;
					mGroups.clear();
					mGroups.add(mainGroup);

					if (groupsGroup != null)
						mGroups.add(groupsGroup);

					if (orgsGroup != null)
						mGroups.add(orgsGroup);

					notifyDataSetChanged();

					// No list before now, force a scroll to the active filter
					final int pos = getActivePosition();
					if (mListView != null && emptyList)
					{
						// Posted so the check runs after the list lays out the new rows. It
						// scrolls when the active row lies above the first visible row or at or
						// below the last visible one; e.g. with rows 0..7 visible, pos 7 scrolls.
						mListView.post(new Runnable()
						{
							@Override
							public void
							run()
							{
								if (mListView.getFirstVisiblePosition() > pos || mListView.getLastVisiblePosition() <= pos)
									mListView.setSelection(pos);
							}
						});
					}
				}
			});

			// Count the badges after the lists have been handed to the UI
			GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count START");
			// Counts for the two fixed filters are restricted by the account filter from
			// appContactAccountFilter; group and company counts use only their own selection.
			String accountPrefFilter = prefs.getString("appContactAccountFilter");
			String accountFilterSelection = ((new ModelContactAccount.ContactAccountFilter(accountPrefFilter)).toFilterString(mParent));
			int[] filterList = new int [] { 3, 4 };
			for (int filterType: filterList)
			{
				// Wrapped in parentheses so operators inside the filter's own clause cannot bind
				// to the appended account clause.
				String selection = "(" + ModelContact.ContactFilter.getFilterSelection(filterType, null) + ")";
				if (accountFilterSelection != null)
					selection = "(" + selection + ") AND " + accountFilterSelection;

				if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.READ_CONTACTS" }))
				{
					Uri uri = ContactsContract.Contacts.CONTENT_URI;
					String[] projection = new String [] { ContactsContract.Contacts._ID };

					Cursor c = resolver.query(uri, projection, selection, null, null);
					if (c != null)
					{
						int count = c.getCount();
						// A zero count removes any earlier badge for this type, so a filter that
						// becomes empty loses its badge on the next reload.
						if (count != 0)
						{
							Drawable badge = new BadgeDrawable(ctx, String.valueOf(count), mScale, true);
							mOtherBadges.put(filterType, badge);
						}
						else
						{
							mOtherBadges.delete(filterType);
						}
						c.close();
					}
				}
			}
			GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count END");

			// A fresh map is filled here and swapped in whole on the UI thread, so onDraw sees
			// either the previous map or the complete new one.
			final HashMap<String, Drawable> groupBadges = new HashMap<String, Drawable>();
			if (groupsGroup != null)
			{
				GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count groups START");
				// Filled fresh on each recount; titles with zero contacts simply get no entry, so
				// onDraw draws nothing for them.
				for (GroupedListItem item: groupsGroup)
				{
					ModelContact.ContactFilter filter = (ModelContact.ContactFilter)item.mCookie;
					if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.READ_CONTACTS" }))
					{
						Uri uri = ContactsContract.Contacts.CONTENT_URI;
						String[] projection = new String [] { ContactsContract.Contacts._ID };

						// One query per group item, using that item's own selection, so the cost
						// grows with the number of groups.
						Cursor c = resolver.query(uri, projection, filter.getFilterSelection(), null, null);
						if (c != null)
						{
							int count = c.getCount();
							if (count != 0)
							{
								Drawable badge = new BadgeDrawable(ctx, String.valueOf(count), mScale, true);
								groupBadges.put(item.mTitle.toString(), badge);
							}
							c.close();
						}
					}
				}
				GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count groups END");
			}

			final HashMap<String, Drawable> orgBadges = new HashMap<String, Drawable>();
			if (orgsGroup != null)
			{
				GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count orgs START");
				for (GroupedListItem item: orgsGroup)
				{
					ModelContact.ContactFilter filter = (ModelContact.ContactFilter)item.mCookie;
					if (BaseActivity.hasPermission(ctx, new String[] { "android.permission.READ_CONTACTS" }))
					{
						Uri uri = ContactsContract.Contacts.CONTENT_URI;
						String[] projection = new String [] { ContactsContract.Contacts._ID };

						// Same counting for companies, keyed by the company string shown as the
						// title.
						Cursor c = resolver.query(uri, projection, filter.getFilterSelection(), null, null);
						if (c != null)
						{
							int count = c.getCount();
							if (count != 0)
							{
								Drawable badge = new BadgeDrawable(ctx, String.valueOf(count), mScale, true);
								orgBadges.put(item.mTitle.toString(), badge);
							}
							c.close();
						}
					}
				}
				GardaZaLog.logDebug("PIA3", "ContactFilterListAdapater.processRequest() count orgs END");
			}

			mParent.runOnUiThread(new Runnable()
			{
				@Override
				public void
				run()
				{
					// Maps are replaced only for sections that exist; a second
					// notifyDataSetChanged redraws the rows with their badges.
					if (groupsGroup != null)
						mGroupBadges = groupBadges;
					if (orgsGroup != null)
						mOrgBadges = orgBadges;
					notifyDataSetChanged();
				}
			});
		}

		/**
		 * A skipped request leaves the current list and badges unchanged.
		 */
		@Override
		public void
		skipRequest(ModelLoader loader)
		{
			// do nothing
		}
	}
}
