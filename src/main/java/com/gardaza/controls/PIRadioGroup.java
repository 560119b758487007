/*
 * A ViewGroup that lays out CompactCompoundButtons from a VirtualRadioGroup in a single row.
 * addControl registers each control with the group and adds it as a child, and checking and
 * reading go through the group by id. onMeasure divides the inner width into one column per
 * control, and onLayout places them left to right with one-pixel overlaps. Both selection
 * callbacks are empty.
 */
package com.gardaza.controls;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.gardaza.shared.Utils;

public class PIRadioGroup extends ViewGroup implements VirtualRadioGroup.SelectionListener {

	VirtualRadioGroup mGroup;
	
	int mPadding;
	
	public PIRadioGroup(Context context) {
		super(context);
		mGroup = new VirtualRadioGroup(this);
		
		mPadding = Utils.scale(context, 5);
	}
	
	public CompactCompoundButton addControl(int id)
	{
		CompactCompoundButton control = new CompactCompoundButton(getContext());
		mGroup.addControl(control, id);
		this.addView(control);
		
		return control;
	}
	
	public void checkControl(int id)
	{
		mGroup.checkControl(id);
	}
	
	public int getCheckedControl()
	{
		return mGroup.getCheckedControl();
	}
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int innerWidth = width - (mPadding * 2);
		
		int infiniteSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
		int totalHeight = 0;
		
		int[] sizes = Utils.getSizeArray(innerWidth, mGroup.mControls.size());
		
		for (int x = 0; x < mGroup.mControls.size(); x++)
		{
			int thisWidth = sizes[x];
			// Every column but the last gets one extra pixel so it overlaps its neighbour,
			// matching the -1 step in onLayout.
			if (x < mGroup.mControls.size() - 1)
				thisWidth++;
			
			mGroup.mControls.get(x).measure(MeasureSpec.makeMeasureSpec(thisWidth, MeasureSpec.EXACTLY), infiniteSpec);
			// The group's height is taken from the last control measured.
			totalHeight = mGroup.mControls.get(x).getMeasuredHeight();
		}
		
		setMeasuredDimension(width, totalHeight + (mPadding * 2));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = mPadding;
		int y = mPadding;
		
		
		for (CompoundButton control : mGroup.mControls) {

			int width = control.getMeasuredWidth();
			int height = control.getMeasuredHeight();

			control.layout(x, y, x + width, y + height);
			
			x += control.getMeasuredWidth() - 1;
		} 
	}
	
	@Override
	public void beforeRadioSelected() {

	}

	@Override
	public void radioSelected(int id) {

	}

}
