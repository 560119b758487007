/*
 * Font-size settings page with one combo row per view, each choosing a percentage from 50 to 150
 * in steps of 5, stored under that view's key. The constructor pairs the labels and keys arrays by
 * index into one untitled group. FontInitializer extends InitializerComboInt so that any value
 * change raises the parent's relaunch flag. It uses the static SIZES array and SIZE_LABELS_CS map,
 * which the static block fills once, drawing each label at its own relative size.
 */
package com.gardaza.settings.pages;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;

import com.gardaza.R;
import com.gardaza.controls.GroupedListAdapter.GroupedListGroup;
import com.gardaza.controls.GroupedListAdapter.GroupedListItem;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.settings.SettingsPage;
import com.gardaza.settings.SettingsPage.SettingsPageAdapter;
import com.gardaza.settings.controls.SettingsListAdapter;
import com.gardaza.settings.initializers.InitializerComboInt;

public class PageFonts extends SettingsListAdapter implements SettingsPageAdapter
{
	public PageFonts(SettingsActivity parent, SettingsPage settingsPage)
	{
		super(parent, settingsPage);

		// labels and keys are parallel arrays: index i pairs a view name with its font key, so
		// both must keep the same order and length.
		final int[] labels = new int[] {
						R.string.view_agenda,
						R.string.view_month_grid,
						R.string.view_month,
						R.string.view_day_list,
						R.string.view_day_hour,
						R.string.view_calendar,
						R.string.view_task,
						R.string.view_contact,
						R.string.view_note,
						R.string.view_preview,
						R.string.view_search
		};
		final String[] keys = new String[] {
		    "fontAgendaP",
		    "fontMonthGridP",
		    "fontMonthP",
		    "fontDayListP",
		    "fontDayHourP",
		    "fontCalendarP",
		    "fontTaskP",
		    "fontContactP",
		    "fontNoteP",
		    "fontPreviewP",
		    "fontSearchP"
		};

		GroupedListGroup group = new GroupedListGroup(this, null, null, false, false, null, null);

		// Bounded by labels.length, so keys must have at least as many entries.
		for (int i = 0; i < labels.length; i++)
			group.add(new GroupedListItem(
			    0,
			    mParent.getString(labels[i]),
			    createInitializer(mParent, keys[i])));

		mGroups.add(group);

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
		return SettingsActivity.PAGE_FONTS;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void itemSelected(int position)
	{
	}
	
	
	/**
	 * Keeps its own mParent because a static nested class cannot reach the outer adapter's
	 * instance field.
	 */
	static private class FontInitializer extends InitializerComboInt
	{
		SettingsActivity mParent;
		
		public FontInitializer(SettingsActivity parent, String key)
		{
			// SIZES and SIZE_LABELS_CS are already filled here, because class initialization
			// completes before any instance is constructed.
			super(parent.getPrefs(), key, SIZES, SIZE_LABELS_CS);
			mParent = parent;
		}
		
		@Override
		protected void valueChanged()
		{
			// The relaunch flag is set before the base value-change handling runs.
			mParent.setNeedsRelaunch();
			super.valueChanged();
		}
		
	}
	
	static public FontInitializer createInitializer(SettingsActivity parent, String key)
	{
		return new FontInitializer(parent, key);
	}
	
	
	static private int FONT_SIZE_INC = 5;
	private static final int SIZE_FROM = 50;
	private static final int SIZE_TO = 150;
	/**
	 * (150 - 50) / 5 + 1 = 21 slots, one per step with both ends included; this field and the map
	 * below must stay above the static block, since static initializers run in textual order.
	 */
	private static final int[] SIZES = new int[(SIZE_TO - SIZE_FROM) / FONT_SIZE_INC + 1];
	private static SparseArray<CharSequence> SIZE_LABELS_CS = new SparseArray<CharSequence>();
	// Percent labels, each drawn at the size it stands for
	static
	{
		for (int i = SIZE_FROM; i <= SIZE_TO; i+= FONT_SIZE_INC)
		{
			// Converts the percent back to an array index, for example 75 gives (75 - 50) / 5 = 5.
			SIZES[(i-SIZE_FROM)/FONT_SIZE_INC] = i;
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append(i + "%");
			// Scales the label text by the value itself: 75 gives 0.75, so "75%" is drawn at three
			// quarters of the normal size.
			RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(((float)i)/100f);
			ssb.setSpan(relativeSizeSpan, 0, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// Keyed by the percent value rather than by the index, so 75 maps to "75%".
			SIZE_LABELS_CS.put(i, ssb);
		}
	}
}
