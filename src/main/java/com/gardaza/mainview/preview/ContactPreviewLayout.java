/*
 * Displays one contact in a preview. The title is built from a star image, the name in the
 * preferred order, the first organization and one line per account, and is coloured with the first
 * account colour found. Phone, email, address, website, event and note rows come from the
 * contact's data rows, filtered by MIME type. Menu choices from the title and rows arrive as
 * numeric ids in itemSelected, which calls ActionContact; address and note clicks first store the
 * tapped row's text for itemSelected to use. getInstance inflates the layout and must call init
 * before setModel, because setModel looks up the views that init prepares.
 */
package com.gardaza.mainview.preview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.actions.ActionContact;
import com.gardaza.actions.ActionUtils;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelContactAccount;
import com.gardaza.prefs.AccountColorPrefs;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.utils.PIContactsContractUtils;
import com.gardaza.shared.Utils;

import java.util.ArrayList;

public class ContactPreviewLayout extends BasePreviewLayout {
	
	/**
	 * Text of the last tapped address row; it stays null until one is tapped, and itemSelected
	 * skips the map action while it is empty.
	 */
	private String mDisplayedLocation;
	/**
	 * Text of the last tapped note row, copied by itemSelected for id 4027.
	 */
	private String mDisplayedNote;
	
	public ContactPreviewLayout(Context context) {
		super(context);
	}
	
	public ContactPreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ContactPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	ModelContact mModel;
	
	@Override
	public void init() {
		super.init();
		initFields(new int[] { R.id.fieldTitle, R.id.fieldGroups });
		
		// Title image is shown without a color filter
		ImageView imageView = (ImageView) findViewById(R.id.fieldTitle).findViewById(R.id.imageLeft);
		imageView.setColorFilter(0);
	}

