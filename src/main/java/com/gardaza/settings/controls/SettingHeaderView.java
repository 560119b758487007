/*
 * Draws the group header rows of a settings list built on GroupedListAdapter. setGroup picks one
 * of two looks from the group's cookie. A SettingInitializer cookie makes the header behave like a
 * setting row, with its value, an expand/collapse icon and a right drawable. Any other cookie
 * gives a plain section header with the header background colour, and onDraw adds top and bottom
 * separator lines when the cookie is null. onInterceptTouchEvent stores the latest touch point,
 * which getLastCoordinates hands back so the adapter can test it with isInShowTrigger; setGroup
 * must run before drawing or hit testing, since both read mGroup.
 */
package com.gardaza.settings.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.view.MotionEvent;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.mainview.listitems.BaseItemView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.initializers.SettingInitializer;

public class SettingHeaderView extends BaseItemView implements GroupedListAdapter.HeaderViewInterface {
	protected GroupedListAdapter.GroupedListGroup mGroup;
	protected SpannableStringBuilder mTextBuilder;
	protected String mShowText;
	GroupedListAdapter mAdapter;
	public static final int FONT_SIZE = 20;
	/**
	 * Stays null until the first intercepted touch event.
	 */
	Point mLastCoordinates;
	Paint mLinePaint;

	@Override
	public GroupedListAdapter.GroupedListGroup getGroup() {
		return mGroup;
	}

	public SettingHeaderView(GroupedListAdapter adapter) {
		super(adapter.mCtx, adapter.mListView, true, FONT_SIZE, 0, false);
		mAdapter = adapter;

		mLeft.setTextColor(adapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		mRight.setTextColor(adapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));
		setBackgroundColor(Color.TRANSPARENT);
		mShowText = mAdapter.mCtx.getString(R.string.label_show);
		mTextBuilder = new SpannableStringBuilder();

		mLinePaint = new Paint();
		mLinePaint.setColor(adapter.mTheme.getColor(ThemePrefs.COLOR_SEPARATORS));
		mLinePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public void setGroup(GroupedListAdapter.GroupedListGroup group) {
		SettingInitializer init;
		// The instanceof test also sends a null cookie to the plain-header branch.
		if (group.mCookie instanceof SettingInitializer)
			init = (SettingInitializer)group.mCookie;
		else
			init = null;

		mGroup = group;
		mLeft.setText(mGroup.getTitle());
		if (init != null) {
			// Both branches set text colour and background, so a reused view does not keep the
			// look of the other branch.
			mLeft.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_TEXT));
			setBackgroundColor(Color.TRANSPARENT);
			mRight.setText(init.getValue());
			// A collapsed group shows the expand icon and an expanded one shows the collapse icon.
			mLeft.setCompoundDrawablesWithIntrinsicBounds(group.isCollapsed() ? mAdapter.mExpandDrawable : mAdapter.mCollapseDrawable, null, null, null);
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, init.getRightDrawable(), null);
			// Setting-style headers get double vertical padding, while plain headers use single
			// padding and are shorter.
			mLeft.setPadding(mPadding,  mPadding*2,  mPadding, mPadding*2);
			mRight.setPadding(mPadding,  mPadding*2,  mPadding*2, mPadding*2);
		} else {
			mLeft.setTextColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_ICONS));
			mRight.setText(null);
			mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mLeft.setPadding(mPadding,  mPadding,  mPadding, mPadding);
			mRight.setPadding(mPadding,  mPadding,  mPadding*2, mPadding);
			setBackgroundColor(mAdapter.mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_OTHER));
		}
	}

	@Override
	public boolean isInShowTrigger(int x, int y) {
		// Only collapsible groups have a show trigger.
		if (mGroup.isCollapsible()) {
			Rect r = new Rect();
			mLeft.getHitRect(r);
			// The trigger is the left label's hit rect, cut to twice its height in width. For
			// example, a rect starting at left 10 and 40 px high gives a trigger covering x 10 to
			// 89, because Rect.contains excludes the right edge.
			r.right = r.left + r.height() * 2;
			return r.contains(x, y);
		}
		return false;
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	public boolean isInMenuTrigger(int x, int y) {
		// Headers never offer a menu trigger.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each intercepted event overwrites the stored point before the base class handles the
		// event.
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The lines are drawn before super.onDraw, so the children paint over them, and the bottom
		// line sits at h-1 to stay inside the view.
		if (mGroup.mCookie == null) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			canvas.drawLine(0,  0,  w,  0,  mLinePaint);
			canvas.drawLine(0,  h-1,  w,  h-1,  mLinePaint);
		}
		super.onDraw(canvas);
	}
}
