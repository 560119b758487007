/*
 * Shows an icon field as its emoji text or a none label. On click it opens the icon selection
 * activity with the stored icon string and the field key as a cookie. onActivityResult stores the
 * returned icon extra through setIcon; setIcon and getIcon are protected so subclasses can keep
 * the value elsewhere.
 */
package com.gardaza.mainview.editors.initializers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.activities.IconSelectionActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter.CustomInitializer;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.shared.UtilsText;

public class IconInitializer implements CustomInitializer {
	@Override
	public void init(Object objView, FieldInfo info) {
		ButtonFieldView view = (ButtonFieldView) objView;
		
		// The stored value is converted with emojiToString before display; an empty or null result
		// shows the none label instead.
		String strIcon = UtilsText.emojiToString(getIcon(view.getEntity(), view.mInfo));
		if (!TextUtils.isEmpty(strIcon)) {
			view.mValue.setText(strIcon);
			view.mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		}
		else {
			view.mValue.setText(R.string.label_none);
		}
	}

	@Override
	public void onClick(Object objView) {
		ButtonFieldView view = (ButtonFieldView) objView;
		Context ctx = view.getContext();
		
		// The raw stored string, not the converted one, is passed to the picker.
		String strIcon = getIcon(view.getEntity(), view.mInfo);
		
		Intent intent = new Intent(ctx, IconSelectionActivity.class);
		intent.putExtra("icon", strIcon);
		intent.putExtra("cookie", (String) view.mInfo.mKey);
		((Activity) ctx).startActivityForResult(intent, 122);
	}
	
	protected void setIcon(ParcelableEntity entity, FieldInfo info, String strIcon) {
		entity.getEntityValues().put((String) info.mKey, strIcon);
	}
	
	protected String getIcon(ParcelableEntity entity, FieldInfo info) {
		return entity.getEntityValues().getAsString((String) info.mKey);
	}

	@Override
	public void onValueChange() {
	}

	@Override
	public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri data) {
		setIcon(entity, info, extras.getString("icon"));
	}
}
