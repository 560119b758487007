/*
 * Lets the user edit a list of attendees passed in the launching intent's extras under "list",
 * together with "templateEdit" and an optional "cookie", and returns the list to the caller. The
 * list is shown through AttendeeListAdapter, which edits mAttendees in place, and every activity
 * result is forwarded to that adapter. Done returns the list and the cookie with RESULT_OK, and
 * Cancel returns RESULT_CANCELED. The same three keys carry the state across recreation.
 */
package com.gardaza.controls.attendee;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.ActionBarEx;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;

import java.util.ArrayList;

public class AttendeesConfigureActivity
	   extends ActionBarListActivity
{
	ArrayList<ContentValues> mAttendees;
	AttendeeListAdapter mAdapter;
	boolean mTemplateEdit;
	/**
	 * An opaque value that is echoed back to the caller unchanged with the result.
	 */
	String mCookie;

	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// setup finish & close buttons
		ActionBarEx.BarButton btn = mActionBar.getTextButton(true, R.string.button_cancel, 0, new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mActionBar.addButton(btn);

		btn = mActionBar.getTextButton(true, R.string.button_done, 0, new View.OnClickListener() {
			public void onClick(View v)
			{
				Intent data = new Intent();
				Bundle extras = new Bundle();
				extras.putParcelableArrayList("list", mAttendees);
				if (mCookie != null)
					extras.putString("cookie", mCookie);
				data.putExtras(extras);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mActionBar.addButtonFinish(btn);
		
		// On recreation the state comes from onRestoreInstanceState, which calls init with the
		// saved bundle instead.
		if (savedInstanceState == null)
		{
			// if we have no attendees, allow user to add one
			init(getIntent().getExtras());
			if (mAttendees.size() == 0)
			{
				// schedule attendee addition
				mListView.post(new Runnable() {
					public void run()
					{
						mAdapter.addNewAttendee();
					}
				});
			}
		}

		// hide the menu
		mActionBar.hideMenu();
	}

	private void init(Bundle extras)
	{		
		if (extras.containsKey("cookie"))
			mCookie = extras.getString("cookie");
		mTemplateEdit = extras.getBoolean("templateEdit");
		mAttendees = extras.getParcelableArrayList("list");
		mAdapter = new AttendeeListAdapter(this);
	    mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle outState)
	{
		// init rebuilds the list and reattaches the adapter from the saved keys before the
		// superclass restore runs.
		init(outState);
		super.onRestoreInstanceState(outState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (mCookie != null)
			outState.putString("cookie", mCookie);
		outState.putBoolean("templateEdit", mTemplateEdit);
		outState.putParcelableArrayList("list", mAttendees);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Without this forwarding, editor and contact-picker results would never reach the list.
		mAdapter.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static CharSequence formatEventAttendees(ParcelableEntity event, boolean piContract)
	{
		// A null event gives an empty string, but an event without attendees gives null, so
		// callers must handle both.
		if (event == null)
			return "";
		
		ArrayList<ContentValues> attendees = event.getSubValues(piContract ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);
		if (attendees.size() != 0)
		{
			SpannableStringBuilder str = new SpannableStringBuilder();
			// Each attendee adds its name, or its email when the name is empty, separated by ", ";
			// one named entry and one email-only entry give "name, email".
			for (ContentValues attendee : attendees)
			{
				String name = attendee.getAsString("attendeeName");
				String email = attendee.getAsString("attendeeEmail");
				if (str.length() != 0)
					str.append(", ");
				if (!TextUtils.isEmpty(name))
					str.append(name);
				else if (!TextUtils.isEmpty(email))
					str.append(email);
			}
			return str;
		}
		return null;
	}	
}
