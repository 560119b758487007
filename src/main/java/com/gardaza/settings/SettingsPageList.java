/*
 * Shows the settings pages as rows in a single group, each carrying its page id as a cookie, and
 * forwards a tapped id to the parent activity. A tap first passes a gate: ids in allowedPages go
 * straight through, and others only when Prefs.checkShowDemoWarning returns true. Two ids open
 * separate apps instead of a page. One more needs a weather purchase, a valid subscription or a
 * debuggable build before it opens. BoxLines draws lines over the list after its rows and is
 * resized on each size change.
 */
package com.gardaza.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.controls.BoxLines;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.PIDatabaseHelper;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class SettingsPageList extends ListView implements AdapterView.OnItemClickListener {
	/**
	 * Page ids that skip the demo warning check in onItemClick; being static, the list is shared
	 * by every instance.
	 */
	private static ArrayList<Integer> allowedPages = new ArrayList<Integer>();
	SettingsPageListAdapter mAdapter;
	BoxLines mBoxLines;
	SettingsActivity mParent;

	public SettingsPageList(SettingsActivity parent) {
		super(parent);

		// Pages reachable without the demo warning
		allowedPages.add(6);
		allowedPages.add(21);
		allowedPages.add(14);
		allowedPages.add(2);
		allowedPages.add(17);

		mParent = parent;
		mBoxLines = new BoxLines(parent);
		boolean isLandscape = Utils.isLandscape(parent);
		// The last flag is on only in portrait, so the set of box lines drawn depends on
		// orientation.
		mBoxLines.set(false, false, true, !isLandscape);

		ThemePrefs theme = ThemePrefs.getInstance(parent);

		setCacheColorHint(0);
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ColorDrawable d = new ColorDrawable();
		// Rows are separated by a fixed light gray divider, 2 pixels high, instead of a theme
		// color.
		d.setColor(Color.parseColor("#EEEEEE"));
		setDivider(d);
		setDividerHeight(2);

		setOnItemClickListener(this);

		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		setFadingEdgeLength(0);
		setSelector(theme.getButtonBg());

		setOverScrollMode(OVER_SCROLL_NEVER);

		mAdapter = new SettingsPageListAdapter(mParent, this);
		setAdapter(mAdapter);
	}

	public void refresh() {
		mAdapter.refresh();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// BoxLines needs the new size before the next dispatchDraw uses it.
		mBoxLines.init(w, h);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the lines sit on top of the rows.
		mBoxLines.draw(canvas);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap does nothing unless its item is a GroupedListItem whose cookie is an Integer.
		Object item = mAdapter.getItem(position);
		if (item instanceof GroupedListAdapter.GroupedListItem) {
			final GroupedListAdapter.GroupedListItem gItem = (GroupedListAdapter.GroupedListItem) item;
			if (gItem.mCookie instanceof Integer) {
				Integer page = (Integer) gItem.mCookie;
				// The demo warning check runs only for ids outside allowedPages; when it returns
				// false the tap does nothing.
				if (allowedPages.contains(page)
						|| Prefs.getInstance(mParent).checkShowDemoWarning(mParent,
								R.string.label_templates_demo)) {
					// Page 22 opens a separate app by its launch intent. If starting it throws,
					// for instance because no launch intent was found, the app's store page is
					// opened through the market scheme. If no activity handles that scheme, the
					// web store address is opened instead.
					if (page == 22) {
						try {
							Intent intent = mParent.getPackageManager()
									.getLaunchIntentForPackage(
											"com.gardaza.calendarstore");
							mParent.startActivity(intent);
						} catch (Exception e) {
							try {
								mParent.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.gardaza.calendarstore")));
							} catch (ActivityNotFoundException activityEx) {
								mParent.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.gardaza.calendarstore")));
							}
						}
						// Returning here keeps this id from reaching setActivePage.
						return;
					} else if (page == 23) {
						try {
							Intent intent = mParent.getPackageManager()
									.getLaunchIntentForPackage(
											"com.gardaza.followup");
							mParent.startActivity(intent);
						} catch (Exception e) {
							try {
								mParent.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.gardaza.followup")));
							} catch (ActivityNotFoundException activityEx) {
								mParent.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.gardaza.followup")));
							}
						}
						return;
					} else if (page == 20) {
						if (!Prefs.getInstance(mParent)
								.getBoolean("weatherPurchased")
								&& !Utils.isDebuggable(mParent)
								&& !Prefs.isSubscriptionValid(mParent)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(mParent);
							builder.setTitle(R.string.title_weather);
							builder.setMessage(R.string.message_weather_purchase_required);
							builder.setPositiveButton(R.string.button_buy_now,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											Runnable r = MainActivityUtils
													.getTriggerPurchasesOnServerRunnable(
															mParent,
															"com.gardaza.weather",
															false);
											// The runnable runs directly on the thread handling
											// the dialog click, with the restore flag false.
											r.run();
										}
									});
							builder.setNeutralButton(
									R.string.button_restore_purchase,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											// Restore starts a purchase through the activity's
											// in-app helper with the restore flag true, then runs
											// the same server trigger as the buy button, also with
											// true.
											Prefs.getInstance(mParent)
													.triggerPurchase(mParent,
															mParent.getInAppHelper(),
															"com.gardaza.weather",
															true);

											Runnable r = MainActivityUtils
													.getTriggerPurchasesOnServerRunnable(
															mParent,
															"com.gardaza.weather",
															true);
											r.run();
										}
									});
							builder.show();
							return;
						}
					}

					// Reached for every permitted id other than 22 and 23 and a blocked 20; the
					// activity receives the id.
					mParent.setActivePage(page);
				}
			}
		}
	}

	/**
	 * Builds every row once, in the constructor, from the parallel arrays SettingsActivity.PAGES,
	 * ICONS, LABELS and COLORIZE, which must line up index by index.
	 */
	class SettingsPageListAdapter extends GroupedListAdapter {
		public SettingsPageListAdapter(Context context, ListView lv) {
			super(context, lv, null);

			int color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT);
			GroupedListGroup group = new GroupedListGroup(this, null, null, false, false,
					null, null);
			for (int i = 0; i < SettingsActivity.PAGES.length; i++) {
				// The sync error page is only listed when there are sync errors
				if (SettingsActivity.PAGES[i] != 24
						|| PIDatabaseHelper.getInstance(mCtx)
						.getAllSyncErrors().size() != 0) {
					// An entry of 1002 becomes a divider row rather than a page; for other
					// entries, COLORIZE true passes the theme text color to the item and false
					// passes 0.
					if (SettingsActivity.PAGES[i] == 1002) {
						group.add(new DividerClass(0, null, null));
					} else {
						group.add(new GroupedListItem(
								SettingsActivity.ICONS[i],
								context.getText(SettingsActivity.LABELS[i]),
								SettingsActivity.COLORIZE[i] ? color : 0,
								(SettingsActivity.PAGES[i])));
					}
				}
			}
			// The single group holds every row built above.
			mGroups.add(group);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

		/**
		 * Rows are built only in the constructor, so this redraws them without re-checking sync
		 * errors; the sync error row appears or disappears only when a new adapter is created.
		 */
		public void refresh() {
			notifyDataSetChanged();
		}
	}
}
