/*
 * Turns the relative-layout action bar activity into a list screen. After the parent builds
 * mContainer, onCreate adds a themed ListView and a centred empty-state label to it.
 * showEmptyLabel switches between the two so that one is visible and the other is gone.
 */
package com.gardaza.controls.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardaza.prefs.ThemePrefs;

public abstract class ActionBarListActivity extends ActionBarRelativeActivity {
	protected TextView mEmptyList;
	public ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Factory hook called after super.onCreate, so overrides can rely on the container
		// existing; it must not return null, since the list is configured right away.
		mListView = createListView();
		mListView.setBackgroundColor(Color.TRANSPARENT);

		mContainer.addView(mListView);

		ThemePrefs colors = ThemePrefs.getInstance(this);

		mEmptyList = new TextView(this);
		mEmptyList.setGravity(Gravity.CENTER);
		mEmptyList.setTextColor(colors.getColor(ThemePrefs.COLOR_TEXT_FADED));
		mEmptyList.setBackgroundColor(Color.TRANSPARENT);
		mContainer.addView(mEmptyList);

		// A zero cache hint, no dividers and no fading edge keep the list plain over the theme
		// background set below.
		mListView.setCacheColorHint(0);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		mListView.setPadding(0, 0, 0, 0);
		mListView.setSelector(colors.getButtonBg());
		mListView.setBackgroundColor(colors.getColor(ThemePrefs.COLOR_BG_MAIN));
		mListView.setFastScrollEnabled(false);
		mListView.setFadingEdgeLength(0);

		// Starts with the list visible and the label hidden.
		showEmptyLabel(false);
	}

	protected ListView createListView() {
		return new ListView(this);
	}

	/**
	 * Only usable after onCreate, once mEmptyList exists.
	 */
	public void setEmptyListLabel(int resid) {
		mEmptyList.setText(resid);
	}

	public void showEmptyLabel(boolean show) {
		mListView.setVisibility(show ? View.GONE : View.VISIBLE);
		mEmptyList.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
