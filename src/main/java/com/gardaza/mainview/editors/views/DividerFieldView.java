/*
 * Draws a full-width horizontal rule in a fixed light gray, one pixel tall unless the field info
 * carries a "size" extra.
 */
package com.gardaza.mainview.editors.views;

import android.graphics.Color;
import android.view.View;

import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldView;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class DividerFieldView extends View implements FieldView {
	int mHeight;
		
	public DividerFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		ThemePrefs.getInstance(parent.mCtx);
		setBackgroundColor(Color.parseColor("#DADADA"));
		mHeight=1;
	}
	
	@Override
	public void setFieldInfo(FieldInfo fieldInfo, int position) {
		// The "size" extra is cast to Integer and scaled to pixels.
		if (fieldInfo.hasExtra("size")) {
			mHeight=Utils.scale(getContext(), (Integer)fieldInfo.getExtra("size"));
		}
	}

	/**
	 * The height spec is ignored; the rule always takes the full given width and mHeight.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
	}
}
