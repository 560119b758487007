/*
 * Places children left to right and wraps to a new row when the next child would pass the content
 * width. onMeasure measures every child, sums the row heights into its own height and records each
 * row's free space in mLineShifts; onLayout relies on that list and, for right gravity, starts
 * each row at its recorded offset.
 */
package com.gardaza.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A layout that arranges its children in rows, starting a new row when the next child 
 * doesn't fit in the specified width. Rows can be right-aligned through the gravity.
 */
public class FlowLayout extends ViewGroup {
	int mGravity = Gravity.LEFT;
	/**
	 * Free pixels left at the end of each row, in row order; onMeasure fills it and onLayout reads
	 * one entry per row.
	 */
	ArrayList<Integer> mLineShifts = new ArrayList<Integer>();
	
	public FlowLayout(Context context) {
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int lineWidth = 0, maxLineHeight = 0, totalHeight = 0;
		mLineShifts.clear();
		
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			
			// A child that would overflow closes the current row, recording its leftover width and
			// adding the height of its tallest child.
			if ((lineWidth + child.getMeasuredWidth()) > maxWidth) {
				mLineShifts.add(maxWidth - lineWidth);
				totalHeight += maxLineHeight;
				lineWidth = 0;
				maxLineHeight = 0;
			}
			
			maxLineHeight = Math.max(maxLineHeight, child.getMeasuredHeight());
			lineWidth += child.getMeasuredWidth();
		}
		
		// The last row, still open, is counted only if it holds some width.
		if (lineWidth != 0) {
			totalHeight += maxLineHeight;
			mLineShifts.add(maxWidth - lineWidth);
		}

		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Iterator<Integer> i = mLineShifts.iterator();
		int childLeft = getPaddingLeft();
		// Right gravity starts a row at its leftover width so that the row ends at the content
		// width: children of 100 and 120 in 300 pixels leave 80, so they sit at 80 and 180.
		if ((mGravity & Gravity.RIGHT) == Gravity.RIGHT && i.hasNext())
			childLeft = i.next();
		int childTop = 0;
		int maxLeft = getMeasuredWidth();
		int maxLineHeight = 0;
		
		for (int j = 0; j < getChildCount(); j++) {
			View child = getChildAt(j);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			
			if (childLeft + child.getMeasuredWidth() > maxLeft) {
				childTop += maxLineHeight;
				maxLineHeight = 0;
				if ((mGravity & Gravity.RIGHT) == Gravity.RIGHT)
					childLeft = i.next();
				else childLeft = getPaddingLeft();
			}
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			
			childLeft += childWidth;
			maxLineHeight = Math.max(maxLineHeight, childHeight);
		}
	}
	
	public void setGravity(int gravity) {
		mGravity = gravity;
	}
}
