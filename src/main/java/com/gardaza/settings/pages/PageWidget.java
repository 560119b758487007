/*
 * Builds a settings page that shows a widget disclaimer, with an install button as the page
 * footer. The button opens a store listing for a separate widget app through ACTION_VIEW. The page
 * has no prefs, and its result, selection and resume callbacks do nothing.
 */
package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.Utils;

public class PageWidget extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
	public PageWidget(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

		GroupedListGroup g0Group = new GroupedListGroup(this, null, null, false, false, null, null);
		g0Group.add(new GroupedListItem(0, mParent.getString(R.string.widget_disclaimer), new InitializerInfo()));
		mGroups.add(g0Group);

		// The button goes into the page footer, not into a list group.
		Button install = new Button(parent);
		LinearLayout installFrame = new LinearLayout(parent);
		WindowManager wm = (WindowManager) parent.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		// A quarter of the display width is padded on each side, leaving the middle half for the
		// button. For example, a 1080 px wide display gives 270 px on each side and 540 px for the
		// button. The width is read once at construction.
		int border = width / 4;
		installFrame.setPadding(border, 0, border, 0);
		install.setText(R.string.button_install);
		install.setLayoutParams(Utils.fillLineLayout());
		install.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW hands the store URI to whichever installed app handles it.
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.gardaza3widget");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				mParent.startActivity(i);
			}
		});
		installFrame.addView(install);
		page.setFooter(installFrame);
		refresh();
	}



	@Override
	public int getPage() {
		return SettingsActivity.PAGE_WIDGET;
	}



	@Override
	public void refresh() {
		// This page has no action-bar menu.
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}



	@Override
	public void itemSelected(int id) {
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}



	@Override
	public void onResume() {
	}
}
