package com.gardaza.mainview.listitems;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.mainview.xday.list.popup.SectionHeaderItem;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class HeaderItem extends BaseListItem {
	public HeaderItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HeaderItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(float scale) {
		super.init(scale);
	}

	/**
	 * Shows the item's title and colors the header from theme color 9, with text in its contrast
	 * color so it stays readable in any theme.
	 */
	public void setTitle(SectionHeaderItem item) {
		TextView textView = (TextView)findViewById(R.id.headerTextView);

		int bgColor = ThemePrefs.getInstance(getContext()).getColor(ThemePrefs.COLOR_BG_HEADER_OTHER);
		int textColor = Utils.getContrastColor(bgColor);

		setBackgroundColor(bgColor);

		textView.setTextColor(textColor);
		textView.setText(item.getTitleResource());
	}
}
