/*
 * Turns a list of FieldInfo row descriptors into editor views for one ParcelableEntity and keeps
 * those views in step with the entity as it changes. Subclasses fill mFields with the add*
 * helpers, and they build choice lists with refreshFolders, refreshTags and the static addToList*
 * methods. Each row's CustomInitializer binds its view, handles its clicks and receives the result
 * of any activity it launches. onActivityResult routes a result to a field by matching the
 * intent's "cookie" to the field key. notifyDataSetChanged then rebinds the parent activity's
 * child views in place. The entity is shared state that initializers read and write directly.
 */
package com.gardaza.mainview.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.attachment.AttachmentConfigureActivity;
import com.gardaza.controls.location.LocationConfigureActivity;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.mainview.editors.views.DividerFieldView;
import com.gardaza.mainview.editors.views.EditFieldView;
import com.gardaza.mainview.editors.views.EditListFieldView;
import com.gardaza.mainview.editors.views.LabelFieldView;
import com.gardaza.mainview.editors.views.MultiButtonFieldView;
import com.gardaza.mainview.editors.views.ProgressFieldView;
import com.gardaza.mainview.editors.views.SeparatorFieldView;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseEditorAdapter extends BaseAdapter {
	/**
	 * No-op implementation of every callback, so anonymous subclasses override only the hooks they
	 * need.
	 */
	public static class BasicCustomInitializer implements CustomInitializer {
		@Override
		public void init(Object v, FieldInfo info) {
			// Do nothing!
		}

		@Override
		public void onClick(Object v) {
			// Do nothing!
		}

		@Override
		public void onValueChange() {
			// Do nothing!
		}

		@Override
		public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri uri) {
			// Do nothing!
		}
	}

	/**
	 * Per-field hooks: init binds a view whenever the field is bound, onClick comes from the view,
	 * and onActivityResult is called by the adapter when a result's cookie matches the field key.
	 */
	public interface CustomInitializer {
		public void init(Object v, FieldInfo info);

		public void onClick(Object v);

		public void onValueChange();

		public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri uri);
	}

	/**
	 * Describes one editor row: a title, a key used both as an entity column or sub-value Uri and
	 * as the result cookie, a type that picks the view class, optional list values, an initializer
	 * and free-form extras.
	 */
	public static class FieldInfo {
		public static final int TYPE_EDIT = 0;
		public static final int TYPE_BUTTON = 1;
		public static final int TYPE_SEPARATOR = 2;
		public static final int TYPE_PROGRESS = 3;
		public static final int TYPE_MULTI_BUTTON = 4;
		public static final int TYPE_INVISIBLE = 5;
		public static final int TYPE_EDIT_LIST = 6;
		public static final int TYPE_LABEL = 7;
		public static final int TYPE_DIVIDER = 8;
		/**
		 * getViewTypeCount returns this value, so it must stay one more than the highest type
		 * constant, since every mType is also used as a view-type index.
		 */
		public static final int _TYPE_COUNT = 9;

		public CharSequence mTitle;
		/**
		 * Compared through toString() against the result cookie. addLocations and addAttachments
		 * store a Uri here, while CalendarInitializer and TitleStarredInitializer use it as a
		 * String column name.
		 */
		public Object mKey;
		public ArrayList<ContentValues> mExtraValues;
		public int mType;
		public CustomInitializer mInitializer;
		/**
		 * addDivider and addSeparator put "size" = 3 here for wide rows.
		 */
		public HashMap<String, Object> mExtras = new HashMap<String, Object>();

		public FieldInfo(CharSequence title, Object key, int type) {
			this(title, key, type, (ArrayList<ContentValues>) null);
		}

		public FieldInfo(CharSequence title, Object key, int type, ArrayList<ContentValues> extra) {
			mTitle = title;
			mKey = key;
			mType = type;
			mExtraValues = extra;
		}

		/**
		 * Unlike the other constructors, this one sets the initializer directly and leaves
		 * mExtraValues null.
		 */
		public FieldInfo(CharSequence title, Object key, int type,
				CustomInitializer customInitializer) {
			mTitle = title;
			mKey = key;
			mType = type;
			mExtraValues = null;
			mInitializer = customInitializer;
		}

		/**
		 * Returns this so construction and initializer assignment can be chained.
		 */
		public FieldInfo setCustomInitializer(CustomInitializer customInitializer) {
			mInitializer = customInitializer;
			return this;
		}

		public CustomInitializer getCustomInitializer() {
			return mInitializer;
		}

		public Object getExtra(String key) {
			return mExtras.get(key);
		}

		public void setExtra(String key, Object value) {
			mExtras.put(key, value);
		}

		public boolean hasExtra(String key) {
			return mExtras.containsKey(key);
		}
	}

	public interface FieldView {
		public void setFieldInfo(FieldInfo info, int position);
	}

	public interface TagAssigner {
		public void setTags(ArrayList<Long> tags);
	}

	/**
	 * Key under which refreshAttachments stores the vCard text of an attachment's linked contact.
	 */
	public static final String VIRTUAL_CONTACT_VCARD = "virtualContactVCard";
	/**
	 * Hosting activity; its own mParent is the container whose children notifyDataSetChanged
	 * rebinds by index.
	 */
	BaseEditorActivity mParent;

	public Context mCtx;
	protected ArrayList<FieldInfo> mFields;
	protected ParcelableEntity mEntity;

	public Drawable mCheckOff;
	public Drawable mCheckOn;
	public boolean mIsTablet;

	public ParcelableEntity getEntity() {
		return mEntity;
	}

	/**
	 * The parent must also be a Context because it is cast here. mFields starts empty, and
	 * subclasses populate it.
	 */
	public BaseEditorAdapter(BaseEditorActivity parent, ParcelableEntity entity) {
		mParent = parent;
		mCtx = (Context) parent;
		mEntity = entity;
		mFields = new ArrayList<FieldInfo>();
		mIsTablet = Utils.isTablet(mCtx);
	}

	protected void addDivider() {
		addDivider(false);
	}

	protected void addSeparator() {
		addSeparator(false);
	}

	/**
	 * Returns early when the last field is already a divider, so repeated calls leave a single
	 * divider. An empty list always gets one.
	 */
	protected void addDivider(boolean wide) {
		if (mFields.size() > 0) {
			if (mFields.get(mFields.size() - 1).mType == FieldInfo.TYPE_DIVIDER) {
				return;
			}
		}
		FieldInfo info = new FieldInfo(null, null, FieldInfo.TYPE_DIVIDER);
		if (wide) {
			info.setExtra("size", 3);
		}
		mFields.add(info);
	}

	/**
	 * Same collapsing rule as addDivider, applied to separator rows.
	 */
	protected void addSeparator(boolean wide) {
		if (mFields.size() > 0) {
			if (mFields.get(mFields.size() - 1).mType == FieldInfo.TYPE_SEPARATOR) {
				return;
			}
		}
		FieldInfo info = new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR);
		if (wide) {
			info.setExtra("size", 3);
		}
		mFields.add(info);
	}

	/**
	 * Only RESULT_OK is handled. The cookie comes from the intent extra, which the onClick
	 * handlers set to the field key. For request code 750 with no cookie, the fixed photo MIME
	 * string is used instead, so a field keyed by that string receives the result. Every matching
	 * field gets the extras and data Uri, or null when the intent is null, and the views are
	 * refreshed after each match. Exceptions are logged and swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				String cookie = null;
				if (data != null && data.hasExtra("cookie")) {
					cookie = data.getStringExtra("cookie");
				} else if (requestCode == 750) {
					cookie = "vnd.android.cursor.item/photo";
				}

				if (cookie != null) {
					if (mFields == null) {
						return;
					}
					for (FieldInfo info : mFields) {
						if (info == null || info.mKey == null) {
							continue;
						}
						if (info.mKey.toString().equals(cookie)) {
							if (info.mInitializer != null) {
								info.mInitializer.onActivityResult(mEntity, info,
										data != null ? data.getExtras() : null,
										data != null ? data.getData() : null);
							}
							notifyDataSetChanged();
						}
					}
				}

			} catch (Exception e) {
				GardaZaLog.logError("PIA3", "BaseEditorAdapter.onActivityResult()", e);
			}
		}
	}

	/**
	 * Walks the fields by index, treating container child i as the view for field i. When the
	 * child's class maps to the field's type, the child is rebound in place. Otherwise it is
	 * replaced by a freshly built view. A missing child maps to TYPE_INVISIBLE. Any exception ends
	 * the pass early, but super still runs so adapter observers are notified.
	 */
	@Override
	public void notifyDataSetChanged() {

		try {
			for (int i = 0; i < mFields.size(); i++) {
				View child = mParent.mParent.getChildAt(i);
				FieldInfo info = mFields.get(i);
				if (info.mType
						== getItemViewType(child)) {
					if (child instanceof FieldView) {
						((FieldView) child).setFieldInfo(info, i);
					}
				} else {
					mParent.mParent.removeViewAt(i);
					mParent.mParent.addView(getView(i, null, null), i);
				}
			}
		} catch (Exception e) {
			PI.log(e);
		}

		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mFields.size();
	}

	@Override
	public Object getItem(int position) {
		return mFields.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The field's mType is returned directly, so the type constants double as view-type indices.
	 */
	@Override
	public int getItemViewType(int position) {
		FieldInfo info = (FieldInfo) getItem(position);
		return info.mType;
	}

	/**
	 * Maps a view's class back to a type constant. Any class not listed here, including the plain
	 * View used for invisible rows, yields TYPE_INVISIBLE.
	 */
	public int getItemViewType(View v) {
		if (v instanceof EditFieldView) {
			return FieldInfo.TYPE_EDIT;
		}
		if (v instanceof ButtonFieldView) {
			return FieldInfo.TYPE_BUTTON;
		}
		if (v instanceof MultiButtonFieldView) {
			return FieldInfo.TYPE_MULTI_BUTTON;
		}
		if (v instanceof SeparatorFieldView) {
			return FieldInfo.TYPE_SEPARATOR;
		}
		if (v instanceof DividerFieldView) {
			return FieldInfo.TYPE_DIVIDER;
		}
		if (v instanceof LabelFieldView) {
			return FieldInfo.TYPE_LABEL;
		}
		if (v instanceof ProgressFieldView) {
			return FieldInfo.TYPE_PROGRESS;
		}
		if (v instanceof EditListFieldView) {
			return FieldInfo.TYPE_EDIT_LIST;
		}
		return FieldInfo.TYPE_INVISIBLE;
	}

	@Override
	public int getViewTypeCount() {
		return FieldInfo._TYPE_COUNT;
	}

	/**
	 * A view is created only when convertView is null; a supplied convertView is assumed to match
	 * the field's type. An unknown type leaves v null, and null is returned.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FieldInfo info = (FieldInfo) getItem(position);
		View v = convertView;

		if (v == null) {
			switch (info.mType) {
				case FieldInfo.TYPE_EDIT:
					v = new EditFieldView(this, info);
					break;

				case FieldInfo.TYPE_BUTTON:
					v = new ButtonFieldView(this);
					break;

				case FieldInfo.TYPE_SEPARATOR:
					v = new SeparatorFieldView(this);
					break;

				case FieldInfo.TYPE_PROGRESS:
					v = new ProgressFieldView(this);
					break;

				case FieldInfo.TYPE_MULTI_BUTTON:
					v = new MultiButtonFieldView(this);
					break;

				// A plain, gone View is not a FieldView, so it never receives setFieldInfo.
				case FieldInfo.TYPE_INVISIBLE:
					v = new View(mCtx);
					v.setVisibility(View.GONE);
					break;

				case FieldInfo.TYPE_EDIT_LIST:
					v = new EditListFieldView(this);
					break;

				case FieldInfo.TYPE_LABEL:
					v = new LabelFieldView(this);
					break;

				case FieldInfo.TYPE_DIVIDER:
					v = new DividerFieldView(this);
					break;
			}
		}

		if (v != null && v instanceof FieldView) {
			((FieldView) v).setFieldInfo(info, position);
		}

		return v;
	}

	/**
	 * Builds folder choices: a "none" row with rowId 0 first, then the account's folders sorted
	 * case-insensitively. If the entity's current folder is neither 0 nor in the list, the column
	 * is reset to 0. For example, with folder 7 and account folders 3 and 5, the list is none, 3,
	 * 5 and the column becomes 0.
	 */
	protected ArrayList<ContentValues> refreshFolders(Context ctx, long accountId, String columnId) {
		ArrayList<ContentValues> folders = new ArrayList<ContentValues>();

		ContentValues values = new ContentValues();
		values.put("rowId", 0);
		values.put("value", ctx.getString(R.string.label_none));
		values.put("color", 0);
		folders.add(values);

		long folder = getEntity().getEntityValues().getAsLong(columnId);
		// A folder id of 0 already counts as present because the "none" row stands for it.
		boolean has = folder == 0;
		Cursor c = ctx.getContentResolver().query(PIContract.PIFolders.CONTENT_URI,
				new String[] {
						"_id", "folder_title"
				},
				"folder_account_id" + "=" + accountId, null, "folder_title"
						+ " COLLATE NOCASE");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long rowId = c.getLong(0);
					if (!has) {
						has = folder == rowId;
					}
					addToListIcon(folders, rowId, c.getString(1), R.drawable.icon_folder);
				} while (c.moveToNext());
			}
			c.close();
		}
		if (!has) {
			// The assigned folder is not in the list, so reset it to none
			getEntity().getEntityValues().put(columnId, 0);
		}

		return folders;
	}

	/**
	 * Loads every tag sorted by title, then drops entity sub-values under uri whose columnId no
	 * longer names a loaded tag. For example, with assigned 2 and 9 and existing tags 2 and 4, tag
	 * 9 is removed. If the query returns null, the tag list is empty and every assignment is
	 * dropped.
	 */
	protected ArrayList<ContentValues> refreshTags(ContentResolver cr, Uri uri,
			String columnId) {
		ArrayList<ContentValues> assignedTags = getEntity().getSubValues(uri);
		boolean tagsChanged = false;

		ArrayList<ContentValues> tags = new ArrayList<ContentValues>();
		ArrayList<Long> tagIds = new ArrayList<Long>();
		Cursor c = cr.query(PIContract.PITags.CONTENT_URI, new String[] {
				"_id", "tag_title", "tag_color"
		}, null, null, "tag_title" + " COLLATE NOCASE");
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					ContentValues values = new ContentValues();
					long id = c.getLong(0);
					values.put("rowId", id);
					values.put("value", c.getString(1));
					values.put("color", c.getInt(2));
					values.put("icon", R.drawable.icon_tag);
					tags.add(values);
					tagIds.add(id);
				} while (c.moveToNext());
			}
			c.close();
		}

		// remove tags that no longer exist from the assigned list
		for (int i = assignedTags.size() - 1; i >= 0; i--) {
			long tgi = assignedTags.get(i).getAsLong(columnId);
			if (!tagIds.contains(tgi)) {
				assignedTags.remove(i);
				tagsChanged = true;
			}
		}
		// The pruned list is written back, and the views are refreshed only when something was
		// actually removed.
		if (tagsChanged) {
			getEntity().setSubValues(uri, assignedTags);
			this.notifyDataSetChanged();
		}
		return tags;
	}

	/**
	 * Same pruning as the other overload, but the selection arrives as an id array and changes are
	 * reported through the TagAssigner rather than written to the entity. On an exception, the
	 * tags collected so far are returned.
	 */
	protected ArrayList<ContentValues> refreshTags(ContentResolver cr, long[] selectedTags,
			TagAssigner assigner) {
		ArrayList<Long> assignedTags = Utils.fromArrayLong(selectedTags);
		boolean tagsChanged = false;
		ArrayList<ContentValues> tags = new ArrayList<ContentValues>();

		try {
			ArrayList<Long> tagIds = new ArrayList<Long>();
			Cursor c = cr.query(PIContract.PITags.CONTENT_URI, new String[] {
					"_id", "tag_title", "tag_color"
			}, null, null, "tag_title" + " COLLATE NOCASE");
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ContentValues values = new ContentValues();
						long id = c.getLong(0);
						values.put("rowId", id);
						values.put("value", c.getString(1));
						values.put("color", c.getInt(2));
						values.put("icon", R.drawable.icon_tag);
						tags.add(values);
						tagIds.add(id);
					} while (c.moveToNext());
				}
				c.close();
			}

			// remove tags that no longer exist from the assigned list
			for (int i = assignedTags.size() - 1; i >= 0; i--) {
				long tgi = assignedTags.get(i).longValue();
				if (!tagIds.contains(tgi)) {
					assignedTags.remove(i);
					tagsChanged = true;
				}
			}
			if (tagsChanged) {
				assigner.setTags(assignedTags);
				this.notifyDataSetChanged();
			}
		} catch (Exception e) {
			GardaZaLog.logError("PIA3", "BaseEditorAdapter.refreshTags()", e);
		}

		return tags;
	}

	protected boolean hasLocations() {
		return getEntity().hasSubValues(PIContract.PILocations.CONTENT_URI);
	}

	/**
	 * For events, missing location rows are added to the entity first. Then a button row keyed by
	 * the locations Uri is appended. Its init shows the formatted locations, or the "none" label
	 * when the result is empty. A click opens LocationConfigureActivity with the current list
	 * under request 132.
	 */
	protected void addLocations(final boolean isEvent, final Runnable onChange) {

		if (isEvent) {
			PICalendarContractUtils.addMissingLocations(getEntity());
		}
		FieldInfo info = new FieldInfo(mCtx
				.getString(R.string.label_location), PIContract.PILocations.CONTENT_URI,
				FieldInfo.TYPE_BUTTON);
		info.setCustomInitializer(new BasicCustomInitializer() {
			@Override
			public void init(Object v, FieldInfo info) {
				ButtonFieldView bfv = (ButtonFieldView) v;
				// Only events pass their free-text "eventLocation" to the formatter; other
				// entities pass null.
				String location = isEvent ? getEntity().getEntityValues().getAsString("eventLocation") : null;
				CharSequence s = LocationConfigureActivity
						.formatLocations(location, getEntity());
				if (TextUtils.isEmpty(s)) {
					// set to none
					bfv.mValue.setText(R.string.label_none);
				} else {
					// A non-empty value switches the button to vertical layout so that multi-line
					// text fits.
					bfv.setButtonOrientation(LinearLayout.VERTICAL);
					bfv.mValue.setText(s);
				}
			}

			@Override
			public void onClick(Object v) {
				ButtonFieldView bfv = (ButtonFieldView) v;
				Intent intent = new Intent(mCtx, LocationConfigureActivity.class);
				intent.putParcelableArrayListExtra(
						"list", getEntity()
								.getSubValues(PIContract.PILocations.CONTENT_URI));
				// This cookie is what onActivityResult matches to route the returned list back to
				// this field.
				intent.putExtra("cookie", ((Uri) bfv.mInfo.mKey)
						.toString());
				((Activity) mCtx).startActivityForResult(intent,
						132);
			}

			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri uri) {
				ArrayList<ContentValues> tasks = extras
						.getParcelableArrayList("list");
				// The returned list replaces all location sub-values. For events, eventLocation is
				// then set to null, so later init calls pass null to formatLocations.
				getEntity().setSubValues(PIContract.PILocations.CONTENT_URI, tasks);
				if (isEvent) {
					getEntity().getEntityValues().put("eventLocation", (String) null);
				}
				if (onChange != null) {
					onChange.run();
				}
				BaseEditorAdapter.this.notifyDataSetChanged();
			}
		});
		mFields.add(info);
	}

	/**
	 * For each attachment sub-value with a non-empty contact_id, the contact is loaded and its
	 * "vcard" is copied onto that sub-value. The id must parse as a long.
	 */
	protected void refreshAttachments() {
		for (Entity.NamedContentValues ncv : getEntity().getSubValues()) {
			if (ncv.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
				String id = ncv.values.getAsString("contact_id");
				if (!TextUtils.isEmpty(id)) {
					ParcelableEntity pe = PIContractUtils.getContact(mCtx, Long
							.parseLong(id));
					ncv.values.put(VIRTUAL_CONTACT_VCARD, pe.getEntityValues()
							.getAsString("vcard"));
				}
			}
		}
	}

	protected boolean hasAttachments() {
		return getEntity().hasSubValues(PIContract.PIAttachments.CONTENT_URI);
	}

	/**
	 * Attachments are refreshed first so that formatAttachments can see the vCards. The row
	 * follows the same click, cookie and result pattern as locations, using request 131.
	 */
	protected void addAttachments() {
		refreshAttachments();
		FieldInfo info = new FieldInfo(mCtx
				.getString(R.string.label_attachments), PIContract.PIAttachments.CONTENT_URI,
				FieldInfo.TYPE_BUTTON);
		info.setCustomInitializer(new BasicCustomInitializer() {
			@Override
			public void init(Object v, FieldInfo info) {
				ButtonFieldView bfv = (ButtonFieldView) v;
				CharSequence s = AttachmentConfigureActivity.formatAttachments(mCtx,
						getEntity());
				if (TextUtils.isEmpty(s)) {
					// set to none
					bfv.mValue.setText(R.string.label_none);
				} else {
					bfv.setButtonOrientation(LinearLayout.VERTICAL);
					bfv.mValue.setText(s);
				}
			}

			@Override
			public void onClick(Object v) {
				ButtonFieldView bfv = (ButtonFieldView) v;
				Intent intent = new Intent(mCtx, AttachmentConfigureActivity.class);
				intent.putParcelableArrayListExtra("list",
						getEntity().getSubValues(
								PIContract.PIAttachments.CONTENT_URI));
				intent.putExtra("cookie", ((Uri) bfv.mInfo.mKey)
						.toString());
				((Activity) mCtx).startActivityForResult(intent,
						131);
			}

			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo info, Bundle extras, Uri uri) {
				ArrayList<ContentValues> tasks = extras
						.getParcelableArrayList("list");
				// The returned list replaces all attachment sub-values, and the views are
				// refreshed.
				getEntity().setSubValues(PIContract.PIAttachments.CONTENT_URI, tasks);
				BaseEditorAdapter.this.notifyDataSetChanged();
			}
		});
		mFields.add(info);
	}

	/**
	 * Every list row carries "rowId" and "value". The variants below add "color", an "icon"
	 * resource, "icon2" (only when iconState is nonzero) or "icon2Account" (only when account is
	 * non-null).
	 */
	public static void addToList(ArrayList<ContentValues> list, long id, String label) {
		ContentValues values = new ContentValues();
		values.put("rowId", id);
		values.put("value", label);
		list.add(values);
	}

	public static void addToListColor(ArrayList<ContentValues> list, long id, String label,
			int color) {
		addToListColor(list, id, label, color, 0);
	}

	public static void addToListColor(ArrayList<ContentValues> list, long id, String label,
			int color, int iconState) {
		ContentValues values = new ContentValues();
		values.put("rowId", id);
		values.put("value", label);
		values.put("color", color);
		if (iconState != 0) {
			values.put("icon2", iconState);
		}
		list.add(values);
	}

	public static void addToListColor(ArrayList<ContentValues> list, long id, String label,
			int color, String account) {
		ContentValues values = new ContentValues();
		values.put("rowId", id);
		values.put("value", label);
		values.put("color", color);
		if (account != null) {
			values.put("icon2Account", account);
		}
		list.add(values);
	}

	public static void addToListIcon(ArrayList<ContentValues> list, long id, String label,
			int icon) {
		ContentValues values = new ContentValues();
		values.put("rowId", id);
		values.put("value", label);
		values.put("icon", icon);
		list.add(values);
	}

	/**
	 * After the base binding, the entity's calendar id (the column named by the key) is looked up
	 * in mCalendars. Its color is forced opaque with OR 0xFF000000, so 0x3366CC becomes
	 * 0xFF3366CC. That color becomes the background, and a contrast color is used for the label
	 * and value text. If no row matches, the color stays 0 and the view's colors are left
	 * unchanged.
	 */
	public class CalendarInitializer extends IdValueInitializer {
		/**
		 * This field shadows the adapter's mCtx inside this class.
		 */
		Context mCtx;
		ArrayList<ContentValues> mCalendars;

		public CalendarInitializer(Context ctx, ArrayList<ContentValues> calendars) {
			mCtx = ctx.getApplicationContext();
			mCalendars = calendars;
		}

		@Override
		public void init(Object v, FieldInfo info) {
			super.init(v, info);
			long calendarId = getEntity().getEntityValues()
					.getAsLong((String) info.mKey);
			int calendarColor = 0;
			for (ContentValues values : mCalendars) {
				if (values.getAsLong("rowId") == calendarId) {
					int color = values.getAsInteger("color");
					calendarColor = color | 0xFF000000;
					break;
				}
			}
			ButtonFieldView bfv = (ButtonFieldView) v;
			if (calendarColor != 0) {
				bfv.setBackgroundColor(calendarColor);
				int contrast = Utils.getContrastColor(calendarColor);
				bfv.mLabel.setTextColor(contrast);
				bfv.mValue.setTextColor(contrast);
			}
			// Compound drawables on the value are cleared. On tablets, the left padding is set to
			// mPadding.
			bfv.mValue.setCompoundDrawables(null, null, null, null);
			if (Utils.isTablet(bfv.getContext())) {
				bfv.mValue.setPadding(bfv.mPadding, 0, 0, 0);

			}
		}

		/**
		 * A value change triggers the onCalendarChange hook first, then a full view refresh.
		 */
		@Override
		protected void onValueUpdated() {
			onCalendarChange();
			BaseEditorAdapter.this.notifyDataSetChanged();
		}

		/**
		 * Adds a neutral "make default" button that calls onMakeDefault. That method and
		 * onCalendarChange are empty hooks for subclasses to override.
		 */
		@Override
		protected void configureAlert(AlertDialog.Builder builder) {
			builder.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onMakeDefault();
				}
			});
		}

		protected void onCalendarChange() {
		}

		protected void onMakeDefault() {
		}
	}

	/**
	 * Applies only to EditFieldView rows. It shows the left button as a star, chosen by whether
	 * the integer column mKeyForStarred is nonzero. A click stores 1 minus the current value, so 0
	 * becomes 1 and 1 becomes 0, then refreshes the views.
	 */
	public class TitleStarredInitializer extends BasicCustomInitializer {
		String mKeyForStarred;

		public TitleStarredInitializer(String keyForStarred) {
			mKeyForStarred = keyForStarred;
		}

		@Override
		public void init(Object v, FieldInfo info) {
			if (v instanceof EditFieldView) {
				EditFieldView eiv = (EditFieldView) v;
				// show the star button next to the title
				eiv.mLeftButton.setVisibility(View.VISIBLE);
				eiv.mLeftButton.setImageResource(
						getEntity().getEntityValues().getAsInteger(mKeyForStarred) != 0
								? R.drawable.icon_starred : R.drawable.icon_starred_off);
				eiv.mLeftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getEntity().getEntityValues().put(mKeyForStarred,
								1 - getEntity().getEntityValues().getAsInteger(mKeyForStarred));
						notifyDataSetChanged();
					}
				});

				// Every text change calls onValueChange, which does nothing here unless a subclass
				// overrides it.
				eiv.mEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						onValueChange();
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
		}
	}
}
