/*
 * A themed tab bar with a row (or column) of icon tab buttons and a menu button at its end, both
 * placed inside a RelativeLayout. setButtons builds a TabButton for each TabButtonInfo inside
 * mTabLayout, and a tap on a button reports its id to the TabListener and then marks it active
 * through setActiveButton. Each button paints its own selection fill and tint, and draws a lock
 * badge while the Prefs subscription check fails. The menu button opens a PopupEngine menu
 * anchored on the bar, using the labels and commands stored by setMenu. onMeasure fixes the bar's
 * thickness to mSize and, if set, its length to mLength.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.gardaza.R;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class TabBarEx extends RelativeLayout {

	public static final int SIZE_HORIZONTAL =	56;
	public static final int SIZE_VERTICAL =		48;
	public static final int SIZE_NO_TEXT	=	44;
	
	/**
	 * Set on a TabButton through setExtraDrawer, where onDraw uses it only as a switch: while one
	 * is set, an arrow-up badge is drawn and the lock state is not recomputed.
	 */
	public interface ExtraDrawer {
		void drawTabButton(TabButton button, Canvas canvas);

	}

	private Prefs mPrefs;

	public Prefs getmPrefs() {
		return mPrefs;
	}

	public void setmPrefs(Prefs mPrefs) {
		this.mPrefs = mPrefs;
	}


	/**
	 * A tab counts as locked whenever Prefs reports no valid subscription; onDraw reads this on
	 * each draw for buttons without an extra drawer.
	 */
	private boolean isLocked() {
		return mPrefs.isSubscriptionValid() ? false : true;
	}

	/**
	 * An inner (non-static) class, so its click handler and onDraw reach the enclosing bar's
	 * mTabListener, setActiveButton, isLocked and isHorizontal.
	 */
	public class TabButton extends AppCompatImageButton {
		
		public void setmInfo(TabButtonInfo mInfo) {
			this.mInfo = mInfo;
		}

		public TabButtonInfo getInfo() {
			return mInfo;
		}

		TabButtonInfo mInfo;
		public boolean mActive;
		public int mColorBorder;
		public int mColorBorderActive;
		int mColorBg;
		Paint mPaint;
		private float mSeparatorWidth;
		int mTextMargin;
		int mSelectionPadding;
		boolean mLastButton;
		ExtraDrawer mExtraDrawer; 
		
		public TabButton(Context context, TabButtonInfo info) {
			super(context);
			
			mInfo = info;
			mActive = false;
			mLastButton = false;
			mExtraDrawer = null;

			ThemePrefs pref = ThemePrefs.getInstance(context);

			setBackgroundDrawable(pref.getButtonBg());
			
			setImageDrawable(mInfo.mDrawable);

			setAdjustViewBounds(true);
			setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// All three colors come from the one header icon color, with its alpha capped by the
			// mask: an opaque 0xFF336699 gives 0x80336699 for inactive icons (about half alpha)
			// and 0x40336699 for the active background fill.
			mColorBorderActive = pref.getColor(ThemePrefs.COLOR_HEADER_ICONS);
			mColorBorder = mColorBorderActive & 0x80FFFFFF;
			mColorBg = mColorBorderActive & 0x40FFFFFF;
			
			
			// Equal weight of 1 with MATCH_PARENT makes every tab share the LinearLayout's length
			// evenly.
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.MATCH_PARENT, 
					1.0f));
			
			int padding = Utils.scale(context, 12);
			setPadding(padding, padding, padding, padding);
			
	        mSeparatorWidth = 1;
	        
			mTextMargin = Utils.scale(context, 5);
			mSelectionPadding = Utils.scale(context, 8);
	        
			mPaint = new Paint();
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeWidth(mSeparatorWidth);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(Utils.scaleFontFloat(context, 11));
	        mPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	                
			// The listener runs before setActiveButton, so at that moment the previously active
			// tab still reads as active.
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (mTabListener != null)
						mTabListener.tabClicked(mInfo.mId);
					setActiveButton(mInfo.mId);
				}
			});
		}

		public void setExtraDrawer(ExtraDrawer extraDrawer) {
			mExtraDrawer = extraDrawer;
		}

		/**
		 * SRC_IN keeps the icon's shape but paints it in the chosen color, giving full color when
		 * active and the half-alpha color otherwise.
		 */
		public void setActive(boolean select) {
			mActive = select;
			setColorFilter(select ? mColorBorderActive : mColorBorder, PorterDuff.Mode.SRC_IN);
			
            invalidate();
          }

		public void setLastButton(boolean b) {
			mLastButton = b;
			invalidate();			
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			 // The translucent fill is drawn before super.onDraw so the icon is painted on top of
			 // it, and a locked active tab gets no fill.
			 if (mActive) {
	 	        
				 if (!mInfo.isLocked) {
					 // paint background fill
					 mPaint.setColor(mColorBg);
					 canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
				 }
	        }

			mPaint.setColor(mActive ? mColorBorderActive : mColorBorder);
			
			mPaint.setColor(mColorBorderActive);
			super.onDraw(canvas);
			// Reapplies the info's drawable after each draw, so a drawable replaced through
			// updateCalenderButtonDrawable on this info is taken up by the button.
			setImageDrawable(mInfo.mDrawable);

			if ( mExtraDrawer != null ) {
				try {
					Drawable dr = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_up);
					// Position it at the top on the right
					if (isHorizontal()) {
						// Bounds are raw pixels, not scaled: with a width of 200 the badge covers
						// x 120 to 155 and y 20 to 55 on a horizontal bar, and x 100 to 135 on a
						// vertical one.
						dr.setBounds((getWidth() / 2 + 20), 20,(getWidth() / 2 + 20 + 35), 20 + 35);
					} else {
						// On the left
						dr.setBounds((getWidth() / 2), 20,(getWidth() / 2 + 35), 20 + 35);
					}

					// Draw the icon
					dr.draw(canvas);
				} catch (Exception e) {
					Log.e("PIA3", "TabBarEx.onDraw()", e);
				}
			}

			// Buttons with an extra drawer keep whatever lock flag their TabButtonInfo was built
			// with.
			if (mExtraDrawer == null){
				// Without an extra drawer, check for locked state
				mInfo.isLocked = isLocked();
			}

			if (mInfo.isLocked ){
				Drawable dr = androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_lock);
				// Position it at the top on the right
				if (isHorizontal()) {
					dr.setBounds((getWidth() / 2 + 20), 20,(getWidth() / 2 + 20 + 35), 20 + 35);
				} else {
					// On the left
					dr.setBounds((getWidth() / 2), 20,(getWidth() / 2 + 35), 20 + 35);
				}

				// Draw the icon
				dr.draw(canvas);

			}
			
		}
		
	}
	
	/**
	 * Describes one tab: mId is the value passed to the TabListener and matched by
	 * setActiveButton, getButton and updateCalenderButtonDrawable. A textId of 0 leaves mText
	 * null.
	 */
	public static class TabButtonInfo {
		int mId;

		private Drawable mDrawable;

		private CharSequence mText;

		private boolean isLocked ;

		public TabButtonInfo(Context context, int id, int drawableId, int textId, boolean locked)
		{
			mId = id;
			isLocked = locked;
			mDrawable = context.getResources().getDrawable(drawableId);
			mText = textId == 0 ? null : context.getText(textId);
		}
		public TabButtonInfo(Context context, int id, int drawableId, int textId)
		{
			mId = id;

			isLocked = false;
			mDrawable = context.getResources().getDrawable(drawableId);
			mText = textId == 0 ? null : context.getText(textId);
		}

		public int getmId() {
			return mId;
		}

		public void setmId(int mId) {
			this.mId = mId;
		}

		public Drawable getmDrawable() {
			return mDrawable;
		}

		public void setmDrawable(Drawable mDrawable) {
			this.mDrawable = mDrawable;
		}

		public CharSequence getmText() {
			return mText;
		}

		public void setmText(CharSequence mText) {
			this.mText = mText;
		}
	}

	public static interface TabListener {
		void tabClicked(int id);
	}
	
	public static enum Position {
		TOP,
		BOTTOM,
		LEFT,
		RIGHT
	}

	/**
	 * Chooses the orientation of everything: TOP and BOTTOM lay out horizontally, LEFT and RIGHT
	 * vertically.
	 */
	Position mPosition;
	
	TabButton mButtons[];
	int mSize;
	LinearLayout mTabLayout;
	MenuButton mMenu;
	int mMenuCommands[];
	CharSequence mMenuLabels[];
	int mLength;
	PopupEngine.MenuListener mListener;
	View mPopupWrapper;
	TabListener mTabListener;
	
	/**
	 * View id given to the menu button so the tab layout's LEFT_OF and ABOVE rules can refer to
	 * it.
	 */
	private static final int ID_MENU = 1000;  
	
    public class MenuButton extends AppCompatImageButton {
    	
        public MenuButton(Context context) {
        	super(context);
        	ThemePrefs pref = ThemePrefs.getInstance(context);
        	
        	setBackgroundDrawable(pref.getButtonBg());
            setImageResource(isHorizontal() ? R.drawable.btn_menu : R.drawable.btn_menu_land);
            
			setColorFilter(pref.getColor(ThemePrefs.COLOR_HEADER_ICONS));
			
	        setPadding(Utils.scale(context, 2), 0, Utils.scale(context, 2), 0);

	        setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					showMenu();
				}
			});
        }
        
    }
    
    public void hideMenu() {
    	mMenu.setVisibility(INVISIBLE);
    }
    
	public void unhideMenu() {
		mMenu.setVisibility(VISIBLE);
	}
	
    /**
     * Copies the lists into arrays after asserting that they have equal size, so each label keeps
     * the command at the same index.
     */
    public void setMenu(ArrayList<CharSequence> labels, ArrayList<Integer> commands)
    {
    	mMenu.setVisibility(VISIBLE);
    	Assert.assertEquals(labels.size(), commands.size());
    	
    	mMenuLabels = new CharSequence[labels.size()];
    	mMenuCommands = new int[labels.size()];
    	
    	for (int i = 0; i < mMenuLabels.length; ++i) {
    		mMenuLabels[i] = labels.get(i);
    		mMenuCommands[i] = commands.get(i);
    	}
    }
    
    /**
     * Stores the caller's arrays without copying them or comparing their lengths.
     */
    public void setMenu(CharSequence labels[], int commands[])
    {
    	mMenu.setVisibility(VISIBLE);
    	mMenuLabels = labels;
    	mMenuCommands = commands;
    }

    /**
     * Empty hook called just before the menu opens; subclasses can override it to update the
     * labels or commands.
     */
    protected void menuWillShow() {
    	
    }

    public void showMenu()
    {
        // A menu hidden by hideMenu can't be opened, whether by a tap or by a direct call.
        if (mMenu.getVisibility() != VISIBLE)
            return;

    	PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mPopupWrapper);
    	
    	// If the popup container reports that it dismissed a menu, this call only closes it and
    	// opens nothing new.
    	if (container != null && container.dismissMenu())
    		return;
    	
    	menuWillShow();

        showButtonMenu(mMenu, mMenuLabels, mMenuCommands, mListener);
    }
    
    public boolean isHorizontal() {
    	return mPosition == Position.TOP || mPosition == Position.BOTTOM;
    }
    
    public MenuButton getMenu() {
    	return mMenu;
    }
    
	public TabBarEx(Context context, View popupWrapper, PopupEngine.MenuListener listener, TabListener tabListener, Position position) {
		super(context);
		
		mPosition = position;
		mLength = 0;
		mPopupWrapper = popupWrapper;
		mListener = listener;
		mTabListener = tabListener;
		
		mPrefs = new Prefs(context);

		ThemePrefs pref = ThemePrefs.getInstance(context);
		setBackgroundColor(pref.getColor(ThemePrefs.COLOR_BG_HEADER_SCREEN));
		
		// Thickness in scaled units: 56 for horizontal bars and 48 for vertical ones; setSize or
		// setNoText can change it later, and onMeasure applies it.
		mSize = Utils.scale(context, isHorizontal() ? SIZE_HORIZONTAL : SIZE_VERTICAL); 
		
		//////// Create menu button
		mMenu = new MenuButton(context);
		
		LayoutParams layoutParams = isHorizontal() ?
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT) :
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// Horizontal bars pin the menu to the right edge, spanning top to bottom; vertical bars
		// pin it to the bottom, spanning left to right.
		layoutParams.addRule(ALIGN_PARENT_RIGHT);
		if (isHorizontal())
			layoutParams.addRule(ALIGN_PARENT_TOP);
		else
			layoutParams.addRule(ALIGN_PARENT_LEFT);
		
		layoutParams.addRule(ALIGN_PARENT_BOTTOM);
		
		mMenu.setId(ID_MENU);
		mMenu.setLayoutParams(layoutParams);
		addView(mMenu);
		
		//////// Create tab layout
		mTabLayout = new LinearLayout(context);
		mTabLayout.setOrientation(isHorizontal() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

		layoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
				
		layoutParams.addRule(ALIGN_PARENT_TOP);
		layoutParams.addRule(ALIGN_PARENT_LEFT);
		
		// The tab row fills whatever the menu button leaves, to its left on a horizontal bar or
		// above it on a vertical one.
		if (isHorizontal()) {
			layoutParams.addRule(ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(LEFT_OF, ID_MENU);
		}
		else {
			layoutParams.addRule(ALIGN_PARENT_RIGHT);
			layoutParams.addRule(ABOVE, ID_MENU);
		}
		
		mTabLayout.setLayoutParams(layoutParams);
		addView(mTabLayout);

		// A ViewGroup skips its own onDraw by default; clearing the flag lets the theme background
		// and any subclass drawing appear.
		setWillNotDraw(false);
	}

	public void setButtons(List<TabButtonInfo> buttons)
	{
		TabButtonInfo[] infos = new TabButtonInfo[buttons.size()];
		int i = 0;
		for(TabButtonInfo info : buttons)
		{
			infos[i++] = info;
		}

		setButtons(infos);
	}
	/**
	 * Replaces every tab, then activates the last one, because selectedId ends as the last info's
	 * id; on an empty array it stays -1, and no tab becomes active unless one has id -1. Only the
	 * final button gets the last-button flag.
	 */
	public void setButtons(TabButtonInfo[] infos)
	{
		mTabLayout.removeAllViews();
		
		Context context = getContext();
		TabButton button = null;
		int selectedId = -1;
		
		for (int i = 0; i < infos.length; ++i) {
			button = new TabButton(context, infos[i]);

			selectedId = infos[i].mId;
			
			mTabLayout.addView(button);
		}
			
		if (button != null) {
			button.setLastButton(true);
		}

		setActiveButton(selectedId);
	}
	
	/**
	 * Returns null when no tab has the given id.
	 */
	public TabButton getButton(int id) {
		for (int i = 0; i < mTabLayout.getChildCount(); ++i) {
			View view = mTabLayout.getChildAt(i);
			if (view instanceof TabButton) {
				TabButton button = (TabButton)view; 
				if (button.getInfo().mId == id)
					return button;
			}
		}
		
		return null;
	}
	
	public void setLength(int length) {
		mLength = length;
	}
	
	public int getSize() {
		return mSize;
	}
	
	public void setSize(int size) {
		mSize = size;
	}
	
	public void setNoText() {
		mSize = Utils.scale(getContext(), SIZE_NO_TEXT);
	}
	
	@SuppressWarnings("deprecation")
	public void showButtonMenu(View view, CharSequence labels[], int commands[], PopupEngine.MenuListener listener) {
		Point pt;
		PopupEngine.MenuDirection dir;
		
		if (mPosition == Position.TOP) {
			pt = new Point(view.getLeft(), view.getBottom());
			dir = PopupEngine.MenuDirection.DOWN_RIGHT;
		}
		else {
			pt = new Point(view.getRight(), view.getTop());
			dir = PopupEngine.MenuDirection.UP_LEFT;
		}
		
		Utils.translateCoordinates(pt, this, mPopupWrapper);
		
		PopupEngine.showPopupMenu(mPopupWrapper, labels, commands, pt, dir, listener);
	}
	
	public void showButtonMenu(View view, int labelIds[], int commands[], PopupEngine.MenuListener listener) {
		if (labelIds == null || commands == null)
			return;
		
		showButtonMenu(view, UtilsText.getStringArray(view.getContext(), labelIds), commands, listener);
	}
	
	/**
	 * Activates every tab whose id matches and deactivates the rest, so an unknown id leaves no
	 * tab active.
	 */
	public void setActiveButton(int id) {
		for (int i = 0; i < mTabLayout.getChildCount(); ++i) {
			View view = mTabLayout.getChildAt(i);
			if (view instanceof TabButton) {
				TabButton button = (TabButton)view;
				button.setActive(button.getInfo().mId == id);
			}
		}
	}
	
	public void updateCalenderButtonDrawable( Drawable drawable ){

		for (int i = 0; i < mTabLayout.getChildCount(); ++i) {
			View view = mTabLayout.getChildAt(i);
			if (view instanceof TabButton) {
				TabButton button = (TabButton)view;
				// Only tabs with id 0 take the new drawable.
				if ( button.getInfo().mId == 0 ) {
					button.getInfo().setmDrawable(drawable);
					button.invalidate();
				}
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The thickness is always forced to mSize; the length is forced only when setLength gave a
		// nonzero value, otherwise the parent's spec is kept. A horizontal bar with mLength 600
		// measures exactly 600 wide and mSize high.
		if (isHorizontal()) {
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
			
			if (mLength != 0)
				widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
		}
		else {
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mSize, MeasureSpec.EXACTLY);
			
			if (mLength != 0)
				heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mLength, MeasureSpec.EXACTLY);
			
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
}
