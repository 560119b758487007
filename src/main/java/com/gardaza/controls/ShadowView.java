/*
 * Draws a shadow gradient along one side of an anchor view in a RelativeLayout, with a drawable
 * that depends on the light or dark theme. The constructor picks the drawable and its alpha from
 * the direction and the theme. The preferred-size getters return the drawable's intrinsic size for
 * the thin side and -1 for the long side. setupRelativeLayoutParams turns those sizes into docking
 * rules, and onDraw stretches the drawable to whatever size layout produced.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;

public class ShadowView extends View
{
	public static enum Direction
	{
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT,
		TOP_TO_BOTTOM,
		BOTTOM_TO_TOP
	}

	Drawable mDrawable;
	Direction mDirection;

	public ShadowView(Context context, Direction direction)
	{
		super(context);

		this.mDirection = direction;
		boolean isLight = ThemePrefs.getInstance(context).isLight();

		int resourceId = 0;
		switch(direction)
		{
		case LEFT_TO_RIGHT:
			resourceId = isLight ? R.drawable.shadow_lr : R.drawable.shadow_dark_lr;
			break;
		case RIGHT_TO_LEFT:
			resourceId = isLight ? R.drawable.shadow_rl : R.drawable.shadow_dark_rl;
			break;
		case BOTTOM_TO_TOP:
			resourceId = isLight ? R.drawable.shadow_bt : R.drawable.shadow_dark_bt;
			break;
		// TOP_TO_BOTTOM lands here and uses the toolbar shadow in light themes.
		default:
			resourceId = isLight ? R.drawable.toolbar_dropshadow : R.drawable.shadow_dark_tb;
			break;
		}
		
		this.mDrawable = context.getResources().getDrawable(resourceId);
		// Alpha runs from 0 to 255, so light themes draw at about half opacity and dark themes at
		// about a quarter.
		this.mDrawable.setAlpha(isLight ? 128 : 64);

		this.setBackgroundColor(Color.TRANSPARENT);
	}

	public int getPreferredWidth()
	{
		if(this.mDirection == Direction.LEFT_TO_RIGHT || this.mDirection == Direction.RIGHT_TO_LEFT)
		{
			return this.mDrawable.getIntrinsicWidth();
		}

		// -1 equals LayoutParams.MATCH_PARENT, and setupRelativeLayoutParams passes it straight
		// into its layout params.
		return -1;
	}

	public int getPreferredHeight()
	{
		if(this.mDirection == Direction.LEFT_TO_RIGHT || this.mDirection == Direction.RIGHT_TO_LEFT)
		{
			return -1;
		}

		return this.mDrawable.getIntrinsicHeight();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Set the bounds of the drawable to our bounds
		this.mDrawable.setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

		// Perform the draw
		this.mDrawable.draw(canvas);
	}

	/**
	 * Sets up layout parameters to dock this ShadowView against a specific view in a RelativeLayout.
	 * @param anchorViewId id of the view to dock against
	 */
	public void setupRelativeLayoutParams(int anchorViewId)
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getPreferredWidth(), getPreferredHeight());

		switch (this.mDirection) {
		case LEFT_TO_RIGHT:
			lp.addRule(RelativeLayout.RIGHT_OF, anchorViewId);
			break;
		case RIGHT_TO_LEFT:
			lp.addRule(RelativeLayout.LEFT_OF, anchorViewId);
			break;
		case TOP_TO_BOTTOM:
			lp.addRule(RelativeLayout.BELOW, anchorViewId);
			break;
		case BOTTOM_TO_TOP:
			lp.addRule(RelativeLayout.ABOVE, anchorViewId);
			break;
		}

		// Aligning both edges to the anchor makes the long side span the anchor rather than the
		// whole parent.
		switch (this.mDirection) {
		case LEFT_TO_RIGHT:
		case RIGHT_TO_LEFT:
			lp.addRule(RelativeLayout.ALIGN_TOP, anchorViewId);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, anchorViewId);
			break;
		case TOP_TO_BOTTOM:
		case BOTTOM_TO_TOP:
			lp.addRule(RelativeLayout.ALIGN_LEFT, anchorViewId);
			lp.addRule(RelativeLayout.ALIGN_RIGHT, anchorViewId);
			break;
		}

		this.setLayoutParams(lp);
	}
}
