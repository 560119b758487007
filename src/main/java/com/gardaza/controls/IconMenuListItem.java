/*
 * Builds a list row with an icon on the left, a vertical text container in the middle and a menu
 * button on the right, then sizes and positions these children by hand. Subclasses supply the
 * menu's labels, commands and listener. Clicking the button opens a popup menu anchored at the
 * button's centre, whose point is converted into the coordinate space of the view that hosts the
 * popup.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

public abstract class IconMenuListItem extends ViewGroup
{
    protected ImageView mIcon;
    protected TextView mName;
    protected ImageButton mMenu;
    protected LinearLayout mInfoContainer;
    protected SpannableStringBuilder mBuilder;
    /**
     * Width of each side slot and also the minimum row height, set to 44 dp converted to pixels.
     */
    protected int mButtonSize;
    
    public IconMenuListItem(final Context context, Drawable menuButtonIcon, final View menuDisplayView)
    {
        super(context);
    	final ThemePrefs theme = ThemePrefs.getInstance(context);
        mIcon = new ImageView(context);
        mIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(mIcon);
        
        mInfoContainer = new LinearLayout(context);
        mInfoContainer.setOrientation(LinearLayout.VERTICAL);
        // Vertical padding of 5 dp keeps the text off the row's top and bottom edges.
        int padding = Utils.scale(context, 5);
        mInfoContainer.setPadding(0, padding, 0, padding);
        addView(mInfoContainer);

        mName = new TextView(context);
        mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mName.setLayoutParams(Utils.fillLineLayout());
        mName.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
        mName.setBackgroundColor(Color.TRANSPARENT);
        mName.setGravity(Gravity.TOP | Gravity.LEFT);
        mInfoContainer.addView(mName);
        
        
        mMenu = new ImageButton(context);
        mMenu.setBackgroundDrawable(theme.getButtonBg());
        mMenu.setImageDrawable(menuButtonIcon);
        mMenu.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Centre of the button in this row's coordinates, because the button's left and
                // top are relative to its parent, which is this view.
                Point location = new Point(v.getLeft() + v.getMeasuredWidth() / 2,
                        v.getTop() + v.getMeasuredHeight() / 2);
                // The popup is shown in menuDisplayView, so the anchor point must be expressed
                // relative to that view rather than to this row.
                Utils.translateCoordinates(location, IconMenuListItem.this, menuDisplayView);
                // The abstract getters are called on every click, so a subclass can return
                // different menus over time.
                PopupEngine.showPopupMenu(menuDisplayView, UtilsText.getStringArray(getContext(), getMenuLabels()),
                        getMenuCommands(), location, PopupEngine.MenuDirection.UP_LEFT, getMenuListener());
            }
        });
        addView(mMenu);
        
        mButtonSize = Utils.scale(context, 44);
        
        mBuilder = new SpannableStringBuilder();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The icon is measured to the slot minus its horizontal padding, so its content fits
        // inside the slot once the padding is added back.
        int iconSize = MeasureSpec.makeMeasureSpec(mButtonSize - mIcon.getPaddingLeft()
                - mIcon.getPaddingRight(), MeasureSpec.EXACTLY);
        int size = MeasureSpec.makeMeasureSpec(mButtonSize, MeasureSpec.EXACTLY);
        int predefinedSize = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST);

        int widthToFill = MeasureSpec.getSize(widthMeasureSpec);
        
        mIcon.measure(iconSize, iconSize);
        // Both side slots are always subtracted, whatever the children's visibility; e.g. 480 px
        // minus two 44 px slots leaves 392 px for the text.
        widthToFill -= mButtonSize;
        mMenu.measure(size, size);
        widthToFill -= mButtonSize;
        
        // The text gets an exact width but may grow to any height, which sets the row height
        // below.
        mInfoContainer.measure(MeasureSpec.makeMeasureSpec(widthToFill, MeasureSpec.EXACTLY), predefinedSize);
        
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()));
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int height = getMeasuredHeight();
        int currentPos = 0;

        // Centres the icon in the first slot; e.g. a 60 px row and a 40 px icon give a top of (60
        // - 40) / 2 = 10.
        mIcon.layout(currentPos+(mButtonSize - mIcon.getMeasuredWidth()) / 2,
                (height - mIcon.getMeasuredHeight()) / 2,
                currentPos+(mButtonSize + mIcon.getMeasuredWidth()) / 2,
                (height + mIcon.getMeasuredHeight()) / 2);
        currentPos += mButtonSize;
        
        mInfoContainer.layout(currentPos, (height - mInfoContainer.getMeasuredHeight()) / 2,
                currentPos + mInfoContainer.getMeasuredWidth(), (height + mInfoContainer.getMeasuredHeight()) / 2);

        // The menu button goes directly after the text, which should put it at the row's right
        // edge when the widths add up as measured.
        currentPos += mInfoContainer.getMeasuredWidth();
        mMenu.layout(currentPos, (height - mMenu.getMeasuredHeight()) / 2,
                currentPos + mMenu.getMeasuredWidth(), (height + mMenu.getMeasuredHeight()) / 2);
    }

    /**
     * Converted to display strings by UtilsText.getStringArray before being shown.
     */
    public abstract int[] getMenuLabels();

    public abstract int[] getMenuCommands();

    public abstract PopupEngine.MenuListener getMenuListener();
}
