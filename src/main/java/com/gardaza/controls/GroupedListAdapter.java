/*
 * Presents titled, collapsible groups of items as one flat ListView adapter: a group adds a header
 * row when it has a title, then its items when expanded, or one label row when it is empty and a
 * label resource is supplied. getCount, getItem, getGroup and getPositionByCookie each walk
 * mGroups from the start with that same counting rule, so they must stay in step. Collapse state
 * lives on each group and is copied into a per-adapter cache keyed by title hash and, when given,
 * into TreeGroupPrefs. Touches on header and default item rows go through one shared
 * GestureDetector, which routes taps to the menu hooks, to collapse toggling or to onItemTap.
 * triggerCollapse slides the rows below a header before posting notifyDataSetChanged, and
 * subclasses supply menus, tap handling, empty-group labels and custom row types by overriding the
 * protected hooks.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.mainview.listitems.BaseItemView;
import com.gardaza.mainview.listitems.HeaderListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.prefs.TreeGroupPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Callers fill mGroups, attach a ListView with setListView and call notifyDataSetChanged after
 * changing groups; the empty methods further down are the points subclasses override.
 */
public class GroupedListAdapter extends BaseAdapter implements OnTouchListener
{
	public static final int ITEM_FONT_SIZE_DEFAULT = 16;
	public static final int HEADER_FONT_SIZE_DEFAULT = 18;
	/**
	 * A group is itself the list of its items, so items are added, removed and moved with the
	 * ArrayList methods directly; the title, cookie and flags describe its header row.
	 */
	public static class GroupedListGroup extends ArrayList<GroupedListItem>
	{
		/**
		 * A null title gives the group no header row and keeps its state out of mCollapsedCache.
		 */
		public String mTitle;
		private boolean mCollapsed;
		boolean mHasMenu;
		boolean mCollapsible;
		GroupedListAdapter mParent;
		public Object mCookie;
		TreeGroupPrefs mPrefs;
		String mCollapsedSetting;
		public int mTag;		
		public int getTag()
		{
			return mTag;
		}
		public void setTag(int _tag)
		{
			mTag = _tag;
		}

		public String getTitle()
		{
			return mTitle;
		}

		public boolean hasMenu()
		{
			return mHasMenu;
		}
		
		/**
		 * The initial state is chosen in steps: a group that is not collapsible starts expanded;
		 * otherwise the "appGroupsDefault" preference equal to 1 starts it collapsed; then a
		 * stored TreeGroupPrefs value, or failing that the cached value for this title, overrides
		 * that default. parent is read in the first step only when the group is collapsible.
		 * Example: a collapsible titled group with no prefs, appGroupsDefault 1 and no cache entry
		 * starts collapsed.
		 */
		public GroupedListGroup(GroupedListAdapter parent, String title, Object cookie, boolean hasMenu, boolean collapsible, TreeGroupPrefs prefs, String collapsedSetting)
		{
			mTitle = title;
			mHasMenu = hasMenu;
			mCollapsible = collapsible;
			mCookie = cookie;
			mParent = parent;
			mPrefs = prefs;
			mCollapsedSetting = collapsedSetting;
			
			mCollapsed = mCollapsible 
					&& (Prefs.getInstance(parent.mCtx).getInt("appGroupsDefault") == 1);
			
			if (mCollapsible && mPrefs != null && mCollapsedSetting != null)
				mCollapsed = mPrefs.getBoolean(mCollapsedSetting);
			else if (title != null && collapsible && parent != null)
				mCollapsed = mParent.mCollapsedCache.get(title.hashCode(), mCollapsed);
		}
					
		public boolean isCollapsible()
		{
			return mCollapsible;
		}
		
		public boolean isCollapsed()
		{
			return mCollapsed;
		}
		
		/**
		 * Stores the state in both the title cache and the preference, so a group rebuilt later
		 * with the same title or setting starts the same way. It does not refresh the list, so
		 * callers notify the adapter themselves, as expandAll and triggerCollapse do.
		 */
		public void setCollapsed(boolean collapsed)
		{
			mCollapsed = collapsed;
			if (mTitle != null)
				mParent.mCollapsedCache.put(mTitle.hashCode(), collapsed);
			if (mPrefs != null && mCollapsedSetting != null)
				mPrefs.setBoolean(mCollapsedSetting, mCollapsed);
		}
		
		/**
		 * destPosition is an index in the list before removal, and the item lands just before the
		 * item that was there. Example: [a,b,c,d] with move(0,3) removes a to give [b,c,d], then
		 * inserts at 2, giving [b,c,a,d].
		 */
		public void move(int srcPosition, int destPosition)
		{
			if (srcPosition == destPosition)
				return;
			GroupedListItem item = get(srcPosition);
			remove(srcPosition);
			if (destPosition <= srcPosition)
				add(destPosition, item);
			else
				add(destPosition - 1, item);
		}
	}
	
