/*
 * Backs a list of text rows for choice dialogs. getView creates a styled TextView only when no
 * recycled row is given, then sets the text and compound icons on every call. Selection is either
 * one index or a shared list of indices, and a check mark replaces the right icon on any selected
 * row.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.drawables.ItemIconDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

/**
 * List adapter for choice dialogs: one text row per item, an optional icon on the left and on the
 * right, and a check mark on the selected row (or on every row in the selected list).
 */
public class SimpleIconTextAdapter extends BaseAdapter {

	Context mCtx;
	CharSequence[] mItems;
	Drawable[] mIcons;
	Drawable[] mRightIcons;
	int mSelectedItem = -1;
	ArrayList<Integer> mSelectedItems;
	int mMinHeight;
	int mExtraLeftPadding;
	ThemePrefs mTheme;

	public SimpleIconTextAdapter(Context ctx, CharSequence[] items, Drawable[] icons) {
		this(ctx, items, icons, null);
	}

	public SimpleIconTextAdapter(Context ctx, CharSequence[] items, Drawable[] icons, Drawable[] rightIcons) {
		mCtx = ctx;
		mItems = items;
		mIcons = icons;
		mRightIcons = rightIcons;
		mTheme = ThemePrefs.getInstance(ctx);
	}

	/**
	 * Shown rows do not refresh by themselves; notifyDataSetChanged must follow. A non-null icons
	 * array must be at least as long as items.
	 */
	public void setItems(CharSequence[] items, Drawable[] icons) {
		mItems = items;
		mIcons = icons;
	}

	/**
	 * Marks one row; -1 marks none.
	 */
	public void setSelectedItem(int position) {
		mSelectedItem = position;
		notifyDataSetChanged();
	}

	/**
	 * The list is kept, not copied: the caller changes it and calls notifyDataSetChanged.
	 */
	public void setSelectedItems(ArrayList<Integer> positions) {
		mSelectedItems = positions;
		notifyDataSetChanged();
	}

	/**
	 * Min height and extra left padding are read only when a row view is first created, so they
	 * must be set before rows are built.
	 */
	public void setMinHeight(int minHeight) {
		mMinHeight = minHeight;
	}

	public void setExtraLeftPadding(int padding) {
		mExtraLeftPadding = padding;
	}

	public int getCount() {
		return mItems == null ? 0 : mItems.length;
	}

	public Object getItem(int position) {
		return mItems[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Once a selection list is set it wins even when empty, and mSelectedItem is then ignored;
	 * contains boxes the position and matches by value.
	 */
	private boolean isSelected(int position) {
		if (mSelectedItems != null)
			return mSelectedItems.contains(position);
		return position == mSelectedItem;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			int padding = Utils.scale(mCtx, 5);
			view = new TextView(mCtx);
			view.setTextColor(mTheme.getColor(ThemePrefs.COLOR_TEXT));
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			view.setPadding(padding + mExtraLeftPadding, padding, padding, padding);
			view.setCompoundDrawablePadding(padding);
			view.setMinHeight(mMinHeight);
			convertView = view;
		} else {
			view = (TextView) convertView;
		}
		view.setText(mItems[position]);

		// A fresh ItemIconDrawable wraps each icon on every bind. The left icon is absent when the
		// array or its entry is null, and on the right the check mark takes precedence over a
		// right icon.
		Drawable left = (mIcons != null && mIcons[position] != null)
				? new ItemIconDrawable(mCtx).setDrawable(mIcons[position]) : null;
		Drawable right = null;
		if (isSelected(position)) {
			right = new ItemIconDrawable(mCtx).setIcon(R.drawable.selected);
		} else if (mRightIcons != null && mRightIcons[position] != null) {
			right = new ItemIconDrawable(mCtx).setDrawable(mRightIcons[position]);
		}
		view.setCompoundDrawablesWithIntrinsicBounds(left, null, right, null);
		return convertView;
	}
}
