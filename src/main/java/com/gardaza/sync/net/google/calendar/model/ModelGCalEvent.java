/*
 * Converts calendar events between rows of the local calendar provider and Google Calendar API
 * Event objects, and runs a two-way event sync using those conversions. syncEvents first fetches
 * server changes through getEventsModifiedDeletedAfter. It then queues inserts of never-synced
 * local rows and deletes of locally deleted rows, applies server edits and cancellations to the
 * local provider, and finally pushes the remaining dirty local rows as updates. deviceToServer and
 * serverToDevice map the fields, helped by small converters for status, reminder method, attendee
 * and all-day dates. Batch callbacks add provider operations to a list shared with syncEvents, so
 * applyChanges must run the server batch before it applies that list; the engine's calendar and
 * event-to-calendar indexes are shared state read and filled throughout.
 */
package com.gardaza.sync.net.google.calendar.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;
import com.google.api.services.calendar.model.EventReminder;
import com.google.api.services.calendar.model.Events;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.provider.calendar.CalendarProvider2;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;
import com.gardaza.shared.UtilsRRule;
import com.gardaza.sync.net.google.calendar.GCalSyncEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pairs a server Event with the server calendar id it belongs to and the local row _id it was
 * built from; deviceToServer creates instances and syncEvents reads all three fields when queuing
 * requests.
 */
public class ModelGCalEvent
{
	public Event		mEvent;
	/**
	 * Server calendar id, found through the reverse lookup in engine.mCalendarIndex, that the
	 * event is inserted into or updated in.
	 */
	public String		mCalendarId;
	/**
	 * Local event _id; InsertCallback and UpdateCallback use it to address the row whose dirty
	 * flag they clear.
	 */
	public long			mLocalId;
	
	/**
	 * Server event status strings translated by statusServerToDevice and statusDeviceToServer;
	 * STATUS_DELETED on a master event also marks it as a deletion during the fetch.
	 */
	public static final String	STATUS_CONFIRMED	= "confirmed";
	public static final String	STATUS_TENTATIVE	= "tentative";
	public static final String	STATUS_DELETED	= "cancelled";
	
	/**
	 * Server reminder method names; any device or server method the converters do not recognise
	 * falls back to popup.
	 */
	public static final String	METHOD_EMAIL		= "email";
	public static final String	METHOD_SMS			= "sms";
	public static final String	METHOD_POPUP		= "popup";
	
	/**
	 * Server attendee response strings, mapped to and from device codes 1 to 4 by the attendee
	 * status converters.
	 */
	private static final String	ATTENDEE_STATUS_INVITED		= "needsAction";
	private static final String	ATTENDEE_STATUS_TENTATIVE	= "tentative";
	private static final String	ATTENDEE_STATUS_ACCEPTED	= "accepted";
	private static final String	ATTENDEE_STATUS_DECLINED	= "declined";
	
	public ModelGCalEvent( Event event, String calId, long localId )
	{
		mEvent = event;
		mCalendarId = calId;
		mLocalId = localId;
	}
	
	/**
	 * Columns read by every local event query here; the column after eventTimezone is
	 * eventEndTimezone on ICE_CREAM_SANDWICH and later, and older releases repeat eventTimezone in
	 * that slot so the array keeps the same length.
	 */
	public static final String[]	PROJECTION_EVENT	= new String[] { "_id", "_sync_id",
		        "calendar_id", "title", "eventLocation", "dtstart", "dtend", "duration",
		        "allDay", "rrule", "eventTimezone", Utils.isAPI( Build.VERSION_CODES.ICE_CREAM_SANDWICH ) ? "eventEndTimezone"
		                : "eventTimezone", "original_sync_id", "originalInstanceTime",
		        "originalAllDay", "eventStatus", "availability", "description", "accessLevel",
		        "dirty"						};
		        
	/**
	 * Events URI tagged with the sync account name and type and with caller_is_syncadapter=true;
	 * it is returned as a Builder so callers can append a row id before build().
	 */
	static Uri.Builder getContentUri()
	{
		return PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendQueryParameter( "account_name", "Google Calendar" )
		        .appendQueryParameter( "account_type", "net.ixsaza.gcal" )
		        .appendQueryParameter( "caller_is_syncadapter", "true" );
	}
	
	/**
	 * Reminders URI with the same account and sync-adapter parameters as getContentUri, used for
	 * bulk deletes and inserts keyed by event_id.
	 */
	static Uri.Builder getRemindersUri()
	{
		return PIOwnCalendarContract.Reminders.CONTENT_URI.buildUpon().appendQueryParameter( "account_name", "Google Calendar" )
		        .appendQueryParameter( "account_type", "net.ixsaza.gcal" )
		        .appendQueryParameter( "caller_is_syncadapter", "true" );
	}
	
	/**
	 * Attendees URI with the same account and sync-adapter parameters, used like getRemindersUri.
	 */
	static Uri.Builder getAttendeesUri()
	{
		return PIOwnCalendarContract.Attendees.CONTENT_URI.buildUpon().appendQueryParameter( "account_name", "Google Calendar" )
		        .appendQueryParameter( "account_type", "net.ixsaza.gcal" )
		        .appendQueryParameter( "caller_is_syncadapter", "true" );
	}
	
