/*
 * Draws one settings row: the title in mLeft, indented by the item's level, and the setting's
 * value in mRight, taken from the item's SettingInitializer cookie. setItem fills both labels, and
 * the adapter applies the text colour separately through setTextColor. onMeasure divides the width
 * so that a long value wraps beside a narrowed title. Menu-trigger hit testing is passed to the
 * initializer, using the touch point stored by onInterceptTouchEvent. setItem must run before
 * measuring, because onMeasure reads mItem.
 */
package com.gardaza.settings.controls;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.mainview.listitems.BaseItemView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.shared.Utils;

public class SettingItemView extends BaseItemView implements GroupedListAdapter.ItemViewInterface {
	public GroupedListAdapter.GroupedListItem mItem;
	GroupedListAdapter mAdapter;
	public static final int FONT_SIZE = 20;
	Point mLastCoordinates;

	@Override
	public GroupedListAdapter.GroupedListItem getItem() {
		return mItem;
	}
	
	public SettingItemView(GroupedListAdapter adapter) {
		super(adapter.mCtx, adapter.mListView, false, FONT_SIZE, 0, false);
		mAdapter = adapter;
		// Starts at the origin, so getLastCoordinates never returns null before the first touch.
		mLastCoordinates = new Point(0,0);
		// The value label may wrap onto several lines, and onMeasure depends on its height
		// growing.
		mRight.setSingleLine(false);
		mLeft.setPadding(mPadding,  mPadding*2,  mPadding, mPadding*2);
		mRight.setPadding(mPadding,  mPadding*2,  mPadding*2, mPadding*2);
	}
	
	public boolean isInMenuTrigger(int x, int y) {
		// The cookie is cast without an instanceof test, so item cookies have to be a
		// SettingInitializer or null.
		SettingInitializer init = (SettingInitializer)mItem.mCookie;
		if (init != null)
			return init.isInMenuTrigger(this, x, y);
		else
			return false;
	}

	@Override
	public void setItem(GroupedListAdapter.GroupedListItem item) {
		mItem = item;
		SettingInitializer init =  (SettingInitializer)item.mCookie;

		mLeft.setText(item.mTitle);
		setLeftIndent(item.mIndentLevel);

		if (init != null) {
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, init.getRightDrawable(), null);
			
			mRight.setText(init.getValue());
					
			// Disabled settings show the title at 85% size, so 20 becomes 17.
			mLeft.setTextSize(init.isEnabled() ? FONT_SIZE : FONT_SIZE * 0.85f);
		} else {
			mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			mRight.setText(null);
			// The size is reset because this view may earlier have shown a disabled setting.
			mLeft.setTextSize(FONT_SIZE);
		}
	}
	
	public void setTextColor(boolean enabled) {
		ThemePrefs theme = ThemePrefs.getInstance(mAdapter.mCtx);
		// An enabled row uses COLOR_TEXT and a disabled one uses COLOR_TEXT_FADED, for both
		// labels.
		int color = theme.getColor(enabled ? ThemePrefs.COLOR_TEXT : ThemePrefs.COLOR_TEXT_FADED); 
		mLeft.setTextColor(color);
		mRight.setTextColor(color);
	}

	@Override
	public Point getLastCoordinates() {
		return mLastCoordinates;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		SettingInitializer init = (SettingInitializer)mItem.mCookie;
		
		// An initializer that claims right priority gets the base layout; every other row uses the
		// custom split below.
		if (init == null || !init.getRightPriority())
		{
			int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
			int fullPadding = getPaddingLeft() + getPaddingRight();
			
			if (!TextUtils.isEmpty(mLeft.getText()))
			{
				int startWidth = parentWidth - fullPadding;
				int mostWeAllow = startWidth;
				int leftWidthGuess = mostWeAllow;
				// Narrow the left label step by step while the right text is much taller than it
				while (true)
				{
					// The title may take up to the current guess, and the value gets exactly the
					// width left over.
					mLeft.measure(MeasureSpec.makeMeasureSpec(leftWidthGuess, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					mRight.measure(MeasureSpec.makeMeasureSpec(startWidth - mLeft.getMeasuredWidth(),  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
					// With no value text the title keeps the full width, so the loop stops after
					// one pass.
					if (TextUtils.isEmpty(mRight.getText()))
						break;
					// The guess shrinks before the test, so when the loop breaks, the measurements
					// from the previous guess are the ones kept.
					leftWidthGuess -= Utils.scale(getContext(), 5);
					// Narrowing continues while the guess is still at least half the content width
					// and the value is more than 1.2 times as tall as the title. For example, a
					// value 60 px high beside a 30 px title gives a ratio of 2, so the title is
					// narrowed again.
					if ((mostWeAllow / 2) <= leftWidthGuess &&
						((float) mRight.getMeasuredHeight() / mLeft.getMeasuredHeight()) > 1.2)
						continue;
					break;
				}
			}
			else
			{
				// With an empty title the left label collapses to zero size and the value takes
				// the whole content width.
				mLeft.measure(	MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
				mRight.measure(	MeasureSpec.makeMeasureSpec(parentWidth - fullPadding, MeasureSpec.EXACTLY), 
								MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			}
			// The width always takes the size from the parent's measure spec, and the height is
			// the padding plus the taller label.
			setMeasuredDimension(parentWidth, getPaddingTop() + getPaddingBottom() + Math.max(mRight.getMeasuredHeight(),  mLeft.getMeasuredHeight()));
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
		return super.onInterceptTouchEvent(ev);
	}
}
