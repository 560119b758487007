/*
 * Backs the attendee list of AttendeesConfigureActivity by reading and changing that activity's
 * mAttendees list directly, calling notifyDataSetChanged after each change. The list shows one row
 * per attendee plus a trailing plus-icon row. Tapping an attendee opens AttendeeEditorActivity
 * with request code 128, and tapping the plus row opens the contact picker with code 129. The
 * owning activity must forward its onActivityResult here. Code-128 results update or append an
 * attendee, and code-129 results turn the picked contact's name and email addresses into a new
 * attendee, asking the user to choose when there are several addresses.
 */
package com.gardaza.controls.attendee;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gardaza.R;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.ListDialog;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.mainview.editors.AttendeeEditorActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class AttendeeListAdapter extends BaseAdapter
								 implements AdapterView.OnItemClickListener, AttendeeView.OnDeleteListener
{
	/**
	 * With two row types the list recycles an AttendeeView only into attendee rows and the plus
	 * icon only into the last row, which getView relies on when it casts a reused view.
	 */
	private static final int TYPE_ATTENDEE = 0;
	private static final int TYPE_NEW = 1;
	private static final int _TYPE_COUNT = 2;
	
	AttendeesConfigureActivity mParent;
	
	public AttendeeListAdapter(AttendeesConfigureActivity parent)
	{
		mParent = parent;
	}
	
	public int getCount()
	{
		// One row beyond the attendees holds the add button, so an empty list still has a count of
		// 1.
		return mParent.mAttendees.size() + 1;
	}

	public int getViewTypeCount()
	{
		return _TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int location)
	{
		// check if its a last item
		if (location < mParent.mAttendees.size())
			return TYPE_ATTENDEE;
		else
			return TYPE_NEW;
	}
	
	@Override
	public Object getItem(int location)
	{
		// The trailing row gives null, and getView and onItemClick use that null to recognise the
		// add button.
		if (location < mParent.mAttendees.size())
			return mParent.mAttendees.get(location);
		else
			return null;
	}

	@Override
	public long getItemId(int location)
	{
		// Every row reports id 0; rows are identified by position instead, which onItemClick sends
		// as the cookie.
		return 0;
	}

	@Override
	public View getView(int location, View v, ViewGroup parent)
	{
		final Object item = getItem(location);
		// A view is built only when none is recycled; a recycled one already matches the row type
		// because getItemViewType separates the two kinds.
		if (v == null)
		{
			if (item == null)
			{
				final int p = Utils.scale(mParent, 4.0f);
				
				ImageView imagePlus = new ImageView(mParent);
				imagePlus.setImageDrawable(Utils.getColoredIcon(mParent, R.drawable.btn_plus, 5));
				imagePlus.setPadding(0, p, 0, p);
				v = imagePlus;
			} else if (item instanceof ContentValues)
			{
				v = new AttendeeView(mParent, this);
			}
		}
		
		// The plus row needs no binding, so it is returned as built.
		if ((item == null) || !(item instanceof ContentValues))
			return v;
		
		ContentValues attendee = (ContentValues)item;
		AttendeeView attendeeView = (AttendeeView)v;
		attendeeView.setAttendee(attendee, mParent.mTemplateEdit);

		return v;
	}
	
	@Override
	public void onDelete(ContentValues attendee)
	{
		// remove uses ContentValues equality, so it takes out the first entry whose values equal
		// the deleted row's.
		mParent.mAttendees.remove(attendee);
		notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Object item = getItem(position);
		if (item == null)
			addNewAttendee();
		else
		{
			ContentValues attendee = (ContentValues)item;
			Intent i = new Intent(mParent, AttendeeEditorActivity.class);
			i.putExtra("model", new ParcelableEntity(attendee));
			i.putExtra("templateEdit", mParent.mTemplateEdit);
			// The position travels as a string cookie so the editor's result is written back into
			// the same list entry.
			i.putExtra("cookie", Integer.toString(position));
			mParent.startActivityForResult(i, 128);
		}
	}

	public void addNewAttendee()
	{
		// ACTION_PICK on the contacts URI returns the chosen contact's URI, which is handled under
		// request code 129.
		Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		mParent.startActivityForResult(it, 129);
	}

	// needs to be called from the parent on parent's activity result!!!
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 128)
			{
				ParcelableEntity model = data.getParcelableExtra("model");
				// With a cookie, putAll overwrites the attendee at that index and keeps any keys
				// the editor did not return, and an index no longer in range is ignored. Without a
				// cookie, as after picking a contact that has no email, the result is appended.
				if (data.hasExtra("cookie"))
				{
					int index = Integer.parseInt(data.getStringExtra("cookie"));
					if ((index >= 0) && (index < mParent.mAttendees.size()))
					{
						mParent.mAttendees.get(index).putAll(model.getEntityValues());
						notifyDataSetChanged();
					}
				} else
				{
					mParent.mAttendees.add(model.getEntityValues());
					notifyDataSetChanged();
				}
			} else if (requestCode == 129)
			{
				try {
					Uri contactUri = data.getData();
					
					// get name
					String name = null;
					ArrayList<ContentValues> emails = new ArrayList<ContentValues>();
					// Without READ_CONTACTS permission nothing is read, so name stays null, emails
					// stays empty and the editor opens with an attendee that has no name.
					if (BaseActivity.hasPermission(mParent, new String[] {Manifest.permission.READ_CONTACTS})) {
						ContentResolver cr = mParent.getContentResolver();
						// Reads the contact's id and name; a displayOrder preference of 0 selects
						// display_name, and any other value selects display_name_alt.
						Cursor cursor = cr.query(contactUri,
								new String[] {"_id",
										Prefs.getInstance(mParent).getInt("displayOrder") == 0
												? "display_name"
												: "display_name_alt"},
								null,
								null,
								null);
						long id;
						try {
							cursor.moveToFirst();
							name = cursor.getString(1);
							id = cursor.getLong(0);
						} finally {
							cursor.close();
						}
						// get raw contact ids
						cursor = cr.query(android.provider.ContactsContract.RawContacts.CONTENT_URI,
								new String[] {"_id"},
								"contact_id=" + id,
								null,
								null);
						// Email rows in the Data table are keyed by raw_contact_id, so every raw
						// contact id of the picked contact is collected first.
						ArrayList<String> ids = new ArrayList<String>();
						try {
							while (cursor.moveToNext())
								ids.add(cursor.getString(0));
						} finally {
							cursor.close();
						}

						// Loads the email data rows of all those raw contacts; each address is
						// read from column data1.
						ParcelableEntityIterator addrIt = PIContactsContractUtils.PIContactDataEntity.newEntityIterator
							(cr.query(ContactsContract.Data.CONTENT_URI,
									  null,
									  "mimetype=? AND " +
									  "raw_contact_id IN (" + TextUtils.join(",", ids) + ")",
									  new String[]{"vnd.android.cursor.item/email_v2"}, null));
						try {
							while (addrIt.hasNext())
								emails.add(addrIt.next().getEntityValues());
						} finally {
							addrIt.close();
						}
					}
					
					ContentValues attendee = new ContentValues();
					attendee.put("attendeeName", name);
					
					// With zero addresses the editor opens with only the name and no cookie, so
					// its result is appended; with exactly one address the attendee is added
					// directly.
					if (emails.size() == 0)
					{
						// edit as usual
						Intent i = new Intent(mParent, AttendeeEditorActivity.class);
						i.putExtra("model", new ParcelableEntity(attendee));
						i.putExtra("templateEdit", mParent.mTemplateEdit);
						mParent.startActivityForResult(i, 128);
					} else if (emails.size() == 1)
					{
						// add to list
						attendee.put("attendeeEmail", emails.get(0).getAsString("data1"));
						mParent.mAttendees.add(attendee);
						notifyDataSetChanged();
					} else
					{
						// multiple emails -> let's select the attendee email address...
						CharSequence items[] = new CharSequence[emails.size()];
						// values[i] equals i, so the index reported for the chosen row can be used
						// directly as an index into emails.
						int values[] = new int[emails.size()];
						
						for (int i=0; i<emails.size(); i++)
						{
							ContentValues email = emails.get(i);
							String typeString = PIContactsContractUtils.dataTypeToString(mParent, "vnd.android.cursor.item/email_v2", email);
							SpannableStringBuilder str = new SpannableStringBuilder();
							if (!TextUtils.isEmpty(typeString))
							{
								str.append(typeString);
								// Each row shows the address type in bold on its own line above
								// the address; rows without a type show only the address.
								str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, str.length(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
								str.append("\n");
							}
							str.append(email.getAsString("data1"));
							items[i] = str;
							values[i] = i;
						}			
						ListDialog.selectItem(mParent, R.string.title_multiple_emails, R.string.message_multiple_emails, items, null, values,
							     new ListDialog.OnItemSelected() {
									public void onItemSelected(int which)
									{
										attendee.put("attendeeEmail", emails.get(which).getAsString("data1"));
										mParent.mAttendees.add(attendee);	
										notifyDataSetChanged();
						}});
					}
				} catch (Exception e)
				{
					// The contact could not be read, so the editor opens blank.
					Intent i = new Intent(mParent, AttendeeEditorActivity.class);
					i.putExtra("model", new ParcelableEntity(new ContentValues()));
					i.putExtra("templateEdit", mParent.mTemplateEdit);
					mParent.startActivityForResult(i, 128);
				}
			}
		} else
		{
			// A cancelled contact pick while the list is still empty closes the screen as
			// cancelled, so a screen opened for an empty list does not stay empty.
			if (requestCode == 129)
			{
				if (mParent.mAttendees.size() == 0)
				{
					mParent.setResult(Activity.RESULT_CANCELED);
					mParent.finish();
				}
			}
		}
	}
}