	/**
	 * Builds a server Event from a local event entity and its reminder and attendee sub-rows. It
	 * returns null after logging when the row's calendar_id has no server calendar in
	 * engine.mCalendarIndex, and every caller treats null as skipping the row.
	 */
	public static ModelGCalEvent deviceToServer( GCalSyncEngine engine, ParcelableEntity entity )
	{
		ContentValues values = entity.getEntityValues();
		// The Long is unboxed, so the entity must carry _id; allDay, dtstart and calendar_id are
		// unboxed the same way below.
		long localId = values.getAsLong( "_id" );
		
		Event event = new Event();
		
		// A row never pushed has no _sync_id and goes out without an id; syncEvents uses that
		// empty id to tell new rows apart from rows to update.
		String syncId = values.getAsString( "_sync_id" );
		if( !TextUtils.isEmpty( syncId ) )
			event.setId( syncId );
		event.setSummary( values.getAsString( "title" ) );
		event.setLocation( values.getAsString( "eventLocation" ) );
		
		boolean allday = values.getAsInteger( "allDay" ) == 1 ? true : false;
		
		long dtstart = values.getAsLong( "dtstart" );
		long dtend;
		// Rows with a recurrence rule store a duration instead of dtend, so a missing or zero
		// dtend is rebuilt as dtstart plus the parsed duration, or plus 30 minutes when no
		// duration is stored.
		if( values.get( "dtend" ) == null || values.getAsLong( "dtend" ) == 0 )
		{
			long duration = 0;
			
			String durationStr = values.getAsString( "duration" );
			if( !TextUtils.isEmpty( durationStr ) )
			{
				UtilsRRule.Duration dur = new UtilsRRule.Duration();
				dur.parse( durationStr );
				// For all-day rows one day is taken off the parsed days field before it is
				// converted to milliseconds.
				if( allday )
					dur.days -= 1;
					
				duration = dur.getMillis();
			}
			else
			{
				// 30 * 60 * 1000 = 1,800,000 ms, the default length used when neither dtend nor
				// duration is set.
				duration = 30L * 60 * 1000;
			}
			
			dtend = dtstart + duration;
		}
		else
		{
			dtend = values.getAsLong( "dtend" );
		}
		
		// All-day events are sent in UTC. Timed events use the row's start zone, and the end zone
		// falls back to the start zone when the platform has no eventEndTimezone column or the row
		// leaves it empty.
		String timezone = allday ? "UTC" : values.getAsString( "eventTimezone" );
		String timezoneEnd = allday ? "UTC" : Utils.isAPI( Build.VERSION_CODES.ICE_CREAM_SANDWICH ) ? values.getAsString( "eventEndTimezone" )
		        : timezone;
		if( TextUtils.isEmpty( timezoneEnd ) )
			timezoneEnd = timezone;
			
		EventDateTime startDate = new EventDateTime();
		EventDateTime endDate = new EventDateTime();
		
		// All-day start and end are sent as date-only values taken from the UTC calendar day of
		// each timestamp; timed events carry an instant plus a zone name.
		if( allday )
		{
			startDate.setDate( allDayDeviceToServer( dtstart ) );
			endDate.setDate( allDayDeviceToServer( dtend ) );
		}
		else
		{
			startDate.setDateTime( new DateTime( dtstart ) );
			startDate.setTimeZone( timezone );
			
			endDate.setDateTime( new DateTime( dtend ) );
			endDate.setTimeZone( timezoneEnd );
		}
		
		event.setStart( startDate );
		event.setEnd( endDate );
		
		// UtilsRRule converts the stored rule into the single entry of the server's recurrence
		// list.
		String rrule = values.getAsString( "rrule" );
		if( !TextUtils.isEmpty( rrule ) )
		{
			ArrayList<String> recurrenceList = new ArrayList<String>();
			recurrenceList.add( UtilsRRule.stringToRRuleString( rrule ) );
			event.setRecurrence( recurrenceList );
		}
		
		// Status is optional; when the column is absent the Event's status stays unset.
		if( values.get( "eventStatus" ) != null )
			event.setStatus( statusDeviceToServer( values.getAsInteger( "eventStatus" ) ) );
			
		// A non-empty original_sync_id marks an exception instance of a recurring series, so its
		// original start is also sent, as a date or a date-time depending on originalAllDay.
		String originalEventId = values.getAsString( "original_sync_id" );
		event.setRecurringEventId( originalEventId );
		
		if( !TextUtils.isEmpty( originalEventId ) )
		{
			long originalTimestamp = values.getAsLong( "originalInstanceTime" );
			boolean allDayOrig = values.getAsInteger( "originalAllDay" ) == 1 ? true : false;
			
			EventDateTime origTime = new EventDateTime();
			if( allDayOrig )
				origTime.setDate( allDayDeviceToServer( originalTimestamp ) );
			else
				origTime.setDateTime( new DateTime( originalTimestamp ) );
			event.setOriginalStartTime( origTime );
		}
		
		String description = values.getAsString( "description" );
		// An empty description is sent as null rather than as an empty string.
		event.setDescription( TextUtils.isEmpty( description ) ? null : description );
		
		long localCalId = values.getAsLong( "calendar_id" );
		// mCalendarIndex maps server calendar id to local calendar _id, so getKeyByValue performs
		// the reverse lookup from the row's local calendar.
		if( !engine.mCalendarIndex.containsValue( localCalId ) )
		{
			GardaZaLog.logError( "PIA3", "Cannot find calendar with ID " + localCalId + " on server" );
			return null;
		}
		String serverCalId = engine.mCalendarIndex.getKeyByValue( localCalId );
		
		ArrayList<ContentValues> reminderValues = entity.getSubValues( PIOwnCalendarContract.Reminders.CONTENT_URI );
		// When the row has reminders, useDefault is turned off and each reminder becomes an
		// override; with no reminder rows the Event's reminders field stays unset.
		if( reminderValues.size() != 0 )
		{
			Event.Reminders rem = new Event.Reminders();
			rem.setUseDefault( false );
			ArrayList<EventReminder> list = new ArrayList<EventReminder>();
			for( ContentValues rValues : reminderValues )
			{
				EventReminder r = new EventReminder();
				r.setMethod( reminderMethodDeviceToServer( rValues.getAsInteger( "method" ) ) );
				r.setMinutes( rValues.getAsInteger( "minutes" ) );
				list.add( r );
			}
			rem.setOverrides( list );
			event.setReminders( rem );
		}
		
		ArrayList<ContentValues> attendeeValues = entity.getSubValues( PIOwnCalendarContract.Attendees.CONTENT_URI );
		// Each attendee row supplies name, email, response status and the optional flag;
		// attendeeStatus and attendeeType are unboxed to int, so both must be present.
		if( attendeeValues.size() != 0 )
		{
			ArrayList<EventAttendee> list = new ArrayList<EventAttendee>();
			for( ContentValues aValues : attendeeValues )
			{
				EventAttendee  a = new EventAttendee();
				a.setDisplayName( aValues.getAsString( "attendeeName" ) );
				a.setEmail( aValues.getAsString( "attendeeEmail" ) );
				a.setResponseStatus( attendeeStatusDeviceToServer( aValues.getAsInteger( "attendeeStatus" ) ) );
				a.setOptional( attendeeTypeDeviceToServer( aValues.getAsInteger( "attendeeType" ) ) );
				list.add( a );
			}
			event.setAttendees( list );
		}
		return new ModelGCalEvent( event, serverCalId, localId );
	}
	
