/*
 * Builds the same themed skeleton as the scrolling variant, but the area beside the action bar is
 * a FrameLayout that subclasses fill directly. The root RelativeLayout is wrapped by PopupEngine,
 * and the wrapper becomes the content view. getPopupWrapper exposes that wrapper, and Back first
 * offers the press to the popup container found from it. The bar position comes from the
 * abActionBarPos preference, and the theme from appDarkBgFix and ThemePrefs.
 */
package com.gardaza.controls.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.gardaza.compatibility.loader.ActivityWithLoader;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.PopupEngine.MenuListener;
import com.gardaza.controls.PopupEngine.PopupContainer;
import com.gardaza.controls.ShadowView;
import com.gardaza.controls.ShadowView.Direction;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public abstract class ActionBarFrameActivity extends ActivityWithLoader {

	public ActionBarEx mActionBar;
	protected View mContentView;

	public RelativeLayout mMainLayout;
	protected FrameLayout mContainer;

	/**
	 * Gives callers the PopupEngine wrapper, which is the view that popup lookups start from.
	 */
	public View getPopupWrapper() {
		return mContentView;
	}

	/**
	 * Evaluated inside onCreate as an ActionBarEx constructor argument, so mActionBar and
	 * mContainer are still null when it runs.
	 */
	protected abstract MenuListener prepareMenuListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemePrefs colors = ThemePrefs.getInstance(this);

		// With appDarkBgFix set, only dark themes are applied; otherwise ThemePrefs.isLight picks
		// light or dark. This happens before setContentView so the new views use the chosen theme.
		boolean appForcedFix = Prefs.getInstance(this).getBoolean("appDarkBgFix");
		if (!appForcedFix ) {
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

		// Has to come before setContentView, which would otherwise make the request fail.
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
		// abActionBarPos 0 pins the bar to the top edge; any other value pins it to the bottom.
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(layoutParams);
		mActionBar.setId(ID_ACTION_BAR);

		mMainLayout.addView(mActionBar);

		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The container spans from the bar to the opposite edge. For example, a bar on top gives
		// BELOW ID_ACTION_BAR and ALIGN_PARENT_BOTTOM.
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);

		mContainer = new FrameLayout(this);
		mContainer.setLayoutParams(layoutParams);

		// Unlike the scrolling variant, the theme background is painted on the container itself.
		mContainer.setBackgroundColor(colors.getColor(ThemePrefs.COLOR_BG_MAIN));

		mMainLayout.addView(mContainer);

		// Added last so it is drawn above the container along the bar's edge.
		ShadowView shadowView = new ShadowView(this, actionBarOnTop ? Direction.TOP_TO_BOTTOM : Direction.BOTTOM_TO_TOP);
		shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
		mMainLayout.addView(shadowView);
	}

	public static final int ID_ACTION_BAR = 10000;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Menu key shows the action bar menu and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mActionBar.showMenu();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	protected boolean processBackButton() {
		PopupContainer c = PopupEngine.getContainerFromWrapper(mContentView);

		if (c != null && c.onBackPressed()) {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// Falls back to the default handling only when the popup container did not take the press.
		if (processBackButton()) return;

		super.onBackPressed();
	}
}
