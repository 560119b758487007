/*
 * Renders the header row of a group in a grouped list and sends its taps back to the adapter. init
 * tints buttons and text from the theme and installs click listeners that read mGroup and mAdapter
 * only when tapped, so setAdapter and setGroup must be called before the user taps. setGroup
 * rebinds the row to a group: menu button, optional count badge, left and right title text, and
 * the expand or collapse button that matches the group's state.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.drawables.BadgeDrawable;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;

public class HeaderListItem extends BaseListItem implements GroupedListAdapter.HeaderViewInterface {

	/**
	 * Group now shown; replaced by every setGroup call and read by both click listeners.
	 */
	GroupedListAdapter.GroupedListGroup mGroup;
	GroupedListAdapter mAdapter;

	public HeaderListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(GroupedListAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void init(float scale) {
		super.init(scale);

		ThemePrefs prefs = ThemePrefs.getInstance(getContext());

		int textColor = prefs.getColor(ThemePrefs.COLOR_ICONS);

		ImageButton menuButton = (ImageButton)this.findViewById(R.id.buttonMenu);
		menuButton.setBackgroundDrawable(prefs.getButtonBg());
		menuButton.setColorFilter(textColor);

		// Opens the adapter's menu at the last touch coordinates kept by the base class, only for
		// groups that have a menu.
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGroup.hasMenu())
					mAdapter.showMenu(v, mGroup, mLastCoordinates.x, mLastCoordinates.y);
			}
		});

		// A tap on the content area asks the adapter to toggle collapse; it is ignored before a
		// group is bound or when the group is not collapsible.
		View.OnClickListener collapseListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((mGroup == null) || (!mGroup.isCollapsible()))
					return;
				mAdapter.triggerCollapse(mGroup);
			}
		};

		// apply events and icon colors
		ImageButton expandButton = (ImageButton)this.findViewById(R.id.buttonExpand);
		expandButton.setBackgroundDrawable(prefs.getButtonBg());
		expandButton.setColorFilter(textColor);
		// The expand and collapse buttons only show state; they are made non-clickable so they do
		// not consume taps themselves.
		expandButton.setClickable(false);

		ImageButton collapseButton = (ImageButton)this.findViewById(R.id.buttonCollapse);
		collapseButton.setBackgroundDrawable(prefs.getButtonBg());
		collapseButton.setColorFilter(textColor);
		collapseButton.setClickable(false);

		this.findViewById(R.id.content).setOnClickListener(collapseListener);

		setTextSize(R.id.textLeft, scale).setTextColor(textColor);
		setTextSize(R.id.textRight, scale).setTextColor(textColor);

		int bgColor = prefs.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
		this.findViewById(R.id.content).setBackgroundColor(bgColor);
	}

	@Override
	public GroupedListAdapter.GroupedListGroup getGroup() {
		return mGroup;
	}

	@Override
	public boolean isInShowTrigger(int topItemIndex, int topItemOffset) {
		// Returns false for every index and offset.
		return false;
	}

	@Override
	public void setGroup(GroupedListAdapter.GroupedListGroup group) {
		mGroup = group;

		Context context = getContext();

		Prefs prefs = Prefs.getInstance(context);

		TextView tl = (TextView)this.findViewById(R.id.textLeft);
		TextView tr = (TextView)this.findViewById(R.id.textRight);

		ImageView i = (ImageView)this.findViewById(R.id.imageCount);

		View menuButton = this.findViewById(R.id.buttonMenu);
		menuButton.setVisibility(group.hasMenu() ? View.VISIBLE : View.GONE);

		i.setVisibility(prefs.getBoolean("appShowGroupCount") ? View.VISIBLE : View.GONE);
		// The badge text is the group's size, drawn at the row's scale, and is rebuilt on each
		// bind.
		if (prefs.getBoolean("appShowGroupCount")) {
			BadgeDrawable sis = new BadgeDrawable(context,
					"" + mGroup.size(),
					mScale, true);
			i.setImageDrawable(sis);
		}

		// A tab splits the title into left and right text, so "Today\t3" gives "Today" and "3". If
		// the split gives any other number of parts, both views keep their previous text.
		if (group.mTitle.contains("\t")) {
			String[] textItems = group.mTitle.split("\t");
			if (textItems.length == 2) {
				tl.setText(textItems[0]);
				tr.setText(textItems[1]);
			}
		} else {
			tl.setText(group.mTitle);
			tr.setText("");
		}

		// Collapsible groups show the collapse button while expanded and the expand button while
		// collapsed; other groups hide the whole container.
		if (mGroup.isCollapsible()) {
			this.findViewById(R.id.containerExpandCollapse).setVisibility(View.VISIBLE);
			this.findViewById(R.id.buttonCollapse).setVisibility(mGroup.isCollapsed() ? View.GONE : View.VISIBLE);
			this.findViewById(R.id.buttonExpand).setVisibility(mGroup.isCollapsed() ? View.VISIBLE : View.GONE);
		} else {
			this.findViewById(R.id.containerExpandCollapse).setVisibility(View.GONE);
		}
	}
}
