/*
 * Lists six color themes in one list group, each drawn with a small preview picture, and switches
 * the active theme when a row is tapped. Each item's cookie is its theme index, which getView uses
 * to mark the active row and to give the custom theme a menu for editing, resetting, exporting and
 * importing its colors. Each action that changes theme colors ends the same way: it sets the
 * active theme to the value it already has and calls the activity's onThemeChanged. The theme
 * editor is started for a result, and onActivityResult repeats that step when it returns OK.
 */
package com.gardaza.settings.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.drawables.FilteredDrawable;
import com.gardaza.mainview.editors.ThemeEditorActivity;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

public class PageThemes extends GroupedListAdapter
				implements SettingsPage.SettingsPageAdapter, AdapterView.OnItemClickListener {
	SettingsActivity mParent;
	SettingsPage mPage;
	
	/**
	 * Preview built by stacking the ELEMENTS drawables, each tinted with the theme color at the
	 * same index in COLORS, then outlined in COLOR_SEPARATORS.
	 */
	class ThemePreviewDrawable extends Drawable {

		/**
		 * Each layer is tinted with the theme color whose key sits at the same index in COLORS, so
		 * ELEMENTS and COLORS must stay the same length and order. The separators color is used
		 * for the outline drawn in draw.
		 */
		public ThemePreviewDrawable(int theme) {
			mPadding = Utils.scale(mParent, 4.0f);
			SparseIntArray colors = ThemePrefs.getThemeColors(mParent, theme);
			for (int i = 0; i < ELEMENTS.length; i++) {
				mElements[i] = new FilteredDrawable(mParent, 
						ELEMENTS[i], colors.get(COLORS[i]));
			}

			mPaint = new Paint();
			mPaint.setColor(colors.get(ThemePrefs.COLOR_SEPARATORS));
		}
		
		@Override
		public void draw(Canvas canvas) {
			// Every layer gets the size of the first one and the same bounds, so they stack on top
			// of each other; the four lines then draw a one-pixel border along the inner edge of
			// those bounds, from x = mPadding to mPadding + w - 1.
			int w = mElements[0].getIntrinsicWidth(), 
				h = mElements[0].getIntrinsicHeight();
			
			for (int i = 0; i < ELEMENTS.length; i++) {
				mElements[i].setBounds(mPadding, mPadding / 2, mPadding + w, mPadding / 2 + h);
				mElements[i].draw(canvas);
			}

			canvas.drawLine(mPadding, mPadding / 2, mPadding + w - 1,
						mPadding / 2, mPaint); 
			canvas.drawLine(mPadding + w - 1, mPadding / 2, 
					mPadding + w - 1, mPadding / 2 + h - 1,
					mPaint);
			canvas.drawLine(mPadding, mPadding / 2, 
					mPadding, mPadding / 2 + h - 1,
					mPaint); 
			canvas.drawLine(mPadding, mPadding / 2 + h - 1, mPadding + w -1,
					mPadding / 2 + h - 1, mPaint); 

		}

		@Override
		public int getIntrinsicWidth() {
			// The preview starts mPadding from the left and the width adds 3 * mPadding, which
			// leaves 2 * mPadding on the right; with w = 100 and mPadding = 8 the width is 124.
			// The height adds mPadding, half above and half below.
			return mElements[0].getIntrinsicWidth() + mPadding * 3;
		}
		
		@Override
		public int getIntrinsicHeight() {
			return mElements[0].getIntrinsicHeight() + mPadding;        
		}

		@Override
		public void setAlpha(int alpha) {
			//NOOP
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			// NOOP
		}

		@Override
		public int getOpacity() {
			return 0; // UNKNOWN
		}
		
		int mPadding;
		Drawable[] mElements = new Drawable[ELEMENTS.length];
		Paint mPaint;
	}
	
	public PageThemes(SettingsActivity context, SettingsPage parent) {
		// Registers itself as the list's click listener, so onItemClick below receives the taps on
		// theme rows.
		super(context, parent.mListView, null);
		mParent = context;
		mPage = parent;
		parent.mListView.setOnItemClickListener(this);
		
		GroupedListGroup group = new GroupedListGroup(this, null, null,
									false, false, null, null);
		// Themes 0 to 5 go into one group with no title; the loop index is the theme index used
		// for the name, the preview and the cookie.
		for (int i = 0; i < 6; i++) {
			addTheme(group, i);
		}
		mGroups.add(group);
	}
	
	@Override
	public int getPage() {
		return SettingsActivity.PAGE_THEMES;
	}
	
	@Override
	public void itemSelected(int command) {
		//NOOP
	}
	
	@Override
	public void refresh() {
		// This page adds no action-bar commands, which matches the empty itemSelected.
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	private void addTheme(GroupedListGroup group, int theme) {
		GroupedListItem item = new GroupedListItem(
				0 /* icon */, 
				mParent.getString(ThemePrefs.THEME_NAMES[theme]), 
				theme);
		item.mDrawable = new ThemePreviewDrawable(theme);
		
		group.add(item);
	}

	@Override
	public void onResume() {
		// NOOP
	}
	
	// Drawables layered to build a theme preview
	private static final int[] ELEMENTS = {
		R.drawable.theme_header_bg,
		R.drawable.theme_items_bg,
		R.drawable.theme_header,
		R.drawable.theme_items
	};
	
	// Theme color keys applied to the matching ELEMENTS entries
	private static final int[] COLORS = {
		ThemePrefs.COLOR_BG_HEADER_SCREEN,
		ThemePrefs.COLOR_BG_MAIN,
		ThemePrefs.COLOR_HEADER_ICONS,
		ThemePrefs.COLOR_TEXT
	};

	@Override
	public View getView(int id, View reuse, ViewGroup parent) {
		// Adds to the superclass row view: the active theme's row is marked and only the custom
		// theme shows a menu button. The button is hidden again on other rows because row views
		// can be reused.
		View v = super.getView(id, reuse, parent);
		if (v instanceof ItemView) {
			ItemView iv = (ItemView)v;
			Object cookie = iv.getItem().mCookie;
			if (cookie instanceof Integer) {
				int theme = (Integer)cookie;
				iv.setMarked(theme == ThemePrefs.getInstance(mParent).getActiveTheme());
				if (theme == ThemePrefs.THEME_CUSTOM) {
					iv.getMenuButton().setVisibility(View.VISIBLE);
					iv.setMenuInfo(mParent.getPopupWrapper(),
								UtilsText.getStringArray(mParent, new int[] {
										R.string.menu_edit, R.string.menu_reset, 0,
										R.string.menu_export, R.string.menu_import}),
								new int[] {
									7004, 7015, 0,
									8100, 8101
								},
								new PopupEngine.BasicMenuListener() {
									@Override
									public void itemSelected(int command) {
										switch (command) {
										case 7004:
											Intent i = new Intent(mParent, ThemeEditorActivity.class);
											// The request code 153 is the one onActivityResult
											// checks for.
											mParent.startActivityForResult(i, 153);
											break;
										case 7015:
											ListDialog.simpleSelectItem(mParent, R.string.title_reset_to, R.string.message_select_theme_to_reset,
													UtilsText.getStringArray(mParent, ThemePrefs.STANDARD_THEME_NAMES), 
													null, new ListDialog.OnItemSelected() {
														@Override
														public void onItemSelected(int item) {
															// The chosen index is a position in
															// STANDARD_THEME_NAMES; those default colors are
															// written to the prefs before the active theme is
															// set again.
															ThemePrefs.setDefaultColors(mParent.getPrefs(), item);
															ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
															mParent.onThemeChanged();
														}
													});
											break;
										case 8100:
											// The returned path is put into the message that tells
											// the user where the theme was saved.
											String path = ThemePrefs.getInstance(mParent).exportToFile();
											Utils.showOkDialog(mParent, R.string.title_theme_export, 
													String.format(mParent.getString(R.string.message_theme_export_template), path));
											break;
										case 8101:
											// The active theme is set again only in the callback,
											// once importFromFile has run it.
											ThemePrefs.getInstance(mParent).importFromFile(mParent, new Runnable() {
												@Override
												public void run() {
													ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
													mParent.onThemeChanged();
												}
											});
											break;
										}
									}
								});
				}
				else {
					iv.getMenuButton().setVisibility(View.GONE);
				}
			}
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int id, long pos) {
		Object item = getItem(id);
		
		if (item instanceof GroupedListItem) {
			GroupedListItem tl = (GroupedListItem)item;
			if (tl.mCookie instanceof Integer) {
				int theme = ((Integer)tl.mCookie).intValue();
				// A tap makes that row's theme the active one and tells the activity right away.
				ThemePrefs.getInstance(mParent).setActiveTheme(theme);
				mParent.onThemeChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK 
				&& requestCode == 153) {
			ThemePrefs.getInstance(mParent).setActiveTheme(ThemePrefs.getInstance(mParent).getActiveTheme());
			mParent.onThemeChanged();
		}
	}

}
