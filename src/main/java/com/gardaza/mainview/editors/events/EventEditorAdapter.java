/*
 * Builds the ordered list of editor rows for a calendar event, or for an event template when the
 * template flag is set, and keeps those rows in step with the entity being edited. The constructor
 * appends rows to mFields in display order, with separators and dividers between them, and leaves
 * out optional rows according to preferences. Most rows get an initializer that renders the row
 * from the entity's ContentValues and may open a picker activity with a request code and a cookie
 * naming the row's key. When the picker returns, the initializer writes the result into the
 * entity's values or sub-value lists and calls notifyDataSetChanged. Template mode switches every
 * load and save to the template helpers and to PIContract URIs, while event mode uses the event
 * helpers and PIOwnCalendarContract URIs. Title edits are debounced through a Handler and passed
 * to an optional natural-language processor.
 */
package com.gardaza.mainview.editors.events;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.ical.values.RRule;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.alarm.AlarmConfigureActivity;
import com.gardaza.controls.attendee.AttendeesConfigureActivity;
import com.gardaza.controls.date.DateTimeSelectionActivity;
import com.gardaza.controls.rrule.RRuleConfigureActivity;
import com.gardaza.controls.rrule.RRuleEndConfigureActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.initializers.CheckBoxInitializer;
import com.gardaza.mainview.editors.initializers.ColorInitializer;
import com.gardaza.mainview.editors.initializers.IconInitializer;
import com.gardaza.mainview.editors.initializers.IdValueInitializer;
import com.gardaza.mainview.editors.initializers.MultiIdValueInitializer;
import com.gardaza.mainview.editors.initializers.NoteInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.managers.CalendarManagerActivity;
import com.gardaza.managers.TagManagerActivity;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.prefs.Prefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

public class EventEditorAdapter extends BaseEditorAdapter {
	/**
	 * Null when the tags row was not added, so refreshTags checks it before use.
	 */
	public FieldInfo mTagsField;

	/**
	 * Shown or hidden by the template use-time checkbox, which needs this reference after
	 * construction.
	 */
	FieldInfo mDatesField;
	/**
	 * Set only by addRRule, so it stays null in single-instance mode.
	 */
	FieldInfo mRRuleField;
	/**
	 * Also null in single-instance mode; notifyDataSetChanged reads it only when that mode is off.
	 */
	FieldInfo mRRuleEndsField;

	/**
	 * Created only when the appUseNlp preference is on; otherwise it stays null and title changes
	 * are not parsed.
	 */
	EventNLProcessor mNLProcessor;

	Prefs mPrefs;
	/**
	 * Set from the fullEdit flag; when true, every optional row is added regardless of the hide
	 * preferences.
	 */
	boolean mShowOptional;
	/**
	 * When true, the recurrence and recurrence-end rows are not built.
	 */
	boolean mSingleInstanceMode;

	/**
	 * Selects template storage and template display for the dates, icon, color, tags, alarms and
	 * attendees rows.
	 */
	boolean mTemplateEdit;

	/**
	 * These virtual keys are written into the entity's values so the two recurrence rows have
	 * distinct keys; both rows still read and write the real rrule value.
	 */
	private final static String KEY_VIRTUAL_RRULE_RULE = "virtualRRuleRule";
	private final static String KEY_VIRTUAL_RRULE_ENDS = "virtualRRuleEnds";
	final static String KEY_VIRTUAL_TEMPLATE_USE_TIME = "virtualTemplateUseTime";