	/**
	 * Builds a local entity, made of event values plus reminder and attendee sub-rows, from a
	 * server Event. It returns null when CalendarProvider2 rejects the recurrence values or when
	 * the event or its calendar is missing from the engine's indexes.
	 */
	public static ParcelableEntity serverToDevice( GCalSyncEngine engine, Event event, long localId )
	{
		ContentValues values = new ContentValues();
		
		values.put( "title", event.getSummary() );
		values.put( "eventLocation", event.getLocation() );
		
		String rrule = null;
		List<String> recurrence = event.getRecurrence();
		// Only the first entry starting with RRULE: is kept; all other recurrence entries are
		// ignored.
		if( recurrence != null && recurrence.size() != 0 )
		{
			for( String rruleNext : recurrence )
				if( rruleNext.startsWith( "RRULE:" ) )
				{
					rrule = UtilsRRule.rruleStringToString( rruleNext );
					break;
				}
		}
		EventDateTime dateStart = event.getStart();
		EventDateTime dateEnd = event.getEnd();
		// The server fills date for all-day events and dateTime for timed ones, so a non-null
		// start date selects the all-day path.
		boolean allday = dateStart.getDate() != null;
		
		long dtstart;
		long dtend;
		if( !allday )
		{
			dtstart = dateStart.getDateTime().getValue();
			dtend = dateEnd.getDateTime().getValue();
			values.put( "eventTimezone", dateStart.getTimeZone() );
			if( Utils.isAPI( Build.VERSION_CODES.ICE_CREAM_SANDWICH ) )
				values.put( "eventEndTimezone", dateEnd.getTimeZone() );
		}
		else
		{
			// All-day dates are converted through allDayServerToDevice, and both zones are stored
			// as UTC, which matches what deviceToServer sends for all-day rows.
			dtstart = allDayServerToDevice( dateStart.getDate() );
			dtend = allDayServerToDevice( dateEnd.getDate() );
			GardaZaLog.logInfo( "PIA3", "All-day event from " + dateStart.getDate().toStringRfc3339() + " to "
			        + dateEnd.getDate().toStringRfc3339() );
			GardaZaLog.logInfo( "PIA3", "Converted to " + dtstart + " to " + dtend );
			if( !TextUtils.isEmpty( rrule ) )
				GardaZaLog.logInfo( "PIA3", "This event was recurring" );
			values.put( "eventTimezone", "UTC" );
			if( Utils.isAPI( Build.VERSION_CODES.ICE_CREAM_SANDWICH ) )
				values.put( "eventEndTimezone", "UTC" );
		}
		
		values.put( "dtstart", dtstart );
		// Rows without a rule store dtend. Recurring rows store a duration computed from the first
		// instance's start and end, with dtend nulled; deviceToServer reverses this when dtend is
		// absent.
		if( TextUtils.isEmpty( rrule ) )
		{
			values.put( "dtend", dtend );
			values.putNull( "duration" );
		}
		else
		{
			values.putNull( "dtend" );
			values.put( "duration", UtilsRRule.getDuration( dtstart, dtend, allday ) );
		}
		values.put( "allDay", allday ? 1 : 0 );
		
		values.put( "rrule", rrule );
		
		// Validation runs before the status, original-instance and calendar fields are added, and
		// a failed check drops the event.
		if( !CalendarProvider2.validateRecurrenceRule( values ) )
			return null;
		if( event.getStatus() != null )
			values.put( "eventStatus", statusServerToDevice( event.getStatus() ) );
			
		// For exceptions, originalInstanceTime is taken from the original start's date-time, or
		// from the date's own millisecond value when the original start was all-day.
		if( !TextUtils.isEmpty( event.getRecurringEventId() ) )
		{
			values.put( "original_sync_id", event.getRecurringEventId() );
			long originalTimestamp;
			boolean origAllday;
			
			EventDateTime origEvent = event.getOriginalStartTime();
			
			if( origEvent.getDate() == null )
			{
				originalTimestamp = origEvent.getDateTime().getValue();
				origAllday = false;
			}
			else
			{
				originalTimestamp = origEvent.getDate().getValue();
				origAllday = true;
			}
			
			values.put( "originalAllDay", origAllday ? 1 : 0 );
			values.put( "originalInstanceTime", originalTimestamp );
		}
		else
		{
			// The key is put as an explicit null rather than left out, so an update of an existing
			// row also clears any earlier value.
			values.putNull( "original_sync_id" );
		}
		
		values.put( "description", event.getDescription() );
		
		String calId;
		// mEventCalendarIndex is filled by getEventsModifiedDeletedAfter, so this lookup succeeds
		// only for events returned by that fetch.
		if( engine.mEventCalendarIndex.containsKey( event.getId() ) )
		{
			calId = engine.mEventCalendarIndex.get( event.getId() );
		}
		else
		{
			GardaZaLog.logError( "PIA3", "Cannot find calendar for event with ID " + event.getId() + " on server" );
			return null;
		}
		
		if( engine.mCalendarIndex.containsKey( calId ) )
		{
			values.put( "calendar_id", engine.mCalendarIndex.get( calId ) );
		}
		else
		{
			GardaZaLog.logError( "PIA3", "Cannot find calendar with ID " + calId + " on server" );
			return null;
		}
		// Rows written from server data are marked clean and keyed by the server id, so
		// getModifiedEvents does not pick them up to push back.
		values.put( "dirty", 0 );
		values.put( "_sync_id", event.getId() );
		
		ParcelableEntity entity = new ParcelableEntity( values );
		
		Event.Reminders vreminders = event.getReminders();
		if( vreminders != null )
		{
			List<EventReminder> reminders = vreminders.getOverrides();
			// An event that uses its calendar's defaults, or lists no overrides, gets the default
			// reminders cached for its calendar in mCalendarRemindersIndex; an event with no
			// reminders object gets no reminder rows.
			if( reminders == null || vreminders.getUseDefault() )
				reminders = engine.mCalendarRemindersIndex.get( calId );
			if( reminders != null )
			{
				for( EventReminder reminder : reminders )
				{
					ContentValues rValues = new ContentValues();
					rValues.put( "minutes", reminder.getMinutes() );
					rValues.put( "method", reminderMethodServerToDevice( reminder.getMethod() ) );
					
					entity.addSubValue( PIOwnCalendarContract.Reminders.CONTENT_URI, rValues );
				}
			}
		}

		List<EventAttendee> attendees = event.getAttendees();
		if( attendees != null )
			for( EventAttendee a : attendees )
			{
				ContentValues aValues = new ContentValues();
				aValues.put( "attendeeName", a.getDisplayName() );
				aValues.put( "attendeeEmail", a.getEmail() );
				// A conversion failure in one attendee field leaves only that column out, and the
				// attendee row is still added.
				try {
					aValues.put( "attendeeStatus", attendeeStatusServerToDevice( a.getResponseStatus() ) );
				} catch( Exception e ) { }
				try {
					aValues.put( "attendeeType", attendeeTypeServerToDevice( Boolean.TRUE.equals( a.getOptional() ) ) );
				} catch( Exception e ) { }
				
				entity.addSubValue( PIOwnCalendarContract.Attendees.CONTENT_URI, aValues );
			}
		return entity;
	}
	
	
	/**
	 * Runs one sync pass in five phases: push new local rows, push local deletions, apply server
	 * edits and inserts locally, apply server cancellations locally, then push remaining dirty
	 * rows as updates. Both deletion phases are skipped on a first sync. IOException from the
	 * fetch or from batch execution ends the pass.
	 */
	public static void syncEvents( GCalSyncEngine engine )
	        throws IOException
	{
		ContentResolver cr = engine.mCtx.getContentResolver();
		
		// A zero mLastServerChange means no earlier sync. On that pass the fetch walks year
		// windows and no deletions are exchanged in either direction.
		boolean firstSync = engine.mAccount.mLastServerChange == 0;
		ArrayList<Event> eventsModified = new ArrayList<Event>();
		ArrayList<Event> eventsDeleted = new ArrayList<Event>();
		getEventsModifiedDeletedAfter( engine, engine.mAccount.mLastServerChange, eventsModified, eventsDeleted );
		GardaZaLog.logInfo( "PIA3", "GCal: Modified events on server: " + eventsModified.size() );
		GardaZaLog.logInfo( "PIA3", "GCal: Deleted events on server: " + eventsDeleted.size() );
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		// One batch and one ops list are shared across the phases; callbacks queued on the batch
		// add to ops, so applyChanges always flushes both together.
		BatchRequest batch = engine.mClient.batch();
		
		// Add new events
		String oldCalId = null;
		int added = 0;
		ArrayList<ParcelableEntity> entities = getModifiedEvents( cr );
		for( ParcelableEntity entityLocal : entities )
		{
			ContentValues eventLocal = entityLocal.getEntityValues();
			
			String syncId = eventLocal.getAsString( "_sync_id" );
			// Rows that already have a sync id exist on the server and are pushed by the update
			// phase at the end.
			if( !TextUtils.isEmpty( syncId ) )
				continue;
			ModelGCalEvent event = deviceToServer( engine, entityLocal );
			if( event == null )
				continue;
			
			// A batch holds requests for one server calendar at a time: when the calendar id
			// changes, the pending batch and local ops are flushed and a new batch starts. The
			// deletion and server-change loops below follow the same rule.
			if( oldCalId != null )
			{
				if( event.mCalendarId != null && !event.mCalendarId.equals( oldCalId ) )
				{
					applyChanges( cr, batch, ops );
					ops.clear();
					batch = engine.mClient.batch();
				}
			}
			oldCalId = event.mCalendarId;
			
			// Once the batch runs, InsertCallback records the server-assigned id on the local row
			// and clears its dirty flag.
			engine.mClient.events().insert( event.mCalendarId, event.mEvent )
			        .queue( batch, new InsertCallback( event.mLocalId, event.mCalendarId, ops ) );
			added++;
		}
		GardaZaLog.logInfo( "PIA3", "GCal: Pushed to server: " + added );
		
		// Delete locally removed events on the server
		if( !firstSync )
		{
			int deletedEvents = 0;
			// Only rows that were synced before, so they have a sync id, and whose calendar is
			// known on the server are deleted there; on success DeleteCallback removes the local
			// tombstone.
			ArrayList<ParcelableEntity> entitiesDeleted = getDeletedEvents( cr );
			for( ParcelableEntity entityDeleted : entitiesDeleted )
			{
				ContentValues eventLocal = entityDeleted.getEntityValues();
				
				String syncId = eventLocal.getAsString( "_sync_id" );
				long localCalId = eventLocal.getAsLong( "calendar_id" );
				if( TextUtils.isEmpty( syncId ) || !engine.mCalendarIndex.containsValue( localCalId ) )
					continue;
					
				String serverCalId = engine.mCalendarIndex.getKeyByValue( localCalId );
				
				if( oldCalId != null && serverCalId != null && !serverCalId.equals( oldCalId ) )
				{
					applyChanges( cr, batch, ops );
					ops.clear();
					batch = engine.mClient.batch();
				}
				oldCalId = serverCalId;
				
				engine.mClient.events().delete( serverCalId, syncId )
				        .queue( batch, new DeleteCallback( syncId, ops, localCalId ) );
				deletedEvents++;
			}
			GardaZaLog.logInfo( "PIA3", "GCal: Deleted on server: " + deletedEvents );
		}
		
		// Apply server changes
		int updated = 0;
		int added2 = 0;
		// Server events arrive sorted with masters first. The first exception instance forces one
		// flush, so updates to masters already in ops are applied before any exception is looked
		// up or written.
		boolean recurrencesHaveStarted = false;
		for( Event eventServer : eventsModified )
		{
			String calId = null;
			if( engine.mEventCalendarIndex.containsKey( eventServer.getId() ) )
			{
				calId = engine.mEventCalendarIndex.get( eventServer.getId() );
			}
			
			if( oldCalId != null && calId != null && !calId.equals( oldCalId ) ||
			        !recurrencesHaveStarted && !TextUtils.isEmpty( eventServer.getRecurringEventId() ) )
			{
				if( !recurrencesHaveStarted && !TextUtils.isEmpty( eventServer.getRecurringEventId() ) )
				{
					recurrencesHaveStarted = true;
				}
				// Flush transaction batch "ops" to local database
				applyChanges( cr, batch, ops );
				ops.clear();
				batch = engine.mClient.batch();
			}
			oldCalId = calId;
			
			// The local copy is found by server id, limited to calendars of this account type that
			// have a sync id themselves.
			Cursor eventLocalEntryQuery = cr.query( getContentUri().build(), PROJECTION_EVENT,
			        "_sync_id=?" + " AND " + "calendar_id"
			                + " IN (SELECT _id FROM Calendars WHERE account_type=? AND _sync_id IS NOT NULL)",
			        new String[] { eventServer.getId(), "net.ixsaza.gcal" }, null );
			        
			long localId = 0;
			if( eventLocalEntryQuery != null )
			{
				ParcelableEntityIterator it = PIOwnCalendarContract.EventsEntity.newEntityIterator( eventLocalEntryQuery,
				        cr );
				if( it.hasNext() )
				{
					ParcelableEntity eventLocalEntry = it.next();
					
					ContentValues eventLocal = eventLocalEntry.getEntityValues();
					
					localId = eventLocal.getAsLong( "_id" );
					
					// Check for conflict
					boolean isDirtyLocal = eventLocal.getAsInteger( "dirty" ) != 0;
					// A locally edited row takes priority: it is pushed back as a server update
					// and the server version is not applied to it.
					if( isDirtyLocal )
					{
						ModelGCalEvent eventLocalEntity = deviceToServer( engine, eventLocalEntry );
						if( eventLocalEntity != null )
						{
							// Local conflict
							
							engine.mClient.events()
							        .update( eventLocalEntity.mCalendarId, eventLocalEntity.mEvent.getId(), eventLocalEntity.mEvent )
							        .queue( batch, new UpdateCallback( eventLocalEntity.mLocalId, ops ) );
						}
					}
					else
					{
						ParcelableEntity entity = serverToDevice( engine, eventServer, localId );
						// The local update overwrites the event values, then deletes and reinserts
						// every reminder and attendee of the row, so the local sub-rows match the
						// server lists exactly.
						if( entity != null )
						{
							// Update local
							
							ops.add( ContentProviderOperation.newUpdate(
							        getContentUri().appendPath( "" + localId ).build() )
							        .withValues( entity.getEntityValues() ).build() );
							        
							ops.add( ContentProviderOperation.newDelete( getRemindersUri().build() )
							        .withSelection( "event_id" + "=" + localId, null ).build() );
							ArrayList<ContentValues> remindersServer = entity.getSubValues( PIOwnCalendarContract.Reminders.CONTENT_URI );
							for( ContentValues reminderServer : remindersServer )
							{
								reminderServer.put( "event_id", localId );
								ops.add( ContentProviderOperation.newInsert( getRemindersUri().build() )
								        .withValues( reminderServer ).build() );
							}
							
							ops.add( ContentProviderOperation.newDelete( getAttendeesUri().build() )
							        .withSelection( "event_id" + "=" + localId, null ).build() );
							ArrayList<ContentValues> attendeesServer = entity.getSubValues( PIOwnCalendarContract.Attendees.CONTENT_URI );
							for( ContentValues attendeeServer : attendeesServer )
							{
								attendeeServer.put( "event_id", localId );
								ops.add( ContentProviderOperation.newInsert( getAttendeesUri().build() )
								        .withValues( attendeeServer ).build() );
								        
							}
							
							updated++;
						}
					}
				}
				it.close();
				
				// Insert server events that are not found locally
				if( localId == 0 )
				{
					// localId stays 0 when nothing matched. The event row is inserted at once
					// rather than through ops, because the _id in the returned URI is needed as
					// event_id for the reminder and attendee inserts queued in ops.
					ParcelableEntity entityServer = serverToDevice( engine, eventServer, localId );
					if( entityServer != null )
					{
						Uri uri = cr.insert( getContentUri().build(), entityServer.getEntityValues() );
						
						if( uri != null )
						{
							String newId = uri.getLastPathSegment();
							
							ArrayList<ContentValues> remindersServer = entityServer.getSubValues( PIOwnCalendarContract.Reminders.CONTENT_URI );
							for( ContentValues reminderServer : remindersServer )
							{
								reminderServer.put( "event_id", newId );
								ops.add( ContentProviderOperation.newInsert( getRemindersUri().build() )
								        .withValues( reminderServer ).build() );
							}
							
							ArrayList<ContentValues> attendeesServer = entityServer.getSubValues( PIOwnCalendarContract.Attendees.CONTENT_URI );
							for( ContentValues attendeeServer : attendeesServer )
							{
								attendeeServer.put( "event_id", newId );
								ops.add( ContentProviderOperation.newInsert( getAttendeesUri().build() )
								        .withValues( attendeeServer ).build() );
							}
						}
						added2++;
					}
				}
			}
		}
		GardaZaLog.logInfo( "PIA3", "GCal: Updated on device: " + updated );
		GardaZaLog.logInfo( "PIA3", "GCal: Created on device: " + added2 );
		
		if( !firstSync )
		{
			int deleted = 0;
			// A server cancellation deletes the local row with the same sync id in the local
			// calendar mapped from the event's server calendar; events or calendars missing from
			// the indexes are skipped.
			for( Event eventServer : eventsDeleted )
			{
				Uri uri = getContentUri().build();
				
				String calId;
				if( engine.mEventCalendarIndex.containsKey( eventServer.getId() ) )
				{
					calId = engine.mEventCalendarIndex.get( eventServer.getId() );
					if( engine.mCalendarIndex.containsKey( calId ) )
					{
						ops.add( ContentProviderOperation.newDelete( uri )
						        .withSelection( "_sync_id" + "=? AND " + "calendar_id" + "="
						                + engine.mCalendarIndex.get( calId ),
						                new String[] { eventServer.getId() } ).build() );
						deleted++;
					}
				}
			}
			GardaZaLog.logInfo( "PIA3", "GCal: Deleted on device: " + deleted );
		}
		
		// Flush transaction batch "ops" to local database
		applyChanges( cr, batch, ops );
		ops.clear();
		
		batch = engine.mClient.batch();
		
		// The flush just above executed the batch before applying ops, so callbacks from conflict
		// updates and inserts had already cleared their rows. Dirty rows are read again
		// afterwards, and rows without a server id are skipped here.
		ArrayList<ParcelableEntity> entitiesModified = getModifiedEvents( cr );
		if( entitiesModified.size() != 0 )
		{
			for( ParcelableEntity entityEvent : entitiesModified )
			{
				ModelGCalEvent gcaleEvent = deviceToServer( engine, entityEvent );
				
				if( gcaleEvent == null || TextUtils.isEmpty( gcaleEvent.mEvent.getId() ) )
					continue;
					
				try
				{
					// Each update first fetches the server copy synchronously and copies its
					// sequence number into the outgoing event; if the fetch fails, only that row
					// is skipped.
					Event eventServerExisting = engine.mClient.events().get( gcaleEvent.mCalendarId, gcaleEvent.mEvent.getId() )
					        .execute();
					        
					gcaleEvent.mEvent.setSequence( eventServerExisting.getSequence() );
					
					engine.mClient.events()
					        .update( gcaleEvent.mCalendarId, gcaleEvent.mEvent.getId(), gcaleEvent.mEvent )
					        .queue( batch, new UpdateCallback( gcaleEvent.mLocalId, ops ) );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
			// batch.size() is read before applyChanges executes the batch, so the log counts the
			// updates that were queued.
			int pushed = batch.size();
			applyChanges( cr, batch, ops );
			
			GardaZaLog.logInfo( "PIA3", "GCal: Updated on server: " + pushed );
		}
	}
	
	/**
	 * Loads every dirty, not-deleted event in a synced calendar of this account type; the entity
	 * iterator uses cr to attach each row's sub-rows.
	 */
	public static ArrayList<ParcelableEntity> getModifiedEvents( ContentResolver cr )
	{
		ArrayList<ParcelableEntity> events = new ArrayList<ParcelableEntity>();
		Cursor eventLocal = cr.query( getContentUri().build(), ModelGCalEvent.PROJECTION_EVENT,
		        "dirty = 1" + " AND " + "deleted = 0" + " AND " + "calendar_id"
		                + " IN (SELECT _id FROM Calendars WHERE "
		                + "account_type=? AND _sync_id IS NOT NULL" + ")",
		        new String[] { "net.ixsaza.gcal" }, null );
		        
		if( eventLocal != null )
		{
			ParcelableEntityIterator it = PIOwnCalendarContract.EventsEntity.newEntityIterator( eventLocal, cr );
			while( it.hasNext() )
			{
				ParcelableEntity entity = it.next();
				events.add( entity );
			}
			it.close();
		}
		return events;
	}
	
	/**
	 * Loads deleted rows that still have a sync id in synced calendars of this account type;
	 * syncEvents reads only their main values.
	 */
	public static ArrayList<ParcelableEntity> getDeletedEvents( ContentResolver cr )
	{
		// Iterate all newly deleted events
		ArrayList<ParcelableEntity> deletedEvents = new ArrayList<ParcelableEntity>();
		Cursor deletedEventsQuery = cr.query( getContentUri().build(), ModelGCalEvent.PROJECTION_EVENT,
		        "deleted = 1" + " AND " + "_sync_id IS NOT NULL" + " AND "
		                + "calendar_id IN (SELECT _id FROM Calendars WHERE account_type=?" + " AND "
		                + "_sync_id IS NOT NULL" + ")", new String[] { "net.ixsaza.gcal" }, null );
		                
		if( deletedEventsQuery != null )
		{
			ParcelableEntityIterator it = PIOwnCalendarContract.EventsEntity.newEntityIterator( deletedEventsQuery,
			        (ContentResolver)null );
			while( it.hasNext() )
			{
				ParcelableEntity entityLocal = it.next();
				deletedEvents.add( entityLocal );
			}
			it.close();
		}
		
		return deletedEvents;
	}
	
	/**
	 * Fetches events from every calendar in engine.mCalendars, placing cancelled masters in
	 * eventsDeleted and all others in eventsModified, and records each event's server calendar in
	 * mEventCalendarIndex. With lastServerChangeMs of 0 it pages through one-year windows and
	 * leaves out deleted events. Otherwise it makes one unbounded request per calendar for events
	 * updated since that time, deleted ones included.
	 */
	public static void getEventsModifiedDeletedAfter( GCalSyncEngine engine, long lastServerChangeMs,
	        ArrayList<Event> eventsModified, ArrayList<Event> eventsDeleted )
	        throws IOException
	{
		// The zero offset makes the updatedMin filter a UTC time.
		DateTime lastServerChangeTime = new DateTime( lastServerChangeMs, 0 );
		
		Time dateLimitEnd = new Time();
		dateLimitEnd.set( System.currentTimeMillis() );
		// If the current year is Y, the windows stop after the one running from Y+10 to Y+11,
		// because the loop continues while the next window start is at most Y+10.
		int yearLimitEnd = dateLimitEnd.year + 10;
		
		Calendar startCal = null;
		// startCal is set only on a first sync; when it is null the outer do-while runs once.
		if( lastServerChangeTime.getValue() == 0 )
		{
			startCal = Calendar.getInstance();
			startCal.set( 1920, 0, 1, 0, 0, 0 );
		}
		do
		{
			long minTime;
			long maxTime;
			if( lastServerChangeTime.getValue() == 0 )
			{
				minTime = startCal.getTimeInMillis();
				int year = startCal.get( Calendar.YEAR );
				GardaZaLog.logInfo( "PIA3", "Syncing year: " + year );
				startCal.set( Calendar.YEAR, year + 1 );
				maxTime = startCal.getTimeInMillis();
			}
			else
			{
				// Sentinel values for no time window; the checks below then skip setTimeMin and
				// setTimeMax.
				minTime = Long.MIN_VALUE;
				maxTime = Long.MAX_VALUE;
			}
			
			// Fetch all events from all calendars
			for( CalendarListEntry calendar : engine.mCalendars )
			{
				Events feed = null;
				do
				{
					com.google.api.services.calendar.Calendar.Events.List query = engine.mClient.events().list(
					        calendar.getId() );
					// Up to 1000 events per page; the inner loop follows nextPageToken until the
					// response has none.
					query.setMaxResults( 1000 );
					
					if( feed != null )
						query.setPageToken( feed.getNextPageToken() );
					        
					if( lastServerChangeTime.getValue() != 0 )
						query.setUpdatedMin( lastServerChangeTime );
						
					if( minTime != Long.MIN_VALUE )
						query.setTimeMin( new DateTime( minTime, 0 ) );
					if( maxTime != Long.MAX_VALUE )
						query.setTimeMax( new DateTime( maxTime, 0 ) );
						
					// Deleted events are requested only on incremental passes.
					query.setShowDeleted( lastServerChangeTime.getValue() > 0 );
					
					try
					{
						feed = query.execute();
					}
					catch( Exception e )
					{
						// A failed request ends paging for this calendar in this window; other
						// calendars and windows are still fetched.
						break;
					}
					
					if( feed == null )
						break;
					try
					{
						if( feed.getItems() != null )
						{
							for( Event event : feed.getItems() )
							{
								// Events with no title, other than cancelled masters, are not
								// synced. An id already in the index is skipped, so an event
								// returned by several year windows is added only once.
								if( TextUtils.isEmpty( event.getSummary() )
								        && !( ModelGCalEvent.STATUS_DELETED.equals( event.getStatus() ) && event.getRecurringEventId() == null ) )
									continue;
								if( engine.mEventCalendarIndex.containsKey( event.getId() ) )
									continue;
									
								// Only cancelled masters count as deletions; a cancelled instance
								// of a series goes to eventsModified, where serverToDevice maps
								// its status.
								if( ModelGCalEvent.STATUS_DELETED.equals( event.getStatus() ) && event.getRecurringEventId() == null )
								{
									eventsDeleted.add( event );
								}
								else
								{
									eventsModified.add( event );
								}
								engine.mEventCalendarIndex.put( event.getId(), calendar.getId() );
							}
						}
					}
					catch( Exception e )
					{
					}
				}
				while( feed != null && feed.getNextPageToken() != null );
			}
		}
		while( startCal != null && startCal.get( Calendar.YEAR ) <= yearLimitEnd );
		
		// Collections.sort is stable, so masters end up first and events keep their fetch order
		// within each group; syncEvents depends on this order to flush once when exceptions begin.
		Collections.sort( eventsModified, new Comparator<Event>()
		{
			@Override
			public int compare( Event e1, Event e2 )
			{
				if( e1.getRecurringEventId() == null && e2.getRecurringEventId() == null )
					return 0;
				if( e1.getRecurringEventId() != null && e2.getRecurringEventId() != null )
					return 0;
				
				if( e1.getRecurringEventId() == null )
					return -1;
				return 1;
			}
		} );
	}
	
	/**
	 * Executes the server batch first so its callbacks can add operations to ops, then applies ops
	 * in one provider batch. Batch I/O errors propagate, while provider errors are logged and not
	 * rethrown.
	 */
	public static void applyChanges( ContentResolver cr, BatchRequest batch, ArrayList<ContentProviderOperation> ops )
	        throws IOException
	{
		if( batch.size() != 0 )
			batch.execute();
		        
		if( ops.size() != 0 )
		{
			try
			{
				cr.applyBatch( "com.gardaza.provider.calendar", ops );
			}
			catch( Exception e )
			{
				GardaZaLog.logError( "PIA3", "Error while applying changes", e );
			}
		}
	}
	
	/**
	 * Null or unknown responses give 0; otherwise accepted gives 1, declined 2, needsAction 3 and
	 * tentative 4, the inverse of attendeeStatusDeviceToServer.
	 */
	public static int attendeeStatusServerToDevice( String status )
	{
		if( status == null )
			return 0;
		        
		if( status.equals( ATTENDEE_STATUS_INVITED ) )
			return 3;
		if( status.equals( ATTENDEE_STATUS_DECLINED ) )
			return 2;
		if( status.equals( ATTENDEE_STATUS_TENTATIVE ) )
			return 4;
		if( status.equals( ATTENDEE_STATUS_ACCEPTED ) )
			return 1;
		return 0;
	}
	
	/**
	 * Codes other than 1 to 4 give null, which leaves the attendee's response status unset.
	 */
	public static String attendeeStatusDeviceToServer( int status )
	{
		switch( status )
		{
			case 1:
				return ATTENDEE_STATUS_ACCEPTED;
			case 2:
				return ATTENDEE_STATUS_DECLINED;
			case 3:
				return ATTENDEE_STATUS_INVITED;
			case 4:
				return ATTENDEE_STATUS_TENTATIVE;
		}
		return null;
	}

	/**
	 * Only device type 2 is sent as optional; attendeeTypeServerToDevice maps optional back to 2
	 * and all others to 1.
	 */
	public static boolean attendeeTypeDeviceToServer( int deviceType )
	{
		return deviceType == 2;
	}

	public static int attendeeTypeServerToDevice( boolean serverOptional )
	{
		return serverOptional ? 2 : 1;
	}
	
	/**
	 * Reads year, month and day from characters 0-3, 5-6 and 8-9 of the date's RFC 3339 text, then
	 * passes the day through a Julian day number and UtilsDate's GMT conversion, so the date's own
	 * offset is not used. If parsing fails, the DateTime's raw millisecond value is returned.
	 */
	public static long allDayServerToDevice( DateTime allDayUTCServerTime )
	{
		try
		{
			String dateAllGmtStart = allDayUTCServerTime.toStringRfc3339();
			Time date = new Time();
			date.year = Integer.parseInt( dateAllGmtStart.substring( 0, 4 ) );
			// Time months are 0-based, so the month from the text is reduced by one.
			date.month = Integer.parseInt( dateAllGmtStart.substring( 5, 7 ) ) - 1;
			date.monthDay = Integer.parseInt( dateAllGmtStart.substring( 8, 10 ) );
			long jday = UtilsDate.getJulianDay( date.normalize( true ) );
			return UtilsDate.julianDayToDate( jday, "GMT" );
		}
		catch( Exception e )
		{
			return allDayUTCServerTime.getValue();
		}
	}
	
	/**
	 * Takes the UTC calendar day of the timestamp and formats it as a date-only value; Locale.US
	 * keeps the digits ASCII whatever the device locale.
	 */
	public static DateTime allDayDeviceToServer( long localAlldayStartTime )
	{
		Time utcTime = new Time( "UTC" );
		utcTime.set( localAlldayStartTime );
		return new DateTime( String.format( Locale.US, "%04d-%02d-%02d", utcTime.year,
		        utcTime.month + 1, utcTime.monthDay ) );
	}
	
	/**
	 * cancelled gives 2, tentative 0, and confirmed, null or any other string 1.
	 */
	public static int statusServerToDevice( String status )
	{
		if( STATUS_DELETED.equals( status ) )
			return 2;
		if( STATUS_TENTATIVE.equals( status ) )
			return 0;
		return 1;
	}
	
	/**
	 * Inverse of statusServerToDevice; any code other than 0 or 2 is sent as confirmed.
	 */
	public static String statusDeviceToServer( int status )
	{
		switch( status )
		{
			case 0:
				return STATUS_TENTATIVE;
			case 2:
				return STATUS_DELETED;
			default:
				return STATUS_CONFIRMED;
		}
	}
	
	/**
	 * Device method 2 is sent as email and 3 as sms; every other code is sent as popup.
	 */
	public static String reminderMethodDeviceToServer( int method )
	{
		switch( method )
		{
			case 2:
				return METHOD_EMAIL;
			case 3:
				return METHOD_SMS;
			default:
				return METHOD_POPUP;
		}
	}
	
	/**
	 * Inverse of reminderMethodDeviceToServer; popup, null and unknown methods give 1.
	 */
	public static int reminderMethodServerToDevice( String method )
	{
		if( METHOD_EMAIL.equals( method ) )
			return 2;
		if( METHOD_SMS.equals( method ) )
			return 3;
		return 1;
	}
	
	/**
	 * On success queues an update that stores the server-assigned id as _sync_id and clears dirty.
	 * On failure it only logs, so the row stays dirty without a sync id and is pushed again as new
	 * on the next pass.
	 */
	static class InsertCallback
	        extends JsonBatchCallback<Event>
	{
		String								mCalendarId;
		long								mLocalId;
		/**
		 * The ops list shared with syncEvents; entries added here are applied by the same
		 * applyChanges call that executed the batch.
		 */
		ArrayList<ContentProviderOperation>	mOperations;
		        
		public InsertCallback( long localId, String calId, ArrayList<ContentProviderOperation> operations )
		{
			mLocalId = localId;
			mCalendarId = calId;
			mOperations = operations;
		}

		@Override
		public void onSuccess( Event event, HttpHeaders responseHeaders )
		        throws IOException
		{
			Uri uri = getContentUri().appendPath( Long.toString( mLocalId ) ).build();
			mOperations.add( ContentProviderOperation.newUpdate( uri )
			        .withValue( "dirty", 0 )
			        .withValue( "_sync_id", event.getId() )
			        .build() );
		}
		
		@Override
		public void onFailure( GoogleJsonError e, HttpHeaders responseHeaders )
		        throws IOException
		{
			GardaZaLog.logWarning( "PIA3", "Insert callback" );
			GardaZaLog.logWarning( "PIA3", e.toString() );
		}
	}
	
	
	/**
	 * On success queues removal of the local tombstone, matched by sync id, deleted=1 and local
	 * calendar id. On failure the tombstone stays, and getDeletedEvents returns it again on the
	 * next pass.
	 */
	static class DeleteCallback
	        extends JsonBatchCallback<Void>
	{
		String								mUid;
		/**
		 * Holds the local calendar _id, not a server calendar id.
		 */
		long								mCalendarId;
		ArrayList<ContentProviderOperation>	mOperations;
		        
		public DeleteCallback( String uid, ArrayList<ContentProviderOperation> operations, long calId )
		{
			mUid = uid;
			mOperations = operations;
			mCalendarId = calId;
		}

		@Override
		public void onSuccess( Void v, HttpHeaders responseHeaders )
		        throws IOException
		{
			Uri uri = getContentUri().build();
			mOperations
			        .add( ContentProviderOperation.newDelete( uri )
			        .withSelection( "_sync_id" + "=? AND " + "deleted" + "=1" + " AND "
			                + "calendar_id" + "=" + mCalendarId, new String[]
			        { mUid } ).build() );
		}
		
		@Override
		public void onFailure( GoogleJsonError e, HttpHeaders responseHeaders )
		        throws IOException
		{
			GardaZaLog.logWarning( "PIA3", "Delete callback" );
			GardaZaLog.logWarning( "PIA3", e.toString() );
		}
	}
	
	
	/**
	 * On success clears dirty on the local row; a failed update leaves the row dirty, so the final
	 * update phase of the next sync pushes it again.
	 */
	static class UpdateCallback
	        extends JsonBatchCallback<Event>
	{
		long								mLocalId;
		ArrayList<ContentProviderOperation>	mOperations;
		        
		public UpdateCallback( long localId, ArrayList<ContentProviderOperation> operations )
		{
			mLocalId = localId;
			mOperations = operations;
		}

		@Override
		public void onSuccess( Event v, HttpHeaders responseHeaders )
		        throws IOException
		{
			Uri uri = getContentUri().appendPath( Long.toString( mLocalId ) ).build();
			mOperations.add( ContentProviderOperation.newUpdate( uri )
			        .withValue( "dirty", 0 )
			        .build() );
		}
		
		@Override
		public void onFailure( GoogleJsonError e, HttpHeaders responseHeaders )
		        throws IOException
		{
			GardaZaLog.logWarning( "PIA3", "Update callback" );
			GardaZaLog.logWarning( "PIA3", e.toString() );
		}
	}
}