	/**
	 * Lets a subclass draw selected items with its own row type: the first initializer in
	 * mCustomFields whose isTypeOf accepts the item creates and binds the view, and its index i
	 * gives view type _TYPES + i.
	 */
	public interface CustomFieldInitializer
	{
		boolean isTypeOf(GroupedListItem item);
		View createView();
		void configureView(View existingView, GroupedListItem item, int position);
	}
	
	/**
	 * A plain row: an icon resource id where 0 means none, a title, and an opaque cookie matched
	 * by getPositionByCookie. A non-null mDrawable takes precedence over mIcon when ItemView binds
	 * it, and an mIconColor of 0 leaves the icon untinted.
	 */
	public static class GroupedListItem
	{
		public CharSequence mTitle;
		public int mIcon;
		public Object mCookie;
		public Drawable mDrawable;
		public int mIconColor;
		public int mIndentLevel;
		
		/**
		 * Returns this so the call can be chained onto the constructor.
		 */
		public GroupedListItem setIndentLevel(int level)
		{
			mIndentLevel = level;
			return this;
		}
		
		public GroupedListItem(int icon, CharSequence title, Object cookie)
		{
			this(icon, title, 0, cookie);
		}
		
		public GroupedListItem(int icon, CharSequence title, int iconColor, Object cookie)
		{
			mIcon = icon;
			mTitle = title;
			mCookie = cookie;
			mIconColor = iconColor;	
			mIndentLevel = 0;
			mDrawable = null;
		}
	}
	/**
	 * Redeclares every field, so these shadow the inherited ones; the constructor passes the
	 * values to super and also sets its own copies, and code holding a GroupedListItem reference,
	 * such as ItemView.setItem, reads the inherited copies. ItemView makes rows of this type
	 * clickable.
	 */
	public static class GroupedListItemHeader extends GroupedListItem
	{
		public CharSequence mTitle;
		public int mIcon;
		public Object mCookie;
		public Drawable mDrawable;
		public int mIconColor;
		public int mIndentLevel;
		
		@Override
		public GroupedListItemHeader setIndentLevel(int level)
		{
			mIndentLevel = level;
			return this;
		}
		
		public GroupedListItemHeader(int icon, CharSequence title, Object cookie)
		{
			this(icon, title, 0, cookie);
		}
		
		public GroupedListItemHeader(int icon, CharSequence title, int iconColor, Object cookie)
		{
			super(icon,title,iconColor,cookie);
			mIcon = icon;
			mTitle = title;
			mCookie = cookie;
			mIconColor = iconColor;	
			mIndentLevel = 0;
			mDrawable = null;
		}
	}
	
	/**
	 * Non-static inner class, so instances are created through an adapter instance, as adapter.new
	 * DividerClass(...). Outside MainActivity, ItemView draws it on a light gray background with
	 * its overflow button hidden.
	 */
	public class DividerClass extends GroupedListItem
	{
		public DividerClass(int icon, CharSequence title, Object cookie)
		{
			super(icon,title,cookie);
		}
		
		public DividerClass(int icon, CharSequence title, int iconColor, Object cookie)
		{
			super(icon,title,iconColor,cookie);
		}
		
	}
	/**
	 * Also an inner class; ItemView draws it on red with its icon shown in the menu button.
	 */
	public class AddSyncItem extends GroupedListItem
	{
		public AddSyncItem(int icon, CharSequence title, Object cookie)
		{
			super(icon,title,cookie);
		}
		
		public AddSyncItem(int icon, CharSequence title, int iconColor, Object cookie)
		{
			super(icon,title,iconColor,cookie);
		}
	}
	protected static final int SPACE = 4;

	/**
	 * Built-in view types; custom row types start at _TYPES, so getViewTypeCount grows with
	 * mCustomFields.
	 */
	protected static final int TYPE_HEADER = 0;
	protected static final int TYPE_ITEM = TYPE_HEADER + 1;
	protected static final int TYPE_EMPTY_GROUP = TYPE_ITEM + 1;
	protected static final int _TYPES = TYPE_EMPTY_GROUP + 1;
	
	public Context mCtx;
	public ArrayList<GroupedListGroup> mGroups;
	public LayoutInflater mLayoutInflater;
	public Drawable mCollapseDrawable, mExpandDrawable, mMenuDrawable;
	/**
	 * Sizes in sp after the setting named by mFontSizeSettings is applied to the 18 and 16
	 * defaults; both also scale the icons.
	 */
	public final float HEADER_FONT_SIZE, ITEM_FONT_SIZE;
	protected CustomFieldInitializer[] mCustomFields;
	/**
	 * Maps a group title's hashCode to its collapsed flag, so collapse state outlives rebuilt
	 * group objects for as long as this adapter lives.
	 */
	SparseBooleanArray mCollapsedCache;
	public ThemePrefs mTheme;
	/**
	 * One listener and one detector serve every row; onTouch points the listener at the touched
	 * view before each event.
	 */
	ItemGestureListener mGestureListener;
	GestureDetector mGestureDetector;
	Prefs mPrefs;
	/**
	 * Created on the thread that builds the adapter, so uiNotifyDataSetChanged posts to that
	 * thread's looper.
	 */
	Handler mHandler;
	String mFontSizeSettings;
	
