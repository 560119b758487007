/*
 * A read-only list row for one contact data entry, showing it as formatted text with a delete
 * button beside it. setData stores the ContentValues and renders it through formatValue, and both
 * click handlers pass that same stored object to OnDeleteListener. A click that comes before
 * setData therefore passes null.
 */
package com.gardaza.controls.contact;

import android.content.ContentValues;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardaza.controls.RemovableButtonListItem;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.Utils;

public class DataItemView extends RemovableButtonListItem {

	public interface OnDeleteListener {
		public void onDelete(ContentValues values);
		public void onClick(ContentValues values);
	}
	
	ContentValues mValues;
	ContactDataEditActivity mParent;
	
	public DataItemView(final ContactDataEditActivity parent, final OnDeleteListener listener) {
		super(parent);
		mParent = parent;
		
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				listener.onDelete(mValues);
			}
		});
		
		mLabel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				listener.onClick(mValues);
			}
		});
		
		// Left padding of 8 scaled units, with the other sides kept as the parent class set them.
		mLabel.setPadding(Utils.scale(parent, 8), mLabel.getPaddingTop(), mLabel.getPaddingRight(), mLabel.getPaddingBottom());
		mLabel.setGravity(Gravity.LEFT);
		
		// For addresses the left and bottom padding are also set to the top padding, so all three
		// sides are equal.
		if (mParent.isAddress()) {
			mLabel.setGravity(Gravity.LEFT);
			int v = mLabel.getPaddingTop();
			mLabel.setPadding(v, v, mLabel.getPaddingRight(), v);
		}
				
		((RelativeLayout.LayoutParams) mDeleteButton.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

	}

	public void setData(ContentValues values) {
		mValues = values;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		PIContactsContractUtils.formatValue(getContext(), sb, values);
		mLabel.setText(sb);
	}
}
