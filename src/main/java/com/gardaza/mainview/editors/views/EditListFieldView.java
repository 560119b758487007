/*
 * Vertical list of single-line edits, one for each sub value stored under the field's Uri key,
 * plus a trailing empty edit for adding one. Each edit's tag holds its ContentValues; the trailing
 * edit has a null tag until typing creates a ContentValues, registers it with addSubValue and
 * stores the text under "text". Losing focus or pressing Done calls refreshFields, which drops
 * emptied edits with their sub values and appends a new empty edit once the last one is in use.
 * The upper-case label shows only while at least one sub value exists.
 */
package com.gardaza.mainview.editors.views;

import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldInfo;
import com.gardaza.mainview.editors.BaseEditorAdapter.FieldView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Edits a list of text sub values of the entity
 */
public class EditListFieldView extends LinearLayout implements FieldView {
	int mPosition;
	FieldInfo mInfo;
	BaseEditorAdapter mParent;
	public TextView mLabel;
	int mPadding;
	
	/**
	 * Keeps refreshFields from running while setFieldInfo removes and adds edits.
	 */
	boolean mInitInProgress=false;
	
	public EditListFieldView(BaseEditorAdapter parent) {
		super(parent.mCtx);
		mParent=parent;
		setOrientation(LinearLayout.VERTICAL);
		mPadding=Utils.scale(mParent.mCtx, 8.0f);
		setPadding(0, mPadding/8, 0, mPadding/4);
		// label
		mLabel=new TextView(mParent.mCtx);
		mLabel.setPadding(mPadding, 0, 0, 0);
		ThemePrefs theme=ThemePrefs.getInstance(mParent.mCtx);
		mLabel.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		addView(mLabel);
	}
	
	@Override
	public void setFieldInfo(FieldInfo fieldInfo, int position) {
		mInfo=fieldInfo;
		mPosition=position;
		mLabel.setText(fieldInfo.mTitle.toString().toUpperCase(Locale.US));
		
		mInitInProgress=true;
		
		ArrayList<ContentValues> a=mParent.getEntity().getSubValues((Uri)mInfo.mKey);
		
		// Only EditText children are removed, so the label stays; counting down keeps the
		// remaining indices valid.
		for (int i=getChildCount()-1; i>=0; i--) {
			View view=getChildAt(i);
			if (view instanceof EditText) {
				removeViewAt(i);
			}
		}
		
		for (ContentValues cv : a) {
			EditText e=newEditText(cv);
			addView(e);
		}
		addView(newEditText(null));
		
		mInitInProgress=false;
		
		mLabel.setVisibility(a.size()==0 ? View.GONE : View.VISIBLE);
	}
	
	private EditText newEditText(final ContentValues cv) {
		final EditText e=new EditText(mParent.mCtx) {
			// Only Done is handled, and the superclass is not called, so other editor actions do
			// nothing here.
			@Override public void onEditorAction(int actionCode) {
				switch (actionCode) {
				case EditorInfo.IME_ACTION_DONE:
					refreshFields(true);
				}
			}
		};
		if (Prefs.getInstance(mParent.mCtx).getBoolean("appDarkBgFix")) {
			ThemePrefs theme=ThemePrefs.getInstance(mParent.mCtx);
			e.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
			e.setBackgroundColor(theme.getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		
		if (cv!=null) {
			e.setText(cv.getAsString("text"));
		}
		e.setSingleLine();
		e.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Every edit shows the field's "hint" extra.
		e.setHint((String)mInfo.getExtra("hint"));
		e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		e.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					refreshFields(false);
				}
			}
		});
	
		e.setTag(cv);
		e.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The first keystroke in an unbound edit creates and registers its sub value, so
				// the entity only gains entries that were typed into.
				Object tag=e.getTag();
				if (tag==null) {
					tag=new ContentValues();
					e.setTag(tag);
					mParent.getEntity().addSubValue((Uri)mInfo.mKey, (ContentValues)tag);
				}
				((ContentValues)tag).put("text", e.getText().toString());
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		return e;
	}
	
	// removes empty fields bound to sub values
	// adds new empty field if the last one is in use
	private void refreshFields(boolean focusNewField) {
		if (mInitInProgress) return;
		
		// Counting down keeps indices valid; untagged views, such as the label and the trailing
		// empty edit, are never removed.
		for (int i=getChildCount()-1; i>=0; i--) {
			View view=getChildAt(i);
			Object tag=view.getTag();
			if (tag!=null) {
				if (view instanceof EditText) {
					EditText e=(EditText)view;
					if (TextUtils.isEmpty(e.getText())) {
						removeViewAt(i);
						mParent.getEntity().removeSubValue((ContentValues)view.getTag());
					}
				}
			}
		}
		
		// Appends an empty edit when the last child is the label or a bound edit, e.g. after the
		// trailing edit got its first character and a tag.
		View view=getChildAt(getChildCount()-1);
		if (!(view instanceof EditText) || view.getTag()!=null) {
			final EditText e=newEditText(null);
			addView(e);
			if (focusNewField) {
				// The focus request is posted so it runs after the current event has finished.
				post(new Runnable() {
					@Override public void run() {
						e.requestFocus();
					}
				});
			}
		}
		
		// Label visibility follows the entity's sub value count, not the number of edits.
		ArrayList<ContentValues> se=mParent.getEntity().getSubValues((Uri)mInfo.mKey);
		mLabel.setVisibility(se.size()==0 ? View.GONE : View.VISIBLE);
	}
}