	public ListView mListView;
	
	/**
	 * The constructor only stores the ListView; this call also sets the adapter on it. It turns
	 * off the scrolling and animation drawing caches and sets a transparent cache colour hint, so
	 * rows with their own backgrounds are drawn as themselves while scrolling.
	 */
	public void setListView(ListView listView)
	{
		mListView = listView;
		if (mListView != null)
		{
			mListView.setAdapter(this);
			mListView.setScrollingCacheEnabled(false);
			mListView.setAnimationCacheEnabled(false);
			mListView.setCacheColorHint(0);
		}
	}
	
	public GroupedListAdapter(Context ctx, ListView listView, String fontSizeSettings)
	{
		super();
		mListView = listView;
		// mCtx keeps the application context, while the inflater, theme and prefs come from the
		// context passed in.
		mCtx = ctx.getApplicationContext();
		mHandler = new Handler();
		mTheme = ThemePrefs.getInstance(ctx);
		mCollapsedCache = new SparseBooleanArray();
		mLayoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGestureListener = new ItemGestureListener();
		mGestureDetector = new GestureDetector(mCtx, mGestureListener);
		mPrefs = Prefs.getInstance(ctx);
		mFontSizeSettings = fontSizeSettings;
		HEADER_FONT_SIZE = mPrefs.applySize(mFontSizeSettings, HEADER_FONT_SIZE_DEFAULT);
		ITEM_FONT_SIZE = mPrefs.applySize(mFontSizeSettings, ITEM_FONT_SIZE_DEFAULT); 
		mGroups = new ArrayList<GroupedListAdapter.GroupedListGroup>();
		
		// Icons shrink only when the item font is below 16 sp: 12 sp gives a scale of 0.75, while
		// 16 sp or more gives 1.0. All three are tinted with the theme's icon colour.
		float s = ITEM_FONT_SIZE < 16.0f ? (ITEM_FONT_SIZE / 16.0f) : 1.0f;
		mMenuDrawable = new ItemIconDrawable(ctx, s).setIcon(R.drawable.btn_menu_item).setMargin(0);
		mMenuDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		mExpandDrawable = new ItemIconDrawable(ctx, s).setIcon(R.drawable.btn_tree_expand);
		mExpandDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
		mCollapseDrawable = new ItemIconDrawable(ctx, s).setIcon(R.drawable.btn_tree_collapse);
		mCollapseDrawable.setColorFilter(mTheme.getColor(ThemePrefs.COLOR_ICONS), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Sets every group, untitled and non-collapsible ones included, to the same state, which
	 * setCollapsed also stores in the cache and prefs, then refreshes at once without the
	 * animation triggerCollapse uses.
	 */
	public void expandAll(boolean expand)
	{
		Iterator<GroupedListGroup> e = mGroups.iterator();
		while (e.hasNext())
		{
			GroupedListGroup e2 = e.next();
			e2.setCollapsed(!expand);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Rule shared by all position lookups: one header row per titled group, then, only if the
	 * group is expanded, one row per item, or one label row when it is empty and
	 * getEmptyGroupLabel is nonzero. Example: A titled and expanded with 2 items, B titled and
	 * collapsed with 3 items, and C titled, expanded, empty and labelled give 3 + 1 + 2 = 6 rows.
	 */
	@Override
	public int getCount()
	{
		int c = 0;
		Iterator<GroupedListGroup> e = mGroups.iterator();
		while (e.hasNext())
		{
			GroupedListGroup e2 = e.next();
			if (e2.mTitle != null)
				++c;
			if (!e2.isCollapsed())
			{				
				c += e2.size();
				if (e2.size() == 0)
				{
					int label = getEmptyGroupLabel(e2);
					if (label != 0)
						++c;
				}
			}
		}
		return c;
	}
	
	/**
	 * Returns every item of every group in order, collapsed groups included, without header or
	 * label rows; the list is new, so changing it does not change the groups.
	 */
	public ArrayList<GroupedListItem> getAllItems()
	{
		ArrayList<GroupedListItem> al = new ArrayList<GroupedListItem>();
		Iterator<GroupedListGroup> e = mGroups.iterator();
		while (e.hasNext())
		{
			al.addAll(e.next());
		}
		
		return al;
	}
	
	/**
	 * Finds the position of a group header (level 0) or an item (level 1) whose cookie equals the
	 * given one, counting rows as getCount does; items of collapsed groups are skipped and cannot
	 * be found. It returns 0 when nothing matches, which is also the first row's position. The
	 * cookie is the receiver of equals, so it must not be null.
	 */
	public int getPositionByCookie(int level, Object cookie)
	{
		int pos = 0;
		Iterator<GroupedListGroup> i = mGroups.iterator();
		while (i.hasNext())
		{
			GroupedListGroup e = i.next();
			if (e.mTitle != null)
			{
				if (level == 0 && cookie.equals(e.mCookie))
					return pos;
				++pos;
			}
			if (!e.isCollapsed())
			{
				int n = e.size();
				if (level == 1)
				{
					Iterator<GroupedListItem> i2 = e.iterator();
					while (i2.hasNext())
					{
						if (cookie.equals(i2.next().mCookie))
							return pos;
						++pos;
					}	
				}
				else
				{
					pos += n;
				}
				// The label row is counted so positions in later groups stay in step with getItem.
				if (getEmptyGroupLabel(e) != 0)
				{
					if (e.size() == 0)
						++pos;
				}
			}
		}
		return 0;
	}

	// TODO: add some smarts to speed this up!
	@Override
	public Object getItem(int position)
	{
		// Returns the group for a header row, the GroupedListItem for an item row, the label
		// resource id as an Integer for a label row, and null for a negative or past-the-end
		// position. With the groups from getCount, position 1 is A's first item, 3 is B's header,
		// 4 is C's header and 5 is C's label. Each call walks the groups from the start.
		if (position >= 0)
		{
			int pos = 0;
			Iterator<GroupedListGroup> i = mGroups.iterator();
			while (i.hasNext())
			{
				GroupedListGroup e = i.next();
				if (e.mTitle != null)
				{
					if (pos == position)
						return e;
					++pos;
				}
				if (!e.isCollapsed())
				{
					int n = e.size();
					// pos never passes position at this point, so the difference is non-negative
					// and indexes this group's items while it is below n.
					if ((position - pos) < n)
						return e.get(position - pos);
					pos += n;
					Integer label = Integer.valueOf(getEmptyGroupLabel(e));
					if (label != 0)
					{
						if (e.size() == 0)
						{
							if (pos == position)
								return label;
							++pos;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same walk as getItem, but returns the group owning the row, so header, item and label rows
	 * all map to their group; getView uses it to bind label rows.
	 */
	public GroupedListGroup getGroup(int position)
	{
		if (position >= 0)
		{
			int pos = 0;
			Iterator<GroupedListGroup> i = mGroups.iterator();
			while (i.hasNext())
			{
				GroupedListGroup e = i.next();
				if (e.mTitle != null)
				{
					if (pos == position)
						return e;
					++pos;
				}
				if (!e.isCollapsed())
				{
					int n = e.size();
					if ((position - pos) < n)
						return e;
					pos += n;
					if (getEmptyGroupLabel(e) != 0)
					{
						if (e.size() == 0)
						{
							if (pos == position)
								return e;
							++pos;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Positions double as ids, so an id follows the row position rather than the item when groups
	 * change.
	 */
	@Override
	public long getItemId(int position)
	{
		return (long)position;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return (mCustomFields == null ? _TYPES : _TYPES + mCustomFields.length);
	}
	
	/**
	 * Items claimed by a custom initializer get _TYPES plus its index, checked in array order; a
	 * null object, such as a position past the end, falls back to 0.
	 */
	@Override
	public int getItemViewType(int position)
	{
		Object o = getItem(position);
		if (o instanceof GroupedListGroup)
			return TYPE_HEADER;
		else if (o instanceof GroupedListItem)
		{
			if (mCustomFields != null)
			{
				for (int i = 0; i < mCustomFields.length; ++i)
				{
					if (mCustomFields[i].isTypeOf((GroupedListItem) o))
						return _TYPES + i;
				}
			}
			return TYPE_ITEM;
		}
		else if (o instanceof Integer)
		{
			return TYPE_EMPTY_GROUP;
		}
		return 0;
	}
	//method to be override
	protected int getEmptyGroupLabel(GroupedListGroup group)
	{
		// Subclasses return a string resource id to show under an empty expanded group;
		// EmptyGroupView passes it to setText, and 0 means no label row, which leaves every
		// position count in this class unchanged.
		return 0;
	}
	
	/**
	 * Header and label rows are disabled, so the ListView does not treat them as clickable items;
	 * headers react only through the touch listener set in getViewForObject.
	 */
	@Override
	public boolean isEnabled(int position)
	{
		int type = getItemViewType(position);
		return !(type == TYPE_HEADER || type == TYPE_EMPTY_GROUP);
	}
	
	@Override
	public 	View getView(int position, View convertView, ViewGroup parent)
	{
		// The groups are walked twice, once for the row object and once for its owning group.
		return getViewForObject(getItem(position), position, convertView, 
				parent, getGroup(position));
	}
	
	/**
	 * What the gesture code relies on: a row reports its bound item, its last touch point, and
	 * whether a point lies in its menu area.
	 */
	public static interface ItemViewInterface
	{
		public GroupedListItem getItem();
		public void setItem(GroupedListItem gli);
		public Point getLastCoordinates();
		public boolean isInMenuTrigger(int x, int y);
	}
	
	public static interface HeaderViewInterface
	{
		public GroupedListGroup getGroup();
		public void setGroup(GroupedListGroup gli);
		public Point getLastCoordinates();
		public boolean isInMenuTrigger(int x, int y);
		public boolean isInShowTrigger(int x, int y);
	}	
	
	/**
	 * Default row view; mLeft, mRight and mMenu come from BaseItemView. Its context is checked
	 * against MainActivity to decide divider and overflow-button handling.
	 */
	public class ItemView extends BaseItemView implements ItemViewInterface
	{
		public GroupedListItem mItem;
		private Context ctx;
		@Override
		public GroupedListItem getItem()
		{
			return mItem;
		}
		Point mLastCoordinates;
		
		public ItemView(Context context)
		{
			super(context, mListView, true, ITEM_FONT_SIZE, 0, false);
			ctx = context;
			int color = mTheme.getColor(ThemePrefs.COLOR_TEXT);
			mLastCoordinates = new Point(0, 0);
			mLeft.setTextColor(color);
			mRight.setTextColor(color);
		}

		@Override
		public void setItem(GroupedListItem item)
		{
			mItem = item;
			if (item.mDrawable != null)
				mLeft.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
			else if (item.mIcon != 0)
			{
				// The scale is the font size over 16 below 16 sp and 0.8 otherwise: 14 sp gives
				// 0.875, 20 sp gives 0.8.
				float s = ITEM_FONT_SIZE < 16.0f ? (ITEM_FONT_SIZE / 16.0f) : 0.8f;
				ItemIconDrawable ici = new ItemIconDrawable(getContext(), s);
				ici.setIcon(item.mIcon);
				if (item.mIconColor == 0)
					ici.setColorFilter(null);
				else
					ici.setColorFilter(item.mIconColor, PorterDuff.Mode.SRC_IN);
				mLeft.setCompoundDrawablesWithIntrinsicBounds(ici, null, null, null);
			}
			else
				mLeft.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				
			mLeft.setText(item.mTitle);
			// The overflow button is set only when the row's context is not a MainActivity; in
			// MainActivity it is left untouched.
			if(!(ctx instanceof MainActivity)) {
				if (mItem instanceof DividerClass) {
					setBackgroundColor(Color.parseColor("#EEEEEE"));
					mMenu.setVisibility(View.GONE);
				} else {
					mMenu.setVisibility(View.VISIBLE);
					mMenu.setImageResource(R.drawable.ic_overflow);
					mMenu.setColorFilter(Color.GRAY);
				}
			}
			// Header items are clickable and drawn on a fixed gray; every other item uses the
			// theme's COLOR_BG_MAIN.
			boolean shouldShowMenu = mItem instanceof GroupedListItemHeader;
			// Despite its name, the flag only sets clickability and the background; a divider
			// outside MainActivity keeps the light gray set above.
			this.setClickable(shouldShowMenu);
			Log.e("data", "=> "+shouldShowMenu);
			if(shouldShowMenu) {
				setBackgroundColor(Color.parseColor("#DADADA"));
			} else if (!(mItem instanceof DividerClass) || ctx instanceof MainActivity) {
				setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
			}
			// Runs after the background choice above, so AddSyncItem rows end red whichever branch
			// ran, with the item's icon loaded into the menu button and shown.
			if (mItem instanceof AddSyncItem) {
				GardaZaLog.logError("executing", "HERE");
				setBackgroundColor(Color.parseColor("#FF0000"));
				mMenu.setImageDrawable(ContextCompat.getDrawable(ctx, item.mIcon));
				mMenu.setVisibility(View.VISIBLE);
			}
		}

		public void setMarked(boolean b)
		{
			// Marks the current choice with the theme's marked colour; unmarking restores the
			// background setItem chose.
			if (b)
				setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_MARKED));
			else
				setBackgroundColor(mItem instanceof GroupedListItemHeader ? Color.parseColor("#DADADA") : mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
		}

		@Override
		public Point getLastCoordinates()
		{
			return mLastCoordinates;
		}
		
		/**
		 * Records each touch passing through this row in its own coordinates before its children
		 * see it, so getLastCoordinates reflects the latest event.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
			return super.onInterceptTouchEvent(ev);
		}

		/**
		 * Plain items have no menu area, so the gesture listener never opens an item menu from
		 * this view.
		 */
		@Override
		public boolean isInMenuTrigger(int x, int y)
		{
			return false;
		}
	}
	
	/**
	 * Header row view that draws separator lines along its top and bottom edges.
	 */
	public class HeaderView extends BaseItemView implements HeaderViewInterface
	{
		protected GroupedListGroup mGroup;
		@Override
		public GroupedListGroup getGroup()
		{
			return mGroup;
		}
		Point mLastCoordinates;
		protected int mLineStroke;
		protected Paint mLinePaint;
		protected SpannableStringBuilder mTextBuilder;
		
		public HeaderView(Context context)
		{
			super(context, mListView, true, HEADER_FONT_SIZE, 0, false);
			mLeft.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			mRight.setTextColor(mTheme.getColor(ThemePrefs.COLOR_ICONS));
			setBackgroundColor(mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
			mLineStroke = 1;
			mLinePaint = new Paint();
			mLinePaint.setColor(mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
			mLinePaint.setStrokeWidth(mLineStroke);
			mLinePaint.setStyle(Paint.Style.STROKE);
			mTextBuilder = new SpannableStringBuilder();
			mRight.setPadding(0, mPadding / 2, 0, mPadding / 2);
		}

		/**
		 * A title containing a tab splits into a left and a right text, both at 90% of the font
		 * size, with the count on the right; otherwise the whole title goes left at full size and
		 * the right shows only the count or nothing. With "appShowGroupCount" set, "Work\t3 open"
		 * with 5 items shows "Work" and "3 open (5)". tv ends as the view holding the last text,
		 * which carries the menu icon.
		 */
		@Override
		public void setGroup(GroupedListGroup group)
		{
			mGroup = group;
			TextView tv = mLeft;
			if (mGroup.mTitle.contains("\t"))
			{
				String[] halves = mGroup.mTitle.split("\t");
				if (halves.length == 2)
				{
					mLeft.setText(halves[0]);
					if(mPrefs.getBoolean("appShowGroupCount")) {
						mRight.setText(halves[1]+" ("+group.size()+")");
					} else {
						mRight.setText(halves[1]);
					}

					tv = mRight;
					mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
					mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
				}
			}
			else
			{
				mLeft.setText(mGroup.mTitle);
				if(mPrefs.getBoolean("appShowGroupCount")) {
					mRight.setText("("+group.size()+")");
				} else {
					mRight.setText("");
				}
				mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
				mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
			}
			// The right padding is removed when a menu icon will sit at the end of the row.
			mRight.setPadding(mRight.getPaddingLeft(), mRight.getPaddingTop(), mGroup.hasMenu() ? 0 : mPadding, mRight.getPaddingBottom());
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			// A collapsible group gets the expand icon when collapsed, or the collapse icon when
			// expanded, at the left of mLeft, and the menu icon at the right end of tv.
			if (mGroup.isCollapsible())
			{
				mLeft.setCompoundDrawablesWithIntrinsicBounds(mGroup.isCollapsed() 
						? mExpandDrawable : mCollapseDrawable, null, 
						((tv == mLeft && mGroup.hasMenu()) ? mMenuDrawable : null), null);
				if (tv == mRight)
					tv.setCompoundDrawablesWithIntrinsicBounds(null, null, 
							((mGroup.hasMenu()) ? mMenuDrawable : null), null);
			}
			else
			{
				tv.setCompoundDrawablesWithIntrinsicBounds(null, null, 
						((mGroup.hasMenu()) ? mMenuDrawable : null), null);
			}
		}

		/**
		 * Any point counts, so a tap anywhere on a collapsible header that misses the menu square
		 * toggles it.
		 */
		@Override
		public boolean isInShowTrigger(int x, int y)
		{
			if (mGroup.isCollapsible())
				return true;
			return false;
		}

		/**
		 * The menu area is a square at the right end of mLeft's hit rectangle, its side equal to
		 * mLeft's height: a 300 by 48 rectangle starting at x 0 gives x from 252 to 300.
		 */
		@Override
		public boolean isInMenuTrigger(int x, int y)
		{
			if (mGroup.hasMenu())
			{
				Rect r = new Rect();
				mLeft.getHitRect(r);
				r.left = r.right - r.height();
				return r.contains(x, y);
			}
			else
				return false;
		}

		@Override
		public Point getLastCoordinates()
		{
			return mLastCoordinates;
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
			return super.onInterceptTouchEvent(ev);
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// The bottom line sits one stroke above the bottom edge so both lines stay inside the
			// view; the superclass draws afterwards.
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			canvas.drawLine(0f, 0f, w, 0f, mLinePaint);
			canvas.drawLine(0f, h - mLineStroke, w, h - mLineStroke, mLinePaint);
			super.onDraw(canvas);
		}		
	}
	
	/**
	 * Centred, faded label row with 20 scaled units of horizontal padding and half that
	 * vertically.
	 */
	public class EmptyGroupView extends AppCompatTextView
	{
		GroupedListGroup mGroup;
		
		public EmptyGroupView(Context context)
		{
			super(context);
			setGravity(Gravity.CENTER);
			int pad = Utils.scale(context, 20);
			setPadding(pad, pad / 2, pad, pad / 2);
			setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT_FADED));
		}
		
		/**
		 * Keeps the group so triggerCollapse can match this row to it.
		 */
		public void setGroup(GroupedListGroup group)
		{
			mGroup = group;
			setText(getEmptyGroupLabel(group));
		}
		
		public GroupedListGroup getGroup()
		{
			return mGroup;
		}
		
	}	
	
	
	/**
	 * Gesture callbacks act on mV, the row last passed to onTouch.
	 */
	protected class ItemGestureListener extends SimpleOnGestureListener
	{
		View mV;
		
		public void setView(View v)
		{
			mV = v;
		}

		/**
		 * A header tap opens the group menu when it hits the menu square, and otherwise toggles a
		 * collapsible group; an item tap opens the item menu only inside its menu area. onItemTap
		 * runs for every tap afterwards, even when a menu opened or a group toggled.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if (mV instanceof HeaderViewInterface)
			{
				if (((HeaderViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY()))
				{
					mV.playSoundEffect(SoundEffectConstants.CLICK);
					showMenu(mV, ((HeaderViewInterface)mV).getGroup(), (int)e.getX(), (int)e.getY());
				}
				else if (((HeaderViewInterface)mV).isInShowTrigger((int)e.getX(), (int)e.getY()))
				{
					mV.playSoundEffect(SoundEffectConstants.CLICK);
					triggerCollapse(((HeaderViewInterface)mV).getGroup());
				
				}
			}
			else if (mV instanceof ItemViewInterface)		
			{
				if (((ItemViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY()))
				{
					mV.playSoundEffect(SoundEffectConstants.CLICK);
					showMenu(mV, ((ItemViewInterface)mV).getItem(), (int)e.getX(), (int)e.getY());
				}
			}
			onItemTap(mV, e);
			return true;
		}
		
		@Override
		public boolean onDown(MotionEvent e)
		{
			// This will stop it doing anything funny if the user holds still
			// with the finger on the trigger rectangles
			boolean r = super.onDown(e);
			// A true result makes onTouch return true for the down event, so the row keeps
			// receiving the rest of the gesture and the tap can complete; outside the trigger
			// areas onItemDown decides.
			if (mV instanceof HeaderViewInterface)
			{
				if (((HeaderViewInterface)mV).isInShowTrigger((int)e.getX(), (int)e.getY())
						|| ((HeaderViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY()))
					r = true;	
			}
			else if (mV instanceof ItemViewInterface)		
			{
				if (((ItemViewInterface)mV).isInMenuTrigger((int)e.getX(), (int)e.getY()))
					r = true;
			}
			if (r)
				return r;
			return onItemDown(mV, e);
		}
		
				
	}
	
	/**
	 * Empty hooks for subclasses; x and y are in the touched view's coordinates.
	 */
	public void showMenu(View v, GroupedListGroup group, int x, int y)
	{
		// Overrides here
	}

	public void showMenu(View v, GroupedListItem item, int x, int y)
	{
		// Overrides here
	}


	/**
	 * Return true to claim a gesture that starts outside any trigger area; the default false
	 * leaves it to the row's own touch handling.
	 */
	protected boolean onItemDown(View view, MotionEvent event)
	{
		return false;
	}
	
	/**
	 * Called after each single tap on a header or default item row.
	 */
	protected void onItemTap(View view, MotionEvent event)
	{
		
	}

	/**
	 * Any exception, such as a view that is not an ItemViewInterface, is ignored and the view
	 * stays unbound.
	 */
	protected void configureItemView(View v, GroupedListItem item, int pos)
	{
		try
		{
			((ItemViewInterface)v).setItem(item);
		}
		catch (Exception x)
		{
		}
	}
	
	/**
	 * Inflates the header layout without a parent; the scale passed to init is the header size
	 * over 18, so a 21 sp header gives about 1.17.
	 */
	protected View createHeaderView()
	{
		HeaderListItem i = (HeaderListItem) mLayoutInflater.inflate(R.layout.list_item_header, null);
		i.init(HEADER_FONT_SIZE / HEADER_FONT_SIZE_DEFAULT);
		i.setAdapter(this);
		return i;
	}
	
	protected View createItemView()
	{
		// The ListView's context lets ItemView's MainActivity checks see the activity; the
		// application context used otherwise is never a MainActivity.
		return new ItemView(mListView != null ? mListView.getContext() : mCtx);
	}
	
	/**
	 * convertView is reused as given; the ListView supplies one of the same view type, and
	 * triggerCollapse passes its own. Header and default item rows get this adapter as touch
	 * listener, custom rows do not. A pending animation from triggerCollapse is cleared on the
	 * returned view, and any exception yields null.
	 */
	private View getViewForObject(Object obj, int position, View convertView, ViewGroup parent, GroupedListGroup group)
	{
		try {
			View v = null;
			if (obj instanceof GroupedListGroup)
			{
				v = convertView == null ? createHeaderView() : convertView;
				((HeaderViewInterface)v).setGroup((GroupedListGroup)obj);
				v.setOnTouchListener(this);
			}
			else if (obj instanceof GroupedListItem)
			{
				boolean done = false;
				if (mCustomFields != null)
				{
					for (int i = 0; i < mCustomFields.length; ++i)
					{
						CustomFieldInitializer cfi = mCustomFields[i];
						if (cfi.isTypeOf((GroupedListItem)obj))
						{
							v = convertView == null ? cfi.createView() : convertView;
							cfi.configureView(v, (GroupedListItem)obj, position);
							done = true;
							break;
						}
					}
				}
				if (!done)
				{
					v = convertView == null ? createItemView() : convertView;
					configureItemView(v, (GroupedListItem)obj, position);
					v.setOnTouchListener(this);
				}
			}
			else if (obj instanceof Integer)
			{
				v = (convertView == null ? new EmptyGroupView(mCtx) : convertView);
				((EmptyGroupView)v).setGroup(group);
			}
			if (v != null)
				v.clearAnimation();
			return v;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Toggles a group from its header and, when expanding with the header on screen, slides the
	 * rows below it down by the height the new rows will take before refreshing. Only the visible
	 * children of mListView are examined, so mListView must be set.
	 */
	public void triggerCollapse(GroupedListGroup group)
	{
		GardaZaLog.logError("Colapse", "called");
		if (group == null)
			return;
		boolean wasCollapsed = group.isCollapsed();
		ArrayList<View> willAnimateViews = new ArrayList<View>();
		ArrayList<View> thoseViewsAfterTheWillAnimateViews = new ArrayList<View>();
		View headerView = null;
		// Sorts the visible rows into the group's header, the group's own rows, and every other
		// row once the header has been seen, which are the rows that move.
		for (int i = 0; i < mListView.getChildCount(); ++i)
		{
			View v2 = mListView.getChildAt(i);
			if (v2 instanceof HeaderViewInterface && ((HeaderViewInterface)v2).getGroup() == group)
				headerView = v2;
			else if (v2 instanceof ItemViewInterface && group.contains(((ItemViewInterface)v2).getItem()))
				willAnimateViews.add(v2);
			else if (v2 instanceof EmptyGroupView && group == ((EmptyGroupView)v2).getGroup())
				willAnimateViews.add(v2);
			else if (headerView != null)
				thoseViewsAfterTheWillAnimateViews.add(v2);
		}
		
		// The state flips before measuring, so the data change is already in place when the
		// refresh is posted.
		group.setCollapsed(!group.isCollapsed());
		GardaZaLog.logError("wasCollapsed","=>"+wasCollapsed);
		GardaZaLog.logError("group.size()","=>"+group.size());
		Animation lastAnimation = null;
		// Only expansion animates; collapsing, or a header scrolled out of view, refreshes
		// straight away.
		if (headerView != null && wasCollapsed)
		{
			int space = 0;
			View itemView = null;
			Iterator<GroupedListItem> e = group.iterator();
			while (e.hasNext())
			{
				
				GroupedListItem gli = e.next();
				
				// Each item is bound into the same reused view with position -1, measured, and its
				// height added: items of 48, 48 and 56 px give space 152.
				itemView = getViewForObject(gli, -1, itemView, mListView, group);
				if (itemView != null) {
					try {
						
						// Views that are not BaseItemView get wrap-content params and are measured
						// unspecified on both axes; BaseItemView is measured at exactly the list
						// width with unbounded height. A failed measure leaves that item out of
						// the sum.
						if (!(itemView instanceof BaseItemView)) {
							itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							itemView.measure(0,0);
						} else {
							itemView.measure(
								MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
						}

						int yOff = itemView.getMeasuredHeight();
						space += yOff;
					} catch (Exception e2) {}
				
				}
			}
			// An empty expanded group shows its label row, so that row's height becomes the space
			// instead.
			if (group.size() == 0)
			{
				int label = getEmptyGroupLabel(group);
				if (label != 0)
				{
					itemView = getViewForObject(label, -1, null, mListView, group);
					if (itemView != null)
					{
						itemView.measure(
								MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(), MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
						int yOff = itemView.getMeasuredHeight();
						space += yOff;
					}
					
				}
			}
			
			// Each following row gets its own 200 ms slide from 0 to space; all start together, so
			// the listener on the last one stands for them all.
			for (int i = 0; i < thoseViewsAfterTheWillAnimateViews.size(); ++i)
			{
				View v = thoseViewsAfterTheWillAnimateViews.get(i);
				lastAnimation = new TranslateAnimation(
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, 0.0f, 
						Animation.ABSOLUTE, space);
				lastAnimation.setDuration(200L);
				v.startAnimation(lastAnimation);
			}
		}
		GardaZaLog.logError("lastAnimation", "=> "+(lastAnimation == null));
		// If it wasn't set up, Install an animation listener for when it is complete
		if (lastAnimation == null)
		{
			uiNotifyDataSetChanged();
		}
		else
		{
			lastAnimation.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationEnd(Animation animation)
				{
					GardaZaLog.logError("Animation end", "callled");
					uiNotifyDataSetChanged();
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationStart(Animation animation) { }
				
			});
		}
	}
	
	/**
	 * Posting defers notifyDataSetChanged to a later pass of the handler's looper, so the refresh
	 * never runs inside the current touch or animation callback.
	 */
	private void uiNotifyDataSetChanged()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				GroupedListAdapter.this.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Points the shared listener at the touched row before feeding the event, since one detector
	 * serves every row; returning true keeps the event from the row's own onTouchEvent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		mGestureListener.setView(v);
		if (mGestureDetector.onTouchEvent(event))
			return true;
		return false;
	}

    public void delayedRequestPermission(String[] permissions, Runnable onPermit, Runnable onDeny)
    {
    	BaseActivity a = (BaseActivity) mCtx;
    	a.requestPermission(permissions, onPermit, onDeny);
    }
	
}
