/*
 * Builds the support settings page: one info row holding a disclaimer, plus a footer of three
 * stacked buttons. The first button opens a forum page in a browser; a separator follows it, then
 * buttons that open a Helpshift conversation and the Helpshift FAQs. refresh installs a one-entry
 * action bar menu whose id 1502 is matched in itemSelected to send the logs through Utils.sendLog.
 * The constructor ends with refresh, so the menu is in place when the page first shows.
 */
package com.gardaza.settings.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.helpshift.Helpshift;
import com.gardaza.R;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerInfo;
import com.gardaza.shared.Utils;

import java.util.HashMap;

public class PageSupport extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

	public PageSupport(final SettingsActivity parent, SettingsPage page)
	{
		super(parent, page);

		GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
		gl.add(new GroupedListItem(0, mParent.getString(R.string.support_disclaimer), new InitializerInfo()));

		mGroups.add(gl);
		
		LinearLayout layout = new LinearLayout(parent);
		layout.setOrientation(LinearLayout.VERTICAL);

		WindowManager wm = (WindowManager)parent.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Pads each side by a quarter of the display width, for example 1080 px gives 270 px on
		// each side, leaving the buttons 540 px.
		int side = d.getWidth() / 4;

		layout.setPadding(side, 0, side, 0);

		addButton(layout, R.string.button_visit_forum, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW lets the system choose which installed app shows the address.
				Intent out = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/questions/"));
				mParent.startActivity(out);
			}
		});

		layout.addView(Utils.getSeparatorView(parent));

		addButton(layout, R.string.button_contact_support, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// An empty config map asks Helpshift for its default conversation options.
				HashMap<String,Object> config = new HashMap<String,Object>();
				Helpshift.showConversation(mParent, config);
			}
		});

		addButton(layout, R.string.button_show_faqs, new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				HashMap<String,Object> config = new HashMap<String,Object>();
				Helpshift.showFAQs(mParent, config);
			}
		});

		page.setFooter(layout);

		refresh();
	}

	/**
	 * Buttons are appended in call order and take the fill-line layout params from Utils, so they
	 * stack across the padded width.
	 */
	private void addButton(ViewGroup parent, int stringID, View.OnClickListener listener)
	{
		Button btn = new Button(parent.getContext());
		btn.setText(stringID);
		btn.setLayoutParams(Utils.fillLineLayout());
		btn.setOnClickListener(listener);

		parent.addView(btn);
	}

	@Override
	public void refresh() {
		// The id given here must equal the case label in itemSelected, or the menu entry does
		// nothing.
		mParent.mActionBar.setMenu(
			new int[] {R.string.menu_email_logs}, 
			new int[] {1502});

		notifyDataSetChanged();
	}

	@Override
	public void itemSelected(int id) {
		switch(id)
		{
		case 1502:
			onSendLog();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
	}

	protected void onSendLog()
	{
		Utils.sendLog(mParent);
	}

	@Override
	public int getPage() {
		return SettingsActivity.PAGE_SUPPORT;
	}
}
