/*
 * One editable row for a contact data entry: a number picker chooses the type label and a text
 * field holds the value, with a delete button pinned over the right edge and separator lines drawn
 * along the top and bottom. setData loads a ContentValues into the widgets by turning the stored
 * type id into a picker position through mMap, and updateData does the reverse, writing the type
 * id and the text back. Every picker change, every text change and every setData call reach
 * DataChangeListener.onDataChanged, and the delete button reaches onDeleteCurrent. None of these
 * calls checks the listener for null.
 */
package com.gardaza.controls.contact;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.gardaza.R;
import com.gardaza.compatibility.ICSNumberPicker;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.Utils;

public class CurrentDataItemView extends RelativeLayout {

	/**
	 * Both callbacks pass the row itself, so one listener can serve many rows and tell them apart.
	 */
	public interface DataChangeListener {
		public void onDataChanged(CurrentDataItemView view);
		public void onDeleteCurrent(CurrentDataItemView view);
	}
	
	/**
	 * Horizontal row holding the picker and the text field; it fills this view, and the delete
	 * button is placed over its right end by RelativeLayout rules.
	 */
	protected LinearLayout mSpinContainer;
	private final ICSNumberPicker mTypeSpinner;
	String mMimetype;
	DataChangeListener mListener;
	EditText mDataEdit;
	ImageButton mDeleteButton;
	/**
	 * Colour of the two separator lines drawn in onDraw, taken from the theme once at
	 * construction.
	 */
	Paint mPaint;
	/**
	 * Maps picker position to data type id; positions run from 0 to n-1 in the order getAllTypeIds
	 * returns the ids, so they match the labels from getAllTypes only if both lists come in the
	 * same order.
	 */
	SparseIntArray mMap;
	
	public CurrentDataItemView(Context context, String mimetype, DataChangeListener listener) {
		super(context);
		mMimetype = mimetype;
		mListener = listener;
		
		mPaint = new Paint();
		mPaint.setColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_SEPARATORS));
		
		int margin = Utils.scale(context, 4.0f);
		int spinWidth = Utils.scale(context, 150.0f);
		
		mSpinContainer = new LinearLayout(context);
		mSpinContainer.setLayoutParams(Utils.fillLayout());
		mSpinContainer.setOrientation(LinearLayout.HORIZONTAL);
		mSpinContainer.setGravity(Gravity.CENTER);
		addView(mSpinContainer);
		
		mTypeSpinner = new ICSNumberPicker(context, spinWidth);

		LinearLayout.LayoutParams typeSpinParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		typeSpinParams.leftMargin = margin;
		typeSpinParams.topMargin = margin;
		typeSpinParams.bottomMargin = margin;
		mTypeSpinner.setLayoutParams(typeSpinParams);
		
		CharSequence[] adapter = PIContactsContractUtils.getAllTypes(context, mMimetype);	
		mMap = new SparseIntArray();
		
		// maps spinner position to contact data type id
		int i = 0;
		for (Integer id : PIContactsContractUtils.getAllTypeIds(context, mimetype)) {
			mMap.put(i, id.intValue());
			i++;
		}
		
		
		mTypeSpinner.setMinValue(0);
		// The range covers exactly one position per label, for example 3 labels give positions 0
		// to 2.
		mTypeSpinner.setMaxValue(adapter.length - 1);
		mTypeSpinner.setDisplayedValues(adapter);
		
		mTypeSpinner.setOnValueChangedListener(new ICSNumberPicker.ICSOnValueChangeListener() {

			@Override
			public void onValueChange(ICSNumberPicker picker, int oldVal, int newVal) {
				mListener.onDataChanged(CurrentDataItemView.this);
			}
			
		});
		
		mSpinContainer.addView(mTypeSpinner);
		
		mDataEdit = new EditText(context);
		// The keyboard input type depends on the mimetype this row edits.
		mDataEdit.setInputType(PIContactsContractUtils.getInputFlags(mMimetype));
		// When the appDarkBgFix preference is set, the field gets the theme text and main
		// background colours explicitly.
		if (Prefs.getInstance(context).getBoolean("appDarkBgFix")) {
			mDataEdit.setTextColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_TEXT));
			mDataEdit.setBackgroundColor(ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		
		mDataEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every edit, including the programmatic setText in setData.
				mListener.onDataChanged(CurrentDataItemView.this);
			}
			
		});
		mDataEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mSpinContainer.addView(mDataEdit);
		
		mDeleteButton = new ImageButton(context);
        mDeleteButton.setBackgroundDrawable(ThemePrefs.getInstance(context).getButtonBg());
        mDeleteButton.setImageDrawable(Utils.getColoredIcon(context, R.drawable.btn_delete, 5));
		// Keyboard focus traversal skips the button.
		mDeleteButton.setFocusable(false);
		mDeleteButton.setMinimumHeight(0);
		mDeleteButton.setMinimumWidth(0);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mListener.onDeleteCurrent(CurrentDataItemView.this);
			}
		});
		
		// Full height, aligned to the top right of this view, so the button covers the right end
		// of the row.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.addRule(ALIGN_PARENT_TOP);
		mDeleteButton.setLayoutParams(lp);
		addView(mDeleteButton);
		
		// A ViewGroup skips onDraw by default; clearing this flag lets onDraw run so the
		// separators appear.
		setWillNotDraw(false);
	}

	/**
	 * Finds the stored type id among mMap's values and turns the match's index back into a picker
	 * position with keyAt; for example, ids [1, 2, 3] with TYPE 2 give index 1 and position 1. A
	 * missing or unknown type falls back to position 0.
	 */
	public void setData(ContentValues cv) {
		if (cv.get(Phone.TYPE) != null) {
			int idx = mMap.indexOfValue(cv.getAsInteger(Phone.TYPE));
			if (idx != -1) {
				mTypeSpinner.setValue(mMap.keyAt(idx));
			} else {
				mTypeSpinner.setValue(0);
			}
		} else {
			mTypeSpinner.setValue(0);
		}
		
		// setText also fires the TextWatcher, so the listener can be told twice for one setData
		// call.
		mDataEdit.setText(cv.getAsString(Phone.NUMBER));
		// Puts the cursor after the last character.
		mDataEdit.setSelection(mDataEdit.getText().length());
		mListener.onDataChanged(this);
	}
	
	/**
	 * Writes into the caller's ContentValues; mMap.get returns 0 for a position that has no entry.
	 */
	public void updateData(ContentValues cv) {
		cv.put(Phone.TYPE, mMap.get(mTypeSpinner.getValue()));
		cv.put(Phone.NUMBER, mDataEdit.getText().toString());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		
        // Lines at y 0 and y h - 1 mark the top and bottom pixel rows.
        canvas.drawLine(0, 0, w, 0, mPaint);
        canvas.drawLine(0, h - 1, w, h - 1, mPaint);
	}
}
