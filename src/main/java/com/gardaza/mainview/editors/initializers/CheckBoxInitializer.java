/*
 * Toggles an integer flag stored in the field's model under its key and shows a checked or
 * unchecked icon beside the value. Both icons are built once in the constructor. Each click flips
 * the value, redraws the button, then calls the empty onValueChange hook.
 */
package com.gardaza.mainview.editors.initializers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.drawables.PaddedDrawable;
import com.gardaza.mainview.editors.BaseEditorAdapter.CustomInitializer;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.shared.Utils;

public class CheckBoxInitializer implements CustomInitializer {
	Drawable mCheckOn;
	Drawable mCheckOff;
	
	public CheckBoxInitializer(Context ctx) {
		mCheckOff = Utils.getColoredIcon(ctx, R.drawable.btn_check_off_list_adapter, 4);
		mCheckOn = Utils.getColoredIcon(ctx, R.drawable.btn_check_on, 4);
	}

	@Override
	public void init(Object objView, FieldInfo info) {
		updateButton((ButtonFieldView) objView);
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri data) {
	}

	@Override
	public void onClick(Object objView) {
		ButtonFieldView view = (ButtonFieldView) objView;
		// Any non-zero value counts as checked, and the value is written back as 1 or 0, so a
		// stored 5 toggles to 0.
		boolean b = view.getModel().getAsInteger((String) view.mInfo.mKey) != 0;
		
		b = !b;
		
		view.getModel().put(((String) view.mInfo.mKey), b ? 1 : 0);

		updateButton(view);
		
		onValueChange();

	}

	@Override
	public void onValueChange() {
	}
	
	void updateButton(ButtonFieldView view) {
		if (Utils.isTablet(view.getContext())) {
			view.mValue.setPadding(0, 0, 0, 0);
		}
		
		boolean b = view.getModel().getAsInteger((String) view.mInfo.mKey) != 0;
		
		// The icon sits on the left, padded to the view's minimum height.
		view.mValue.setCompoundDrawablesWithIntrinsicBounds(new PaddedDrawable(b ? mCheckOn : mCheckOff, view.getMinHeight()), null, null, null);
	}
}
