/*
 * Shows the calendars for one of three modes (events, tasks or notes) and lets the user toggle
 * visibility, set a default, edit, delete or recolor each one. The mode arrives in the intent
 * extras or the saved state; restoreFromBundle stores it, builds the action bar and creates the
 * adapter. The adapter reads mMode, so the mode must be set first. For events the adapter queries
 * the platform calendar provider; for tasks and notes it queries the app's own PI calendar
 * provider. Each row is a CalendarView, which writes check changes back to a provider or to prefs,
 * and every menu action ends by calling updateList to query again.
 */
package com.gardaza.managers;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.controls.IconCheckMenuListItem;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.controls.activities.ColorSelectionActivity;
import com.gardaza.controls.drawables.ColorBadgeDrawable;
import com.gardaza.mainview.editors.CalendarEditorActivity;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.settings.SettingsActivity;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;

public class CalendarManagerActivity extends ActionBarListActivity {

	/**
	 * Columns read for event calendars; the adapter and setCalendar look values up by these names,
	 * and a column left out here would read as null.
	 */
	public static final String[] PROJECTION_CALENDAR = new String[] {
		CalendarContract.Calendars._ID,
		CalendarContract.Calendars.ACCOUNT_TYPE,
		CalendarContract.Calendars._SYNC_ID,
		CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
		CalendarContract.Calendars.OWNER_ACCOUNT,
		CalendarContract.Calendars.CALENDAR_COLOR,
		CalendarContract.Calendars.VISIBLE
	};

	/**
	 * Columns read for the app's own task and note calendars; setCalendar reads these same literal
	 * names when not in event mode.
	 */
	public static final String[] PROJECTION_PI_CALENDAR = new String[] {
		"_id",
		"_sync_id",
		"calendar_displayName",
		"owner_account",
		"calendar_color",
		"visible"
	};

	/**
	 * Command ids for the action bar menu; this listener and the row popup listener each handle
	 * their own set of ids.
	 */
	private static final int MENU_NEW_CALENDAR = 7006;
	private static final int MENU_SYNC_SETTINGS = 1501;
	private static final int MENU_SHOW_ALL = 7007;
	private static final int MENU_HIDE_ALL = 7008;
	private static final int MENU_SET_COLOR = 7009;

	/**
	 * Command ids for the per-row popup, paired by index with the labels in getMenuLabels.
	 */
	private static final int MENU_SET_DEFAULT = 5000;
	private static final int MENU_EDIT = 7004;
	private static final int MENU_DELETE = 7005;

	/**
	 * Values held in mMode and passed under the "mode" extra.
	 */
	public static final int MODE_EVENT = 0;
	public static final int MODE_TASK = 1;
	public static final int MODE_NOTE = 2;

	/**
	 * Holds the visibility flag, the hidden-calendar id list and the default calendar id for each
	 * mode.
	 */
	Prefs mPrefs;

	/**
	 * Set in restoreFromBundle before the adapter exists; every query, row layout and menu
	 * branches on it.
	 */
	int mMode;

	CalendarListAdapter mAdapter;

