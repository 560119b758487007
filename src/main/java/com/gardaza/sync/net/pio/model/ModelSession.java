/*
 * Holds the per-entity last-edit and last-delete timestamps read from a session JSON object, plus
 * a session ID and a separately supplied user ID. The constructor copies each known key it finds,
 * turning date strings into long values through PIOUtils.stringToDate, and leaves absent keys at
 * their zero default. Getters expose the single timestamps, and getLastModDate folds the edit and
 * delete pairs into one maximum so a caller can compare a single value. The user ID never comes
 * from the JSON and has to be set afterwards with setUserId.
 */
package com.gardaza.sync.net.pio.model;

import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIOUtils;

/**
 * Only the session ID and user ID have setters, but the timestamp fields are package-private, so
 * code in the same package can also write them directly.
 */
public class ModelSession
{
	/**
	 * Key names read by the constructor, each paired with the field of matching name; changing a
	 * value changes which JSON member fills that field.
	 */
	public static final String JSON_SESSION_ID = "sessionID";
	public static final String JSON_LAST_CAL_EDIT = "lastCalendarEdit";
	public static final String JSON_LAST_CAL_DEL = "lastCalendarDelete";
	public static final String JSON_LAST_CONTEXT_EDIT = "lastContextEdit";
	public static final String JSON_LAST_CONTEXT_DEL = "lastContextDelete";
	public static final String JSON_LAST_CONTACT_EDIT = "lastContactEdit";
	public static final String JSON_LAST_CONTACT_DEL = "lastContactDelete";
	public static final String JSON_LAST_TAG_EDIT = "lastTagEdit";
	public static final String JSON_LAST_TAG_DEL = "lastTagDelete";
	public static final String JSON_LAST_FOLDER_EDIT = "lastFolderEdit";
	public static final String JSON_LAST_FOLDER_DEL = "lastFolderDelete";
	public static final String JSON_LAST_TASK_EDIT = "lastTaskEdit";
	public static final String JSON_LAST_TASK_DEL = "lastTaskDelete";
	public static final String JSON_LAST_EVENT_EDIT = "lastEventEdit";
	public static final String JSON_LAST_EVENT_DEL = "lastEventDelete";
	public static final String JSON_LAST_NOTE_EDIT = "lastNoteEdit";
	public static final String JSON_LAST_NOTE_DEL = "lastNoteDelete";
	public static final String JSON_LAST_VOICE_NOTE_EDIT = "lastVoiceNoteEdit";
	public static final String JSON_LAST_VOICE_NOTE_DEL = "lastVoiceNoteDelete";
	public static final String JSON_LAST_TASK_TMPL_EDIT = "lastTaskTemplateEdit";
	public static final String JSON_LAST_TASK_TMPL_DEL = "lastTaskTemplateDelete";
	public static final String JSON_LAST_EVENT_TMPL_EDIT = "lastEventTemplateEdit";
	public static final String JSON_LAST_EVENT_TMPL_DEL = "lastEventTemplateDelete";
	public static final String JSON_LAST_EXC_EDIT = "lastExceptionEdit";
	public static final String JSON_LAST_EXC_DEL = "lastExceptionDelete";
	public static final String JSON_LAST_RECUR_EDIT = "lastRecurrenceEdit";
	public static final String JSON_LAST_RECUR_DEL = "lastRecurrenceDelete";
	public static final String JSON_LAST_ALARM_EDIT = "lastAlarmEdit";
	public static final String JSON_LAST_ALARM_DEL = "lastAlarmDelete";
	public static final String JSON_LAST_LOCATION_EDIT = "lastLocationEdit";
	public static final String JSON_LAST_LOCATION_DEL = "lastLocationDelete";
	public static final String JSON_LAST_ATTENDEE_EDIT = "lastAttendeeEdit";
	public static final String JSON_LAST_ATTENDEE_DEL = "lastAttendeeDelete";
	public static final String JSON_LAST_ATTACH_EDIT = "lastAttachmentEdit";
	public static final String JSON_LAST_ATTACH_DEL = "lastAttachmentDelete";
	public static final String JSON_LAST_SG_EDIT = "lastSmartGroupEdit";
	public static final String JSON_LAST_SG_DEL = "lastSmartGroupDelete";
	/**
	 * The preferences and user-modification keys are parsed like the others but are not part of
	 * the getLastModDate maximum.
	 */
	public static final String JSON_LAST_PREF_EDIT = "lastPreferencesEdit";
	public static final String JSON_LAST_USER_MOD = "lastUserModDate";

