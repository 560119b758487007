/*
 * Shows one comparison predicate as a removable list row. setPredicate stores the predicate and
 * puts its rendered text into the inherited label, and the inherited delete button passes the most
 * recently set predicate to the OnDeleteListener.
 */
package com.gardaza.controls.sg;

import android.content.Context;
import android.view.View;

import com.gardaza.controls.RemovableListItem;
import com.gardaza.data.model.ModelSmartGroup;

/**
 * View for viewing/deleting a smart group predicate.
 */
public class PredicateListItemView extends RemovableListItem
{
	ModelSmartGroup.ComparisonPredicate mPredicate;

	public PredicateListItemView(Context context, final OnDeleteListener listener)
	{
		super(context);

		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				listener.onDelete(mPredicate);
			}
		});
	}
	
	public void setPredicate(ModelSmartGroup.ComparisonPredicate predicate)
	{
		mPredicate = predicate;

		CharSequence cs = predicate.toCS(getContext());
		mLabel.setText(cs);
	}
	
	public interface OnDeleteListener
	{
		public void onDelete(ModelSmartGroup.ComparisonPredicate predicate);
	}
}
