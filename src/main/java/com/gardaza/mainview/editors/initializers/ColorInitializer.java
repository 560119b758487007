/*
 * Shows a color field as a badge or a none label. On click it opens the color selection activity
 * with the current color, the allow-none flag and the field key as a cookie. onActivityResult
 * writes the returned color back through setColor, which, like getColor, subclasses can override
 * to keep the value elsewhere.
 */
package com.gardaza.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.mainview.editors.BaseEditorAdapter.CustomInitializer;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.shared.Utils;

public class ColorInitializer implements CustomInitializer {
	boolean mAllowNone;
	
	public ColorInitializer setAllowNone(boolean bAllowNone) {
		mAllowNone = bAllowNone;
		return this;
	}

	@Override
	public void init(Object objView, FieldInfo info) {
		ButtonFieldView view = (ButtonFieldView) objView;
		
		int color = getColor(view.getEntity(), view.mInfo);
		// A transparent value, 0, means no color and shows the none label.
		if (color != Color.TRANSPARENT) {
			
			// Forces full alpha, e.g. 0x00336699 becomes 0xff336699.
			color |= 0xff000000;
			
			view.mValue.setCompoundDrawablesWithIntrinsicBounds(
					new ColorBadgeDrawable(color, view.getMinHeight()), null, null, null);
			view.mValue.setText("");
			
			if (Utils.isTablet(view.getContext())) {
				view.mValue.setPadding(0, 0, 0, 0);
			}
		}
		else {
			view.mValue.setText(R.string.label_none);
		}
	}

	@Override
	public void onClick(Object objView) {
		ButtonFieldView view = (ButtonFieldView) objView;
		Context ctx = view.getContext();
		
		int color = getColor(view.getEntity(), view.mInfo);
		
		// Applied without the transparent check, so an empty color is passed to the picker as
		// opaque black, 0xff000000.
		color |= 0xff000000;
		
		Intent intent = new Intent(ctx, ColorSelectionActivity.class);
		intent.putExtra("color", color);
		intent.putExtra("allowEmpty", mAllowNone);
		intent.putExtra("cookie", (String) view.mInfo.mKey);
		((Activity) ctx).startActivityForResult(intent, 107);
	}
	
	protected void setColor(ParcelableEntity entity, FieldInfo info, int iColor) {
		entity.getEntityValues().put((String) info.mKey, iColor);
	}
	
	protected int getColor(ParcelableEntity entity, FieldInfo info) {
		return entity.getEntityValues().getAsInteger((String) info.mKey);
	}

	@Override
	public void onValueChange() {
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri data) {
		// If the color extra is absent, -1 is stored, which is opaque white.
		setColor(entity, info, extras.getInt("color", -1));
	}
}