	/**
	 * Any message re-reads the current title and hands it to the processor; the adapter redraws
	 * only when updateData reports that something changed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mNLProcessor == null) return;
			ParcelableEntity entity = getEntity();
			String str = entity.getEntityValues().getAsString("title");
			
			if(mNLProcessor.updateData(str)){
				notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Row order here is display order, and refreshTags must run last because the tags row may or
	 * may not exist by then.
	 */
	public EventEditorAdapter(EventEditorActivity ctx, ParcelableEntity entity, boolean template,
    		boolean fullEdit, boolean singleInstanceMode){
		super(ctx, entity);
		mPrefs = Prefs.getInstance(ctx);
		// Reads the preference once at construction, so toggling it later has no effect on an open
		// editor.
		mNLProcessor = mPrefs.getBoolean("appUseNlp") ? new EventNLProcessor(ctx, this, entity)
				: null;
		mTemplateEdit = template;
		mShowOptional = fullEdit;
		mSingleInstanceMode = singleInstanceMode;
			
		addSeparator();
		
		// When on, an optional row that already holds a value is shown even if its hide preference
		// is set.
		boolean editShowNotEmptyOptional = mPrefs.getBoolean("editShowNotEmptyOptional");
		
		if(mTemplateEdit){
			// The template name row appears only when editing a template, ahead of the title.
			mFields.add(new FieldInfo(mCtx.getString(R.string.label_template_title), "template_title", FieldInfo.TYPE_EDIT));
		}
		
		mFields.add(new FieldInfo(mCtx.getString(R.string.label_title), "title", FieldInfo.TYPE_EDIT).setCustomInitializer(
				new CustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
			}
			@Override
			public void onValueChange() {
				// Re-parse the title once typing has paused
				if(mHandler.hasMessages(0)) mHandler.removeMessages(0);
				// Each keystroke cancels the pending parse and schedules a new one, so parsing
				// runs 2000 ms after the last change.
				mHandler.sendEmptyMessageDelayed(0, 2000);
			}
			@Override
			public void onClick(Object parent) {
			}
		}));

		// An optional row is added when the editor is in full or template mode, when its hide
		// preference is off, or when non-empty rows are forced on and this one has a value.
		// Example: the hide preference is on, forcing is on and there are no locations, so the row
		// is skipped.
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventLocationHide") == false ||
				editShowNotEmptyOptional && hasLocations()
			) addLocations(true, null);
		
		addSeparator();
		
		addDates();
			
		// Only the divider depends on the status preference; the status row itself is always
		// added.
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventStatusHide") == false
			) addDivider();
		addStatus();
		addSeparator();
			
		// Reminders and Repeats
		if(mSingleInstanceMode == false){
			// The recurrence rows are skipped in single-instance mode, which is why later code
			// guards against the missing fields.
			addRRule();
			addSeparator();
		}
		addAlarms();
		addSeparator();
			
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventAttendeesHide") == false ||
				editShowNotEmptyOptional && hasAttendees()
			) addAttendees();
		addSeparator();
			
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventTagsHide") == false ||
				editShowNotEmptyOptional && hasTags()
			) addTags();
		addSeparator();

		addCalendars();			

		addDivider();
		
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventIconHide") == false ||
				editShowNotEmptyOptional && hasIcon()
			){
			// Both modes use the template_icon key, and the initializer routes reads and writes to
			// template or event storage.
			FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_icon), "template_icon", FieldInfo.TYPE_BUTTON);
			fi.setCustomInitializer(new IconInitializer(){
				@Override
				protected String getIcon(ParcelableEntity entity, FieldInfo fi) {
					if(mTemplateEdit) return PICalendarContractUtils.loadTemplateIcon(entity);
					else return PICalendarContractUtils.loadEventIcon(entity);						
				}
				@Override
				protected void setIcon(ParcelableEntity entity, FieldInfo fi, String iconRes) {
					if(mTemplateEdit) PICalendarContractUtils.saveTemplateIcon(entity, iconRes);
					else PICalendarContractUtils.saveEventIcon(entity, iconRes);
				}
			});
			mFields.add(fi);
		}
		
		addDivider();
		
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventColorHide") == false ||
				editShowNotEmptyOptional && hasColor()
			){
			FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_color), "eventColor", FieldInfo.TYPE_BUTTON);
			fi.setCustomInitializer(new ColorInitializer(){
				@Override
				protected int getColor(ParcelableEntity entity, FieldInfo fi) {
					if(mTemplateEdit) return PICalendarContractUtils.loadTemplateColor(entity);
					else return PICalendarContractUtils.loadEventColor(entity);						
				}
				@Override
				protected void setColor(ParcelableEntity entity, FieldInfo fi, int color) {
					if(mTemplateEdit) PICalendarContractUtils.saveTemplateColor(entity, color);
					else PICalendarContractUtils.saveEventColor(entity, color);
				}
			}.setAllowNone(true));
			
			mFields.add(fi);
		}
		
		addSeparator();
			
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventSensitivityHide") == false ||
				editShowNotEmptyOptional && hasPrivacy()
			){
			// Offers only two sensitivity ids, 3 and 2; hasPrivacy treats 3 as the unset value.
			ArrayList<ContentValues> alistPriv = new ArrayList<ContentValues>();
			addToList(alistPriv, 3L, mCtx.getString(BaseModel.SENS_LABELS[0]));
			addToList(alistPriv, 2L, mCtx.getString(BaseModel.SENS_LABELS[2]));
			FieldInfo fiPriv = new FieldInfo(mCtx.getString(R.string.label_sensitivity), "accessLevel", FieldInfo.TYPE_BUTTON, alistPriv);
			fiPriv.setCustomInitializer(new IdValueInitializer());

			mFields.add(fiPriv);
		}		
		addSeparator();
			
		addNote();
		addDivider();

		addURL();
		addDivider();
		
		if(mShowOptional ||
				mTemplateEdit ||
				mPrefs.getBoolean("fieldEventAttachmentsHide") == false ||
				editShowNotEmptyOptional && hasAttachments()
			){
			addAttachments();
		}		
		
		refreshTags();
    }
	
	/**
	 * Loads the checked tag ids from template or event storage, then stores the list that the base
	 * refreshTags returns as the tags row's extra values. The TagAssigner writes any change back
	 * through the same mode's save helper.
	 */
	void refreshTags(){
		if(mTagsField != null){
			ContentResolver cr = mCtx.getContentResolver();
			long[] checked = mTemplateEdit ? PICalendarContractUtils.loadTemplateTagsAsLong(getEntity())
					: PICalendarContractUtils.loadEventTagsAsLong(cr, getEntity());
			TagAssigner ta = new TagAssigner(){
				@Override
				public void setTags(ArrayList<Long> list) {
					if(mTemplateEdit) PICalendarContractUtils.saveTemplateTags(getEntity(), list);
					else PICalendarContractUtils.saveEventTags(mCtx.getContentResolver(), getEntity(), list);
				}} ;
			mTagsField.mExtraValues = refreshTags(cr, checked, ta);				
		}		
	}
	
	@Override
	public void notifyDataSetChanged() {
		// mRRuleEndsField exists only when addRRule ran, so this guard avoids a null field in
		// single-instance mode. The ends row is TYPE_INVISIBLE while rrule is empty and TYPE_BUTTON otherwise, the
		// same rule addRRule applies at construction.
		if(mSingleInstanceMode == false){
			boolean ruleEmpty = TextUtils.isEmpty(getEntity().getEntityValues().getAsString("rrule"));
			// Uses the same rule as the constructor, so choosing or clearing a rule shows or hides
			// the ends row on the next redraw.
			mRRuleEndsField.mType = ruleEmpty ? FieldInfo.TYPE_INVISIBLE : FieldInfo.TYPE_BUTTON;			
		}
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Reloads tag and attachment data before redrawing, for use after an outside change such as
	 * the tag manager returning.
	 */
	public void refreshEverything(){
		refreshTags();
		refreshAttachments();
		notifyDataSetChanged();
	}
	
	/**
	 * Fills alist with the calendars the user may choose, sorted by display name without regard to
	 * case. The visibility filter always keeps the entity's current calendar. Example: hidden list
	 * "4,7" and calendar_id 9 give "( _id NOT IN (4,7) OR _id=9) AND (account_type LIKE ? ...".
	 */
	private void loadCalendars(ContentResolver cr, ArrayList<ContentValues> alist){
        final String ACCOUNT_3RD_PARTY_LOCAL = "net.ixsaza.gcal";
        final String ACCOUNT_GOOGLE = "com.google";
        final String ACCOUNT_LOCAL = "LOCAL";

        ContentValues cv = mEntity.getEntityValues();

        // Hidden-calendar filtering is skipped entirely when the user has chosen to show hidden
        // calendars.
        boolean showHiddenCalendars = mPrefs.getBoolean("appShowHiddenCalendars");
		String selection = null;
		if(!showHiddenCalendars){
			boolean useCalVisibility = mPrefs.getBoolean("appUseACalVisibility");
			// With the platform visibility flag in use, only visible calendars plus the current
			// one are listed.
			if(useCalVisibility) selection = " visible =1 OR _id=" + cv.getAsString("calendar_id");
			else{
				String hiddenCals = mPrefs.getString("appHiddenCalendars");
				// With an empty hidden list the selection stays null, so only the account filter
				// applies.
				if(hiddenCals != null && hiddenCals.length() > 0){
					selection = " _id NOT IN (" + hiddenCals + ")"
							+ " OR _id=" + cv.getAsString("calendar_id");
				}				
			}
		}
		
		// Add Exchange accounts
		ArrayList<String> exchanges = CalendarManagerActivity.getAccountTypesForExchange(mCtx);
		// Wrap the visibility filter in parentheses before AND so its OR cannot escape the account
		// filter. The placeholders are 4 fixed ones plus one per Exchange type, and they must line
		// up with selectionArgsList below. With 2 Exchange types there are 6 "?" and 6 args.
		selection = (selection == null || selection.length() == 0 ? "" : "(" + selection + ") AND ")
				+ "(account_type LIKE ? OR account_type LIKE ? ";
		selection += " OR account_type LIKE ? OR account_type LIKE ?";
		for(int i = 0; i < exchanges.size(); i++) selection += " OR account_type LIKE ?";  
		selection += ") ";
		
		// Exclude the default travel calendar
		selection += "AND calendar_displayName NOT LIKE '%Default Travel Calendar%'";

		ArrayList<String> selectionArgsList = new ArrayList<String>(Arrays.asList(ACCOUNT_GOOGLE, ACCOUNT_LOCAL,
				ACCOUNT_3RD_PARTY_LOCAL, "com.gardaza.birthday"));
		for(String s : exchanges) selectionArgsList.add(s);
		String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
		
		Cursor cc = cr.query(PIOwnCalendarContract.Calendars.CONTENT_URI,
				new String[]{"_id", "calendar_displayName", "calendar_color",
					"ownerAccount", "account_type"}, selection, selectionArgs, " calendar_displayName COLLATE NOCASE");
		if(cc != null){
			if(cc.moveToFirst()) do {
				String name = cc.getString(1);
				String accountType = cc.getString(4);
				int accountLabelRes = 0;
				long calId = cc.getLong(0);
				// A nonzero cached color takes priority; otherwise the provider color is made
				// opaque, so 0x3366CC becomes 0xFF3366CC.
				int color = CalendarInfoCache.getInstance(mCtx).getColor(calId);
				if(color == 0) color = cc.getInt(2) | 0xFF000000;

				if(accountType != null){
					if(accountType.equalsIgnoreCase(ACCOUNT_3RD_PARTY_LOCAL)){
						accountLabelRes = R.drawable.icon_gtask;
					}
					else if(accountType.equalsIgnoreCase(ACCOUNT_LOCAL)){
						accountLabelRes = R.drawable.icon_pi_online;
					}
					else PI.isAccountTypeExchange(accountType);
				}
				
				// Calendars with one of the two known account types get an icon label, and so do
				// those with an empty or null type (with icon 0). Any other account type is shown
				// as a text label.
				if(accountType == null || accountType.length() == 0 || accountLabelRes != 0) addToListColor(alist, calId, name, color, accountLabelRes);
				else addToListColor(alist, calId, name, color, accountType);
				
			} while (cc.moveToNext());
			// The cursor is closed only when the query returned one; a null cursor leaves alist
			// unchanged.
			cc.close();
		}
	}
	
	private void addCalendars(){
		ContentResolver cr = mCtx.getContentResolver();
		
		// Kept final and shared with the initializer so the show-hidden button can refill the same
		// list in place.
		final ArrayList<ContentValues> alist = new ArrayList<ContentValues>();
		loadCalendars(cr, alist);
			
		final FieldInfo calendarsField = new FieldInfo(mCtx.getString(R.string.label_calendar), "calendar_id", FieldInfo.TYPE_BUTTON, alist);
		calendarsField.setCustomInitializer(new IdValueInitializer(){
			Object mParent;
			@Override
			protected void onValueUpdated() {
				// Redraws after a calendar is picked so the row shows the new choice.
				notifyDataSetChanged();
			}
			@Override
			public void init(Object parent, FieldInfo fi) {
				super.init(parent, fi);
				mParent = parent;
				
				// Unboxes calendar_id, so the entity must hold a value for it.
				long calid = getEntity().getEntityValues().getAsLong("calendar_id");
				for(ContentValues cv : alist){
					if(cv.getAsLong("rowId") == calid){
						cv.getAsInteger("color").intValue();
						break;
					}
				}
				ButtonFieldView bfv = (ButtonFieldView)parent;
				// On tablets the value text gets left padding equal to the view's padding.
				if(Utils.isTablet(bfv.getContext())) bfv.mValue.setPadding(bfv.mPadding, 0, 0, 0);
			}
			@Override
			protected void configureAlert(AlertDialog.Builder db) {
				// The label reflects the current preference, and pressing the button flips that
				// preference.
				db.setNegativeButton(mPrefs.getBoolean("appShowHiddenCalendars") ? R.string.button_hide_hidden : R.string.button_show_hidden, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPrefs.setBoolean("appShowHiddenCalendars", !mPrefs.getBoolean("appShowHiddenCalendars"));
						// The steps run in order: clear, reload with the new preference, re-render
						// the row, then reopen the chooser so the user sees the new list at once.
						alist.clear();
						loadCalendars(mCtx.getContentResolver(), alist);
						init(mParent, calendarsField);
						calendarsField.getCustomInitializer().onClick(mParent);
					}
				});
				db.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the selected calendar as the default for new events and confirms
						// with a 1500 ms toast; any failure, such as the calendar lookup failing,
						// is logged and not rethrown.
						try {
							long newId = getEntity().getEntityValues().getAsLong("calendar_id");
							mPrefs.setLong("defaultEventCalendar", newId);
							
							ParcelableEntity cal = PICalendarContractUtils.getCalendar(mCtx, newId);
							PopupEngine.showToast(((EventEditorActivity)mCtx).mContentView,
									String.format(mCtx.getString(R.string.label_default_event_calendar_template),
											cal.getEntityValues().getAsString("calendar_displayName")),
									1500L);
						} catch (Exception e) {
							GardaZaLog.logError("PIA3", "EventEditorAdapter.addCalendars() configureAlert()", e);
						}
					}
				});
				}
		});
		mFields.add(calendarsField);
	}

	
	/**
	 * Adds the dates row, and in template mode a use-time checkbox ahead of it. A template with
	 * dtstart 0 is treated as having no time, so the flag is stored as 0 and the dates row starts
	 * hidden.
	 */
	private void addDates(){
		int defaultType = FieldInfo.TYPE_BUTTON;
		
		boolean useTime = true;
		if(mTemplateEdit){
			ContentValues cv = mEntity.getEntityValues();
			// Unboxes dtstart, so a template must carry a dtstart value.
			useTime = cv.getAsLong("dtstart") != 0;
			int useTimeInt = useTime ? 1 : 0;
			cv.put(KEY_VIRTUAL_TEMPLATE_USE_TIME, useTimeInt);
			
			FieldInfo dfi = new FieldInfo(mCtx.getString(R.string.label_use_time), KEY_VIRTUAL_TEMPLATE_USE_TIME, FieldInfo.TYPE_BUTTON);
			dfi.setCustomInitializer(new CheckBoxInitializer(mCtx){
				@Override
				public void onValueChange() {
					ContentValues values = getEntity().getEntityValues();
					// mDatesField is assigned later in this method. That is fine because this
					// callback only runs after construction. It switches the dates row between
					// TYPE_BUTTON (with time) and TYPE_INVISIBLE.
					mDatesField.mType = values.getAsInteger(KEY_VIRTUAL_TEMPLATE_USE_TIME) != 0 ? FieldInfo.TYPE_BUTTON : FieldInfo.TYPE_INVISIBLE;
					notifyDataSetChanged();
				}				
			});
			mFields.add(dfi);
		}
		
		
		// Dates
		mDatesField = new FieldInfo(mCtx.getString(R.string.label_from) + "\n" + mCtx.getString(R.string.label_to),
				"dtstart", useTime ? defaultType :  FieldInfo.TYPE_INVISIBLE);
		mDatesField.setCustomInitializer(new BasicCustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				ButtonFieldView view = (ButtonFieldView)parent;
				view.mButton.setPadding(0, view.mPadding, 0, view.mPadding);
				
				ContentValues cv = view.getModel();
				// Requires allDay in the model, since the Integer is unboxed.
				boolean allDay = cv.getAsInteger("allDay") != 0;
				if(mTemplateEdit){
					if(allDay){
						long start = cv.getAsLong("dtstart");
						long end = cv.getAsLong("dtend");
						// Whole days between start and end, floored: 172800000 ms gives 2. A span
						// under one day gives 0 and is shown as 1.
						int days = (int)((end - start) / 86400000L);
						if(days == 0) days = 1;
						
						view.mLabel.setText(mCtx.getString(R.string.label_all_day));
						view.mValue.setText(UtilsDate.formatInterval(mCtx, days, R.string.label_day, R.string.label_days));
					} else {
						// Timed templates show only hours and minutes, with a blank line between
						// start and end.
						view.mLabel.setText(mCtx.getString(R.string.label_from) + "\n\n" + mCtx.getString(R.string.label_to));
						view.mValue.setText(UtilsDate.dateToHoursMinutesStr(mCtx, cv.getAsLong("dtstart")) + "\n\n" + UtilsDate.dateToHoursMinutesStr(mCtx, cv.getAsLong("dtend")));						
					}
				} else {
					// Both time zone suffixes appear only for timed events whose eventEndTimezone
					// is set and differs from the device zone. The first suffix names
					// eventTimezone and the second names eventEndTimezone.
					StringBuffer sb = new StringBuffer();
					String tz1 = cv.getAsString("eventTimezone");
					String tz2 = cv.getAsString("eventEndTimezone");
					sb.append(UtilsDate.formatDayTime(mCtx, cv.getAsLong("dtstart"), !allDay));
					if(!allDay && !TextUtils.isEmpty(tz2) && !tz2.equals(TimeZone.getDefault().getID())){
						TimeZone tz = TimeZone.getTimeZone(tz1);
						sb.append(" (");
						sb.append(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
						sb.append(")");
					}
					sb.append("\n");
					sb.append(UtilsDate.formatDayTime(mCtx, cv.getAsLong("dtend"), !allDay));
					if(!allDay && !TextUtils.isEmpty(tz2) && !tz2.equals(TimeZone.getDefault().getID())){
						TimeZone tz = TimeZone.getTimeZone(tz2);
						sb.append(" (");
						sb.append(tz.getDisplayName(false, TimeZone.SHORT, Locale.getDefault()));
						sb.append(")");
					}
					view.mValue.setText(sb.toString());									
				}
				view.mValue.setCompoundDrawables(null, null, null, null);
			}
			@Override
			public void onClick(Object parent) {
				// Sends the current dates, zones, all-day flag, row id and a model instance to the
				// picker under request code 112; the cookie is this row's key, dtstart.
				ButtonFieldView buttonView = (ButtonFieldView)parent; 
				Intent intent = new Intent(mCtx, DateTimeSelectionActivity.class);
				intent.putExtra("mode", mTemplateEdit ? DateTimeSelectionActivity.MODE_EVENT_TEMPLATE_EDIT : DateTimeSelectionActivity.MODE_EVENT_EDIT);
				intent.putExtra("date1", buttonView.getModel().getAsLong("dtstart"));
				intent.putExtra("date2", buttonView.getModel().getAsLong("dtend"));
				intent.putExtra("allDay", buttonView.getModel().getAsInteger("allDay") != 0);
				intent.putExtra("rowId", buttonView.getModel().getAsLong("_id"));
				intent.putExtra("tz1", buttonView.getModel().getAsString("eventTimezone"));
				intent.putExtra("tz2", buttonView.getModel().getAsString("eventEndTimezone"));
				intent.putExtra("date2", buttonView.getModel().getAsLong("dtend"));
				intent.putExtra("model", ModelInstance.generateInstanceFromCV(mCtx, buttonView.getModel()));
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);
				((Activity)mCtx).startActivityForResult(intent, 112);
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
				ContentValues cv = entity.getEntityValues();
				
				// Copies the picked start, end and both zones straight from the result extras.
				cv.put("dtstart", extras.getLong("date1"));
				cv.put("dtend", extras.getLong("date2"));
				cv.put("eventTimezone", extras.getString("tz1"));
				cv.put("eventEndTimezone", extras.getString("tz2"));
				
				// Compare the stored allDay with the returned one before the put below overwrites it.
				// Turning all-day on sets availability to 1 (free) and turning it off sets 0
				// (busy), matching the ids in addStatus. Expects allDay to be present, since the
				// Integer is unboxed.
				if(cv.getAsInteger("allDay") == 0 && extras.getBoolean("allDay")) 
					cv.put("availability", 1);
				else if(cv.getAsInteger("allDay") == 1 && !extras.getBoolean("allDay"))
					cv.put("availability", 0);
				
				// Written only after the availability checks above, which need the old value.
				cv.put("allDay", extras.getBoolean("allDay") ? 1 : 0);
				
				notifyDataSetChanged();
			}
		});
		
		mFields.add(mDatesField);
	}
	
	private void addStatus() {
		ArrayList<ContentValues> alist = new ArrayList<ContentValues>();
		addToList(alist, 0L, mCtx.getString(R.string.label_status_busy));
		addToList(alist, 1L, mCtx.getString(R.string.label_status_free));
		FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_status), "availability", FieldInfo.TYPE_BUTTON, alist);
		fi.setCustomInitializer(new IdValueInitializer());
		mFields.add(fi);
	}
	
	/**
	 * Builds the recurrence row and the recurrence-end row; both edit the single rrule string and
	 * differ only in which part of it they describe and configure.
	 */
	private void addRRule() {
		ContentValues cv = mEntity.getEntityValues();
		// Both virtual keys start with a copy of rrule, giving each row a key of its own in the
		// entity values.
		cv.put(KEY_VIRTUAL_RRULE_RULE, cv.getAsString("rrule"));
		cv.put(KEY_VIRTUAL_RRULE_ENDS, cv.getAsString("rrule"));
		
		boolean ruleEmpty = TextUtils.isEmpty(cv.getAsString("rrule"));
		mRRuleField = new FieldInfo(mCtx.getString(R.string.label_recurrence), KEY_VIRTUAL_RRULE_RULE, FieldInfo.TYPE_BUTTON);
		mRRuleField.setCustomInitializer(new BasicCustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				ButtonFieldView view = (ButtonFieldView)parent;
				
				String srule = view.getModel().getAsString("rrule");
				// An empty rule, or one that does not parse, is shown as None.
				RRule rruleObj = !TextUtils.isEmpty(srule) ? UtilsRRule.stringToRRule(srule) : null;
				if(rruleObj == null)
					view.mValue.setText(mCtx.getString(R.string.label_none));
				else {
					view.mValue.setText(UtilsRRule.rruleToDesc(mCtx, rruleObj, UtilsRRule.DESC_RULE));
				}
				view.mValue.setCompoundDrawables(null, null, null, null);	
			}
			@Override
			public void onClick(Object parent) {
				ButtonFieldView buttonView = (ButtonFieldView)parent;
				ContentValues cv = buttonView.getModel();
				
				Intent intent = new Intent(mCtx, RRuleConfigureActivity.class);
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);
				intent.putExtra("rule", cv.getAsString("rrule"));
				long date = cv.getAsLong("dtstart");
				// A zero dtstart is replaced with the current time so the picker has a reference
				// date.
				intent.putExtra("date", date == 0 ? System.currentTimeMillis() : date);
				((Activity)mCtx).startActivityForResult(intent, 113);
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
				// Storing the new rule and redrawing lets notifyDataSetChanged show or hide the
				// ends row.
				entity.getEntityValues().put("rrule", extras.getString("rule"));
				notifyDataSetChanged();
			}
		});
		mFields.add(mRRuleField);

		// Recur Ends
		int type = ruleEmpty ? 5 : 1;
		// The ends row starts as TYPE_INVISIBLE when there is no rule.
		mRRuleEndsField = new FieldInfo(mCtx.getString(R.string.label_recur_ends), KEY_VIRTUAL_RRULE_ENDS, type);
		mRRuleEndsField.setCustomInitializer(new BasicCustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				ButtonFieldView view = (ButtonFieldView)parent;
				String srule = view.getModel().getAsString("rrule");
				RRule rruleObj = !TextUtils.isEmpty(srule) ? UtilsRRule.stringToRRule(srule) : null;
				if(rruleObj == null)
					view.mValue.setText(R.string.label_never);
				else {
					// A rule whose ends description is empty has no end and shows Never.
					String str = UtilsRRule.rruleToDesc(mCtx, rruleObj, UtilsRRule.DESC_ENDS);
					if(TextUtils.isEmpty(str)) view.mValue.setText(R.string.label_never);
					else view.mValue.setText(str);
				}
				view.mValue.setCompoundDrawables(null, null, null, null);	
			}
			@Override
			public void onClick(Object parent) {
				ButtonFieldView buttonView = (ButtonFieldView)parent;
				ContentValues cv = buttonView.getModel();
				
				// Opens the end picker with request code 114, passing the whole rule, which the
				// result replaces.
				Intent intent = new Intent(mCtx, RRuleEndConfigureActivity.class);
				intent.putExtra("cookie", (String)buttonView.mInfo.mKey);
				intent.putExtra("rule", cv.getAsString("rrule"));
				long date = cv.getAsLong("dtstart");
				intent.putExtra("date", date == 0 ? System.currentTimeMillis() : date);
				((Activity)mCtx).startActivityForResult(intent, 114);
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
				entity.getEntityValues().put("rrule", extras.getString("rule"));
				notifyDataSetChanged();
			}
		});
		mFields.add(mRRuleEndsField);
	}

	/**
	 * Keyed by the reminders content URI rather than a column, because alarms live in the entity's
	 * sub-values for that URI.
	 */
	private void addAlarms() {
		FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_alarms),
				mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI,
				FieldInfo.TYPE_BUTTON);
		
		fi.setCustomInitializer(new BasicCustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				ButtonFieldView bfv = (ButtonFieldView)parent;
				bfv.mButton.setPadding(0, bfv.mPadding, 0, bfv.mPadding);
				CharSequence text = AlarmConfigureActivity.formatEventAlarms(mCtx, getEntity().getSubValues(
						mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI), mTemplateEdit);
				// No alarms, or an empty formatted text, shows None.
				if(TextUtils.isEmpty(text)) text = mCtx.getText(R.string.label_none);
				bfv.mValue.setText(text);
				bfv.mValue.setCompoundDrawables(null, null, null, null);
			}
			@Override
			public void onClick(Object parent) {
				ButtonFieldView buttonView = (ButtonFieldView)parent; 
				Intent intent = new Intent(mCtx, AlarmConfigureActivity.class);
				intent.putExtra("mode", 1);
				intent.putExtra("templateEdit", mTemplateEdit);
				intent.putParcelableArrayListExtra("list", getEntity().getSubValues(
						mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI));
				// The cookie is the URI key turned into a string, since the key here is a Uri and
				// not a String.
				intent.putExtra("cookie", ((Uri)buttonView.mInfo.mKey).toString());
				((Activity)mCtx).startActivityForResult(intent, 116);
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
				// The returned list replaces the whole reminders sub-value list.
				ArrayList list = extras.getParcelableArrayList("list");
				getEntity().setSubValues(mTemplateEdit ? PIContract.PIReminders.CONTENT_URI : PIOwnCalendarContract.Reminders.CONTENT_URI, list);
				notifyDataSetChanged();
			}
		});
		
		mFields.add(fi);
	}

	/**
	 * True only when at least one tag id loads; null and empty arrays both count as no tags.
	 */
	private boolean hasTags(){
		ParcelableEntity entity = getEntity();
		long[] tags;
		if(mTemplateEdit)
			tags = PICalendarContractUtils.loadTemplateTagsAsLong(entity);
		else
			tags = PICalendarContractUtils.loadEventTagsAsLong(mCtx.getContentResolver(), entity);
		
		return !(tags == null || tags.length == 0);
	}
	
	private void addTags(){
		// Tags
		mTagsField = new FieldInfo(mCtx.getString(R.string.label_tags), "template_tags", FieldInfo.TYPE_MULTI_BUTTON);
		mTagsField.setCustomInitializer(new MultiIdValueInitializer(){
			@Override
			public ArrayList<Long> getIds(ParcelableEntity entity, FieldInfo fi) {
				long[] tags;
				if(mTemplateEdit)
					tags = PICalendarContractUtils.loadTemplateTagsAsLong(entity);
				else
					tags = PICalendarContractUtils.loadEventTagsAsLong(mCtx.getContentResolver(), entity);
				return Utils.fromArrayLong(tags);
			}
			@Override
			public void setIds(ParcelableEntity entity, FieldInfo fi, ArrayList<Long> ids) {
				if(mTemplateEdit)
					PICalendarContractUtils.saveTemplateTags(entity, ids);
				else 
					PICalendarContractUtils.saveEventTags(mCtx.getContentResolver(), entity, ids);
			}
			@Override
			protected String getIdKey() {
				// Returns null because the ids come from getIds and setIds rather than from a
				// single value column.
				return null;
			}			
			@Override
			protected void configureAlert(AlertDialog.Builder db){
				super.configureAlert(db);
				// Opens the tag manager with request code 106; refreshEverything can then reload
				// the tag list.
				db.setNeutralButton(R.string.button_manage, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mCtx, TagManagerActivity.class);
						intent.putExtra("mode", 0);
						((Activity)mCtx).startActivityForResult(intent, 106);
					}
				});
			}
			@Override
			protected void configureEmptyAlert(AlertDialog.Builder db){
				super.configureEmptyAlert(db);
				// Shown instead of the picker when no tags exist.
				db.setMessage(R.string.message_no_tags);
			}
		});
		
		mFields.add(mTagsField);
	}

	/**
	 * Checks the sub-values under the template or event attendees URI, matching the mode.
	 */
	private boolean hasAttendees(){
		return getEntity().hasSubValues(
				mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI);
	}

	private void addAttendees() {
		FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_attendees),
				mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI,
				FieldInfo.TYPE_BUTTON);
		
		fi.setCustomInitializer(new BasicCustomInitializer(){
			@Override
			public void init(Object parent, FieldInfo fi) {
				ButtonFieldView bfv = (ButtonFieldView)parent;
				CharSequence text = AttendeesConfigureActivity.formatEventAttendees(getEntity(), mTemplateEdit);
				if(TextUtils.isEmpty(text)) bfv.mValue.setText(R.string.label_none);
				else {
					// When attendees exist the button layout is switched to orientation 1 so the
					// list can span several lines.
					bfv.setButtonOrientation(1);
					bfv.mValue.setText(text);
				}
			}
			@Override
			public void onClick(Object parent) {
				ButtonFieldView buttonView = (ButtonFieldView)parent; 
				Intent intent = new Intent(mCtx, AttendeesConfigureActivity.class);
				intent.putExtra("templateEdit", mTemplateEdit);
				intent.putParcelableArrayListExtra("list", getEntity().getSubValues(
						mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI));
				// Like alarms, the cookie is the attendees URI as a string, with request code 130.
				intent.putExtra("cookie", ((Uri)buttonView.mInfo.mKey).toString());
				((Activity)mCtx).startActivityForResult(intent, 130);
			}
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fi, Bundle extras, Uri newEntityUri) {
				ArrayList list = extras.getParcelableArrayList("list");
				// The returned list replaces all attendees in the entity.
				getEntity().setSubValues(mTemplateEdit ? PIContract.PIAttendees.CONTENT_URI : PIOwnCalendarContract.Attendees.CONTENT_URI, list);
				notifyDataSetChanged();
			}
		});
		
		mFields.add(fi);
	}
	
	private void addNote() {
		FieldInfo fi = new FieldInfo(mCtx.getString(R.string.label_comments), "description", FieldInfo.TYPE_BUTTON);
		fi.setCustomInitializer(new NoteInitializer());
		mFields.add(fi);
	}

	private void addURL() {
		mFields.add(new FieldInfo(mCtx.getString(R.string.label_url), "url", FieldInfo.TYPE_EDIT));
	}

	private boolean hasIcon(){
		ParcelableEntity entity  = getEntity();
		String icon = mTemplateEdit ? PICalendarContractUtils.loadTemplateIcon(entity) : PICalendarContractUtils.loadEventIcon(entity);
		// An empty or null icon name counts as no icon.
		return !TextUtils.isEmpty(icon);
	}
	
	private boolean hasColor(){
		ParcelableEntity entity  = getEntity();
		int color = mTemplateEdit ? PICalendarContractUtils.loadTemplateColor(entity) : PICalendarContractUtils.loadEventColor(entity);
		// A color of 0 means none, which is what choosing no color leaves.
		return color != 0;
	}

	private boolean hasPrivacy(){
		ContentValues cv = getEntity().getEntityValues();
		// Unboxes accessLevel, so the entity must hold it; any value other than 3 counts as set.
		return cv.getAsInteger("accessLevel") != 3;
	}
}
