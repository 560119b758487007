/*
 * Information page with one disclaimer row and a footer button that opens a store listing through
 * an ACTION_VIEW intent. The constructor adds the row group. It then builds a LinearLayout padded
 * on both sides by a quarter of the display width, puts the install button in it and passes it to
 * settingsPage.setFooter before the first refresh. The page stores no preferences, and its
 * callbacks are empty.
 */
package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.SettingsPage.SettingsPageAdapter;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.Utils;

public class PageFollowUp extends SettingsListAdapter implements SettingsPageAdapter
{
	public PageFollowUp(SettingsActivity parent, SettingsPage settingsPage)
	{
		super(parent, settingsPage);

		GroupedListGroup group = new GroupedListGroup(this, null, null, false, false, null, null);
		// InitializerInfo is built without a prefs object or key, so this row only shows the
		// disclaimer text.
		group.add(new GroupedListItem(0, mParent.getString(R.string.followup_disclaimer),
		    new InitializerInfo()));
		mGroups.add(group);
		
		Button btn = new Button(parent);
		LinearLayout linLayout = new LinearLayout(parent);
		Display display = ((WindowManager)parent.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// A quarter of the width on each side leaves the middle half for the button; for example,
		// a 1080 px display gives 270 px per side and 540 px for the button.
		int padding = display.getWidth() / 4;
		linLayout.setPadding(padding, 0, padding, 0);
		btn.setText(R.string.button_install);
		btn.setLayoutParams(Utils.fillLineLayout());
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Uses plain startActivity, not the result form, so onActivityResult has nothing
				// to receive from it.
				mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gardaza.followup")));
			}

		});
		linLayout.addView(btn);
		// Uses the settingsPage argument directly; the footer is attached once, during
		// construction.
		settingsPage.setFooter(linLayout);
		
		refresh();
	}
	
	@Override
	public void refresh()
	{
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}

	@Override
	public int getPage()
	{
		// Identifies this adapter by the follow-up page constant.
		return SettingsActivity.PAGE_FOLLOWUP;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void itemSelected(int position)
	{
	}
}