	/**
	 * Null until the JSON supplies sessionID or setSessionId is called.
	 */
	String mSessionId;
	/**
	 * Each timestamp stays 0 when its key is missing or when parsing stopped before reaching it,
	 * so a stored 0 cannot be told apart from a value that was never read.
	 */
	long mLastCalEdit, mLastCalDel;
	long mLastContextEdit, mLastContextDel;
	long mLastContactEdit, mLastContactDel;
	long mLastTagEdit, mLastTagDel;
	long mLastFolderEdit, mLastFolderDel;
	long mLastTaskEdit, mLastTaskDel;
	long mLastEventEdit, mLastEventDel;
	long mLastNoteEdit, mLastNoteDel;
	long mLastVoiceNoteEdit, mLastVoiceNoteDel;
	long mLastTaskTmplEdit, mLastTaskTmplDel;
	long mLastEventTmplEdit, mLastEventTmplDel;
	long mLastExcEdit, mLastExcDel;
	/**
	 * The recurrence pair has no getter and shows up only through getLastModDate.
	 */
	long mLastRecurEdit, mLastRecurDel;
	long mLastAlarmEdit, mLastAlarmDel;
	long mLastLocationEdit, mLastLocationDel;
	long mLastAttendeeEdit, mLastAttendeeDel;
	long mLastAttachEdit, mLastAttachDel;
	long mLastSmartGroupEdit, mLastSmartGroupDel;
	long mLastPrefEdit;
	long mLastUserMod;

	/**
	 * Not read by the constructor; filled only by setUserId.
	 */
	String mUserId;

	/**
	 * The getters return the stored values as they are, 0 where the key was absent; the annotation
	 * only suppresses unused-member warnings and does not change behaviour.
	 */
	@SuppressWarnings("unused")
	public long getLastCalEdit()
	{
		return mLastCalEdit;
	}

	@SuppressWarnings("unused")
	public long getLastCalDel()
	{
		return mLastCalDel;
	}

	@SuppressWarnings("unused")
	public long getLastContextEdit()
	{
		return mLastContextEdit;
	}

	@SuppressWarnings("unused")
	public long getLastContextDel()
	{
		return mLastContextDel;
	}

	@SuppressWarnings("unused")
	public long getLastContactEdit()
	{
		return mLastContactEdit;
	}

	@SuppressWarnings("unused")
	public long getLastContactDel()
	{
		return mLastContactDel;
	}

	@SuppressWarnings("unused")
	public long getLastTagEdit()
	{
		return mLastTagEdit;
	}

	@SuppressWarnings("unused")
	public long getLastTagDel()
	{
		return mLastTagDel;
	}

	@SuppressWarnings("unused")
	public long getLastExcEdit()
	{
		return mLastExcEdit;
	}

	@SuppressWarnings("unused")
	public long getLastExcDel()
	{
		return mLastExcDel;
	}

	@SuppressWarnings("unused")
	public long getLastFolderEdit()
	{
		return mLastFolderEdit;
	}

	@SuppressWarnings("unused")
	public long getLastFolderDel()
	{
		return mLastFolderDel;
	}

	@SuppressWarnings("unused")
	public long getLastTaskEdit()
	{
		return mLastTaskEdit;
	}

	@SuppressWarnings("unused")
	public long getLastTaskDel()
	{
		return mLastTaskDel;
	}

	@SuppressWarnings("unused")
	public long getLastEventEdit()
	{
		return mLastEventEdit;
	}

	@SuppressWarnings("unused")
	public long getLastEventDel()
	{
		return mLastEventDel;
	}

	@SuppressWarnings("unused")
	public long getLastAlarmEdit()
	{
		return mLastAlarmEdit;
	}

	@SuppressWarnings("unused")
	public long getLastAlarmDel()
	{
		return mLastAlarmDel;
	}

	@SuppressWarnings("unused")
	public long getLastLocationEdit()
	{
		return mLastLocationEdit;
	}

	@SuppressWarnings("unused")
	public long getLastLocationDel()
	{
		return mLastLocationDel;
	}

	@SuppressWarnings("unused")
	public long getLastNoteEdit()
	{
		return mLastNoteEdit;
	}

	@SuppressWarnings("unused")
	public long getLastNoteDel()
	{
		return mLastNoteDel;
	}

	@SuppressWarnings("unused")
	public long getLastVoiceNoteEdit()
	{
		return mLastVoiceNoteEdit;
	}

	@SuppressWarnings("unused")
	public long getLastVoiceNoteDel()
	{
		return mLastVoiceNoteDel;
	}

	@SuppressWarnings("unused")
	public long getLastAttendeeEdit()
	{
		return mLastAttendeeEdit;
	}

	@SuppressWarnings("unused")
	public long getLastAttendeeDel()
	{
		return mLastAttendeeDel;
	}

