/*
 * Shows a strip with a clipboard count and the colored icons of the tags in the active filter. In
 * portrait the two parts stack vertically, each a horizontal row; in landscape they sit side by
 * side as vertical columns. setClipboard and setTagFilter each clear and rebuild their own part. A
 * long press opens the clipboard context menu at the point recorded from the last intercepted
 * touch.
 */
package com.gardaza.controls;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.MainActivity;
import com.gardaza.R;
import com.gardaza.actions.ActionMenu;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class ClipTagFilterIndicatorView extends LinearLayout implements View.OnLongClickListener {
	LinearLayout mClipboard;
	LinearLayout mTagFilter;
	int mIconSize;
	/**
	 * Set by onInterceptTouchEvent; null until the first touch reaches this view.
	 */
	Point mLastCoordinates;

	public ClipTagFilterIndicatorView(Context context) {
		super(context);
		boolean isLandscape = Utils.isLandscape(context);

		mIconSize = Utils.scale(context, 16); // pixels

		setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_NH_BG));

		// One LayoutParams is shared by both parts: in landscape each wraps its width and fills
		// the height, in portrait the reverse.
		LayoutParams lp = new LinearLayout.LayoutParams(isLandscape ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT, 
				isLandscape ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mClipboard = new LinearLayout(context);
		mClipboard.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mClipboard.setLayoutParams(lp);

		mTagFilter = new LinearLayout(context);
		mTagFilter.setOrientation(isLandscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mTagFilter.setLayoutParams(lp);

		this.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		addView(mClipboard);
		addView(mTagFilter);
		
		mClipboard.setGravity(Gravity.CENTER);
		mTagFilter.setGravity(Gravity.CENTER);
		
		setOnLongClickListener(this);
	}

	public void setTagFilter(ArrayList<Long> tags) {
		mTagFilter.removeAllViews();
		// Padding is cleared first so an empty filter takes no space.
		mTagFilter.setPadding(0, 0, 0, 0);
		if (tags == null || tags.size() == 0)
			return;
		Context context = getContext();
		boolean isLandscape = Utils.isLandscape(context);
		int padding = Utils.scale(context, 2);
		mTagFilter.setPadding( 
				isLandscape ? padding : 0,
				isLandscape ? 0 : padding,
				isLandscape ? padding : 0,
				isLandscape ? 0 : padding);

		// A tag id of 0 gets an empty-tag icon ahead of the queried tags.
		if (tags.contains(0L)) {
			addIcon(0);
		}

		// The ids are joined into an IN clause and rows come back sorted by title, ignoring case,
		// giving one icon per tag.
		Cursor c = getContext().getContentResolver().query(PIContract.PITags.CONTENT_URI, 
				new String[] { "tag_color" }, 
				"_id IN (" + Utils.listToString(tags) + ")", 
				null, "tag_title COLLATE NOCASE");
		if (c != null) {
			while (c.moveToNext()) {
				// Forces full alpha on the stored color before tinting the icon.
				addIcon(0xFF000000 | c.getInt(0));
			}
			c.close();
		}
	}

	public void setClipboard(ArrayList<?> clipboard) {
		mClipboard.removeAllViews();
		if (clipboard == null || clipboard.size() == 0)
			return;
		Context context = getContext();
		
		TextView tv;
		boolean isLandscape = Utils.isLandscape(context);
		if (isLandscape)
			tv = new VerticalTextView(context);
		else
			tv = new TextView(context);
		tv.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_NH_TEXT));
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 0.9f);
		tv.setText(String.format(context.getString(R.string.label_x_in_clipboard), 
				UtilsDate.formatInterval(context, clipboard.size(), R.string.label_event, R.string.label_events)));
		mClipboard.addView(tv);
	}
	
	private void addIcon(int color) {
		ImageView iv = new ImageView(getContext());
		// Color 0 selects the empty-tag drawable.
		iv.setImageResource((color == 0) ? R.drawable.icon_tag_empty : R.drawable.icon_tag);
		iv.setColorFilter(color);
		iv.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));
		mTagFilter.addView(iv);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Records coordinates from every intercepted event but returns super's result, so child
		// views still get their touches.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onLongClick(View v) {
		// The menu needs a MainActivity; elsewhere false leaves the long press unconsumed.
		if (getContext() instanceof MainActivity) {
			return ActionMenu.showClipboardContextMenu((MainActivity) getContext(), this, mLastCoordinates);
		}
		return false;
	}
}
