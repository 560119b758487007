/*
 * Plain coloured strip that spans the given width, with its height taken from the field's "size"
 * extra after scaling, or 25 pixels when that extra is absent.
 */
package com.gardaza.mainview.editors.views;

import android.graphics.Color;
import android.view.View;

import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class SeparatorFieldView extends View implements BaseEditorAdapter.FieldView {
	int mHeight;
	
	public SeparatorFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		
		// Set background
		ThemePrefs.getInstance(parent.mCtx);
		setBackgroundColor(Color.parseColor("#65dfdfdf"));
		
		mHeight = 25;
	}

	@Override
	public void setFieldInfo(BaseEditorAdapter.FieldInfo info, int position) {
		// The extra must be an Integer because it is cast; the default of 25 is not scaled.
		if (info.hasExtra("size")) {
			mHeight = Utils.scale(getContext(), ((Integer) info.getExtra("size")).intValue());
		} else {
			mHeight = 25;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
	}
}
