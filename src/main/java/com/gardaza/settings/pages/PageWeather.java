/*
 * Builds the weather settings page: a location row that opens a picker, a temperature unit toggle,
 * four checkboxes for which calendar views show weather, and an attribution row that opens a URL.
 * The chosen location is kept as two prefs: a display name, shown as the location row's value, and
 * a query string. The constructor reads the query once to decide whether the checkboxes ask for
 * location permissions. onActivityResult writes both prefs from the picker result, then marks the
 * parent for relaunch and resets the Weather instance.
 */
package com.gardaza.settings.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter;
import com.gardaza.controls.activities.WeatherLocationActivity;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerCheckBox;
import com.gardaza.settings.initializers.InitializerToggle;
import com.gardaza.settings.initializers.InitializerUrlLauncher;
import com.gardaza.settings.initializers.SettingInitializer;
import com.gardaza.shared.Weather;

public class PageWeather extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {
	public PageWeather(SettingsActivity parent, SettingsPage page) {
		super(parent, page);

		GroupedListGroup g0Group = new GroupedListGroup(this, null, null, false, false, null, null);
		// A custom, non-selectable row. Tapping it starts the location picker with request code
		// 1050, which onActivityResult matches.
		g0Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weather_location), new SettingInitializer() {
			@Override
			public boolean isSelectable() {
				return false;
			}

			@Override
			public void onTap(Context context, GroupedListAdapter adapter) {
				Intent i = new Intent(context, WeatherLocationActivity.class);
				mParent.startActivityForResult(i, 1050);
			}

			@Override
			public boolean isInMenuTrigger(View itemView, int x, int y) {
				return false;
			}

			@Override
			public Drawable getRightDrawable() {
				return null;
			}

			@Override
			public boolean getRightPriority() {
				return false;
			}

			@Override
			public CharSequence getValue() {
				String name = mParent.getPrefs().getString("weatherLocationName");
				// A null or empty name, as stored after clearing, shows the "automatic" label.
				if (TextUtils.isEmpty(name)) {
					return mParent.getString(R.string.label_automatic);
				}
				return name;
			}

			@Override
			public boolean isEnabled() {
				return true;
			}
		}));
		g0Group.add(new GroupedListItem(0, mParent.getString(R.string.label_weather_unit), new InitializerToggle(mParent.getPrefs(), "weatherUnit", new int[] { R.string.label_unit_fahrenheit, R.string.label_unit_celsius, })));
		mGroups.add(g0Group);

		GroupedListGroup g1Group = new GroupedListGroup(this, mParent.getString(R.string.label_show_in), null, false, false, null, null);
		// Location permissions are attached only when no query is saved, i.e. when the location is
		// automatic. This is decided once here, so picking a location does not change it until the
		// page is built again.
		String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, };
		String locQuery = mParent.getPrefs().getString("weatherLocationQuery");
		if (locQuery != null && locQuery.length() > 0) {
			permissions = null;
		}
		// All four checkboxes share the same permissions array, or null when a query is saved.
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_1_day), new InitializerCheckBox(mParent.getPrefs(), "weatherShowDay", permissions).setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_7_day), new InitializerCheckBox(mParent.getPrefs(), "weatherShowWeek", permissions).setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_month), new InitializerCheckBox(mParent.getPrefs(), "weatherShowMonth", permissions).setNeedsRelaunch(mParent)));
		g1Group.add(new GroupedListItem(0, mParent.getString(R.string.label_view_agenda), new InitializerCheckBox(mParent.getPrefs(), "weatherShowAgenda", permissions).setNeedsRelaunch(mParent)));
		mGroups.add(g1Group);

		GroupedListGroup g2Group = new GroupedListGroup(this, null, null, false, false, null, null);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(mParent.getString(R.string.label_weather_copyright_darksky));
		ssb.append("\n");
		// The same string is shown as the row's second line and opened by the launcher on tap.
		String url = "https://darksky.net/poweredby";
		ssb.append(url);
		g2Group.add(new GroupedListItem(0, ssb, new InitializerUrlLauncher(url)));
		mGroups.add(g2Group);

		refresh();
	}

	@Override
	public int getPage() {
		return SettingsActivity.PAGE_WEATHER;
	}

	@Override
	public void refresh() {
		mParent.mActionBar.hideMenu();
		notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves both prefs untouched.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1050) {
				// Both extras are needed to store a location. Otherwise both prefs are set to
				// null, which getValue shows as "automatic" and the constructor's check treats as
				// no query, so permissions are requested again.
				if (data != null && data.hasExtra("name") && data.hasExtra("value")) {
					mParent.getPrefs().setString("weatherLocationName", data.getStringExtra("name"));
					mParent.getPrefs().setString("weatherLocationQuery", data.getStringExtra("value"));
				} else {
					mParent.getPrefs().setString("weatherLocationName", null);
					mParent.getPrefs().setString("weatherLocationQuery", null);
				}
				// After any change the parent is flagged for relaunch and the Weather instance is
				// reset, so weather is fetched again for the new location.
				mParent.setNeedsRelaunch();
				Weather.getInstance(mParent).reset();
			}
		}
	}

	@Override
	public void itemSelected(int id) {
	}

	@Override
	public void onResume() {
	}
}
