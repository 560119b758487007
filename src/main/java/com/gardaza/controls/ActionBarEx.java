/*
 * Implements a custom action bar as a ViewGroup that lays out a row of themed BarButton children:
 * left-side buttons, an optional filler view, right-side optional buttons, an optional centred
 * title and a menu button at the right edge. onMeasure first sizes the menu button, then the left
 * buttons and title, gives the filler the leftover width, and finally keeps optional buttons only
 * while they still fit, hiding the rest with GONE. onLayout places the left buttons from the left
 * edge with a computed gap, puts the menu at the right edge and stacks the visible optional
 * buttons leftwards from it. The menu button opens a popup through PopupEngine, using the labels
 * and command keys stored by the setMenu overloads. Every child is padded up to MIN_BUTTON_SIZE
 * and stretched to the menu button's height, and that height becomes the bar's own height.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.gardaza.R;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.Vector;

import org.junit.Assert;

public class ActionBarEx extends ViewGroup {
    AppCompatTextView textViewCompat;
    public static final int TEXT_SIZE = 20;
    CharSequence[] mMenuLabels;
    int[] mMenuCommands;

    /**
     * Smallest width and height a child gets during measuring, and the line that button bottoms
     * are aligned to in onLayout; set once in the constructor from the scaled sizes 44 or 40.
     */
    public int MIN_BUTTON_SIZE;

    public boolean isOnTop() {
        return mOnTop;
    }

    /**
     * Flat themed button that can show either single-line ellipsized text or a tinted icon drawn
     * centred over its area; the icon fades to half alpha when the button is selectable but not
     * active.
     */
    public static class BarButton extends AppCompatButton {
        int mPreferredWidth;
        boolean mSelectable;
        boolean mSelected;
        int mIcon;
        int mSelectedMargin;
        boolean mOnTop;

        ThemePrefs mTheme;
        Drawable mImageDrawable;

        /**
         * Arbitrary tag that getOptionalButton matches with equals().
         */
        Object mCookie;

        public Object getCookie() {
            return mCookie;
        }

        public void setCookie(Object cookie) {
            mCookie = cookie;
        }

        /**
         * Copies the parent's on-top flag at construction, so the parent's mOnTop must already be
         * set when buttons are created; the ActionBarEx constructor sets it before building its
         * menu button.
         */
        public BarButton(ActionBarEx parent) {
            super(parent.getContext());
            Context context = parent.getContext();
            mOnTop = parent.isOnTop();

            mTheme = ThemePrefs.getInstance(context);
            setBackgroundDrawable(mTheme.getButtonBg());
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setPadding(0, 0, 0, 0);

            mSelected = false;
            mSelectable = false;
            mIcon = 0;
            mPreferredWidth = 0;

            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);

            setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            setTextColor(mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            setMinHeight(0);
            setMinimumHeight(0);
            setMinWidth(0);
            setMinimumWidth(0);

            mSelectedMargin = 0;
        }

        public void setPreferredWidth(int preferredWidth) {
            mPreferredWidth = preferredWidth;
        }

        public void setIcon(int icon) {
            mIcon = icon;
            updateDrawable();
        }

        /**
         * Steps the font down from a scaled 16 by 0.5 until the text, wrapped to the button's
         * inner width, is shorter than a scaled 44; for example, if two lines at 16 are taller
         * than that, 15.5 is tried next, and so on. When nothing fits, the loop stops at 2, which
         * is then applied.
         */
        private void refitText(CharSequence text, int textWidth) {
            // A zero or negative width would make the layout width meaningless, so the current
            // size is kept.
            if (textWidth <= 0) {
                return;
            }
            
            int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
            Paint testPaint = new Paint();
            testPaint.set(this.getPaint());
            int maxHeight = Utils.scale(getContext(), 44.0F);

            float fontSize = Utils.scaleFontFloat(getContext(), 16.0F);
            
            // Shrink the font until the wrapped text fits the button height
            while (fontSize > 2.0f) {
                testPaint.setTextSize(fontSize);
                @SuppressWarnings("deprecation")
                StaticLayout layout = new StaticLayout(text, new TextPaint(testPaint), 
                        targetWidth, Layout.Alignment.ALIGN_CENTER, 
                        1.0f, 0.0f, true);
                if (layout.getHeight() < maxHeight) {
                    break;
                }
                fontSize -= .5f;
            }
            // fontSize is already in pixels after scaleFontFloat, so it is applied as PX rather
            // than SP.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }

        /**
         * Text is only refitted when a preferred width was set, because that width is what
         * refitText wraps against.
         */
        public void setFittedText(CharSequence text) {
            this.setText(text);
            if (mPreferredWidth != 0) {
                refitText(text, this.mPreferredWidth);
            }
        }

        public void setActive(boolean selected) {
            mSelected = selected;
            updateDrawable();
        }

        public boolean isActive() {
            return mSelected;
        }

        public void setSelectable(boolean selectable) {
            mSelectable = selectable;
        }

        /**
         * Rebuilds the icon drawable whenever the icon or the active state changes; an icon of 0
         * clears it and skips the alpha and invalidate steps.
         */
        private void updateDrawable() {
            if (mIcon == 0) {
                mImageDrawable = null;
                return;
            } else if (mIcon == R.drawable.btn_today) {
                mImageDrawable = Utils.getTodayButton(getContext(), 16);
            } else {
                mImageDrawable = new FilteredDrawable(getContext(), mIcon, mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
            }
            // 0x80 is half opacity, used only for a selectable button that is not active; every
            // other combination draws fully opaque.
            mImageDrawable.setAlpha((!mSelected && mSelectable) ? 0x80 : 0xff);
            invalidate();
        }

        /**
         * Text and background are drawn by the superclass first, and the icon is then painted on
         * top at its intrinsic size, centred in the measured bounds.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (mImageDrawable != null) {
                int left = (getMeasuredWidth() - mImageDrawable.getIntrinsicWidth()) / 2;
                int top  = (getMeasuredHeight() - mImageDrawable.getIntrinsicHeight()) / 2;
                int right = (getMeasuredWidth() + mImageDrawable.getIntrinsicWidth()) / 2;
                int bottom  = (getMeasuredHeight() + mImageDrawable.getIntrinsicHeight()) / 2;

                mImageDrawable.setBounds(left, top, right, bottom);
                mImageDrawable.draw(canvas);
            }
        }

        /**
         * A non-zero preferred width overrides whatever width the parent offers, so the button is
         * always exactly that wide.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (mPreferredWidth != 0) {
                widthSpec = MeasureSpec.makeMeasureSpec(mPreferredWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Left-side buttons, laid out from the left edge in insertion order.
     */
    Vector<BarButton> mButtons;
    /**
     * Right-side buttons that onMeasure hides with GONE when there is no room; laid out from the
     * right in reverse list order.
     */
    Vector<BarButton> mOptionalButtons;
    /**
     * Single view that onMeasure gives exactly the width left over after the menu, left buttons
     * and title.
     */
    View mFillerControl;

    BarButton mMenu;

    PopupEngine.MenuListener mListener;

    int mXPadding;
    boolean mMenuXPadding;

    Paint mPaint;
    int mBgColor;
    int mSeparatorColor;
    ThemePrefs mTheme;

    boolean mCompactMode;
    boolean mEvenButtons;
    boolean mOnTop;
    /**
     * Set by replaceMenu; once true, showMenu no longer opens the stored menu.
     */
    boolean mMenuRemoved;
    /**
     * Passed to PopupEngine so it can find the container that shows popups.
     */
    View mPopupWrapper;
    
    public ActionBarEx(Context context,
            View popupWrapper, boolean onTop,
            PopupEngine.MenuListener listener) 
    {
        super(context);
        mOnTop = onTop;
        mPopupWrapper = popupWrapper;
        mListener = listener;
        final boolean landscape = Utils.isLandscape(context);
        // Phones in landscape get the smaller 40 minimum; tablets and portrait use 44.
        MIN_BUTTON_SIZE = Utils.scale(context, Utils.isTablet(context) || !landscape ? 44 : 40);
        mMenuXPadding = false;
        mTheme = ThemePrefs.getInstance(context);
        mCompactMode = false;
        mEvenButtons = false;
        mMenuRemoved = false;
        
        mButtons = new Vector<BarButton>();
        mOptionalButtons = new Vector<BarButton>();

        // The menu button is added before any other child, so it starts at child index 0.
        mMenu = new BarButton(this);
        mMenu.setIcon(R.drawable.btn_menu);
        mMenu.setSelectable(false);
        mMenu.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showMenu();
            }
        });
        addView(mMenu);
        // ViewGroups skip onDraw by default; without this the background colour below would never
        // be painted.
        setWillNotDraw(false);
        
        mPaint = new Paint();
        mBgColor = mTheme.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN);
        mSeparatorColor = mTheme.getColor(ThemePrefs.COLOR_HEADER_SEPARATORS);
    }
    
    public void setCompactMode(boolean compact) {
        mCompactMode = compact;
    }
    
    public void setEvenButtons(boolean even) {
        mEvenButtons = even;
    }
    
    /**
     * Fills the whole bar with the header background before children are drawn on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        mPaint.setColor(mBgColor);
        canvas.drawRect(0, 0, getMeasuredWidth(), height, mPaint);
        super.onDraw(canvas);
    }
    
    protected void menuWillShow() { // override in children
    }
    
    /**
     * Swaps in a caller-supplied menu button (or none when null) and marks the built-in menu as
     * removed, so showMenu stops using the stored labels.
     */
    public void replaceMenu(BarButton button) {
        if (mMenu != null) {
            this.removeView(mMenu);
        }
        mMenu = button;
        if (mMenu != null) {
            addView(mMenu);
        }
        mMenuRemoved = true;
    }
    
    /**
     * Acts as a toggle: if the popup container reports that it dismissed an open menu, this tap
     * only closes it; otherwise the subclass hook runs and the stored menu opens anchored on the
     * menu button.
     */
    public void showMenu() {
        // The menu button was replaced, so there is no built-in menu to show.
        if (mMenuRemoved) {
            return;
        }
        if (mMenu.getVisibility() != VISIBLE) {
            return;
        }
        PopupEngine.PopupContainer cont = PopupEngine.getContainerFromWrapper(mPopupWrapper);
        if (cont != null) {
            if (cont.dismissMenu()) {
                return;
            }
        }
        menuWillShow();
        showButtonMenu(mMenu, mMenuLabels, mMenuCommands, mListener);
    }
    
    /**
     * Returns and stores the side inset: a scaled 30 only on landscape tablets when enabled,
     * otherwise 0. onLayout starts the left buttons at this inset.
     */
    public int enableLandscapePadding(boolean enable) {
        Context context = getContext();
        if (enable && Utils.isLandscape(context) && Utils.isTablet(context)) {
            mXPadding = Utils.scale(context, 30);
        } else {
            mXPadding = 0;
        }

        return mXPadding;
    }
    
    /**
     * When true, onLayout also shifts the menu button in from the right edge by the inset set in
     * enableLandscapePadding.
     */
    public void enableMenuLandscapePadding(boolean enable) {
        mMenuXPadding = enable;
    }
    
    /**
     * On a top bar the popup opens down and right from the anchor's bottom-left corner; on a
     * bottom bar it opens up and left from the anchor's top-right corner, with the bar's own top
     * added to place it in the parent's coordinates.
     */
    public void showButtonMenu(BarButton anchor, CharSequence[] items, int[] keys, PopupEngine.MenuListener listener) {
        if (mOnTop) {
            PopupEngine.showPopupMenu(mPopupWrapper, items, keys, new Point(anchor.getLeft(), anchor.getBottom()),
                    PopupEngine.MenuDirection.DOWN_RIGHT, listener);
        } else {
            PopupEngine.showPopupMenu(mPopupWrapper, items, keys, new Point(anchor.getRight(), this.getTop() + anchor.getTop()),
                    PopupEngine.MenuDirection.UP_LEFT, listener);
        }
    }
    
    /**
     * Same placement as the CharSequence overload, but the label resource ids are resolved to
     * strings first; a null id or key array shows nothing.
     */
    public void showButtonMenu(BarButton anchor, int[] items, int[] keys, PopupEngine.MenuListener listener) {
        if (items == null || keys == null) {
            return;
        }
        if (mOnTop) {
            PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(anchor.getContext(), items), keys,
                new Point(anchor.getLeft(), anchor.getBottom()), 
                PopupEngine.MenuDirection.DOWN_RIGHT, listener);
        } else {
            PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(anchor.getContext(), items), keys,
                new Point(anchor.getRight(), this.getTop() + anchor.getTop()),
                PopupEngine.MenuDirection.UP_LEFT, listener);
        }
    }

    /**
     * Accepts any View as anchor so popups can hang from children that are not BarButtons;
     * placement rules match the other overloads.
     */
    public void showButtonMenu(View anchor, int[] items, int[] keys, PopupEngine.MenuListener listener) {
        if (items == null || keys == null) {
            return;
        }
        if (mOnTop) {
            PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(anchor.getContext(), items), keys,
                new Point(anchor.getLeft(), anchor.getBottom()), 
                PopupEngine.MenuDirection.DOWN_RIGHT, listener);
        } else {
            PopupEngine.showPopupMenu(mPopupWrapper, UtilsText.getStringArray(anchor.getContext(), items), keys,
                new Point(anchor.getRight(), this.getTop() + anchor.getTop()),
                PopupEngine.MenuDirection.UP_LEFT, listener);
        }
    }

    /**
     * Creates a title-style button and adds it to the left-side set.
     */
    public BarButton addTitleButton(int res) {
        BarButton out = getTitleButton(res);
        addButton(out);
        return out;
    }
    
    /**
     * Builds a disabled, non-clickable text button at TEXT_SIZE; it is marked selectable and
     * active so any icon it later gets would draw at full opacity.
     */
    public BarButton getTitleButton(int res) {
        Context context =  getContext();
        BarButton out = new BarButton(this);
        out.setText(res);
        int padding = Utils.scale(context, 3);
        out.setPadding(padding, 0, padding, padding);
        out.setEnabled(false);
        out.setSelectable(true);
        out.setActive(true);
        out.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        return out;
    }
    
    /**
     * asLeft puts the tinted icon before the text, otherwise after it; a res of 0 gives a
     * text-only button.
     */
    public BarButton getTextButton(boolean asLeft, int text, int res, OnClickListener listener) {
        Context context =  getContext();
        int padding = Utils.scale(context, 10);
        BarButton out = new BarButton(this);
        Drawable drawable = null;
        out.setText(text);
        if (res != 0) {
            drawable = new FilteredDrawable(context, res,  mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
        }
        out.setCompoundDrawablesWithIntrinsicBounds(asLeft ? drawable : null, null, asLeft ? null : drawable, null);
        out.setPadding(padding, padding, padding, padding);
        out.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        out.setOnClickListener(listener);
        return out;
    }
    
    public void addIconButton(int res, OnClickListener listener) {
        addButton(getIconButton(res, listener));
    }
    public BarButton getIconButton(int res, OnClickListener listener) {
        BarButton button = new BarButton(this);
        button.setOnClickListener(listener);
        button.setIcon(res);
        return button;
    }
    
    /**
     * Registers the button as left-side and appends it as the last child.
     */
    public void addButton(BarButton button) {
        mButtons.add(button);
        addView(button);
    }
    
    /**
     * Registers an optional (right-side) button but inserts it at child index 1, just after the
     * built-in menu button when that is still the first child.
     */
    public void addButtonFinish(BarButton button) {
        mOptionalButtons.add(button);
        addView(button, 1);
    }
    
    public void removeButton(BarButton button) {
        try {
            mButtons.remove(button);
            removeView(button);
        } catch (Exception e) { }
    }
    
    public void addOptionalButton(BarButton button) {
        mOptionalButtons.add(button);
        addView(button);
    }

    /**
     * Linear search by cookie equality; the cookie must be non-null because equals is called on
     * it, and the first match wins when several buttons share a cookie.
     */
    public BarButton getOptionalButton(Object cookie) {
        for (BarButton button : mOptionalButtons) {
            if (cookie.equals(button.getCookie())) {
                return button;
            }
        }
        return null;
    }
    
    /**
     * A null argument is ignored, so the filler can only be replaced here, not removed; clear()
     * removes it.
     */
    public void setFillerControl(View fillerControl) {
        if (fillerControl != null) {
            if (mFillerControl != null) {
                removeView(mFillerControl);
            }
            mFillerControl = fillerControl;
            addView(fillerControl);
        }
    }
    
    /**
     * Any animation on a button is cancelled and detached before the view is removed.
     */
    public void removeOptionalButtons() {
        for (View button : mOptionalButtons) {
            if (button.getAnimation() != null) {
                button.getAnimation().cancel();
                button.setAnimation(null);    
            }
            removeView(button);
        }
        mOptionalButtons.clear();
    }
    
    /**
     * Removes left buttons, optional buttons and the filler; the menu button and the title view
     * stay.
     */
    public void clear() {
        for (View button : mButtons) {
            removeView(button);
        }
        mButtons.clear();
        for (View button : mOptionalButtons) {
            if (button.getAnimation() != null) {
                button.getAnimation().cancel();
                button.setAnimation(null);    
            }
            removeView(button);
        }
        mOptionalButtons.clear();
        if (mFillerControl != null) {
            removeView(mFillerControl);
            mFillerControl = null;
        }
    }
    
    /**
     * INVISIBLE rather than GONE keeps the menu measured, so its height still sets the bar height,
     * though its width no longer reduces the space for other children.
     */
    public void hideMenu() {
        mMenu.setVisibility(INVISIBLE);
    }
    
    public void unhideMenu() {
        mMenu.setVisibility(VISIBLE);
    }
    
    /**
     * Resource id 0 becomes a null label at the same index, keeping labels aligned with keys.
     */
    public void setMenu(int[] sourceText, int[] keys) {
      CharSequence[] labels = new CharSequence[sourceText.length];
      Context context = getContext();
      for (int i = 0; i < labels.length; i++) {
          if (sourceText[i] == 0) {
              labels[i] = null;
          } else {
              labels[i] = context.getText(sourceText[i]);
          }
      }
      setMenu(labels, keys);
    }
    
    /**
     * Setting a menu also makes the menu button visible again after hideMenu.
     */
    public void setMenu(CharSequence[] labels, int[] keys) {
        mMenu.setVisibility(VISIBLE);
        mMenuLabels = labels;
        mMenuCommands = keys;
    }
    
    /**
     * Resolves label ids to text, mapping 0 to a null entry as the int[] overload does.
     */
    public void setMenuInt(ArrayList<Integer> labels, ArrayList<Integer> keys) {
        ArrayList<CharSequence> sourceText = new ArrayList<CharSequence>();
        
        Context context = getContext();
        for (Integer i : labels) {
            if (i == 0) {
                sourceText.add(null);
            } else {
                sourceText.add(context.getText(i));
            }
        }
        setMenu(sourceText, keys);
    }
    
    public void setMenu(ArrayList<CharSequence> c, ArrayList<Integer> keys) {
        mMenu.setVisibility(VISIBLE);
        // Labels and keys must have the same count; JUnit's assertEquals throws an AssertionError
        // otherwise.
        Assert.assertEquals(c.size(), keys.size());

        mMenuLabels = new CharSequence[c.size()];
        mMenuCommands = new int[c.size()];

        for (int i = 0; i < mMenuLabels.length; i++) {
            mMenuLabels[i] = c.get(i);
            mMenuCommands[i] = keys.get(i);
        }
    }


    /**
     * Replaces any earlier title view. The title is in neither button list, so onMeasure treats it
     * as an ordinary child and onLayout centres it in the space between the left and right groups.
     */
    public void setTitle(String title) {
        if (textViewCompat != null) {
            removeView(textViewCompat);
        }
        textViewCompat = new AppCompatTextView(getContext());
        textViewCompat.setText(title);
        textViewCompat.setTextColor(mTheme.getColor(ThemePrefs.COLOR_HEADER_ICONS));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        textViewCompat.setLayoutParams(layoutParams);
        textViewCompat.setEnabled(true);
        textViewCompat.setPadding( 0, 0, 0, 0);
        textViewCompat.setGravity(Gravity.CENTER);
        textViewCompat.setMaxLines(1);
        textViewCompat.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);

        // These parameters are passed to addView and replace the ones set on the view just above.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        this.addView(textViewCompat, params);
    }

    /**
     * The bar always takes the full offered width and the menu button's measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int remaining = width;
        mMenu.measure(
                MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
        // Pads the menu up to the minimum size in each dimension while keeping any larger measured
        // size.
        if (mMenu.getMeasuredWidth() < MIN_BUTTON_SIZE || mMenu.getMeasuredHeight() < MIN_BUTTON_SIZE) {
            mMenu.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(mMenu.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(mMenu.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
        }
        // An invisible menu still gets measured, but its width is only reserved while it is
        // visible.
        if (mMenu.getVisibility() == VISIBLE) {
            remaining -= mMenu.getMeasuredWidth();
        }
        int height = mMenu.getMeasuredHeight();
        height = Math.max(0, height);
                
        // Make Measuring Pass
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            // Measures the left buttons and the title; optional buttons, the menu and the filler
            // are sized in later steps.
            if (!mOptionalButtons.contains(child) && child != mMenu) {
                if (child != mFillerControl) {
                    child.measure(
                            MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                    if (child.getMeasuredWidth() < MIN_BUTTON_SIZE || child.getMeasuredHeight() < MIN_BUTTON_SIZE) {
                        child.measure(
                                MeasureSpec.makeMeasureSpec(Math.max(child.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(Math.max(child.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
                    }
                    if (child.getVisibility() == VISIBLE) {
                        remaining -= child.getMeasuredWidth();
                    }
                }
                height = Math.max(height, child.getMeasuredHeight());
                // Clamped at zero so later AT_MOST specs never receive a negative size.
                if (remaining < 0) {
                    remaining = 0;
                }
            }
        }
        if (mFillerControl != null) {
            mFillerControl.measure(
                    MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));    
            // Recomputed from the full width, not from the previous remainder. For example, width
            // 480, menu 44 and two 44-wide buttons leave 348 for the filler, and remaining then
            // becomes 480 - 348 = 132 for the optional buttons.
            remaining = width - mFillerControl.getMeasuredWidth();
        }
        // When nothing is left, the optional loop is skipped and each button keeps its previous
        // visibility.
        if (remaining != 0) {
            for (BarButton button : mOptionalButtons) {
                button.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
                if (button.getMeasuredWidth() < MIN_BUTTON_SIZE || button.getMeasuredHeight() < MIN_BUTTON_SIZE) {
                    button.measure(
                            MeasureSpec.makeMeasureSpec(Math.max(button.getMeasuredWidth(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(Math.max(button.getMeasuredHeight(), MIN_BUTTON_SIZE), MeasureSpec.EXACTLY));
                }
                // Greedy fit in list order: a button that does not fit is hidden, but a later,
                // narrower one can still be shown in the space that remains.
                if (button.getMeasuredWidth() > remaining) {
                    button.setVisibility(GONE);
                } else {
                    remaining -= button.getMeasuredWidth();
                    button.setVisibility(VISIBLE);
                }
            }
        }
        
        // Stretch children shorter than the menu button to its height
        int remainingHeight = mMenu.getMeasuredHeight();
        // Every child except the filler that is shorter than the menu button is re-measured at
        // exactly the menu's height and its own current width.
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mFillerControl && child.getMeasuredHeight() < remainingHeight) {
                child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY));
            }
        }

        // Spec title to match remaining height
        if (textViewCompat != null) {
            // The title is re-measured at its own width and the menu's height.
            textViewCompat.measure(MeasureSpec.makeMeasureSpec(textViewCompat.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(remainingHeight, MeasureSpec.EXACTLY));
            // After specing, move text back to center.
            textViewCompat.setGravity(Gravity.CENTER);
        }
        setMeasuredDimension(width, mMenu.getMeasuredHeight());
    }
    
    /**
     * Left buttons run from x = mXPadding, the filler follows them, the menu sits at the right
     * edge, and optional buttons are stacked leftwards from the menu.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int x = mXPadding;
        int occupiedWidth = 0;
        int leftOccupiedWidth = 0;
        int buttonCount = 0;
        int padding = 0;

        for (BarButton button : mButtons) {
            if (button.getVisibility() == VISIBLE) {
                occupiedWidth += button.getMeasuredWidth();
                leftOccupiedWidth += button.getMeasuredWidth();
                buttonCount++;
            }
        }
        for (BarButton button : mOptionalButtons) {
            if (button.getVisibility() == VISIBLE) {
                occupiedWidth += button.getMeasuredWidth();
                buttonCount++;
            }
        }
        if (mMenu.getVisibility() == VISIBLE) {
            occupiedWidth += mMenu.getMeasuredWidth();
            buttonCount++;
        }
        // The gap is only added outside compact mode, on tablets or in landscape, and when the
        // visible buttons use less than 1/1.2 of the width; with MIN_BUTTON_SIZE 44 the gap is
        // (int) 15.4 = 15.
        if (!mCompactMode && occupiedWidth * 1.2 < width && (Utils.isTablet(getContext()) || Utils.isLandscape(getContext()))) {
            padding = (int)(0.35f * MIN_BUTTON_SIZE);
        }
        if (padding != 0) {
            // If the gaps no longer fit, the free width is divided by buttonCount - 1 instead, or
            // set to 0 for a single button; for example, width 300, occupied 250 and 3 buttons
            // give (300 - 250) / 2 = 25.
            if ((buttonCount + 1) * padding + occupiedWidth > width) {
                padding = buttonCount > 1 ? (width - occupiedWidth) / (buttonCount - 1) : 0;
            }
        }        
        // For Left Set
        if (mButtons.size() > 1) {
            x += padding / 4;
        }
        for (BarButton button : mButtons) {
            if (button.getVisibility() == VISIBLE) {
                // Buttons are bottom-aligned on the MIN_BUTTON_SIZE line, so a button taller than
                // that extends above the top.
                button.layout(x, 0 + MIN_BUTTON_SIZE - button.getMeasuredHeight(), x + button.getMeasuredWidth(), 0 + MIN_BUTTON_SIZE);
                x += button.getMeasuredWidth() + padding;
            }
        }
        if (mFillerControl != null) {
            // The filler is bottom-aligned to the bar's full height.
            mFillerControl.layout(
                    x, 0 + height - mFillerControl.getMeasuredHeight(),
                    x + mFillerControl.getMeasuredWidth(), 0 + height);
            x += mFillerControl.getMeasuredWidth();
        }
        int rightX = width;
        if (mMenu.getVisibility() == VISIBLE) {
            if (mMenuXPadding) {
                rightX = width - mXPadding;
            }
            // The menu is vertically centred in the bar.
            mMenu.layout(rightX - mMenu.getMeasuredWidth(), 0 + (height - mMenu.getMeasuredHeight()) / 2,
                    rightX, 0 + (height + mMenu.getMeasuredHeight()) / 2);
            rightX -= mMenu.getMeasuredWidth();
        }
        // Optional buttons use a quarter of the gap given to the left buttons.
        padding /= 4;
        // Even mode spreads the free space between the filler's end and the menu equally across
        // the visible optional buttons. For example, rightX 300, x 100, widths totalling 120 over
        // 2 buttons give a padding of 40, and rightX starts at 320.
        if (mEvenButtons) {
            int evenWidth = 0;
            int evenButtonCount = 0;
            for (int i =  mOptionalButtons.size() - 1; i >= 0; i--) {
                BarButton button = mOptionalButtons.get(i);
                if (button.getVisibility() == VISIBLE) {
                    evenButtonCount++;
                    evenWidth += button.getMeasuredWidth();
                }
            }
            if (evenButtonCount > 0) {
                int avail =  rightX - x - evenWidth;
                padding = avail / evenButtonCount;
                rightX += padding / 2;
            }
        }
        int rightOccupiedWidth = 0;
        // Walks the list backwards so the last optional button ends up nearest the menu.
        for (int i =  mOptionalButtons.size() - 1; i >= 0; i--) {
            BarButton button = mOptionalButtons.get(i);
            if (button.getVisibility() == VISIBLE) {
                rightX -= button.getMeasuredWidth() + padding;
                rightOccupiedWidth += button.getMeasuredWidth() + padding;
                button.layout(rightX, 0 + MIN_BUTTON_SIZE - button.getMeasuredHeight(), rightX + button.getMeasuredWidth(),
                        0 + MIN_BUTTON_SIZE);
            }
        }

        // Center title
        if (textViewCompat != null) {
            // Centres the title on the midpoint of the span between the left group and the right
            // group plus menu; for example, width 400, left 100, right 80 and menu 44 give a
            // midpoint of 188, from which half the title width is subtracted.
            int titleLeft = (width - rightOccupiedWidth - mMenu.getWidth() + leftOccupiedWidth) / 2
                    - textViewCompat.getMeasuredWidth() / 2;
            textViewCompat.layout(titleLeft,
                    0 + MIN_BUTTON_SIZE - textViewCompat.getMeasuredHeight(),
                    titleLeft + textViewCompat.getMeasuredWidth(),
                    0 + MIN_BUTTON_SIZE);
            textViewCompat.setGravity(Gravity.CENTER);
        }
    }
}
