/*
 * Shows a single-section list of the languages the settings screen offers and stores the one the
 * user taps. The constructor builds one row per entry of the static locales table, and each row
 * carries its language code as its cookie. On every bind, getView reads the "appLanguage"
 * preference to mark the row whose code matches. onItemClick writes the tapped code back to that
 * preference and calls the activity's onThemeChanged. Locale.ROOT has an empty language code, so
 * its row is titled with the default label and stores an empty string.
 */
package com.gardaza.settings.pages;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.prefs.Prefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;

import java.util.Locale;

public class PageLang extends GroupedListAdapter implements SettingsPage.SettingsPageAdapter, AdapterView.OnItemClickListener {

	SettingsActivity mParent;
	SettingsPage mPage;
	
	public PageLang(SettingsActivity parent, SettingsPage page)
	{
		super(parent, page.mListView, null);
		mParent = parent;
		mPage = page;

		// Registering this adapter as the click listener is what routes taps to onItemClick below.
		mPage.mListView.setOnItemClickListener(this);

		GroupedListGroup gl = new GroupedListGroup(this, null, null, false, false, null, null);
		for(Locale l: locales)
			addLocale(gl, l);

		mGroups.add(gl);
	}

	public void refresh()
	{
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	/**
	 * Titles each language in its own tongue, for example Locale.FRENCH gives "français", which
	 * the capitalising step turns into "Français".
	 */
	private void addLocale(GroupedListGroup gl, Locale loc) {
		String lang = loc.getLanguage();

		String title;
		if(TextUtils.isEmpty(lang))
			title = mParent.getString(R.string.label_default);
		else
			title = loc.getDisplayLanguage(loc);

		// Guards substring(0, 1), which would throw on an empty title.
		if(!TextUtils.isEmpty(title))
			title = title.substring(0, 1).toUpperCase(loc) + title.substring(1);

		gl.add(new GroupedListItem(0, title, lang));
	}

	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
	
		if(v instanceof ItemView)
		{
			ItemView iv = (ItemView)v;
			GroupedListItem gli = iv.getItem();
			Object cookie = gli.mCookie;

			if(cookie != null && cookie instanceof String)
			{
				String lang = (String)cookie;
				// The preference is read on each bind, so after onItemClick stores a new code any
				// redraw moves the mark to the new row.
				String setting = Prefs.getInstance(mParent).getString("appLanguage");
				iv.setMarked(lang.equals(setting));
			}
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object obj = getItem(position);

		if(obj instanceof GroupedListItem)
		{
			GroupedListItem gli = (GroupedListItem)obj;
			Object cookie = gli.mCookie;

			if(cookie instanceof String)
			{
				String lang = (String)cookie;
				Prefs prefs = Prefs.getInstance(mParent);
				prefs.setString("appLanguage", lang);
				mParent.onThemeChanged();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void itemSelected(int id) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public int getPage() {
		return SettingsActivity.PAGE_LANG;
	}

	/**
	 * Order here is the order rows appear in the list, with the root entry first.
	 */
	static Locale locales[] = {
		Locale.ROOT, // system default
		new Locale("cs"), // Czech
		Locale.GERMAN,
		Locale.ENGLISH,
		Locale.FRENCH,
		new Locale("ko"), // Korean
		new Locale("nl"), // Dutch
		new Locale("pl"), // Polish
		new Locale("ru"), // Russian
		new Locale("es"), // Spanish
	};
}
