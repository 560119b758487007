/*
 * Shows the settings page that the parent activity marks as active: a drag-and-drop list fills the
 * frame, with a centered text label layered above it that replaces the list when shown. refresh()
 * compares the current adapter's page with the parent's mActivePage. When they match it refreshes
 * the adapter in place; otherwise it discards the adapter and builds a new one through
 * createPageAdapter(). Each page adapter is given this view, so it can call back into it for the
 * footer, the empty label or the list.
 */
package com.gardaza.settings;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.controls.DDListView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.pages.PageAbout;
import com.gardaza.settings.pages.PageActionBar;
import com.gardaza.settings.pages.PageAlarm;
import com.gardaza.settings.pages.PageAppearance;
import com.gardaza.settings.pages.PageApplication;
import com.gardaza.settings.pages.PageBackup;
import com.gardaza.settings.pages.PageCalendarViews;
import com.gardaza.settings.pages.PageConfirmations;
import com.gardaza.settings.pages.PageContacts;
import com.gardaza.settings.pages.PageFollowUp;
import com.gardaza.settings.pages.PageFonts;
import com.gardaza.settings.pages.PageLang;
import com.gardaza.settings.pages.PageSupport;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.settings.pages.PageSyncError;
import com.gardaza.settings.pages.PageTasks;
import com.gardaza.settings.pages.PageTemplates;
import com.gardaza.settings.pages.PageThemes;
import com.gardaza.settings.pages.PageTravelAssist;
import com.gardaza.settings.pages.PageWeather;
import com.gardaza.settings.pages.PageWidget;
import com.gardaza.settings.pages.PageWork;
import com.gardaza.shared.Utils;

public class SettingsPage extends FrameLayout {
	/**
	 * Contract for each page's list adapter; refresh() casts it to BaseAdapter, so an
	 * implementation must also extend that class or the cast fails.
	 */
	public interface SettingsPageAdapter {
		/**
		 * Returns the page id this adapter was built for; refresh() compares it with the parent's
		 * mActivePage to decide whether the adapter can be kept.
		 */
		public int getPage();

		/**
		 * Called when list item is selected
		 */
		public void itemSelected(int position);

		public void onActivityResult(int requestCode, int resultCode, Intent data);

		public void onResume();

		public void refresh();
	}

	/**
	 * Adapter for the page currently shown, or null when no page is active; only refresh()
	 * replaces it.
	 */
	SettingsPageAdapter mAdapter;
	SettingsActivity mParent;
	protected TextView mEmptyList;
	public DDListView mListView;
	View mFooter;
	RotateAnimation mRotate;
	int mRotation;

