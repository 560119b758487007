/*
 * Lays out a list row like the base icon-and-menu row, with a check box inserted between the text
 * area and the menu button. Measuring gives each visible side control a fixed square slot of
 * mButtonSize and the text container whatever width remains. Layout then places the icon, text,
 * check box and menu button left to right, each centred vertically.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;

public abstract class IconCheckMenuListItem extends IconMenuListItem
{
    /**
     * Added after the base class's children, but its on-screen position comes only from onLayout,
     * not from child order.
     */
    protected CheckBox mCheck;
    
    public IconCheckMenuListItem(final Context context, Drawable menuButtonIcon, final View menuDisplayView)
    {
        super(context, menuButtonIcon, menuDisplayView);
        
        mCheck = new CheckBox(context);
        addView(mCheck);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Starts from the full width offered and subtracts one mButtonSize slot per side control
        // that is not GONE; e.g. 400 px with all three shown and a 44 px slot leaves 268 px for
        // the text.
        int widthToFill = MeasureSpec.getSize(widthMeasureSpec);
        int size = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
        int predefinedSize = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);
        
        // Unlike the base class, the icon is measured at the full slot size without subtracting
        // its padding.
        if (mIcon.getVisibility() != View.GONE)
        {
            mIcon.measure(size, size);
            widthToFill -= mButtonSize;
        }
        
        if (mCheck.getVisibility() != View.GONE)
        {
            // The check box picks its own natural size, but the row still reserves a full slot for
            // it.
            mCheck.measure(predefinedSize, predefinedSize);
            widthToFill -= mButtonSize;
        }

        if (mMenu.getVisibility() != View.GONE)
        {
            mMenu.measure(size, size);
            widthToFill -= mButtonSize;
        }

        mInfoContainer.measure(MeasureSpec.makeMeasureSpec(widthToFill, MeasureSpec.EXACTLY), predefinedSize);
        
        // The row is never shorter than one button slot, even when the text is shorter.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int height = getMeasuredHeight();
        int currentPos = 0;

        if (mIcon.getVisibility() != View.GONE)
        {
            // Centres the icon inside its slot, both horizontally and vertically.
            mIcon.layout(currentPos+(mButtonSize - mIcon.getMeasuredWidth()) / 2,
                    (height - mIcon.getMeasuredHeight()) / 2,
                    currentPos+(mButtonSize + mIcon.getMeasuredWidth()) / 2,
                    (height + mIcon.getMeasuredHeight()) / 2);
            currentPos += mButtonSize;
        }
        
        mInfoContainer.layout(currentPos, (height - mInfoContainer.getMeasuredHeight()) / 2,
                currentPos + mInfoContainer.getMeasuredWidth(), (height + mInfoContainer.getMeasuredHeight()) / 2);

        currentPos += mInfoContainer.getMeasuredWidth();
        // The check box is centred in its slot just after the text, so the menu button starts one
        // slot further right.
        if (mCheck.getVisibility() == View.VISIBLE)
        {
            mCheck.layout(currentPos+(mButtonSize - mCheck.getMeasuredWidth()) / 2,
                    (height - mCheck.getMeasuredHeight()) / 2,
                    currentPos+(mButtonSize + mCheck.getMeasuredWidth()) / 2,
                    (height + mCheck.getMeasuredHeight()) / 2);
            currentPos += mButtonSize;
        }

        
        if (mMenu.getVisibility() == View.VISIBLE)
        {
            // The menu button starts at the left edge of its slot rather than being centred, since
            // it was measured to exactly the slot size.
            mMenu.layout(currentPos, (height - mMenu.getMeasuredHeight()) / 2,
                currentPos + mMenu.getMeasuredWidth(), (height + mMenu.getMeasuredHeight()) / 2);
        }
    }
}
