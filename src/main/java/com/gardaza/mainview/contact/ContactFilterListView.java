/*
 * Shows the contact filter list backed by a shared ContactFilterListAdapter and turns taps into
 * filter choices. setSharedAdapter links the adapter to this view and, if a filter is already
 * active, scrolls it into view after layout. A tap forwards the row's ContactFilter to the
 * OnSelectionListener. A long press opens a popup to create a contact for that filter or, for a
 * group, delete it, and the deletion reloads the adapter. BoxLines is resized on each size change
 * and drawn after the rows.
 */
package com.gardaza.mainview.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.PopupEngine;
import com.gardaza.data.model.ModelContact;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

// List of contact filters; draws box lines over its content
public class ContactFilterListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Receives the ContactFilter of a tapped row; this view does not itself change the adapter's
	 * active filter.
	 */
	public interface OnSelectionListener
	{
		void onFilterSelected(ModelContact.ContactFilter filter);
	}

	ContactFilterListAdapter				mAdapter;
	MainViewContact							mParent;
	BoxLines								mBoxLines;
	public BoxLines getBoxLines() { return mBoxLines; }
	OnSelectionListener						mSelectionListener;

	public
	ContactFilterListView(MainViewContact parent, OnSelectionListener selectionListener)
	{
		super(parent.getContext());
		mParent = parent;
		mSelectionListener = selectionListener;

		mBoxLines = new BoxLines(parent.getContext());

		Context ctx = getContext();
		ThemePrefs themePrefs = ThemePrefs.getInstance(ctx);

		setCacheColorHint(0);
		// Single choice mode plus the theme's button background as selector highlight the pressed
		// row; dividers and fading edges are removed.
		setChoiceMode(CHOICE_MODE_SINGLE);
		setDivider(null);
		setDividerHeight(0);
		setOnItemClickListener(this);
		setOnItemLongClickListener(this);
		setBackgroundColor(themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN));
		setFadingEdgeLength(0);
		setSelector(themePrefs.getButtonBg());
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void
	setSharedAdapter(ContactFilterListAdapter adapter)
	{
		mAdapter = adapter;
		// The adapter keeps this view so its own reload can scroll to the active row.
		mAdapter.setListView(this);

		if (mAdapter.getActiveFilter() != null)
		{
			final int pos = mAdapter.getActivePosition();
			// Posted because visible positions are valid only after layout; it uses the same range
			// test as the adapter to decide whether to scroll.
			post(new Runnable()
			{
				@Override
				public void
				run()
				{
					if (getFirstVisiblePosition() > pos || getLastVisiblePosition() <= pos)
						setSelection(pos);
				}
			});
		}
	}
	@Override 
	public void 
	setAdapter(ListAdapter adapter) 
	{ 
		// Records the first visible row and its pixel offset before the swap and restores both
		// afterwards, so replacing the adapter keeps the scroll position; with no children the
		// offset is 0.
		int pos = getFirstVisiblePosition();
		View first = getChildAt(0);
		int top = (first != null) ? first.getTop() : 0;
		super.setAdapter(adapter);
		setSelectionFromTop(pos, top);
	}

	@Override
	protected void
	onSizeChanged(int w, int h, int oldW, int oldH)
	{
		super.onSizeChanged(w, h, oldW, oldH);
		// BoxLines must be resized before the next dispatchDraw uses it.
		mBoxLines.init(w, h);
	}

	@Override
	protected void 
	dispatchDraw(Canvas canvas) 
	{ 
		// Drawing after super puts the box lines on top of the rows.
		super.dispatchDraw(canvas);
		mBoxLines.draw(canvas);
	}

	@Override
	public void 
	onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Rows whose cookie is not a ContactFilter are ignored, and nothing is sent when no
		// listener is set.
		Object object = mAdapter.getItem(position);
		if (object instanceof GroupedListAdapter.GroupedListItem)
		{
			Object filterCookie = ((GroupedListAdapter.GroupedListItem)object).mCookie;
			if (filterCookie instanceof ModelContact.ContactFilter && mSelectionListener != null)
				mSelectionListener.onFilterSelected((ModelContact.ContactFilter)filterCookie);
		}
	}

	@Override
	public boolean 
	onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		final Object object = mAdapter.getItem(position);
		// Returning false leaves the long press unconsumed.
		if (!(object instanceof GroupedListAdapter.GroupedListItem))
			return false;

		Object filterCookie = ((GroupedListAdapter.GroupedListItem)object).mCookie;
		if (!(filterCookie instanceof ModelContact.ContactFilter))
			return false;

		// The view must implement ItemViewInterface because the popup is placed at its last touch
		// coordinates.
		if (!(view instanceof GroupedListAdapter.ItemViewInterface))
			return false;

		final ModelContact.ContactFilter filter = (ModelContact.ContactFilter)filterCookie;

		ArrayList<CharSequence> menuItems = new ArrayList<CharSequence>();
		ArrayList<Integer> menuActions = new ArrayList<Integer>();
		Point origin = ((GroupedListAdapter.ItemViewInterface)view).getLastCoordinates();
		Utils.translateCoordinates(origin, view, mParent.mParent.getPopupWrapper());

		Context ctx = getContext();
		menuItems.add(ctx.getString(R.string.menu_new_contact));
		menuActions.add(MenuCommand.NEW_CONTACT);

		String itemTitle = ((GroupedListAdapter.GroupedListItem)object).mTitle.toString().trim();

		// Delete is offered only for group items; the popup's title is the trimmed row title.
		if (filter.getType() == 2)
		{
			menuItems.add(ctx.getString(R.string.menu_delete));
			menuActions.add(MenuCommand.DELETE_GROUP);
		}

		PopupEngine.showPopupMenu(mParent.mParent.getPopupWrapper(), itemTitle, Utils.toArrayCS(menuItems), Utils.toArrayInt(menuActions), origin, PopupEngine.MenuDirection.UP_LEFT, 
			new PopupEngine.BasicMenuListener()
			{
				@Override
				public void 
				itemSelected(int itemId)
				{
					// r reloads the adapter and is passed to deleteGroup together with
					// filter.getDetails(), which holds every group id merged under this title.
					Runnable r = new Runnable()
					{
						@Override
						public void
						run()
						{
							mAdapter.reloadData();
						}
					};

					if (itemId == MenuCommand.NEW_CONTACT)
						ActionContact.newContact(mParent.mParent, filter);
					else if (filter.getType() == 2)
					{
						switch (itemId)
						{
							case MenuCommand.NEW_GROUP:
								Utils.showNotImplemented(mParent.getContext());
								break;

							case MenuCommand.DELETE_GROUP:
								ActionContact.deleteGroup(mParent.getContext(), filter.getDetails(), r);
								break;
						}
					}
				}
			});
		return true;
	}
	
	public static class
	MenuCommand
	{
		/**
		 * Popup action ids compared against the chosen id in itemSelected.
		 */
		public static final int				NEW_CONTACT			= 8004;
		public static final int				NEW_GROUP			= 7004;
		public static final int				DELETE_GROUP		= 7005;
	}

}
