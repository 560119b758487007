/*
 * Base activity that builds a themed screen with an action bar on the top or bottom edge, placed
 * by the abActionBarPos preference, plus a RelativeLayout container filling the rest and a shadow
 * along the bar. The root layout is wrapped through PopupEngine. That wrapper is the content view,
 * is passed to ActionBarEx, is used to find the popup container on Back, and hosts toasts. The
 * class also owns a loading ProgressDialog toggled through progressVisibility, and a storage
 * permission flow whose result for request code 1002 either sends the log or shows a denial toast.
 */
package com.gardaza.controls.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

public abstract class ActionBarRelativeActivity extends ActivityWithLoader {
	public ActionBarEx mActionBar;
	/**
	 * PopupEngine wrapper around mMainLayout, set as the activity's content view.
	 */
	public View mContentView;
	protected ProgressDialog progressDialog;

	public RelativeLayout mMainLayout;
	/**
	 * RelativeLayout where subclasses, such as the list activity, add their views.
	 */
	protected RelativeLayout mContainer;

	public View getPopupWrapper() {
		return mContentView;
	}

	/**
	 * Runs while onCreate builds the ActionBarEx, before mActionBar and mContainer are assigned.
	 */
	protected abstract MenuListener prepareMenuListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ThemePrefs colors = ThemePrefs.getInstance(this);

		// Created at the start of onCreate so progressVisibility works once onCreate returns; the
		// loading text is set only on this instance.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");

		// appDarkBgFix forces the dark theme variant; without it, ThemePrefs.isLight decides. The
		// theme is set before any views are created so they pick it up.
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

		// Must be requested before setContentView, or Android throws.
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
		// A preference value of 0 aligns the bar with the parent top; anything else aligns it with
		// the parent bottom.
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(layoutParams);
		mActionBar.setId(ID_ACTION_BAR);

		mMainLayout.addView(mActionBar);

		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The container takes the remaining space. For example, a bar at the bottom gives ABOVE
		// ID_ACTION_BAR and ALIGN_PARENT_TOP.
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		layoutParams.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);

		mContainer = new RelativeLayout(this);
		mContainer.setLayoutParams(layoutParams);

		mContainer.setBackgroundColor(colors.getColor(ThemePrefs.COLOR_BG_MAIN));

		mMainLayout.addView(mContainer);

		// Added after the container so it draws over the container's edge beside the bar.
		ShadowView shadowView = new ShadowView(this, actionBarOnTop ? Direction.TOP_TO_BOTTOM : Direction.BOTTOM_TO_TOP);
		shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
		mMainLayout.addView(shadowView);
	}

	/**
	 * Repeated calls are harmless: the dialog is shown only when not already showing and dismissed
	 * only when showing. If the dialog is null, a fresh one without the Loading message is created
	 * and the call repeats once with the same flag.
	 */
	public void progressVisibility(boolean visible) {
		if (progressDialog!=null){
			if (visible) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}else {
			progressDialog = new ProgressDialog(ActionBarRelativeActivity.this);
			progressVisibility(visible);
		}
	}

	public static final int ID_ACTION_BAR = 10000;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The Menu key opens the action bar menu and is consumed; other keys fall through.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mActionBar.showMenu();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	protected boolean processBackButton() {
		// True only when a popup container is found for the wrapper and it consumes Back; a
		// missing container counts as not handled.
		PopupContainer c = PopupEngine.getContainerFromWrapper(mContentView);

		if (c != null && c.onBackPressed()) {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {
		// The activity's default Back handling runs only if no popup took the press.
		if (processBackButton()) return;

		super.onBackPressed();
	}

	/**
	 * Asks for read and write external storage together. The answer arrives in
	 * onRequestPermissionsResult with the same code, for example 1002 for sending the log.
	 */
	public void requestForStoragePermission(int requestCode) {
		ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}
	public boolean checkIfAlreadyhavePermission(String permission) {
		// True only for PERMISSION_GRANTED; any other result gives false.
		int result = ContextCompat.checkSelfPermission(this, permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			// storage permission requested for sending the log
			case 1002:
                // Only the first result is checked, which is the read permission when the request
                // came from requestForStoragePermission. An empty array, as Android returns when
                // the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utils.sendLog(this);
                } else {
                    PopupEngine.showToast(getPopupWrapper(),"Storage Permission denied \n"+"please allow in your device settings ",1500L);
                }
				break;
			// Unrecognised request codes go to the parent's handling.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}
