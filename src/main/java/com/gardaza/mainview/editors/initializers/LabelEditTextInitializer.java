/*
 * Sets up an edit field to show its label, drop the hint and use the configured input type, which
 * defaults to text with sentence capitals.
 */
package com.gardaza.mainview.editors.initializers;

import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.mainview.editors.BaseEditorAdapter.CustomInitializer;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.views.EditFieldView;

public class LabelEditTextInitializer implements CustomInitializer {	
	int mFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
	
	/**
	 * Replaces the whole flag set and returns this for chaining; it only affects init calls made
	 * afterwards.
	 */
	public LabelEditTextInitializer setTextFlags(int flags) {
		mFlags = flags;
		return this;
	}

	@Override
	public void init(Object oView, FieldInfo info) {
		EditFieldView view = (EditFieldView) oView;
		
		view.mLabel.setVisibility(View.VISIBLE);
		view.mEdit.setHint(null);
		
		view.mEdit.setInputType(mFlags);
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri data) {
	}

	@Override
	public void onClick(Object view) {
	}
	
	@Override
	public void onValueChange() {
	}
}
