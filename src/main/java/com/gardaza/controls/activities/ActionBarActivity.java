/*
 * Base activity that builds a themed screen with an action bar pinned to the top or bottom edge, a
 * vertical scrolling container filling the rest, and a shadow strip along the bar's inner edge.
 * onCreate wraps the root RelativeLayout through PopupEngine and keeps the wrapper in
 * mContentView. That wrapper is the content view, is handed to ActionBarEx, and is used again to
 * find the popup container when Back is pressed. Subclasses supply the menu listener through
 * prepareMenuListener, fill mContainer, and can react to taps on the scroller through
 * onScrollerTap.
 */
package com.gardaza.controls.activities;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.PopupEngine.MenuListener;
import com.gardaza.controls.PopupEngine.PopupContainer;
import com.gardaza.controls.ShadowView;
import com.gardaza.controls.ShadowView.Direction;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;
import com.gardaza.sync.ui.signup.inApp.InAppBaseActivity;

public abstract class ActionBarActivity extends InAppBaseActivity {

    protected ActionBarEx mActionBar;
    /**
     * PopupEngine wrapper around mMainLayout; it is the activity's content view and the starting
     * point for the popup container lookup on Back.
     */
    protected View mContentView;

    RelativeLayout mMainLayout;
    ScrollView mScroller;
    /**
     * Vertical LinearLayout inside mScroller where subclasses add their content; it is made
     * transparent so the scroller's theme background shows through.
     */
    protected LinearLayout mContainer;

    public LinearLayout getContainer() {
        return mContainer;
    }

    /**
     * Called during onCreate as an argument to the ActionBarEx constructor, so mActionBar and
     * mContainer are still null when it runs.
     */
    protected abstract MenuListener prepareMenuListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemePrefs colors = ThemePrefs.getInstance(this);

        // With appDarkBgFix set, the dark variant is applied regardless of colors.isLight();
        // otherwise ThemePrefs picks light or dark. setTheme runs before any view is created,
        // because a theme only affects views built after it is set.
        boolean appForcedFix = Prefs.getInstance(this).getBoolean("appDarkBgFix");
        if (!appForcedFix ) {
            // DeviceDefault is used when Utils.isAPI accepts Ice Cream Sandwich and the device is
            // not a Kindle, Holo when it accepts Honeycomb, and the old Light/Black themes
            // otherwise.
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !Utils.isKindle()) {
                setTheme(colors.isLight() ? android.R.style.Theme_DeviceDefault_Light : android.R.style.Theme_DeviceDefault);
            } else if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
                setTheme(colors.isLight() ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);
            } else {
                setTheme(colors.isLight() ? android.R.style.Theme_Light : android.R.style.Theme_Black);
            }
        } else {
            if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && !Utils.isKindle()) {
                setTheme(android.R.style.Theme_DeviceDefault);
            } else if (Utils.isAPI(Build.VERSION_CODES.HONEYCOMB)) {
                setTheme(android.R.style.Theme_Holo);
            } else {
                setTheme(android.R.style.Theme_Black);
            }
        }

        // Must come before setContentView below, because Android rejects window feature requests
        // once the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // create the basic layout, action bar and base container
        mMainLayout = new RelativeLayout(this);
        
        mContentView = PopupEngine.wrapContentView(mMainLayout);
        setContentView(mContentView);

        // position 0 means the action bar sits at the top
        boolean actionBarOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
        mActionBar = new ActionBarEx(this, mContentView, actionBarOnTop, prepareMenuListener());

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pins the bar to a parent edge: abActionBarPos 0 gives ALIGN_PARENT_TOP, and any other
        // value gives ALIGN_PARENT_BOTTOM.
        layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        mActionBar.setLayoutParams(layoutParams);
        // The fixed id lets the scroller and shadow view anchor their RelativeLayout rules to the
        // bar.
        mActionBar.setId(ID_ACTION_BAR);

        mMainLayout.addView(mActionBar);

        // Reports the start of each touch the scroller receives to onScrollerTap, then still
        // passes the event to ScrollView so scrolling keeps working.
        mScroller = new ScrollView(this) {

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    onScrollerTap();
                }
                return super.onTouchEvent(ev);
            }
        };

        mContainer = new LinearLayout(this);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Fills the space the bar leaves. With the bar on top, the scroller gets BELOW the bar
        // plus ALIGN_PARENT_BOTTOM; with the bar at the bottom, it gets ABOVE the bar plus
        // ALIGN_PARENT_TOP.
        layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
        layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
        mScroller.setLayoutParams(layoutParams);

        mScroller.setBackgroundColor(colors.getColor(ThemePrefs.COLOR_BG_MAIN));
        mContainer.setBackgroundColor(Color.TRANSPARENT);

        mMainLayout.addView(mScroller);
        mScroller.addView(mContainer);

        // Added after the scroller so RelativeLayout draws it over the content edge beside the
        // bar; its direction follows the same top/bottom choice.
        ShadowView shadowView = new ShadowView(this, actionBarOnTop ? Direction.TOP_TO_BOTTOM : Direction.BOTTOM_TO_TOP);
        shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
        mMainLayout.addView(shadowView);
    }

    /**
     * Id of the action bar view, referenced by the scroller and shadow layout rules.
     */
    public static final int ID_ACTION_BAR = 10000;

    /**
     * Empty hook run on every ACTION_DOWN the scroller receives; subclasses override it.
     */
    protected void onScrollerTap() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The Menu key opens the action bar's menu and is consumed; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mActionBar.showMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    protected boolean processBackButton() {
        // Returns true only when a popup container exists for the wrapper and it consumes the
        // press; a null container or an unconsumed press yields false.
        PopupContainer c = PopupEngine.getContainerFromWrapper(mContentView);

        if (c != null && c.onBackPressed()) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The activity's default Back handling runs only when no popup took the press first.
        if (processBackButton()) return;

        super.onBackPressed();
    }
}
