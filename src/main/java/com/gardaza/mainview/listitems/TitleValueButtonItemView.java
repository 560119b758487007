/*
 * Lays out a detail row with an optional icon at the left, a bold title stacked over a value, an
 * optional image button at the right and a separator line along the bottom. The value is either a
 * link-enabled TextView or any view passed in. setInfo decides visibility, padding and the button
 * image and stores a cookie. onMeasure sizes the text column from the width left over and
 * stretches a shorter button to the column height; onLayout then places the children using the
 * heights saved in mHeightLeft and mHeightRight. A button click hands the stored cookie to
 * buttonClicked.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.controls.drawables.SimpleScaleDrawable;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class TitleValueButtonItemView extends ViewGroup {
    public static final int TEXT_SIZE_PREVIEW_TITLE_DEFAULT = 16;
    public static final int TEXT_SIZE_PREVIEW_VALUE_DEFAULT = 18;

    ImageView mIcon;
    TextView mTitle;
    TextView mStandardValue;
    View mValue;
    ImageButton mButton;
    Paint mLinePaint;
    /**
     * onMeasure writes mHeightLeft and mHeightRight and onLayout reads them. mButtonVisibility
     * holds what setInfo asked for, kept apart because onMeasure may hide the button on narrow
     * rows.
     */
    int mHeightLeft, mHeightRight, mPadding, mButtonVisibility;
    boolean mBottomAlign;
    float mIconScale;
    /**
     * An opaque value handed back unchanged to buttonClicked.
     */
    Object mCookie;
    /**
     * Rows narrower than this hide the button.
     */
    int mCompactWidth;

    public ImageView getIcon() {
        return mIcon;
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getValue() {
        return mStandardValue;
    }

    public Object getCookie() {
        return mCookie;
    }

    public final float TEXT_SIZE_PREVIEW_TITLE;
    public final float TEXT_SIZE_PREVIEW_VALUE;

    public TitleValueButtonItemView(Context context, Prefs prefs) {
        super(context);
        mPadding = Utils.scale(context, 5f);
        mCompactWidth = Utils.scale(context, 160f);
        // Title and value sizes both come from the same "fontPreviewP" preference and differ only
        // in their defaults, 16 and 18.
        TEXT_SIZE_PREVIEW_TITLE = prefs.applySize("fontPreviewP", TEXT_SIZE_PREVIEW_TITLE_DEFAULT);
        TEXT_SIZE_PREVIEW_VALUE = prefs.applySize("fontPreviewP", TEXT_SIZE_PREVIEW_VALUE_DEFAULT);
        
        // Icons are only scaled down, never above their default size
        mIconScale = TEXT_SIZE_PREVIEW_TITLE < TEXT_SIZE_PREVIEW_TITLE_DEFAULT ? TEXT_SIZE_PREVIEW_TITLE / TEXT_SIZE_PREVIEW_TITLE_DEFAULT : 1f;
        ThemePrefs theme = ThemePrefs.getInstance(context);
        
        mIcon = new ImageView(context);
        mIcon.setPadding(mPadding, 0, 0, 0);
        addView(mIcon);
        
        mTitle = new TextView(context);
        // Selectable text is enabled only from API 11 on.
        if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB))
            mTitle.setTextIsSelectable(true);
        mTitle.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
        mTitle.setTextSize(TEXT_SIZE_PREVIEW_TITLE);
        mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
        addView(mTitle);
        
        mStandardValue = new TextView(context);
        mValue = mStandardValue;
        if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB))
            mStandardValue.setTextIsSelectable(true);
        mStandardValue.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
        mStandardValue.setTextSize(TEXT_SIZE_PREVIEW_VALUE);
        // LinkMovementMethod together with setLinksClickable makes links in the value text respond
        // to taps.
        mStandardValue.setMovementMethod(LinkMovementMethod.getInstance());
        mStandardValue.setLinksClickable(true);
        mStandardValue.setSingleLine(false);
        addView(mValue);
        
        mButton = new ImageButton(context);
        mButton.setBackgroundDrawable(theme.getButtonBg());
        // Not focusable, which keeps the button out of focus navigation.
        mButton.setFocusable(false);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClicked(v, mCookie);
            }
        });
        addView(mButton);
        
        mLinePaint = new Paint();
        mLinePaint.setColor(theme.getColor(ThemePrefs.COLOR_SEPARATORS));
    }

    /**
     * Shows value as plain text in the standard value view.
     */
    public void setInfo(int iconResource, CharSequence title, CharSequence value, int buttonResource, int buttonColor, Object cookie) {
        setInfo(iconResource, title, value, buttonResource, buttonColor, cookie, null);
    }

    public void setInfo(int iconResource, CharSequence title, CharSequence value, int buttonResource, int buttonColor, Object cookie,
            View valueView) {
        // An iconResource of 0 means no icon; otherwise the coloured icon is wrapped at mIconScale
        // so it shrinks with small fonts.
        if (iconResource == 0) {
            mIcon.setVisibility(GONE);
        } else {
            Context context = getContext();
            mIcon.setImageDrawable(new SimpleScaleDrawable(Utils.getColoredIcon(context, iconResource), mIconScale));
            mIcon.setVisibility(VISIBLE);
        }
        // A view can have only one parent, so the old value view is removed and the custom one is
        // detached from any earlier parent before it is added.
        if (valueView != null) {
            removeView(mValue);
            mValue = valueView;
            ViewParent parent = valueView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(valueView);
            }
            addView(mValue);
        } else {
            // Restores the standard TextView if an earlier call swapped in a custom view.
            if (mValue != mStandardValue) {
                removeView(mValue);
                mValue = mStandardValue;
                addView(mValue);
            }
            ((TextView) mValue).setText(value);
        }
        int titleVis = TextUtils.isEmpty(title) ? GONE : VISIBLE;
        mTitle.setVisibility(titleVis);
        // A custom value view always shows, while the standard one hides when value is null or
        // empty.
        int valueVis = (valueView == null && TextUtils.isEmpty(value)) ? GONE : VISIBLE;
        mValue.setVisibility(valueVis);
        int buttonVis = buttonResource == 0 ? GONE : VISIBLE;
        mButtonVisibility = buttonVis;
        mButton.setVisibility(mButtonVisibility);
        mTitle.setText(title);
        if (buttonResource != 0) {
            Context context = getContext();
            ThemePrefs theme = ThemePrefs.getInstance(context);
            FilteredDrawable icon = new FilteredDrawable(context, buttonResource);
            // A button colour equal to the theme text colour is swapped for the theme icon colour;
            // any other colour tints the icon as given.
            icon.setColorFilter(buttonColor == theme.getColor(ThemePrefs.COLOR_TEXT) ? theme.getColor(ThemePrefs.COLOR_ICONS) : buttonColor,
                    PorterDuff.Mode.SRC_IN);
            mButton.setImageDrawable(new SimpleScaleDrawable(icon, mIconScale));
            // The menu-item button gets all of its extra padding on top in onMeasure, so it sits
            // at the bottom instead of centred. The flag is left unchanged when there is no
            // button.
            mBottomAlign = buttonResource == R.drawable.btn_menu_item;
        }
        mCookie = cookie;
        // A lone title or a lone value gets half-padding above and below. When both show, the
        // title gets it above and the value below, so a mPadding of 10 gives 5 px at each outer
        // edge and none between them.
        if (titleVis == VISIBLE && valueVis == GONE) {
            mTitle.setPadding(mPadding, mPadding / 2, 0, mPadding / 2);
        } else if (titleVis == GONE && valueVis == VISIBLE) {
            mValue.setPadding(mPadding, mPadding / 2, 0, mPadding / 2);
        } else {
            mTitle.setPadding(mPadding, mPadding / 2, 0, 0);
            mValue.setPadding(mPadding, 0, 0, mPadding / 2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableWidth = fullWidth;
        // Recomputed on every measure from mButtonVisibility, so a button hidden on a narrow pass
        // comes back when the row widens.
        mButton.setVisibility(availableWidth < mCompactWidth ? GONE : mButtonVisibility);
        mHeightLeft = 0;
        mHeightRight = 0;
        if (mIcon.getVisibility() == VISIBLE) {
            mIcon.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            availableWidth -= mIcon.getMeasuredWidth();
        }
        if (mButton.getVisibility() == VISIBLE) {
            mButton.setPadding(0, 0, 0, 0);
            mButton.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            availableWidth -= mButton.getMeasuredWidth();
            mHeightRight = mButton.getMeasuredHeight();
        }
        // Title and value take exactly the width left after the icon and the button. For a full
        // width of 400, an icon of 40 and a button of 48, that is 312.
        if (mTitle.getVisibility() == VISIBLE) {
            mTitle.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            mHeightLeft += mTitle.getMeasuredHeight();
        }
        if (mValue.getVisibility() == VISIBLE) {
            mValue.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
            mHeightLeft += mValue.getMeasuredHeight();
        }
        // A shorter button is stretched to the text column height with padding. With a left height
        // of 100 and a button of 48, leftover is 26: 26 above and 26 below when centred, or 52
        // above and 0 below when bottom-aligned.
        if (mHeightRight != 0 && mHeightRight < mHeightLeft) {
            int leftover = (mHeightLeft - mHeightRight) / 2;
            mButton.setPadding(0, mBottomAlign ? leftover * 2 : leftover, 0, mBottomAlign ? 0 : leftover);
            mHeightRight = mHeightLeft;
            mButton.measure(MeasureSpec.makeMeasureSpec(mButton.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mHeightLeft, MeasureSpec.EXACTLY));
        }
        // The width always fills the spec size, and the height is the taller of the two columns.
        setMeasuredDimension(fullWidth, Math.max(mHeightRight, mHeightLeft));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The text column is vertically centred and moves down only when the button is taller than
        // it.
        int currentTop = (getMeasuredHeight() - mHeightLeft) / 2;
        int currentLeft = 0;
        if (mIcon.getVisibility() == VISIBLE) {
            // The icon is centred against the full row height on its own, not aligned with the
            // title.
            int centerOffset = (getMeasuredHeight() - mIcon.getMeasuredHeight()) / 2;
            mIcon.layout(currentLeft, centerOffset, currentLeft + mIcon.getMeasuredWidth(), centerOffset
                    + mIcon.getMeasuredHeight());
            currentLeft += mIcon.getMeasuredWidth();
        }
        if (mTitle.getVisibility() == VISIBLE) {
            mTitle.layout(currentLeft, currentTop, currentLeft + mTitle.getMeasuredWidth(), currentTop + mTitle.getMeasuredHeight());
            currentTop += mTitle.getMeasuredHeight();
        }
        if (mValue.getVisibility() == VISIBLE) {
            mValue.layout(currentLeft, currentTop, currentLeft + mValue.getMeasuredWidth(), currentTop + mValue.getMeasuredHeight());
            currentTop += mValue.getMeasuredHeight();
        }
        if (mButton.getVisibility() == VISIBLE) {
            // onMeasure leaves mHeightRight equal to the row height whenever the button has
            // height, so the button starts at the top and its padding does the centring.
            currentTop = (getMeasuredHeight() - mHeightRight) / 2;
            mButton.layout(getMeasuredWidth() - mButton.getMeasuredWidth(), currentTop, getMeasuredWidth(),
                    currentTop + mButton.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the separator sits on top of them along the last pixel row.
        float y = getMeasuredHeight() - 1;
        canvas.drawLine(0, y, getMeasuredWidth(), y, mLinePaint);
    }

    /**
     * Empty by default; a subclass overrides it to act on the button press with the cookie given
     * to setInfo.
     */
    protected void buttonClicked(View v, Object cookie) {
    }
}