	/**
	 * Menu button drawable for entries in the calendar list.
	 */
	Drawable mMenuDrawable;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mPrefs = Prefs.getInstance(this);
		// Tinted once here and shared by the menu button of every row.
		mMenuDrawable = getResources().getDrawable(R.drawable.btn_menu_item);
		mMenuDrawable.setColorFilter(
				ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_ICONS),
				PorterDuff.Mode.SRC_IN);

		// When recreated, onRestoreInstanceState() restores the state instead.
		if (icicle == null) {
			// A missing "mode" key reads as 0, so the screen falls back to MODE_EVENT.
			restoreFromBundle(getIntent().getExtras());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		restoreFromBundle(state);
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Saved so that restoreFromBundle can rebuild the same mode's action bar and list.
		state.putInt("mode", mMode);
		super.onSaveInstanceState(state);
	}

	/**
	 * Runs once per creation, from onCreate or from onRestoreInstanceState, and builds all
	 * mode-dependent UI.
	 */
	private void restoreFromBundle(Bundle state) {
		mMode = state.getInt("mode");

		mActionBar.setCompactMode(true);
		mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		switch (mMode) {
		case MODE_EVENT:
			mActionBar.addTitleButton(R.string.title_calendar_manager);
			// Labels and commands are parallel arrays matched by index.
			mActionBar.setMenu(new int[] {
					R.string.menu_new_calendar,
					0,
					R.string.menu_show_all,
					R.string.menu_hide_all
			}, new int[] {
					MENU_NEW_CALENDAR,
					0,
					MENU_SHOW_ALL,
					MENU_HIDE_ALL
			});
			break;

		case MODE_TASK:
		case MODE_NOTE:
			// Tasks and notes share the sync settings menu; only the title differs.
			mActionBar.addTitleButton(mMode == MODE_TASK ? R.string.title_task_accounts :
				R.string.title_note_accounts);
			mActionBar.setMenu(new int[] {
					R.string.menu_sync_settings
			}, new int[] {
					MENU_SYNC_SETTINGS
			});
			break;
		}

		// Side padding is three times the action bar's landscape padding, for example 8 px gives
		// 24 px on each side.
		int safePadding = mActionBar.enableLandscapePadding(true);
		mContainer.setPadding(safePadding * 3, 0, safePadding * 3, 0);

		// The constructor queries at once, so it must come after mMode is assigned above.
		mAdapter = new CalendarListAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result refreshes the list, including request codes 104 and 100, which the switch
		// does not handle; a cancelled result leaves the list as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Result of the color picker started by MENU_SET_COLOR. The "cookie" is the PI
			// calendar _id, and a missing color defaults to opaque black.
			case 107:
			{
				String cookie = data.getStringExtra("cookie");
				int color = data.getIntExtra("color", 0xff000000);
				ContentResolver cr = getContentResolver();
				ContentValues values = new ContentValues();
				values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
				// Appending the cookie (_id) to the URI updates only that calendar's row.
				cr.update(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(cookie).build(),
						values, null, null);
				SyncPrefs.getInstance(this).invalidate();
			}
				break;
			}
			mAdapter.updateList();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the listener that handles the ActionBar menu commands.
	 * @return An instance of the listener.
	 */
	@Override
	protected PopupEngine.MenuListener prepareMenuListener() {
		return new PopupEngine.BasicMenuListener() {

			@Override
			public void itemSelected(int command) {
				switch (command) {

				case MENU_SHOW_ALL:
				case MENU_HIDE_ALL:
				{
					// With the flag off, visibility lives in the "appHiddenCalendars" pref as a
					// comma-separated _id list; with it on, the VISIBLE column in the provider is
					// written.
					if (!mPrefs.getBoolean("appUseACalVisibility")) {
						if (command == MENU_SHOW_ALL) {
							// Show all writes only the ids of unlisted account types, for example
							// 3 and 9 give "3,9", so every listed calendar becomes checked.
							StringBuffer hiddenCalendars = new StringBuffer();
							for (@SuppressWarnings("hiding") ParcelableEntity calendar : mAdapter.mCalendarsHidden) {
								if (hiddenCalendars.length() != 0) {
									hiddenCalendars.append(",");
								}
								hiddenCalendars.append(calendar.getEntityValues().getAsString(
										CalendarContract.Calendars._ID));
							}
							mPrefs.setString("appHiddenCalendars",
									hiddenCalendars.toString());
						} else {
							// Hide all writes ids from both lists, for example listed 1 and 2 plus
							// unlisted 5 give "1,2,5".
							StringBuffer hiddenCalendars = new StringBuffer();
							for (@SuppressWarnings("hiding") ParcelableEntity calendar : mAdapter.mCalendars) {
								if (hiddenCalendars.length() != 0) {
									hiddenCalendars.append(",");
								}
								hiddenCalendars.append(calendar.getEntityValues().getAsString(
										CalendarContract.Calendars._ID));
							}
							for (@SuppressWarnings("hiding") ParcelableEntity calendar : mAdapter.mCalendarsHidden) {
								if (hiddenCalendars.length() != 0) {
									hiddenCalendars.append(",");
								}
								hiddenCalendars.append(calendar.getEntityValues().getAsString(
										CalendarContract.Calendars._ID));
							}
							mPrefs.setString("appHiddenCalendars",
									hiddenCalendars.toString());
						}

					} else {
						// This path updates only the listed calendars, not mCalendarsHidden.
						ContentResolver cr = getContentResolver();
						for (@SuppressWarnings("hiding") ParcelableEntity calendar : mAdapter.mCalendars) {
							ContentValues values = new ContentValues();
							values.put(CalendarContract.Calendars.VISIBLE,
									(command == MENU_SHOW_ALL) ? 1 : 0);
							cr.update(
									Uri.withAppendedPath(
											PIOwnCalendarContract.Calendars.CONTENT_URI,
											calendar.getEntityValues().getAsString(
													CalendarContract.Calendars._ID)),
											values, null, null);
						}
					}
					// Queries again so that the checkboxes show the new state.
					mAdapter.updateList();
				}
					break;

				case MENU_NEW_CALENDAR:
				{
					Intent intent = new Intent(CalendarManagerActivity.this, CalendarEditorActivity.class);
					startActivityForResult(intent, 104);
				}
					break;

				case MENU_SYNC_SETTINGS:
				{
					Intent intent = new Intent(CalendarManagerActivity.this, SettingsActivity.class);
					intent.putExtra("page", SettingsActivity.PAGE_SYNC);
					startActivityForResult(intent, 100);
				}
					break;
				}
			}
		};
	}

	/**
	 * Only mCalendars is displayed; mCalendarsHidden holds calendars of other account types and is
	 * read only by show all and hide all.
	 */
	private class CalendarListAdapter extends BaseAdapter {

		ArrayList<ParcelableEntity> mCalendars;
		ArrayList<ParcelableEntity> mCalendarsHidden;

		public CalendarListAdapter() {
			updateList();
		}

		/**
		 * Builds new lists and swaps them in at the end, so the view never sees a half-filled
		 * list.
		 */
		public void updateList() {
			ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();
			ArrayList<ParcelableEntity> calendarsHidden = new ArrayList<ParcelableEntity>();
			ContentResolver cr = getContentResolver();
			if (mMode == MODE_EVENT) {
				// Before Ice Cream Sandwich the selection is empty; from then on, rows marked
				// DELETED are left out. selectionArgs stays empty, so null is passed.
				String selection = (!Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) ? "" :
					(CalendarContract.Calendars.DELETED + " = " + 0);
				ArrayList<String> selectionArgs = new ArrayList<String>();

				GardaZaLog.logInfo("PIA3", "Logging calendars: ");
				// Sorted by display name, ignoring case.
				Cursor cursor = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI, PROJECTION_CALENDAR,
						selection, (selectionArgs.size() > 0) ?
								selectionArgs.toArray(new String[selectionArgs.size()]) : null,
								" " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " COLLATE NOCASE");
				if (cursor != null) {

					ParcelableEntityIterator iterator = PIOwnCalendarContract.CalendarEntity
							.newEntityIterator(cursor);
					while (iterator.hasNext()) {
						ParcelableEntity element = iterator.next();
						if ("InternalTravelCalendarUID".equals(element.getEntityValues().getAsString(
								CalendarContract.Calendars._SYNC_ID)))
							continue; // Skip the internal travel calendar.
						String accType = element.getEntityValues().getAsString(
								CalendarContract.Calendars.ACCOUNT_TYPE);
						// Null, com.google, LOCAL, net.ixsaza.gcal, com.gardaza.birthday and
						// Exchange types are listed, compared ignoring case; any other type goes
						// to the hidden list.
						if (accType == null || accType.equalsIgnoreCase("com.google") || accType.equalsIgnoreCase("LOCAL") ||
								accType.equalsIgnoreCase("net.ixsaza.gcal") ||
										accType.equalsIgnoreCase("com.gardaza.birthday") ||
										PI.isAccountTypeExchange(accType)) {
							calendars.add(element);
							GardaZaLog.logInfo("PIA3", "Visible Account Type: " + accType);
						} else {
							calendarsHidden.add(element);
							GardaZaLog.logInfo("PIA3", "Hidden Account Type: " + accType);
						}
					}
					iterator.close();
				}
			} else if (mMode == MODE_TASK || mMode == MODE_NOTE) {
				// item_type 0 selects tasks and 1 selects notes. Sorting on "_sync_id IS NOT NULL"
				// puts rows without a sync id (value 0) before synced ones (value 1), then orders
				// by name.
				Cursor cursor = cr.query(PIContract.PICalendars.CONTENT_URI, PROJECTION_PI_CALENDAR,
						"item_type=" +
								((mMode == MODE_TASK) ? 0 : 1), null,
								"_sync_id IS NOT NULL, calendar_displayName COLLATE NOCASE");
				if (cursor != null) {
					ParcelableEntityIterator iterator = PIContract.PICalendarEntity
							.newEntityIterator(cursor);
					while (iterator.hasNext())
						calendars.add(iterator.next());
					iterator.close();
				}
			}

			mCalendars = calendars;
			mCalendarsHidden = calendarsHidden;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mCalendars.size();
		}

		@Override
		public Object getItem(int position) {
			return mCalendars.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the list position, not the calendar _id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CalendarView item;
			// Recycled rows are reused; setCalendar resets all of their content.
			if (convertView == null) {
				item = new CalendarView(CalendarManagerActivity.this);

			} else {
				item = (CalendarView) convertView;
			}
			item.setCalendar((ParcelableEntity) getItem(position));
			return item;
		}
	}

	/**
	 * One list row: a color badge, a name with an optional emoji and account icon, an owner
	 * subtitle, a visibility checkbox and a popup menu.
	 */
	private class CalendarView extends IconCheckMenuListItem {

		ParcelableEntity mCalendar;
		TextView mOwner;
		Drawable mPIDrawable;
		Drawable mGCalDrawable;
		Drawable mGoogleDrawable;

		public CalendarView(Context context) {
			super(context, mMenuDrawable, mContentView);

			final ThemePrefs theme = ThemePrefs.getInstance(getContext());

			mOwner = new TextView(context);
			mOwner.setTextColor(theme.getColor(ThemePrefs.COLOR_TEXT));
			mOwner.setBackgroundColor(0x00000000);
			mInfoContainer.addView(mOwner);

			// Also fires when setCalendar calls setChecked; setCalendar clears mCalendar first, so
			// only the text colors change then.
			mCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (mCalendar != null) {
						ContentResolver cr = getContentResolver();
						ContentValues values = new ContentValues();

						if (mMode == MODE_EVENT) {
							if (mPrefs.getBoolean("appUseACalVisibility")) {
								values.put(CalendarContract.Calendars.VISIBLE,
										(isChecked) ? 1 : 0);
								cr.update(
										PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
												.appendPath(mCalendar.getEntityValues().getAsString(CalendarContract.Calendars._ID))
												.build(),
												values, null, null);

							} else {
								// With the flag off, per-calendar visibility is kept in prefs
								// under the numeric _id.
								long id = mCalendar.getEntityValues()
										.getAsLong(CalendarContract.Calendars._ID);
								mPrefs.setCalendarVisibility(id, isChecked);
							}

						} else {
							// Task and note calendars always store visibility in their own
							// "visible" column.
							values.put("visible", (isChecked) ? 1 : 0);
							cr.update(PIContract.PICalendars.CONTENT_URI.buildUpon()
									.appendPath(mCalendar.getEntityValues().getAsString(
											"_id")).build(),
											values, null, null);
						}
					}
					// Text colors follow the check state, using the same choice as the end of
					// setCalendar.
					mName.setTextColor(theme.getColor(
							(isChecked) ? 4 : 7));
					mOwner.setTextColor(theme.getColor(
							(!isChecked) ? 7 : 4));
				}
			});

			mPIDrawable = getResources().getDrawable(R.drawable.icon_pi_online);
			// Account icons are squares 1.25 times the name text size, for example 16 px text
			// gives 20 px icons.
			int size = (int) (1.25f * mName.getTextSize());
			mPIDrawable.setBounds(0, 0, size, size);
			mGCalDrawable = getResources().getDrawable(R.drawable.icon_gtask);
			mGCalDrawable.setBounds(0, 0, size, size);
			// The Google authenticator's icon is used for Google and Exchange calendars in
			// setCalendar.
			mGoogleDrawable = CalendarManagerActivity.getAccountIcon(context, "com.google");
			// No icon is available when no Google authenticator is installed.
			if (mGoogleDrawable != null) {
				mGoogleDrawable.setBounds(0, 0, size, size);
			}
		}

		/**
		 * Assigns the specified calendar to this view. The calendar must have the
		 * columns from PROJECTION_CALENDAR or PROJECTION_PI_CALENDAR, depending on the mode.
		 * @param calendar
		 */
		@SuppressWarnings("deprecation")
		public void setCalendar(ParcelableEntity calendar) {
			boolean isEvent = (mMode == MODE_EVENT);
			ContentValues values = calendar.getEntityValues();

			// "_id" is present in both projections.
			long id = values.getAsLong("_id");
			// In event mode the cached color wins. A zero, or non-event mode, falls back to
			// CALENDAR_COLOR with alpha forced opaque, for example 0x3366cc gives 0xff3366cc; with
			// neither, the badge color stays 0.
			int color = 0;
			if (isEvent) {
				color = CalendarInfoCache
						.getInstance(getContext()).getColor(id);
			}
			color = ((color == 0) && (values.get(CalendarContract.Calendars.CALENDAR_COLOR) != null)) ?
					values.getAsInteger(CalendarContract.Calendars.CALENDAR_COLOR) | 0xff000000 : color;
			ColorBadgeDrawable image = new ColorBadgeDrawable(color, mButtonSize);
			mIcon.setBackgroundDrawable(image);

			// The builder is reused across binds, so old text and icon spans are cleared first.
			mBuilder.clear();
			mBuilder.clearSpans();
			if (isEvent) {
				String iconKey = CalendarInfoCache
						.getInstance(getContext()).getIcon(id);
				mBuilder.append(UtilsText.emojiToString(iconKey));
			}

			String str = values.getAsString("calendar_displayName");
			if (str != null) {
				mBuilder.append(str);
			}

			if (isEvent) {
				if (TextUtils.equals(values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE), PI.PIO_ACCOUNT_TYPE)) {
					// Two spaces are appended and the image covers only the last one, leaving a
					// gap; "Work" becomes "Work  " with the icon at index 5.
					mBuilder.append(" ").append(" ");
					mBuilder.setSpan(new ImageSpan(mPIDrawable),
							mBuilder.length() - 1, mBuilder.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				} else if (TextUtils.equals(values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE), "net.ixsaza.gcal")) {
					mBuilder.append(" ").append(" ");
					mBuilder.setSpan(new ImageSpan(mGCalDrawable),
							mBuilder.length() - 1, mBuilder.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

				} else if ((TextUtils.equals(values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE), "com.google") ||
						(values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE) != null &&
						PI.isAccountTypeExchange(values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE))))
						&& mGoogleDrawable != null) {
					mBuilder.append(" ").append(" ");
					mBuilder.setSpan(new ImageSpan(mGoogleDrawable),
							mBuilder.length() - 1, mBuilder.length(),
							Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			mName.setText(mBuilder);

			// An empty owner with no sync id becomes the mode's local label. An empty owner with a
			// sync id stays empty, and an owner ending in calendar.google.com is blanked.
			String ownerAccount = values.getAsString(isEvent ? CalendarContract.Calendars.OWNER_ACCOUNT :
				"owner_account");
			if (TextUtils.isEmpty(ownerAccount)) {
				String syncId = values.getAsString("_sync_id");
				if (TextUtils.isEmpty(syncId)) {
					ownerAccount = getContext().getString(
							(mMode == MODE_EVENT) ? R.string.label_local_events :
								((mMode == MODE_TASK) ? R.string.label_local_tasks :
									R.string.label_local_notes));
				}
			} else {
				if (ownerAccount != null && ownerAccount.endsWith("calendar.google.com")) {
					ownerAccount = "";
				}
			}
			// The default calendar of the current mode gets the default label appended, after ", "
			// when an owner is shown.
			if (((mMode == MODE_TASK) && (mPrefs.getLong("defaultTaskCalendar") == id)) ||
					((mMode == MODE_NOTE) && (mPrefs.getLong("defaultNoteCalendar") == id)) ||
					((mMode == MODE_EVENT) && (mPrefs.getLong("defaultEventCalendar") == id))) {
				if (!TextUtils.isEmpty(ownerAccount)) {
					ownerAccount += ", ";
				} else {
					// Turns a null owner into "" so the concatenation below does not yield text
					// starting with "null".
					ownerAccount = "";
				}
				ownerAccount += getString(R.string.label_calendar_default);
			}
			mOwner.setText(ownerAccount);
			mOwner.setVisibility(TextUtils.isEmpty(ownerAccount) ? View.GONE : View.VISIBLE);

			// Cleared so that the setChecked calls below do not write the old calendar's
			// visibility back through the listener.
			mCalendar = null;
			if (isEvent) {
				if (mPrefs.getBoolean("appUseACalVisibility")) {
					// Checked only when VISIBLE equals 1.
					mCheck.setChecked(values.getAsInteger(CalendarContract.Calendars.VISIBLE) == 1);
				} else {
					String hiddenList = mPrefs.getString("appHiddenCalendars");
					if (TextUtils.isEmpty(hiddenList)) {
						mCheck.setChecked(true);
					} else {
						// Checked unless the id appears in the list, for example list "3,9" with
						// id 9 leaves the box unchecked.
						String[] calendars = hiddenList.split(",");
						mCheck.setChecked(!Utils.arrayContains(calendars, "" + id));
					}
				}
			} else {
				mCheck.setChecked(values.getAsInteger("visible") == 1);
			}
			ThemePrefs theme = ThemePrefs.getInstance(getContext());
			mName.setTextColor(theme.getColor(
					(mCheck.isChecked()) ? 4 : 7));
			mOwner.setTextColor(theme.getColor(
					(!mCheck.isChecked()) ? 7 : 4));
			// Assigned last so that later user toggles write to this calendar.
			mCalendar = calendar;
		}

		@Override
		public int[] getMenuLabels() {
			// Outside event mode the second entry is labelled as set color and carries
			// MENU_SET_COLOR, which opens the color picker.
			return (mMode == MODE_EVENT) ?
					new int[] {
						R.string.menu_set_default,
						R.string.menu_edit,
						R.string.menu_delete
					} : new int[] {
							R.string.menu_set_default,
							R.string.menu_set_color
					};
		}

		@Override
		public int[] getMenuCommands() {
			return (mMode == MODE_EVENT) ?
					new int[] {
						MENU_SET_DEFAULT,
						MENU_EDIT,
						MENU_DELETE
					} : new int[] {
							MENU_SET_DEFAULT,
							MENU_SET_COLOR
					};
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {

				@Override
				public void itemSelected(int command) {
					switch (command) {
					case MENU_EDIT:
					{
						Intent intent = new Intent(CalendarManagerActivity.this, CalendarEditorActivity.class);
						// Only event mode offers edit; the editor gets the row id, and the list
						// refreshes on an OK result.
						intent.putExtra("rowId",
								mCalendar.getEntityValues().getAsLong(CalendarContract.Calendars._ID));
						CalendarManagerActivity.this.startActivityForResult(intent, 104);
					}
						break;

					case MENU_SET_DEFAULT:
					{
						// Stores the id under the key for the current mode, the same key
						// setCalendar reads; updateList then redraws the default label.
						long id = mCalendar.getEntityValues().getAsLong(
								"_id");
						if (mMode == MODE_TASK) {
							mPrefs.setLong("defaultTaskCalendar", id);
						} else if (mMode == MODE_NOTE) {
							mPrefs.setLong("defaultNoteCalendar", id);
						} else if (mMode == MODE_EVENT) {
							mPrefs.setLong("defaultEventCalendar", id);
						}
						mAdapter.updateList();
					}
						break;

					case MENU_DELETE:
					{
						final ContentValues calendar = mCalendar.getEntityValues();
						// Only calendars of the PIO account type can be deleted; others get an
						// explanation dialog.
						if (PI.PIO_ACCOUNT_TYPE.equals(calendar.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE))) {
							SyncPrefs syncPrefs = SyncPrefs.getInstance(CalendarManagerActivity.this);
							boolean temp = false;
							// If any sync account has mType 1, the calendar is marked DELETED
							// through a sync-adapter update; otherwise its row is deleted
							// outright.
							for (SyncAccount acc : syncPrefs.getAccounts()) {
								if (acc.mType == 1) {
									temp = true;
									break;
								}
							}
							final boolean accountFound = temp;
							Utils.showYesNoDialog(getContext(), R.string.title_delete_calendar,
									R.string.message_confirm_calendar_delete,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The dialog can answer after the activity is
											// finishing or gone, and then nothing is changed.
											if (CalendarManagerActivity.this.isDestroyed()
													|| CalendarManagerActivity.this.isFinishing()) return;
											ContentResolver cr = getContentResolver();
											if(accountFound) {
												ContentValues delCalVal = new ContentValues();
												delCalVal.put(CalendarContract.Calendars.DELETED, true);
												cr.update(
														Uri.withAppendedPath(
																PIOwnCalendarContract.Calendars.CONTENT_URI,
																calendar.getAsString(CalendarContract.Calendars._ID)).buildUpon()
																.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
																.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "PIO Calendar")
																.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, PI.PIO_ACCOUNT_TYPE)
																.build(),
																delCalVal, null, null);
											} else {
												cr.delete(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon()
														.appendPath(calendar.getAsString(CalendarContract.Calendars._ID)).build(),
														null, null);
											}

											// Removing events is separate, and any failure here is
											// only logged, so the list refresh still runs.
											try {
												String calendarID = calendar.getAsString(
														CalendarContract.Calendars._ID);
												Log.d("PIA3", "Deleting all events in calendar: " + calendarID);
												cr.delete(PIOwnCalendarContract.Events.CONTENT_URI, "calendar_id=?",
														new String[] { calendarID });
											} catch (Exception e) {
												Log.e("PIA3", "CalendarManagerActivity.MENU_DELETE", e);
											}
											mAdapter.updateList();
										}
									});

						} else {
							Utils.showOkDialog(getContext(), R.string.title_delete_calendar,
									R.string.message_cannot_delete_other_calendars);
						}
					}
						break;

					case MENU_SET_COLOR:
					{
						ContentValues values = mCalendar.getEntityValues();
						Intent intent = new Intent(CalendarManagerActivity.this, ColorSelectionActivity.class);
						// The current color and the _id as cookie go to the picker; case 107 in
						// onActivityResult reads them back.
						intent.putExtra("color",
								values.getAsInteger("calendar_color"));
						intent.putExtra("cookie",
								values.getAsString("_id"));
						CalendarManagerActivity.this.startActivityForResult(intent, 107);
					}
						break;
					}
				}
			};
		}
	}

	@SuppressWarnings("deprecation")
	public static Drawable getAccountIcon(Context context, String accountType) {
		Drawable googleIcon = null;
		AuthenticatorDescription[] accounts = AccountManager.get(context).getAuthenticatorTypes();
		PackageManager pm = context.getPackageManager();

		if(accounts != null) {
			try {
				for (AuthenticatorDescription account : accounts) {
					if (account.type.equals(accountType)) {
						Resources res = pm.getResourcesForApplication(account.packageName);
						googleIcon = res.getDrawable(account.iconId);
					}

				}
			} catch (Exception e) {}
		}
		return googleIcon;
	}

	/**
	 * Collects every authenticator type that PI.isAccountTypeExchange accepts, giving an empty
	 * list when there is none; an exception stops the scan and returns what was already collected.
	 */
	public static ArrayList<String> getAccountTypesForExchange(Context context) {
		ArrayList<String> exchangeAccountTypes = new ArrayList<String>();
		AuthenticatorDescription[] accounts = AccountManager.get(context).getAuthenticatorTypes();

		if(accounts != null) {
			try {
				for (AuthenticatorDescription account : accounts) {
					if (PI.isAccountTypeExchange(account.type)) {
						exchangeAccountTypes.add(account.type);
					}

				}
			} catch (Exception e) {}
		}
		return exchangeAccountTypes;
	}
}
