/*
 * A ViewGroup that arranges CompactCompoundButtons from a VirtualCheckGroup in rows. Each control
 * added through addControl is registered with the group and added as a child. Selection is
 * exchanged as a SparseArray that maps ids to Boolean. onMeasure splits the inner width into
 * mPerLine columns, using a single row when it is 0. onLayout places the controls left to right so
 * that neighbours overlap by one pixel.
 */
package com.gardaza.controls;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gardaza.shared.Utils;

public class PICheckGroup extends ViewGroup implements VirtualCheckGroup.SelectionListener {

	VirtualCheckGroup mGroup;
	
	int mPadding;
	/**
	 * 0 puts all controls in one row.
	 */
	int mPerLine;
	
	public PICheckGroup(Context context) {
		super(context);
		mGroup = new VirtualCheckGroup(this);
		
		mPadding = Utils.scale(context, 5);
		mPerLine = 0;
	}
	
	public CompactCompoundButton addControl(int id)
	{
		CompactCompoundButton control = new CompactCompoundButton(getContext(), true);
		mGroup.addControl(control, id);
		this.addView(control);
		
		return control;
	}
	
	public void setPerLine(int perline)
	{
		mPerLine = perline;
		requestLayout();
	}
	
	public void setSelection(SparseArray<Boolean> selection)
	{
		mGroup.setSelection(selection);
	}
	/**
	 * Each listed id is mapped to true; duplicate ids collapse into one entry.
	 */
	public void setSelection(int[] selection)
	{
		SparseArray<Boolean> s2 = new SparseArray<Boolean>();
		for (int x : selection)
		{
			s2.put(x, true);
		}
		setSelection(s2);
	}
	public SparseArray<Boolean> getSelection()
	{
		return mGroup.getSelection();
	}
	
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = width - (mPadding * 2);
		
		int infiniteSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int totalHeight = 0;
		
		int perLine = mPerLine == 0 ? mGroup.mControls.size() : mPerLine;
		
		int[] sizes = Utils.getSizeArray(innerWidth, perLine);
		
		for (int x = 0; x < mGroup.mControls.size(); x++)
		{
			int sub = mPerLine == 0 ? x : x % mPerLine;
			int thisWidth = sizes[sub];
			// All columns except the last are one pixel wider, matching the one-pixel overlap in
			// onLayout.
			if (sub < sizes.length - 1)
				thisWidth++;
			
			mGroup.mControls.get(x).measure(MeasureSpec.makeMeasureSpec(thisWidth, MeasureSpec.EXACTLY), infiniteSpec);
			// Height comes from the last control measured, so all controls are assumed to be
			// equally tall.
			totalHeight = mGroup.mControls.get(x).getMeasuredHeight();
		}
		if (mPerLine != 0)
		{
			// Rows share a one-pixel border: 7 controls at 3 per line give 3 rows and height*3 -
			// 2.
			int lines = (mGroup.mControls.size() + mPerLine - 1) / mPerLine;
			totalHeight = (totalHeight * lines) - (lines-1);
		}
		
		setMeasuredDimension(width, totalHeight + (mPadding * 2));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = mPadding;
		int y = mPadding;
		
		
		for (int i = 0; i < mGroup.mControls.size(); i++) {
			CompoundButton control = mGroup.mControls.get(i);

			int width = control.getMeasuredWidth();
			int height = control.getMeasuredHeight();

			control.layout(x, y, x + width, y + height);
			
			// After the last control in a row, move down by its height minus one and back to the
			// left padding.
			if (mPerLine != 0 && ((i+1) % mPerLine) == 0)
			{
				y += control.getMeasuredHeight() - 1;
				x = mPadding;
			}
			else
				x += control.getMeasuredWidth() - 1;
		}
	}

	@Override
	public void selectionChanged(SparseArray<Boolean> selection) 
	{
		
	}

}
