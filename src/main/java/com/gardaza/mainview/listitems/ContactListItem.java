/*
 * A row showing one contact: a thumbnail or a tinted default icon, and a name that may start with
 * a star. init scales the title, the image and its placeholder, and the content's minimum height.
 * setContact reads the ContactColor and displayOrder preferences on each bind. Mode 2 shows a left
 * badge in the account colour, and mode 0 fills the row with that colour; the mode also picks the
 * title colour through getTextColor.
 */
package com.gardaza.mainview.listitems;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.data.model.ModelContact;
import com.gardaza.prefs.ContactColorPrefs;
import com.gardaza.prefs.Prefs;

public class ContactListItem extends BaseListItem {

	public ContactListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	ModelContact mModel;

	@Override
	public void init(float scale) {
		super.init(scale);

		setTextSize(R.id.textTitle, scale);

		View image = findViewById(R.id.imageContact);
		ViewGroup.LayoutParams params = image.getLayoutParams();
		// The scaled params object is also given to the placeholder, so both views get the same
		// size.
		params.width = (int) (params.width * scale);
		params.height = (int) (params.height * scale);
		image.setLayoutParams(params);

		View placeholder = findViewById(R.id.imageContactPlaceholder);
		placeholder.setLayoutParams(params);

		setMinSize(R.id.content, scale);
	}

	public void setContact(ModelContact contact, int backgroundColor) {

		mModel = contact;

		Context context = getContext();
		Prefs prefs = Prefs.getInstance(context);

		// Also passed to getTextColor as its fillMode, so 0 and 1 change the title colour there.
		int colorMode = prefs.getInt("ContactColor");

		View leftBadgePlaceholder = findViewById(R.id.leftBadgePlaceholder);
		leftBadgePlaceholder.setVisibility(colorMode == 2 ? VISIBLE : GONE);

		View leftBadge = findViewById(R.id.leftBadge);
		leftBadge.setVisibility(colorMode == 2 ? VISIBLE : GONE);

		int color = contact.getAccountColor(context);
		if (colorMode == 2) {
			leftBadge.setBackgroundColor(color);
		}

		int textColor = getTextColor(colorMode, backgroundColor, color);

		// Mode 0 fills the row with the account colour; other modes use the colour supplied by the
		// caller.
		if (colorMode == 0)
			mBgColor = color;
		else
			mBgColor = backgroundColor;

		int order = prefs.getInt("displayOrder");

		TextView title = (TextView) findViewById(R.id.textTitle);

		// The builder is shared across binds, so both old text and old spans must go.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();
		if (contact.isStarred()) {
			// The space is a carrier character that the ImageSpan replaces with the star icon.
			mBuilderTitle.append(" ");

			mBuilderTitle.setSpan(new ImageSpan(mStarred,
					DynamicDrawableSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1,
					mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		// displayOrder 0 shows first name first; any other value shows last name first.
		String name = order == 0 ? contact.getFirstLastName()
				: contact.getLastFirstName();

		mBuilderTitle.append(name);
		// A SpannedString copy keeps the shown title fixed when the builder is cleared on the next
		// bind.
		title.setText(new SpannedString(mBuilderTitle));

		title.setTextColor(textColor);

		ImageView icon = (ImageView) findViewById(R.id.imageContact);

		if (contact.mThumbnail != null) {
			icon.setImageURI(Uri.parse(contact.mThumbnail));
			// Sets a fully transparent tint, replacing the colour a default icon got in an earlier
			// bind.
			icon.setColorFilter(0);
		} else {
			icon.setImageResource(R.drawable.icon_list_contact);
			// The default icon is tinted with a colour stored per contact id.
			icon.setColorFilter(ContactColorPrefs.getInstance(context).getColor(
					contact.mId));
		}
	}
}