	@SuppressWarnings("unused")
	public long getLastAttachEdit()
	{
		return mLastAttachEdit;
	}

	@SuppressWarnings("unused")
	public long getLastAttachDel()
	{
		return mLastAttachDel;
	}

	@SuppressWarnings("unused")
	public long getLastSmartGroupEdit()
	{
		return mLastSmartGroupEdit;
	}

	@SuppressWarnings("unused")
	public long getLastSmartGroupDel()
	{
		return mLastSmartGroupDel;
	}

	@SuppressWarnings("unused")
	public long getLastEventTemplateEdit()
	{
		return mLastEventTmplEdit;
	}

	@SuppressWarnings("unused")
	public long getLastEventTemplateDel()
	{
		return mLastEventTmplDel;
	}

	@SuppressWarnings("unused")
	public long getLastTaskTemplateEdit()
	{
		return mLastTaskTmplEdit;
	}

	@SuppressWarnings("unused")
	public long getLastTaskTemplateDel()
	{
		return mLastTaskTmplDel;
	}

	@SuppressWarnings("unused")
	public String getSessionId()
	{
		return mSessionId;
	}

	/**
	 * Overwrites whatever the JSON supplied; passing null clears the ID.
	 */
	public void setSessionId(String sessionId)
	{
		mSessionId = sessionId;
	}

