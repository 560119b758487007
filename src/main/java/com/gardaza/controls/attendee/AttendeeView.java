package com.gardaza.controls.attendee;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.controls.RemovableListItem;

public class AttendeeView
		extends RemovableListItem
{
	public interface OnDeleteListener
	{
		public void onDelete(ContentValues attendee);
	}
	
	ContentValues mValues;
	
	public AttendeeView(Context context, final OnDeleteListener listener)
	{
		super(context);
		
		// setup delete functionality
        mDeleteButton.setOnClickListener(new View.OnClickListener(){
		public void onClick(View v)
				{
					// mValues is the same instance held in the parent's list, so the delete
					// handler can find and remove it.
					listener.onDelete(mValues);
				}
        });		
	}
	
	public void setAttendee(ContentValues values, boolean templateEdit)
	{
		// The label shows the name, with the email on a second line only when it differs; without
		// a name it shows the email.
		mValues = values;
		
		String name = values.getAsString("attendeeName");
		String email = mValues.getAsString("attendeeEmail");
				
		StringBuilder desc = new StringBuilder();
		if (!TextUtils.isEmpty(name))
		{
			desc.append(name);
			if (!TextUtils.isEmpty(email) && !name.equals(email))
			{
				desc.append("\n");
				desc.append(email);
			}
		}
		else if (!TextUtils.isEmpty(email))
		{
			desc.append(email);
		}
		
		mLabel.setText(desc);
	}
}
