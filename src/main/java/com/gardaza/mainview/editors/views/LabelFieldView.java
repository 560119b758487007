/*
 * Shows the field title as read-only text in the theme's text color on a transparent background,
 * padded by 8 scaled units on the sides and 4 above and below.
 */
package com.gardaza.mainview.editors.views;

import android.graphics.Color;
import android.widget.TextView;

import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class LabelFieldView extends TextView implements FieldView {
	public LabelFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		ThemePrefs theme=ThemePrefs.getInstance(parent.mCtx);
		setBackgroundColor(Color.TRANSPARENT);
		setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		int p=Utils.scale(getContext(), 8.0f);
		setPadding(p, p/2, p, p/2);
	}
	
	/**
	 * Only the title is used; position and the other field info are ignored.
	 */
	@Override
	public void setFieldInfo(FieldInfo fieldInfo, int position) {
		setText(fieldInfo.mTitle);
	}
}