	/**
	 * Returns the latest of the 36 edit and delete timestamps across the 18 entity kinds, so one
	 * value shows whether anything changed; mLastPrefEdit and mLastUserMod are left out. For
	 * example, with only lastTaskDelete parsed as 500 and lastNoteEdit as 900, the result is 900,
	 * and with no keys present it is 0.
	 */
	public long getLastModDate()
	{
		// Each inner Math.max collapses one edit/delete pair and the outer chain folds the pairs
		// left to right; adding a new entity pair means wrapping one more Math.max around the
		// whole expression and passing that pair as its second argument.
		return Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(Math.max(mLastCalEdit, mLastCalDel), Math.max(mLastContextEdit, mLastContextDel)), Math.max(mLastContactEdit, mLastContactDel)), Math.max(mLastTagEdit, mLastTagDel)), Math.max(mLastFolderEdit, mLastFolderDel)), Math.max(mLastTaskEdit, mLastTaskDel)), Math.max(mLastEventEdit, mLastEventDel)), Math.max(mLastNoteEdit, mLastNoteDel)), Math.max(mLastVoiceNoteEdit, mLastVoiceNoteDel)), Math.max(mLastTaskTmplEdit, mLastTaskTmplDel)), Math.max(mLastEventTmplEdit, mLastEventTmplDel)), Math.max(mLastExcEdit, mLastExcDel)), Math.max(mLastRecurEdit, mLastRecurDel)), Math.max(mLastAlarmEdit, mLastAlarmDel)), Math.max(mLastLocationEdit, mLastLocationDel)), Math.max(mLastAttendeeEdit, mLastAttendeeDel)), Math.max(mLastAttachEdit, mLastAttachDel)), Math.max(mLastSmartGroupEdit, mLastSmartGroupDel));
	}

	public String getUserId()
	{
		return mUserId;
	}

	/**
	 * Needed after construction because the constructor reads no user key from the session JSON.
	 */
	public void setUserId(String userId)
	{
		mUserId = userId;
	}

	/**
	 * Every key is optional and checked with has before reading, so a missing key just leaves its
	 * default. All reads share one try block, so the first exception, from getString, stringToDate
	 * or a null json, abandons the rest: fields before it keep their parsed values, later ones
	 * stay 0 or null, and the object is still constructed.
	 */
	public ModelSession(PIJSONObject json)
	{
		try
		{
			// The session ID is stored as the raw string; every other key below goes through
			// stringToDate.
			if (json.has(JSON_SESSION_ID))
				mSessionId = json.getString(JSON_SESSION_ID);
			// Every timestamp key follows this pattern: has guards only against absence, so a
			// present but unparsable value throws into the catch below instead of being skipped on
			// its own.
			if (json.has(JSON_LAST_CAL_EDIT))
				mLastCalEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CAL_EDIT));
			if (json.has(JSON_LAST_CAL_DEL))
				mLastCalDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CAL_DEL));
			if (json.has(JSON_LAST_CONTEXT_EDIT))
				mLastContextEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_EDIT));
			if (json.has(JSON_LAST_CONTEXT_DEL))
				mLastContextDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_DEL));
			if (json.has(JSON_LAST_CONTACT_EDIT))
				mLastContactEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTACT_EDIT));
			if (json.has(JSON_LAST_CONTACT_DEL))
				mLastContactDel = PIOUtils.stringToDate(json.getString(JSON_LAST_CONTACT_DEL));
			if (json.has(JSON_LAST_TAG_EDIT))
				mLastTagEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TAG_EDIT));
			if (json.has(JSON_LAST_TAG_DEL))
				mLastTagDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TAG_DEL));
			if (json.has(JSON_LAST_FOLDER_EDIT))
				mLastFolderEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_FOLDER_EDIT));
			if (json.has(JSON_LAST_FOLDER_DEL))
				mLastFolderDel = PIOUtils.stringToDate(json.getString(JSON_LAST_FOLDER_DEL));
			if (json.has(JSON_LAST_TASK_EDIT))
				mLastTaskEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_EDIT));
			if (json.has(JSON_LAST_TASK_DEL))
				mLastTaskDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_DEL));
			if (json.has(JSON_LAST_EVENT_EDIT))
				mLastEventEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_EDIT));
			if (json.has(JSON_LAST_EVENT_DEL))
				mLastEventDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_DEL));
			if (json.has(JSON_LAST_NOTE_EDIT))
				mLastNoteEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_NOTE_EDIT));
			if (json.has(JSON_LAST_NOTE_DEL))
				mLastNoteDel = PIOUtils.stringToDate(json.getString(JSON_LAST_NOTE_DEL));
			if (json.has(JSON_LAST_VOICE_NOTE_EDIT))
				mLastVoiceNoteEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_VOICE_NOTE_EDIT));
			if (json.has(JSON_LAST_VOICE_NOTE_DEL))
				mLastVoiceNoteDel = PIOUtils.stringToDate(json.getString(JSON_LAST_VOICE_NOTE_DEL));
			if (json.has(JSON_LAST_TASK_TMPL_EDIT))
				mLastTaskTmplEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_EDIT));
			if (json.has(JSON_LAST_TASK_TMPL_DEL))
				mLastTaskTmplDel = PIOUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_DEL));
			if (json.has(JSON_LAST_EVENT_TMPL_EDIT))
				mLastEventTmplEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_EDIT));
			if (json.has(JSON_LAST_EVENT_TMPL_DEL))
				mLastEventTmplDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_DEL));
			if (json.has(JSON_LAST_EXC_EDIT))
				mLastExcEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_EXC_EDIT));
			if (json.has(JSON_LAST_EXC_DEL))
				mLastExcDel = PIOUtils.stringToDate(json.getString(JSON_LAST_EXC_DEL));
			if (json.has(JSON_LAST_RECUR_EDIT))
				mLastRecurEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_RECUR_EDIT));
			if (json.has(JSON_LAST_RECUR_DEL))
				mLastRecurDel = PIOUtils.stringToDate(json.getString(JSON_LAST_RECUR_DEL));
			if (json.has(JSON_LAST_ALARM_EDIT))
				mLastAlarmEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ALARM_EDIT));
			if (json.has(JSON_LAST_ALARM_DEL))
				mLastAlarmDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ALARM_DEL));
			if (json.has(JSON_LAST_LOCATION_EDIT))
				mLastLocationEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_LOCATION_EDIT));
			if (json.has(JSON_LAST_LOCATION_DEL))
				mLastLocationDel = PIOUtils.stringToDate(json.getString(JSON_LAST_LOCATION_DEL));
			if (json.has(JSON_LAST_ATTENDEE_EDIT))
				mLastAttendeeEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_EDIT));
			if (json.has(JSON_LAST_ATTENDEE_DEL))
				mLastAttendeeDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_DEL));
			if (json.has(JSON_LAST_ATTACH_EDIT))
				mLastAttachEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTACH_EDIT));
			if (json.has(JSON_LAST_ATTACH_DEL))
				mLastAttachDel = PIOUtils.stringToDate(json.getString(JSON_LAST_ATTACH_DEL));
			if (json.has(JSON_LAST_SG_EDIT))
				mLastSmartGroupEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_SG_EDIT));
			if (json.has(JSON_LAST_SG_DEL))
				mLastSmartGroupDel = PIOUtils.stringToDate(json.getString(JSON_LAST_SG_DEL));
			if (json.has(JSON_LAST_PREF_EDIT))
				mLastPrefEdit = PIOUtils.stringToDate(json.getString(JSON_LAST_PREF_EDIT));
			if (json.has(JSON_LAST_USER_MOD))
				mLastUserMod = PIOUtils.stringToDate(json.getString(JSON_LAST_USER_MOD));
		}
		catch (Exception e)
		{
			// The error is logged rather than rethrown, so the caller gets a partly filled object
			// with no signal beyond the log.
			GardaZaLog.logError("PIA3", "", e);
		}
	}
}
