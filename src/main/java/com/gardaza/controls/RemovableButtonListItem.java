/*
 * A list row with a themed Button label filling its width and a themed delete ImageButton pinned
 * to the right edge. The label is padded on both sides by the icon width plus a small margin. This
 * keeps its centered text balanced and clear of the delete button. The subclass-visible fields
 * give access to both controls.
 */
package com.gardaza.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardaza.R;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class RemovableButtonListItem  extends RelativeLayout {
	
	protected Button mLabel;
	protected ImageButton mDeleteButton;

	public RemovableButtonListItem(Context context) {
		super(context);
		
		this.setGravity(Gravity.CENTER);
		
		final int pad = Utils.scale(context, 4);
		
		mLabel = new Button(context);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		mLabel.setGravity(Gravity.CENTER);
		mLabel.setBackgroundDrawable(ThemePrefs.getInstance(context).getButtonBg());
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		mLabel.setLayoutParams(lp);
		this.addView(mLabel);

		mDeleteButton = new ImageButton(context);
		mDeleteButton.setBackgroundDrawable(ThemePrefs.getInstance(context).getButtonBg());
		Drawable b = Utils.getColoredIcon(context, R.drawable.btn_delete, 5);
		
		mDeleteButton.setImageDrawable(b);
		// The delete button does not take focus.
		mDeleteButton.setFocusable(false);
		mDeleteButton.setMinimumHeight(0);
		mDeleteButton.setMinimumWidth(0);
		
		// Equal left and right padding keeps the label text centered even though only the right
		// side holds an icon.
		mLabel.setPadding(b.getIntrinsicWidth() + pad, pad, b.getIntrinsicWidth() + pad, pad);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mDeleteButton.setLayoutParams(lp);
		// It is added after the label, so it is drawn on top of it.
		this.addView(mDeleteButton);
	}

}