	public SettingsPage(SettingsActivity parent) {
		super(parent);
		mParent = parent;

		ThemePrefs theme = ThemePrefs.getInstance(parent);
		// Width of the drag strip along the list's right edge, from passing 48 to Utils.scale for
		// this context.
		final int dragAreaSize = Utils.scale(parent, 48.0f);

		// Touches near the right edge start a drag
		mListView = new DDListView(mParent) {
			@Override
			public boolean isOnDragPosition(int x, int y) {
				// For example, with a measured width of 720 and a strip of 144, a touch at x = 600
				// starts a drag and one at x = 500 does not.
				return x > getMeasuredWidth() - dragAreaSize;
			}
		};
		setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));

		mListView.setFloatGravity(Gravity.TOP | Gravity.RIGHT);
		// A cache color hint of 0 is transparent, so scrolling does not paint a solid cache color
		// over the themed background.
		mListView.setCacheColorHint(0);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFadingEdgeLength(0);
		mListView.setSelector(theme.getButtonBg());
		mListView.setOverScrollMode(OVER_SCROLL_NEVER);

		addView(mListView);

		mEmptyList = new TextView(mParent);
		mEmptyList.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		mEmptyList.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEmptyList.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		mEmptyList.setVisibility(View.GONE);
		// A clickable view consumes touches, so taps on the shown label do not fall through to the
		// list beneath it in the frame.
		mEmptyList.setClickable(true);
		addView(mEmptyList);

		// Builds the first adapter from the parent's active page, so mParent must be assigned
		// before this call.
		refresh();
	}

	public void setFooter(View footer) {
		// Removes the previous footer before adding the new one, so at most one footer set through
		// here is attached; passing null only removes it. Exceptions thrown by the list during the
		// swap are caught here.
		try {
			if (mFooter != null) {
				mListView.removeFooterView(mFooter);
			}
			mFooter = footer;
			if (mFooter != null) {
				mListView.addFooterView(mFooter);
			}
		} catch (Exception ex) {
 			// Ignore the exception
		}
	}

	public void setEmptyListLabel(int resId) {
		mEmptyList.setText(resId);
	}

	/**
	 * Shows exactly one of the list and the label; both fill the same frame.
	 */
	public void showEmptyLabel(boolean show) {
		mListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mEmptyList.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void refresh() {
		// -1 means no page is active: the adapter is dropped, and the list is left empty and
		// visible with the label hidden.
		if (mParent.mActivePage == -1) {
			if (mAdapter != null) {
				mListView.setAdapter(null);
				showEmptyLabel(false);
				mAdapter = null;
			}
		} else {
			// The adapter is kept only while it belongs to the active page; otherwise it is
			// detached and the label is reset, so the next page starts with the list visible.
			if (mAdapter != null) {
				if (mAdapter.getPage() == mParent.mActivePage) {
					mAdapter.refresh();
				} else {
					mListView.setAdapter(null);
					showEmptyLabel(false);
					mAdapter = null;
				}
			}

			// Drag and drop listeners from the previous page are cleared before the new adapter is
			// built, so a page that reorders rows must install its own.
			if (mAdapter == null) {
				mListView.setDragListener(null);
				mListView.setDropListener(null);
				mAdapter = createPageAdapter();
				// If createPageAdapter() returned null, this sets a null adapter and the list
				// stays empty; the next refresh() tries again.
				mListView.setAdapter((BaseAdapter) mAdapter);
			}
		}
	}

	private SettingsPageAdapter createPageAdapter() {
		// Drops any footer left by the previous page before the new page is constructed.
		setFooter(null);
		// Each page gets the activity and this view, so it can call back into this page.
		switch (mParent.mActivePage) {
			case SettingsActivity.PAGE_APPEARANCE: {
				return new PageAppearance(mParent, this);
			}
			case SettingsActivity.PAGE_APPLICATION: {
				return new PageApplication(mParent, this);
			}
			case SettingsActivity.PAGE_BACKUP: {
				return new PageBackup(mParent, this);
			}
			case SettingsActivity.PAGE_CONFIRMATIONS: {
				return new PageConfirmations(mParent, this);
			}
			case SettingsActivity.PAGE_CONTACTS: {
				return new PageContacts(mParent, this);
			}
			case SettingsActivity.PAGE_SYNC: {
				return new PageSync(mParent, this);
			}
			case SettingsActivity.PAGE_TEMPLATES: {
				return new PageTemplates(mParent, this);
			}
			case SettingsActivity.PAGE_THEMES: {
				return new PageThemes(mParent, this);
			}
			case SettingsActivity.PAGE_FONTS: {
				return new PageFonts(mParent, this);
			}
			case SettingsActivity.PAGE_ALARM: {
				return new PageAlarm(mParent, this);
			}
			case SettingsActivity.PAGE_ACTION_BAR: {
				return new PageActionBar(mParent, this);
			}
			case SettingsActivity.PAGE_TASK_VIEW: {
				return new PageTasks(mParent, this);
			}
			case SettingsActivity.PAGE_ABOUT: {
				return new PageAbout(mParent, this);
			}
			case SettingsActivity.PAGE_CALENDAR_VIEWS: {
				return new PageCalendarViews(mParent, this);
			}
			case SettingsActivity.PAGE_WORK: {
				return new PageWork(mParent, this);
			}
			case SettingsActivity.PAGE_LANG: {
				return new PageLang(mParent, this);
			}
			case SettingsActivity.PAGE_WIDGET: {
				return new PageWidget(mParent, this);
			}
			case SettingsActivity.PAGE_TRAVEL_ASSIST: {
				return new PageTravelAssist(mParent, this);
			}
			case SettingsActivity.PAGE_WEATHER: {
				return new PageWeather(mParent, this);
			}
			case SettingsActivity.PAGE_SUPPORT: {
				return new PageSupport(mParent, this);
			}
			case SettingsActivity.PAGE_FOLLOWUP: {
				return new PageFollowUp(mParent, this);
			}
			case SettingsActivity.PAGE_SYNC_ERRORS: {
				return new PageSyncError(mParent, this);
			}
		}
		// An active page with no matching case yields null.
		return null;
	}
}
