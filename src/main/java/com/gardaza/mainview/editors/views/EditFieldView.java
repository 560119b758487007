/*
 * Single-line text field bound to one key of the adapter entity's ContentValues. Each text change
 * writes the whole text back under mInfo.mKey and notifies the initializer of the FieldInfo passed
 * to the constructor. setFieldInfo loads the stored value, resets input settings and hides both
 * image buttons before its initializer runs and can show them again. On tablets the label takes
 * the left fifth of the row; on phones it is hidden and the title shows as the hint. onMeasure and
 * onLayout arrange label, left button, edit and right button by hand.
 */
package com.gardaza.mainview.editors.views;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

public class EditFieldView extends ViewGroup implements FieldView {
	public TextView mLabel;
	public ImageButton mLeftButton;
	public ImageButton mRightButton;
	public AutoCompleteTextView mEdit;
	BaseEditorAdapter mParent;
	FieldInfo mInfo;
	int mPosition;
	int mPadding;
	
	public EditFieldView(BaseEditorAdapter parent, final FieldInfo fi) {
		super(parent.mCtx);
		mParent=parent;	
		mPadding=Utils.scale(parent.mCtx, 10.0f);
		
		// label
		mLabel=new AppCompatTextView(parent.mCtx);
		mLabel.setPadding(mPadding, mPadding, mPadding, mPadding);
		addView(mLabel);

		ThemePrefs theme=ThemePrefs.getInstance(mParent.mCtx);
		
		// edit
		mEdit=new AutoCompleteTextView(parent.mCtx);
		mEdit.setFocusable(true);
		mEdit.setPadding(mPadding, mPadding, mPadding, mPadding);
		// With the "appDarkBgFix" preference the edit takes the theme's text and main background
		// colors; otherwise only its background is made transparent.
		if (Prefs.getInstance(mParent.mCtx).getBoolean("appDarkBgFix")) {
			mEdit.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
			mEdit.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		} else {
			mEdit.setBackgroundColor(ContextCompat.getColor(mParent.mCtx, android.R.color.transparent));
		}
		// Every edit, including text set in setFieldInfo, is copied straight into the entity under
		// the current mInfo key.
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {				  
				mParent.getEntity().getEntityValues().put((String)mInfo.mKey, mEdit.getText().toString());
				
				if (fi.mInitializer!=null) {
					fi.mInitializer.onValueChange();
				}
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		addView(mEdit);
		
		// buttons
		mLeftButton=new ImageButton(parent.mCtx);
		mLeftButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mLeftButton);
		mLeftButton.setVisibility(GONE);
		
		mRightButton=new ImageButton(parent.mCtx);
		mRightButton.setBackgroundDrawable(theme.getButtonBg());
		addView(mRightButton);
		mRightButton.setVisibility(GONE);
	}
	
	@Override
	public void setFieldInfo(FieldInfo fieldInfo, int position) {
		// mInfo must be set before the stored text is loaded below, because the watcher writes
		// under mInfo.mKey as soon as setText changes the text.
		mInfo=fieldInfo;
		mPosition=position;
		
		mLabel.setVisibility(mParent.mIsTablet ? VISIBLE : GONE);
		mLabel.setText(fieldInfo.mTitle);
		mEdit.setHint(fieldInfo.mTitle);
		
		String s=mParent.getEntity().getEntityValues().getAsString((String)fieldInfo.mKey);
		// Text is replaced only when it differs, which avoids a watcher round trip for an
		// unchanged value; a missing key gives null, which clears the field.
		if (mEdit.getText()!=null && !mEdit.getText().toString().equals(s)) {
			mEdit.setText(s);
		}
		
		// Puts the cursor after the last character.
		mEdit.setSelection(mEdit.getText().length());
		mEdit.setSingleLine(true);
		mEdit.setMinLines(1);
		// Both buttons start hidden; onMeasure and onLayout only reserve space for those an
		// initializer makes visible.
		mLeftButton.setVisibility(GONE);
		mRightButton.setVisibility(GONE);
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		if (fieldInfo.mInitializer!=null) {
			fieldInfo.mInitializer.init(this, fieldInfo);
		}
	}
	
	/**
	 * Width is shared out in order: tablet label w/5, then 36 scaled units per visible button,
	 * then the rest to the edit; e.g. w=500 with both buttons at 36 pixels leaves 500-100-72 =
	 * 328.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w=MeasureSpec.getSize(widthMeasureSpec);
		int labelWidth=0;
		int h=0;
		
		if (mParent.mIsTablet) {
			// label takes 1/5 of width
			labelWidth=w/5;
			mLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
			
			w-=labelWidth;
			h=mLabel.getMeasuredHeight();
		} else {		
			// On phones the label is measured only when visible, which needs an initializer to
			// show it.
			if (mLabel.getVisibility()==View.VISIBLE) {
				mLabel.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), 
						MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
				h=mLabel.getMeasuredHeight();
			}
		}
		
		// leftright buttons
		int buttonSize=Utils.scale(mParent.mCtx, 36.0f);
		
		if (mLeftButton.getVisibility()!=View.GONE) {
			mLeftButton.measure(
				MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			w-=buttonSize;
		}
		if (mRightButton.getVisibility()!=View.GONE) {
			mRightButton.measure(
				MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
			w-=buttonSize;
		}
			
		// edit text
		mEdit.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		
		// Tablet rows are as tall as the taller of label and edit plus half the padding; phone
		// rows stack label and edit.
		if (mParent.mIsTablet) {
			h=Math.max(h, mEdit.getMeasuredHeight()+mPadding/2);
		} else {
			h+=mEdit.getMeasuredHeight();
			h+=mPadding/2;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// On phones a visible label goes at the top and the rest of the height becomes the band in
		// which buttons and edit are centered.
		int h=getMeasuredHeight();
		int y=0;
		int x=0;
		if (mParent.mIsTablet) {
			mLabel.layout(0, (h-mLabel.getMeasuredHeight())/2, mLabel.getMeasuredWidth(), (h+mLabel.getMeasuredHeight())/2);
			x+=mLabel.getMeasuredWidth();
		} else {
			if (mLabel.getVisibility()==View.VISIBLE) {
				mLabel.layout(0, 0, mLabel.getMeasuredWidth(), mLabel.getMeasuredHeight());
				y+=mLabel.getMeasuredHeight();
				h-=mLabel.getMeasuredHeight();
			}
		}
		// leftright buttons/edit
		
		if (mLeftButton.getVisibility()!=View.GONE) {
			mLeftButton.layout(x, y+(h-mLeftButton.getMeasuredHeight())/2,
					x+mLeftButton.getMeasuredWidth(), y+(h+mLeftButton.getMeasuredHeight())/2);
			x+=mLeftButton.getMeasuredWidth();
		}
		mEdit.layout(x, y+(h-mEdit.getMeasuredHeight())/2,
				x+mEdit.getMeasuredWidth(), y+(h+mEdit.getMeasuredHeight())/2);
		x+=mEdit.getMeasuredWidth();
		if (mRightButton.getVisibility()!=View.GONE) {
			mRightButton.layout(x, y+(h-mRightButton.getMeasuredHeight())/2,
					x+mRightButton.getMeasuredWidth(), y+(h+mRightButton.getMeasuredHeight())/2);
		}
	}
}