	public void setModel(ModelContact model) {
		mModel = model;
		Context context = getContext();
		
		// Setup title
		SpannableStringBuilder title = new SpannableStringBuilder();
		// A single space carries the star ImageSpan, so the image occupies one character at the
		// start of the title.
		if(mModel.isStarred()) {
			title.append(" ");
			title.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),
					title.length()-1, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		// Order 0 gives first-last; any other stored value gives last-first.
		int displayOrder = Prefs.getInstance(context).getInt("displayOrder");
		if(displayOrder == 0) {
			title.append(mModel.getFirstLastName());
		}
		else {
			title.append(mModel.getLastFirstName());
		}
		// These spans cover only the star and name, and their end is exclusive, so the
		// organization and account lines appended later render at normal size and weight.
		title.setSpan(new RelativeSizeSpan(1.3F), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		// Get all android-related data
		ArrayList<Long> systemIds = new ArrayList<Long>();
		ArrayList<ContentValues> accounts = null;
		// getAccounts fills systemIds, and getAllData depends on that list, so these two calls
		// must stay in this order.
		ArrayList<ModelContactAccount> contactAccounts = mModel.getAccounts(context, systemIds);
		ArrayList<ContentValues> allData = PIContactsContractUtils.getAllData(context, systemIds);
		PIContactsContractUtils.filterDuplicateData(allData);
		
		// The first organization listed is appended to the title
		ArrayList<ContentValues> orgDataList = PIContactsContractUtils.filterAllData(allData,
				"vnd.android.cursor.item/organization");
		if(orgDataList.size() != 0) {
			ContentValues contentValues = orgDataList.get(0);
			String label = contentValues.getAsString("data4");
			String value = contentValues.getAsString("data1");
			// In standard contact organization rows data1 is the company and data4 the title; the
			// line is skipped when empty or equal to either name form. For example, label Manager
			// and value Sales give the line "Manager, Sales".
			if(!TextUtils.isEmpty(value) && !Utils.equals(mModel.getFirstLastName(), value) &&
					!Utils.equals(mModel.getLastFirstName(), value)) {
				title.append("\n");
				if(!TextUtils.isEmpty(label)) {
					title.append(label);
					if(!TextUtils.isEmpty(value)) {
						title.append(", ");
					}
				}
				title.append(value);
			}
		}
		
		// Get the color from the first account that has one
		int color = 0;
		
		// Append extra info about accounts
		for(int i=0; i<contactAccounts.size(); ++i) {
			ModelContactAccount account = contactAccounts.get(i);
			// Title color
			if(color == 0) {
				AccountColorPrefs colorPrefs = AccountColorPrefs.getInstance(context);
				color = colorPrefs.getColor(account.mAccountName, account.mAccountType.mType);
			}
			
			title.append("\n");
			title.append(account.mAccountType.mText);
			// The account name is added in parentheses only when it differs, ignoring case, from
			// the account type's text; for example, type text Mail with name a@b gives "Mail
			// (a@b)".
			if(!account.mAccountType.mText.toString().equalsIgnoreCase(account.mAccountName)) {
				title.append(" (" + account.mAccountName + ")");
			}
		}
		
		// Photo
		Bitmap photo = mModel.getPreviewPhoto(context);
		
		// Actual generation of fields
		setupField(R.id.fieldTitle, null, title, 
				new int[] {
					mModel.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on,
					R.string.menu_edit_groups, R.string.menu_edit_note
				},
				new int[] {
					7014, 6007, 4013
				});
		
		View titleField = findViewById(R.id.fieldTitle);
		if(color == 0) {
			color = ThemePrefs.getInstance(context).getColor(ThemePrefs.COLOR_NH_BG);
		}
		((TextView) titleField.findViewById(R.id.textValue)).setTextColor(color);
		// Show photo or not
		titleField.findViewById(R.id.imageLeft).setVisibility(photo == null ? View.GONE : View.VISIBLE);
		// With no photo, both the image and its placeholder are GONE, so the title text takes the
		// freed space.
		titleField.findViewById(R.id.placeholderLeft).setVisibility(photo == null ? View.GONE : View.VISIBLE);
		((ImageView) titleField.findViewById(R.id.imageLeft)).setImageBitmap(photo);
		
		// Phone numbers
		addFields(R.id.containerPhones, R.drawable.icon_phone_contacts, R.drawable.btn_edit, allData, "vnd.android.cursor.item/phone_v2",
				new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						// An empty number returns null, and addFields then adds no row for it.
						if(TextUtils.isEmpty(data)) return null;
						// The tel: URL span makes the number open a dialer when the link is
						// followed.
						data.setSpan(new URLSpan("tel:" + data.toString()), 0, data.length(),
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						return data;
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionContact.editPhones((Activity) getContext(), mModel);
					}
				});
		
		addFields(R.id.containerEmails, R.drawable.icon_email, R.drawable.btn_edit, allData,
				"vnd.android.cursor.item/email_v2", new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						if(TextUtils.isEmpty(data)) return null;
						Linkify.addLinks(data, Linkify.EMAIL_ADDRESSES);
						return data;
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionContact.editEmails((Activity) getContext(), mModel);
					}
				});
		
		addFields(R.id.containerAddresses, R.drawable.icon_location, R.drawable.btn_menu_item, allData,
				"vnd.android.cursor.item/postal-address_v2",
				new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						if(TextUtils.isEmpty(data)) return null;
						Linkify.addLinks(data, Linkify.MAP_ADDRESSES);
						return data;
					}
				}, new View.OnClickListener() {
					// Reads the value TextView from the tapped menu button's parent row, so
					// mDisplayedLocation holds that row's text before the menu can send 4006.
					@Override
					public void onClick(View v) {
						// Displayed location
						mDisplayedLocation = ((TextView) ((View) v.getParent()).
								findViewById(R.id.textValue)).getText().toString();
						// Show options
						showMenu(v, 
							new int[] { R.string.menu_show_on_map, 0, R.string.menu_edit_addresses },
							new int[] {	4006, 0, 4028 });
					}
				});
		
		addFields(R.id.containerUrls, R.drawable.icon_web, R.drawable.btn_edit, allData, "vnd.android.cursor.item/website",
				new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						if(TextUtils.isEmpty(data)) return null;
						Linkify.addLinks(data, Linkify.WEB_URLS);
						return data;
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionContact.editURLs((Activity) getContext(), mModel);
					}
				});
		
		// Event values are shown as plain text without links.
		addFields(R.id.containerEvents, R.drawable.icon_calendar, R.drawable.btn_edit, allData,
				"vnd.android.cursor.item/contact_event", new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						if(TextUtils.isEmpty(data)) return null;
						return data;
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActionContact.editEvents((Activity) getContext(), mModel);
					}
				});
		
		// Groups
		ArrayList<ContentValues> groups = PIContactsContractUtils.filterAllData(allData, 
				"vnd.android.cursor.item/group_membership");
		CharSequence values = PIContactsContractUtils.formatListOfValues(getContext(), groups);
		// A contact in no group has its groups field hidden instead of showing an empty value.
		if(TextUtils.isEmpty(values)) {
			hideField(R.id.fieldGroups);
		}
		else {
			setupField(R.id.fieldGroups, getContext().getString(R.string.label_groups), values,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ActionContact.editGroups((Activity) getContext(), mModel);
						}
					});
		}
		
		// Notes
		addFields(R.id.containerNotes, 0, R.drawable.btn_menu_item, allData, "vnd.android.cursor.item/note",
				new DataFormatter() {
					@Override
					public CharSequence getData(ContentValues contentValues) {
						SpannableString data = new SpannableString(Utils.notNull(
								contentValues.getAsString("data1")));
						if(TextUtils.isEmpty(data)) return null;
						// Notes get every link kind Linkify supports, unlike the single kind used
						// for the other rows.
						Linkify.addLinks(data, Linkify.ALL);
						return data;
					}
				}, new View.OnClickListener() {
					// Records this note's text before the menu is shown, so id 4027 copies the row
					// the user tapped.
					@Override
					public void onClick(View v) {
						// Displayed note
						mDisplayedNote = ((TextView) ((View) v.getParent()).
								findViewById(R.id.textValue)).getText().toString();
						// Show options
						showMenu(v, 
							new int[] { R.string.menu_copy_note, 0, R.string.menu_edit_note },
							new int[] {	4027, 0, 4013 });
					}
				});
	}
	
	/**
	 * Turns one data row into display text; returning null drops that row.
	 */
	private interface DataFormatter {
		CharSequence getData(ContentValues cv);
	}
	
	/**
	 * Clears the container first, so calling setModel again replaces the rows instead of adding to
	 * them. A zero iconResId, as used for notes, gives rows with no icon and no type label.
	 */
	private void addFields(int containerResId, int iconResId, int menuResId, ArrayList<ContentValues> allData,
			String type, DataFormatter formatter, View.OnClickListener listener) {
		ViewGroup viewGroup = (ViewGroup) findViewById(containerResId);
		viewGroup.removeAllViews();
		ArrayList<ContentValues> phones = PIContactsContractUtils.filterAllData(allData, type);
		Context context = getContext();
		for(ContentValues cv : phones) {
			String label = null;
			if(iconResId != 0) {
				label = PIContactsContractUtils.dataTypeToString(context, type, cv);
			}
			CharSequence value = formatter.getData(cv);
			if(value == null) continue;
			
			View field = setupField(0, label, value, listener);
			viewGroup.addView(field);
			if(iconResId != 0) {
				field.findViewById(R.id.imageLeft).setVisibility(View.VISIBLE);
				field.findViewById(R.id.placeholderLeft).setVisibility(View.VISIBLE);
				((ImageView) field.findViewById(R.id.imageLeft)).setImageResource(iconResId);
			}
			((ImageView) field.findViewById(R.id.btnMenu)).setImageResource(menuResId);
		}
	}
	
	/**
	 * The layout is inflated without a parent, so the caller has to attach it.
	 */
	public static ContactPreviewLayout getInstance(LayoutInflater inflater, ModelContact model) {
		ContactPreviewLayout cpl = (ContactPreviewLayout) inflater.inflate(R.layout.preview_contact, null);
		cpl.init();
		cpl.setModel(model);
		return cpl;
	}

	@Override
	public void configureToolbar(BiDirToolbar toolbar) {
		// After a delete, the callback leaves the preview for this contact.
		toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionContact.delete(ItemPreviewContainerNew.getPopupWrapper(
						(Activity) getContext()), mModel, new Runnable() {
					@Override
					public void run() {
						ItemPreviewContainerNew.exitPreview((Activity) getContext(), mModel);
					}
				});
			}
		});
		
		toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionContact.copy((Activity) getContext(), mModel);
			}
		});
		
		toolbar.addButton(R.drawable.btn_send, R.string.button_send, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionContact.send((Activity) getContext(), mModel);
			}
		});
	}

	/**
	 * Ids arrive from the title menu and the address and note menus; the label and id arrays there
	 * pair up by position, so both must change together. Ids not listed here are ignored.
	 */
	@Override
	public void itemSelected(int id) {
		Activity activity = (Activity) getContext();
		switch(id) {
			case 4025:
				ActionContact.editPhones(activity, mModel);
				break;
			case 7014:
				ActionContact.toggleStarred(activity, mModel);
				break;
			case 4026:
				ActionContact.editEmails(activity, mModel);
				break;
			case 6007:
				ActionContact.editGroups(activity, mModel);
				break;
			case 4029:
				ActionContact.editURLs(activity, mModel);
				break;
			case 4013:
				ActionContact.editNote(activity, mModel);
				break;
			case 4006:
				if(!TextUtils.isEmpty(mDisplayedLocation)) {
					ActionUtils.showOnMap(activity, mDisplayedLocation);
				}
				break;
			case 4028:
				ActionContact.editAddress(activity, mModel);
				break;
			case 4027:
				Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(activity), mDisplayedNote);
				break;
		}
	}

}
