package com.gardaza.contract.provider.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.Utils;
import com.gardaza.shared.UtilsText;

import java.util.ArrayList;

/**
 * PI Calendar contract extended helper methods
 */
public class PICalendarContractUtils
{
	/**
	 * The character to use when show tags
	 */
	public static final String TAG_SEPARATOR = Character.toString((char) 0xFF0C);

	/* Extended properties uri used for writes, acting as the sync adapter */
	public static Uri PropsWriteUri = PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name", "PI").appendQueryParameter("account_type", "com.google").build();

	/**
	 * Sets up the cancelled/title exception event parameters
	 * @param eventValues The original event values
	 * @param exceptionValues The exception values
	 * @param exceptionStart The exception start time
	 * @param exceptionEnd The exception end time
	 * @param cancelled true to make the event cancelled, false for normal
	 */
	public static void setupException(ContentValues eventValues, ContentValues exceptionValues, long exceptionStart, long exceptionEnd, boolean cancelled)
	{
		exceptionValues.put("title", eventValues.getAsString("title"));
		exceptionValues.put("eventTimezone", eventValues.getAsString("eventTimezone"));
		exceptionValues.put("eventEndTimezone", eventValues.getAsString("eventEndTimezone"));

		exceptionValues.put("allDay", eventValues.getAsInteger("allDay"));
		exceptionValues.put("calendar_id", eventValues.getAsLong("calendar_id"));

		exceptionValues.put("dtstart", exceptionStart);
		exceptionValues.put("dtend", exceptionEnd);

		// This is null when the parent event values have no _sync_id.
		exceptionValues.put("original_sync_id", eventValues.getAsString("_sync_id"));
		// The exception stands in for the instance that originally started at exceptionStart, so
		// exceptionStart must be that instance's original start time.
		exceptionValues.put("originalInstanceTime", exceptionStart);
		exceptionValues.put("originalAllDay", eventValues.getAsInteger("allDay"));

		// 2 = cancelled, 0 = tentative
		exceptionValues.put("eventStatus", cancelled ? 2 : 0);
	}

	/**
	 * Used to remove the sync values from a set of event values.
	 * 
	 * @param entity
	 *            The entity, modified in place together with its
	 *            subentries.
	 */
	public static void removeSyncFields(ParcelableEntity entity)
	{
		// Works in place on the entity's own values. Attendee sub-entries and sub-entries with
		// other uris keep their fields.
		if (entity == null) return;

		final ContentValues cvCalendar = entity.getEntityValues();

		cvCalendar.remove("account_name");
		cvCalendar.remove("account_type");
		cvCalendar.remove("_sync_id");
		cvCalendar.remove("dirty");
		cvCalendar.remove("deleted");
		cvCalendar.remove("canPartiallyUpdate");
		cvCalendar.remove("cal_sync1");
		cvCalendar.remove("cal_sync2");
		cvCalendar.remove("cal_sync3");
		cvCalendar.remove("cal_sync4");
		cvCalendar.remove("cal_sync5");
		cvCalendar.remove("cal_sync6");
		cvCalendar.remove("cal_sync7");
		cvCalendar.remove("cal_sync8");
		cvCalendar.remove("cal_sync9");
		cvCalendar.remove("cal_sync10");
		cvCalendar.remove("sync_data1");
		cvCalendar.remove("sync_data2");
		cvCalendar.remove("sync_data3");
		cvCalendar.remove("sync_data4");
		cvCalendar.remove("sync_data5");
		cvCalendar.remove("sync_data6");
		cvCalendar.remove("sync_data7");
		cvCalendar.remove("sync_data8");
		cvCalendar.remove("sync_data9");
		cvCalendar.remove("sync_data10");
		cvCalendar.remove("selfAttendeeStatus");
		
		/*
		 * Remove _sync_id from the location, attachment and reminder
		 * sub entries.
		 */
		for (Entity.NamedContentValues subEntry : entity.getSubValues())
		{
			if (PIContract.PILocations.CONTENT_URI.equals(subEntry.uri))
			{
				final ContentValues values = subEntry.values;
				values.remove("_sync_id");
			}
			
			else if (PIContract.PIAttachments.CONTENT_URI.equals(subEntry.uri))
			{
				final ContentValues values = subEntry.values;
				values.remove("_sync_id");
			}
			
			else if (PIContract.PIReminders.CONTENT_URI.equals(subEntry.uri))
			{
				final ContentValues values = subEntry.values;
				values.remove("_sync_id");
			}
		}
	}
	
	/**
	 * Inserts the event if it has no id yet and queues the inserts of its
	 * sub-values, pointing them to the new event id.
	 * 
	 * @param resolver
	 *            The ContentResolver
	 * @param entity
	 *            The event entity to be committed.
	 * @param parentIdOps
	 *            Receives the inserts of the attachments and locations.
	 * @param eventIdOps
	 *            Receives the inserts of the attendees and reminders.
	 * @return the event id, or 0 if the insert failed.
	 */
	public static long commit(ContentResolver resolver, final ParcelableEntity entity,
			ArrayList<ContentProviderOperation> parentIdOps,
			ArrayList<ContentProviderOperation> eventIdOps)
	{
		// Sub-value inserts are only queued when the event itself is inserted here. An event that
		// already has an _id returns that id and leaves both lists untouched. The caller is
		// responsible for applying the queued operations.
		long eventId = 0;

		// Insert the main event.
		if (entity.getEntityValues().get("_id") == null)
		{
			Uri uri = resolver.insert(PIOwnCalendarContract.Events.CONTENT_URI, entity.getEntityValues());
			if (uri == null)
			{
				Log.d("", "PICalendarContractUtils.commit() uri is null");
				return 0;
			}
			
			String lastPath = uri.getLastPathSegment();
			// The new id is the last path segment of the returned uri, and it must parse as a
			// long.
			eventId = Long.parseLong(lastPath);

			// Process sub-values.
			for (final Entity.NamedContentValues child : entity.getSubValues())
			{
				// Removing _id lets each child get a fresh row id. Child values are changed in
				// place. Children with any other uri, such as extended properties, are not queued.
				child.values.remove("_id");

				// Attendees
				if (child.uri.equals(PIOwnCalendarContract.Attendees.CONTENT_URI))
				{
					child.values.put("event_id", lastPath);
					eventIdOps.add(ContentProviderOperation.newInsert(child.uri).withValues(child.values).build());
				}

				// Reminders
				else if (child.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI))
				{
					child.values.put("event_id", lastPath);
					eventIdOps.add(ContentProviderOperation.newInsert(child.uri).withValues(child.values).build());
				}

				// Attachments
				else if (child.uri.equals(PIContract.PIAttachments.CONTENT_URI))
				{
					child.values.put("parent_id", lastPath);
					parentIdOps.add(ContentProviderOperation.newInsert(child.uri).withValues(child.values).build());
				}

				// Locations
				else if (child.uri.equals(PIContract.PILocations.CONTENT_URI))
				{
					child.values.put("parent_id", lastPath);
					parentIdOps.add(ContentProviderOperation.newInsert(child.uri).withValues(child.values).build());
				}
			}
		}

		else
		{
			eventId = entity.getEntityValues().getAsLong("_id");
		}

		return eventId;
	}
	
	/**
	 * Returns the calendar that matches the specified id.
	 * @param ctx
	 * @param id the id of the calendar to return
	 */
	public static ParcelableEntity getCalendar(Context ctx, long id)
	{
		// A CalendarEntity is a calendar with all of its
		// extended properties
		ParcelableEntity calEntity = null;
		
		// Any failure is logged and yields null. Only the first row is used.
		try
		{
			// Fetch the calendar of interest
			Cursor cursor = ctx.getContentResolver().query(
					PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath("" + id).build(),
					null, null, null, null);
	
			if (cursor != null)
			{
				// EntityIterator handles extended properties
				ParcelableEntityIterator iterator = PIOwnCalendarContract.CalendarEntity.newEntityIterator(cursor);
				
				if (iterator.hasNext())
				{
					calEntity = iterator.next();			
				}
				
				iterator.close();
			}
		}
		
		catch (Exception e)
		{
			Log.e("PI", "PICalendarContractUtils.getCalendar()", e);
		}
		
		return calEntity;
	}

	/**
	 * Returns the specified event
	 * @param ctx
	 * @param projection
	 * @param eventId
	 * @return
	 */
	public static ParcelableEntity getEvent(Context ctx, String[] projection, long eventId)
	{
		return getEvent(ctx.getContentResolver(), projection, eventId);
	}

	/**
	 * Returns the specified event
	 * @param resolver
	 * @param projection
	 * @param eventId
	 * @return
	 */
	public static ParcelableEntity getEvent(ContentResolver resolver, String[] projection, long eventId)
	{
		// Unlike getCalendar, query errors propagate to the caller.
		Cursor cursor = resolver.query(
				PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + eventId).build(),
				projection, null, null, null);

		ParcelableEntity event = null;

		if (cursor != null)
		{
			// EntityIterator handles extended properties
			ParcelableEntityIterator iterator = PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
			
			if (iterator.hasNext())
			{
				event = iterator.next();			
			}
			
			iterator.close();
		}

		return event;
	}

	/**
	 * Returns the specified event
	 * @param ctx
	 * @param where the where clause
	 * @param whereArgs the optional where argument array
	 * @return the first matching event or null
	 */
	public static ParcelableEntity getEvent(Context ctx, String[] projection, String where, String[] whereArgs)
	{
		ContentResolver resolver = ctx.getContentResolver();

		// No sort order is given, so "first" is whichever row the provider returns first.
		Cursor cursor = resolver.query(
			PIOwnCalendarContract.Events.CONTENT_URI,
			projection, where, whereArgs, null);

		ParcelableEntity event = null;
		
		if (cursor != null)
		{
			// EntityIterator handles extended properties
			ParcelableEntityIterator iterator = PIOwnCalendarContract.EventsEntity.newEntityIterator(cursor, resolver);
			
			if (iterator.hasNext())
			{
				event = iterator.next();
			}
			
			iterator.close();
		}

		return event;
	}

	/**
	 * Adds the event location to the location sub-values if it is missing
	 */
	public static void addMissingLocations(ParcelableEntity event)
	{
		// Test if the top location is in the list of locations, if not
		// add it to the list.
		String contact = event.getEntityValues().getAsString("eventLocation");

		if (!TextUtils.isEmpty(contact))
		{
			boolean foundContact = false;

			for (Entity.NamedContentValues ncv : event.getSubValues())
			{
				// Check if contact already exists?
				if (ncv.uri.equals(PIContract.PILocations.CONTENT_URI))
				{
					String c = ncv.values.getAsString("title");

					// Matching is exact on the title, so a location that differs only in case or
					// spacing is added again.
					if (contact.equals(c))
					{
						foundContact = true;
						break;
					}
				}
			}

			if (!foundContact)
			{
				// The new location has no parent_id. commit sets one only when it inserts the
				// event.
				ContentValues newLocation = new ContentValues();
				newLocation.put(
					"title", contact);

				event.addSubValue(PIContract.PILocations.CONTENT_URI, newLocation);
			}
		}
	}

	/**
	 * Saves the icon for this event.
	 * Only supports one icon
	 * @param cr
	 * @param eventId
	 * @param icon
	 */
	public static void saveEventIconOld(ContentResolver cr, long eventId, String icon)
	{
		if (TextUtils.isEmpty(icon))
		{
			deleteProperty(
				cr,
				"event_id=" + eventId + " AND name=?",
				new String[] { "com.gardaza.icon" });
		}

		else
		{
			ContentValues extendedValues = new ContentValues();
			extendedValues.put("event_id", eventId);
			extendedValues.put("name", "com.gardaza.icon");
			extendedValues.put("value", icon);

			updateOrInsertProperty(
				cr,
				extendedValues,
				"event_id=" + eventId + " AND name=?",
				new String[] { "com.gardaza.icon" });
		}
	}

	/**
	 * Saves the icon for this event.
	 * Only supports one icon
	 * @param cr
	 * @param eventId
	 * @param icon
	 */
	public static void saveEventIcon(ContentResolver cr, long eventId, String icon)
	{
		setPropertyToNotes(cr, eventId, "Icon", UtilsText.emojiToString(icon));
	}

	/**
	 * Saves the icon for this event
	 * Only supports one icon
	 * @param event
	 */
	public static void saveEventIconOld(ParcelableEntity event, String icon)
	{
		saveEventProperty(
			event,
			"com.gardaza.icon", icon);
	}

	/**
	 * Saves the icon for this event
	 * Only supports one icon
	 * @param event
	 */
	public static void saveEventIcon(ParcelableEntity event, String icon)
	{
		setPropertyToNotes(event, "Icon", UtilsText.emojiToString(icon));
	}

	/**
	 * Saves the icon for this template
	 * @param t
	 * @param icon
	 */
	public static void saveTemplateIcon(ParcelableEntity t, String icon)
	{
		t.getEntityValues().put("template_icon", icon);
	}

	/**
	 * Loads the icon for this event
	 * Only supports one icon
	 * @param event
	 * @return
	 */
	public static String loadEventIconOld(ParcelableEntity event)
	{
		return loadEventPropertyAsString(
			event,
			"com.gardaza.icon");
	}

	/**
	 * Loads the icon for this event
	 * Only supports one icon
	 * @param event
	 * @return
	 */
	public static String loadEventIcon(ParcelableEntity event)
	{
		return UtilsText.stringToEmoji(getPropertyFromNotes(event, "Icon"));
	}

	/**
	 * Loads the icon for this template
	 * Only supports one icon
	 * @param t
	 * @return
	 */
	public static String loadTemplateIcon(ParcelableEntity t)
	{
		return t.getEntityValues().getAsString("template_icon");
	}

	/*
	 * Saves the icon for this template
	 * @param cr
	 * @param templateId
	 * @param icon
	 */
	public static void saveTemplateIcon(ContentResolver cr, long templateId, String icon)
	{
		ContentValues c = new ContentValues();
		c.put("template_icon", icon);

		cr.update(
			PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
			c,
			null, null);
	}

	/**
	 * Loads the icon for this event
	 * Only supports one icon
	 * @param cr
	 * @param eventId
	 * @return
	 */
	public static String loadEventIconOld(ContentResolver cr, long eventId)
	{
		String icon = loadEventPropertyAsString(
			cr, eventId, "com.gardaza.icon");

		// An empty stored icon reads as null.
		if (icon != null && icon.length() != 0) return icon;

		return null;
	}

	/**
	 * Loads the icon for this event
	 * Only supports one icon
	 * @param cr
	 * @param eventId
	 * @return
	 */
	public static String loadEventIcon(ContentResolver cr, long eventId)
	{
		return UtilsText.stringToEmoji(getPropertyFromNotes(cr, eventId, "Icon"));
	}

	/**
	 * Color.TRANSPARENT (0) means "no color". It is stored as null, or as a removed property, so a
	 * real color value of 0 cannot be kept.
	 */
	public static void saveEventColor(ParcelableEntity event, int color)
	{
		if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			if (color == Color.TRANSPARENT)
			{
				event.getEntityValues().putNull("eventColor");
			}

			else
			{
				event.getEntityValues().put("eventColor", Integer.valueOf(color));
			}
		}

		else
		{
			saveEventProperty(event, "com.gardaza.color", color == Color.TRANSPARENT ? null : "" + color);
		}
	}

	public static void saveTemplateColor(ParcelableEntity t, int color)
	{
		t.getEntityValues().put("eventColor", Integer.valueOf(color));
	}

	public static int loadEventColor(ParcelableEntity event)
	{
		if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			return event.getEntityValues().get("eventColor") != null ?
				event.getEntityValues().getAsInteger("eventColor") :
					Color.TRANSPARENT;
		}

		else
		{
			String prop = loadEventPropertyAsString(event, "com.gardaza.color");
			if (prop == null) return Color.TRANSPARENT;
			// The property must hold a decimal int, or Integer.parseInt throws.
			return Integer.parseInt(prop);
		}
	}

	public static int loadTemplateColor(ParcelableEntity t)
	{
		return t.getEntityValues().get("eventColor") != null ?
			t.getEntityValues().getAsInteger("eventColor") :
				Color.TRANSPARENT;
	}

	/**
	 * Saves the color for this event.
	 * @param cr
	 * @param eventId
	 * @param color
	 */
	public static void saveEventColor(ContentResolver cr, long eventId, int color)
	{
		// Every exception is swallowed, so a failed save is silent.
		try
		{
			if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
			{
				ContentValues c = new ContentValues();

				if (color == Color.TRANSPARENT)
				{
					c.putNull("eventColor");
				}

				else
				{
					c.put("eventColor", color);
				}

				// The color index column is cleared together with the color, so the two never
				// disagree.
				c.putNull("eventColor_index");
				
				cr.update(
					PIOwnCalendarContract.Events.CONTENT_URI.buildUpon().appendPath("" + eventId).build(),
					c,
					null, null);
			}

			else
			{
				if (color == Color.TRANSPARENT)
				{
					deleteProperty(
						cr,
						"event_id=" + eventId + " AND name=?",
						new String[] { "com.gardaza.color" });
				}

				else
				{
					// Only supports one color
					ContentValues extendedValues = new ContentValues();
					extendedValues.put("event_id", eventId);
					extendedValues.put("name", "com.gardaza.color");
					extendedValues.put("value", color);

					updateOrInsertProperty(
						cr,
						extendedValues,
						"event_id=" + eventId + " AND name=?",
						new String[] { "com.gardaza.color" });
				}
			}
		}
		catch (Exception e) { }
	}

	/*
	 * Saves the color for this template
	 * @param cr
	 * @param templateId
	 * @param color
	 */
	public static void saveTemplateColor(ContentResolver cr, long templateId, int color)
	{
		ContentValues c = new ContentValues();
		c.put("eventColor", color);

		cr.update(
			PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
			c,
			null, null);
	}

	/**
	 * Loads the color for this event.
	 * @param cr
	 * @param eventId
	 */
	public static int loadEventColor(ContentResolver cr, long eventId)
	{
		if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
		{
			ParcelableEntity event = PICalendarContractUtils.getEvent(cr,
				new String[] { "_id", "eventColor" } , eventId);

			if (event == null) return Color.TRANSPARENT;

			return event.getEntityValues().get("eventColor") != null ?
				event.getEntityValues().getAsInteger("eventColor") :
					Color.TRANSPARENT;
		}

		else
		{
			// The stored value must be a decimal int, as written by saveEventColor, or
			// Integer.parseInt throws. An empty value reads as no color.
			String prop = loadEventPropertyAsString(cr, eventId, "com.gardaza.color");

			if (prop != null && prop.length() != 0)
			{
				return Integer.parseInt(prop);
			}

			return Color.TRANSPARENT;
		}
	}

	/*
	 * Saves the tags for this template
	 * @param t
	 * @param tags
	 */
	public static void saveTemplateTags(ParcelableEntity t, ArrayList<Long> tags)
	{
		t.getEntityValues().put("template_tags", Utils.listToString(tags));
	}

	/**
	 * Saves the tags for this template
	 * @param cr
	 * @param templateId
	 * @param tags
	 */
	public static void saveTemplateTags(ContentResolver cr, long templateId, long[] tags)
	{
		ContentValues c = new ContentValues();
		c.put("template_tags", Utils.longArrayToString(tags));

		cr.update(
			PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
			c,
			null, null);
	}

	/**
	 * Saves the tags for this template
	 * @param cr
	 * @param templateId
	 * @param tags
	 */
	public static void saveTemplateTags(ContentResolver cr, long templateId, String tags)
	{
		ContentValues c = new ContentValues();
		c.put("template_tags", tags);

		cr.update(
			PIContract.PIEventTemplates.CONTENT_URI.buildUpon().appendPath("" + templateId).build(),
			c,
			null, null);
	}

	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param eventId
	 * @param tags The tags to save
	 */
	public static void saveEventTags(ContentResolver cr, long eventId, ArrayList<Long> tags)
	{
		saveEventTags(cr, eventId, Utils.longArrayToString(tags));
	}

	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param eventId
	 * @param tags The tags to save
	 */
	public static void saveEventTags(ContentResolver cr, long eventId, long[] tags)
	{
		saveEventTags(cr, eventId, Utils.longArrayToString(tags));
	}

	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param event
	 * @param tags The tags to save
	 */
	public static void saveEventTags(ContentResolver cr, ParcelableEntity event, ArrayList<Long> tags)
	{
		saveEventTags(cr, event, Utils.longArrayToString(tags));
	}

	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param event
	 * @param tags The tags to save
	 */
	public static void saveEventTags(ContentResolver cr, ParcelableEntity event, String tags)
	{
		// Ids are converted to tag names before storing, and ids with no matching tag are lost.
		setPropertyToNotes(event, "Tags", convertTagsFromLong(cr, tags));
	}

	/**
	 * Saves the tags for this event
	 * @param event
	 * @param tags The tags to save
	 */
	public static void saveEventTagsOld(ParcelableEntity event, ArrayList<Long> tags)
	{
		saveEventProperty(
			event, "com.gardaza.tags", Utils.longArrayToString(tags));
	}

	/**
	 * Saves the tags for this event
	 * @param event
	 * @param tags The tags to save
	 */
	public static void saveEventTagsOld(ParcelableEntity event, String tags)
	{
		saveEventProperty(
			event, "com.gardaza.tags", tags);
	}
	
	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param eventId
	 * @param tags The tags to save
	 */
	public static void saveEventTagsOld(ContentResolver cr, long eventId, String tags)
	{
		if (tags == null)
		{
			deleteProperty(
				cr,
				"event_id=" + eventId + " AND name=?",
				new String[] { "com.gardaza.tags" });
		}

		else
		{
	 		ContentValues extendedValues = new ContentValues();
			extendedValues.put("event_id", eventId);
			extendedValues.put("name", "com.gardaza.tags");
			extendedValues.put("value", tags);

			updateOrInsertProperty(
				cr,
				extendedValues,
				"event_id=" + eventId + " AND name=?",
				new String[] { "com.gardaza.tags" });
		}
	}

	/**
	 * Saves the tags for this event
	 * @param cr
	 * @param eventId
	 * @param tags The tags to save
	 */
	public static void saveEventTags(ContentResolver cr, long eventId, String tags)
	{
		// Ids are converted to tag names before storing. No tags (null from the conversion) removes
		// the property.
		setPropertyToNotes(cr, eventId, "Tags", convertTagsFromLong(cr, tags));
	}

	/**
	 * Loads the tags for this event.
	 * Old based system (store tag numbers)
	 * @param cr
	 * @param eventId
	 * @return
	 */
	public static long[] loadEventTagsAsLongOld(ContentResolver cr, long eventId)
	{
		String tags = loadEventPropertyAsString(
			cr, eventId, "com.gardaza.tags");

		if (tags != null && tags.length() != 0)
		{
			return Utils.stringToArray(tags);
		}

		return null;
	}

	/**
	 * Loads the tags for this event
	 * Old based system (store tag numbers)
	 * @param event
	 * @return
	 */
	public static long[] loadEventTagsAsLongOld(ContentResolver cr, ParcelableEntity event)
	{
		String tags = loadEventPropertyAsString(
			event, "com.gardaza.tags");

		if (tags != null && tags.length() != 0)
		{
			return Utils.stringToArray(tags);
		}

		return null;
	}

	/**
	 * Loads the tags for this event.
	 * New based system (store tag names)
	 * @param cr
	 * @param eventId
	 * @return
	 */
	public static long[] loadEventTagsAsLong(ContentResolver cr, long eventId)
	{
		return convertTagsToLong(cr, getPropertyFromNotes(cr, eventId, "Tags"));
	}

	/**
	 * Loads the tags for this event
	 * New based system (store tag names)
	 * @param event
	 * @return
	 */
	public static long[] loadEventTagsAsLong(ContentResolver cr, ParcelableEntity event)
	{
		return convertTagsToLong(cr, getPropertyFromNotes(event, "Tags"));
	}

	/**
	 * Converts the tag names, separated by TAG_SEPARATOR, into
	 * an array of tag ids
	 * @param cr
	 * @param tagNames the separated tag names
	 * @return the ids of the matching tags
	 */
	public static long[] convertTagsToLong(ContentResolver cr, String tagNames)
	{
		// Returns null for empty input or when the tag query yields no cursor. Names with no
		// matching tag are dropped, so the result can be an empty array.
		if (TextUtils.isEmpty(tagNames)) return null;

		// Trim the spaces from each tag
		String[] parts = tagNames.split(TAG_SEPARATOR);

		// split takes a regex, but TAG_SEPARATOR is a single non-ASCII character, so it matches
		// literally. ASCII commas inside tag names are kept.
		for (int i = 0; i < parts.length; i++)
		{
			// Both sides are trimmed: the names here, and the titles both in SQL and in
			// buildTagMap. Spaces around the separator therefore don't affect matching.
			parts[i] = parts[i].trim();
		}
		
		// Build a map of tags to ids...its slow so just do it once
		BiMap<String, Long> matches = buildTagMap(cr, "trim(tag_title) IN (" + buildTemplate(parts.length) + ")", parts);
		
		// Transform the tag names string list into a long array
		long[] ids = null;
		
		// Example: "Work" + TAG_SEPARATOR + " Home" becomes ["Work", "Home"] and is queried with
		// "trim(tag_title) IN (?,?)". Ids come out in the order of the names, and a repeated name
		// repeats its id.
		if (matches != null)
		{
			ArrayList<Long> results = new ArrayList<Long>();
			
			for (String tag : parts)
			{
				if (matches.containsKey(tag))
				{
					results.add(matches.get(tag));
				}
			}
			
			ids = Utils.toArrayLong(results);
		}
		
		return ids;
	}
	
	/**
	 * Converts the comma deliminated tags ids to
	 * tag names joined by TAG_SEPARATOR
	 * @param cr The ContentResolver
	 * @param tagIds the tag ids
	 * @return the joined tag names
	 */
	public static String convertTagsFromLong(ContentResolver cr, String tagIds)
	{
		// tagIds must be comma-separated numbers with no spaces, such as "3,7". The string goes
		// straight into the SQL IN list, and each part goes through Long.parseLong, which throws
		// on " 7".
		if (TextUtils.isEmpty(tagIds)) return null;
		
		// Take the tag ids and turn it into a string array
		String[] parts = tagIds.split(",");

		// Build a map of tags to ids...its slow so just do it once
		BiMap<String, Long> matches = buildTagMap(cr, "_id IN (" + tagIds + ")", null);
		
		// Transform the id strings into a list of tag names
		String tagNames = null;
		
		if (matches != null)
		{
			ArrayList<String> results = new ArrayList<String>();
	
			for (String part : parts)
			{
				// Search for a match
				Long id = Long.parseLong(part);
				
				if (matches.containsValue(id))
				{
					results.add(matches.getKeyByValue(id));
				}
			}
	
			// Unknown ids are dropped. If none match, this is an empty string, which the entity
			// overload of setPropertyToNotes treats as a wipe.
			tagNames = TextUtils.join(TAG_SEPARATOR, results);
		}
		
		return tagNames;
	}
	
	/**
	 * Keys are trimmed tag titles and values are their ids. Returns null only when the query
	 * returns no cursor.
	 */
	private static BiMap<String, Long> buildTagMap(ContentResolver cr, String where, String[] values)
	{
		BiMap<String, Long> matches = null;
		Cursor cursor = cr.query(PIContract.PITags.CONTENT_URI,
				new String[] { "_id", "tag_title" },
				where,
				values,
				null);
		
		if (cursor != null)
		{
			matches = new BiMap<String, Long>();
			
			while (cursor.moveToNext())
			{
				matches.put(cursor.getString(1).trim(), cursor.getLong(0));
			}
			
			cursor.close();
		}
		
		return matches;
	}
	
	/**
	 * Returns size comma-joined placeholders: 3 gives "?,?,?", and 0 gives an empty string.
	 */
	private static String buildTemplate(int size)
	{
		boolean first = true;
		StringBuilder str = new StringBuilder();
		
		for (int i = size - 1; i >= 0; i--)
		{
			if (first)
			{
				str.append("?");
				first = false;
			}
			
			else str.append(",?");
		}
		
		return str.toString();
	}
	
	/**
	 * Loads the tags for this template
	 * @param t
	 * @return
	 */
	public static long[] loadTemplateTagsAsLong(ParcelableEntity t)
	{
		String tags = t.getEntityValues().getAsString("template_tags");

		if (tags != null && tags.length() != 0)
		{
			return Utils.stringToArray(tags);
		}

		return null;
	}

	/**
	 * Deletes the first extended property matching the selection
	 * @param cr The ContentResolver
	 * @param selection The selection argument
	 * @param selectionArgs The optional selection arguments
	 */
	private static void deleteProperty(ContentResolver cr, String selection, String[] selectionArgs)
	{
		// Only the first matching row is deleted, and an id of 0 means no row matched. The lookup
		// uses the plain uri, while the delete goes through PropsWriteUri, which marks the call as
		// a sync adapter write for the fixed account.
		long id = 0;

		Cursor cursor = cr.query(
			PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
			new String[] { "_id" },
			selection, selectionArgs, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}

			cursor.close();
		}

		if (id != 0)
		{
			cr.delete(
				PropsWriteUri.buildUpon().appendPath("" + id).build(),
				null,
				null);
		}
	}

	/**
	 * Updates the first extended property matching the selection,
	 * or inserts it if none matches
	 * @param cr The ContentResolver
	 * @param values The key/value pairs
	 * @param selection The selection argument
	 * @param selectionArgs The optional selection arguments
	 */
	private static void updateOrInsertProperty(ContentResolver cr, ContentValues values, String selection, String[] selectionArgs)
	{
		// Only the first matching row is updated, and an id of 0 means no match, which leads to an
		// insert. Writes go through PropsWriteUri, while the lookup uses the plain uri.
		long id = 0;

		Cursor cursor = cr.query(
			PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
			new String[] { "_id" },
			selection, selectionArgs, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				id = cursor.getLong(0);
			}

			cursor.close();
		}

		if (id == 0)
		{
			cr.insert(
				PropsWriteUri,
				values);
		}

		else
		{
			cr.update(
				PropsWriteUri.buildUpon().appendPath("" + id).build(),
				values,
				null,
				null);
		}
	}

	/**
	 * Returns the notes for this event or null
	 * @param cr
	 * @param id
	 * @return
	 */
	public static String getNotes(ContentResolver cr, long id)
	{
		String notes = null;

		Cursor cursor = cr.query(
			Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + id),
			new String[] { "description" },
			null, null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				notes = cursor.getString(0);
			}

			cursor.close();
		}

		return notes;
	}

	/**
	 * Returns the property from this events notes
	 * @param cr
	 * @param id
	 * @param property The property name
	 * @return The property value or null
	 */
	public static String getPropertyFromNotes(ContentResolver cr, long id, String property)
	{
		return getPropertyFromNotes(getNotes(cr, id), property);
	}

	/**
	 * Returns the property from this events notes
	 * @param event
	 * @param property The property name
	 * @return The property value or null
	 */
	public static String getPropertyFromNotes(ParcelableEntity event, String property)
	{
		return getPropertyFromNotes(event.getEntityValues().getAsString("description"), property);
	}

	/**
	 * Returns the property from this events notes
	 * @param notes
	 * @param property The property name
	 * @return The property value or null
	 */
	public static String getPropertyFromNotes(String notes, String property)
	{
		if (TextUtils.isEmpty(notes)) return null;

		int start = getPropertyStart(notes, property);
		int end = getPropertyEnd(notes, start);

		// start < end also rejects an empty value, so "Tags: \nX" reads as null. When start is -1,
		// getPropertyEnd still runs, but its result is ignored.
		if (start < end && start != -1 && end != -1)
		{
			return notes.substring(start, end);
		}

		return null;
	}

	/**
	 * Sets the notes property on this event
	 * @param cr
	 * @param id
	 * @param property The property name
	 * @param value The property value
	 */
	public static void setPropertyToNotes(ContentResolver cr, long id, String property, String value)
	{
		// Empty or a lone '\0' leave the stored notes untouched. Null removes the property, as in
		// the entity overload (saveEventTags passes null for no tags).
		if (value != null && (value.length() == 0 || (value.length() == 1 && value.charAt(0) == '\0')))
		{
			return;
		}
		
		// Any failure is logged and swallowed, and the caller gets no signal.
		try
		{
			Uri uri = Uri.withAppendedPath(PIOwnCalendarContract.Events.CONTENT_URI, "" + id);
	
			ContentValues updater = new ContentValues();
			
			// Include the event title in the update
			Cursor cursor = cr.query(
				uri,
				new String[] { "title" },
				null, null, null);
	
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					// The current title is written back unchanged, alongside the new description.
					updater.put("title", cursor.getString(0));
				}
	
				cursor.close();
			}
			
			String notes = getNotes(cr, id);
			notes = setPropertyToNotes(notes, property, value);
			updater.put("description", notes);
			
			cr.update(uri, updater, null, null);
		}
		
		catch (Exception e)
		{
			Log.e("PICalendarContractUtils", "setPropertyToNotes()", e);
		}
	}

	/**
	 * Sets the property notes value for this event
	 * @param e
	 * @param property The property name
	 * @param value The property value
	 */
	public static void setPropertyToNotes(ParcelableEntity e, String property, String value)
	{
		String notes = e.getEntityValues().getAsString("description");
		notes = setPropertyToNotes(notes, property, value);
		e.getEntityValues().put("description", notes);
	}

	/**
	 * Sets the property notes value for this event
	 * @param notes
	 * @param property The property name
	 * @param value The property value
	 * @return the modified notes
	 */
	public static String setPropertyToNotes(String notes, String property, String value)
	{
		// Worked example: for notes "Tags: a,b\nHello" and property "Tags", start is 6 (just past
		// "Tags: ") and end is 9 (the '\n'), so the value is "a,b". Setting "x" gives "Tags:
		// x\nHello", and wiping gives "Hello".
		int start = getPropertyStart(notes, property);
		int end = getPropertyEnd(notes, start);

		// Does the property exist
		if (start < end && start != -1 && end != -1)
		{
			String suffix = UtilsText.isHtml(notes) ?
				"<br>" : "\n";

			// New valid
			if (!TextUtils.isEmpty(value))
			{
				// Starts at zero
				String preValue = "";

				if (start != 0)
				{
					preValue = notes.substring(0, start);
				}

				// Put together all up to the start of the value
				// populate the current value tag
				// and append all following the end of the value
				String postValue = "";

				// Text after the value is kept only if more than one line break follows it. For
				// example, "Tags: a\n" set to "x" gives "Tags: x".
				if (end < notes.length() - suffix.length())
				{
					postValue = notes.substring(end, notes.length());
				}

				notes = preValue + value + postValue;
			}

			// Need wipe
			else
			{
				// Starts at zero
				start = start - (property.length() + 2);
				// start has been moved back by the property length plus 2 (the ": "), so it points
				// at the property name. A "\n" or "<br>" before the name stays in preValue.
				String preValue = "";

				if (start != 0)
				{
					preValue = notes.substring(0, start);
				}

				String postValue = "";

				if (end < notes.length() - suffix.length())
				{
					// The suffix.length() characters after the value are skipped as its line
					// break, so the next line moves up into its place.
					postValue = notes.substring(end + suffix.length(), notes.length());
				}

				notes = preValue + postValue;

				// An empty result is stored as null rather than as an empty string.
				if (notes.length() == 0)
				{
					notes = null;
				}
			}
		}

		// Doesn't exist
		else
		{
			// Insert into top
			if (!TextUtils.isEmpty(value))
			{
				String prefix = UtilsText.isHtml(notes) ?
					"<br>" : "\n";

				// The property is prepended as the first line. Notes "Hello" with Tags "x" become
				// "Tags: x\nHello", or "Tags: x<br>Hello" for HTML notes. A property present with
				// an empty value counts as missing here, because its start equals its end.
				notes = property + ": " + value +
					(!TextUtils.isEmpty(notes) ?
						prefix + notes : "");
			}
		}

		return notes;
	}

	/**
	 * Removes the tags and icon properties from notes
	 * @param notes The source notes
	 * @return cleaned notes
	 */
	public static String cleanNotes(String notes)
	{
		if (TextUtils.isEmpty(notes)) return notes;

		// Each call removes only the first Tags or Icon line.
		notes = setPropertyToNotes(notes, "Tags", null);
		notes = setPropertyToNotes(notes, "Icon", null);

		return notes;
	}

	/**
	 * Returns the starting location of the property
	 * @param notes
	 * @param property
	 * @return the property value start position of -1 if not found
	 */
	private static int getPropertyStart(String notes, String property)
	{
		String prefix = "";

		if (TextUtils.isEmpty(notes)) return -1;

		// The property is either at the top or preceded by a line break
		prefix = property + ": ";

		int start;

		// A match only counts at position 0 or right after "\n" or "<br>", so "MyTags: x" is not
		// read as "Tags". The "\n" form is searched before the "<br>" form.
		if (notes.startsWith(prefix))
		{
			start = 0;
		}

		else
		{
			prefix = "\n" + prefix;
			start = notes.indexOf(prefix);

			if (start == -1)
			{
				prefix = "<br>" + property + ": ";
				start = notes.indexOf(prefix);
			}
		}

		if (start != -1)
		{
			// The returned start points at the first value character, past the "Name: " prefix.
			start += prefix.length();
		}

		return start;
	}

	/**
	 * Returns the end of the property value position
	 * @param notes
	 * @param start The start position of the property value
	 * @return the end of the property value or -1 if the notes are empty
	 */
	private static int getPropertyEnd(String notes, int start)
	{
		if (TextUtils.isEmpty(notes)) return -1;

		// The earlier of "<br>" and '\n' after start ends the value. A value with
		// neither runs to the end of the notes.
		int end = notes.indexOf("<br>", start);
		int newline = notes.indexOf('\n', start);

		if (end == -1 || (newline != -1 && newline < end))
		{
			end = newline;
		}

		if (end == -1)
		{
			end = notes.length();
		}

		return end;
	}

	/**
	 * Saves the extended property value for this event
	 * @param event
	 * @param property The property name
	 * @param value The property value
	 */
	public static void saveEventProperty(ParcelableEntity event, String property, String value)
	{
		event.getSubValues(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI);

		// Only extended-property sub-values are considered. The first one with the same name is
		// updated, or removed when value is null.
		boolean found = false;

		// Attempt to walk the extended properties for this event to see
		// if we can find a matching property name
		for (Entity.NamedContentValues ncv : event.getSubValues())
		{
			// Only worry about extended properties
			if (!PIOwnCalendarContract.ExtendedProperties.CONTENT_URI.equals(ncv.uri)) continue;

			ContentValues c = ncv.values;
			String aName = c.getAsString("name");

			if (aName.equals(property))
			{
				found = true;

				// Remove sub values node
				if (value == null)
				{
					// The list being iterated is changed only right before the break, so the loop
					// never continues after the change.
					event.getSubValues().remove(ncv);
				}

				else
				{
					c.put("value", value);
				}

				break;
			}
		}

		// Need to insert new
		if (!found)
		{
	 		ContentValues extendedValues = new ContentValues();
			// Without an _id, event_id is left unset on the new property.
			if (event.getEntityValues().get("_id") != null)
			{
				extendedValues.put("event_id", event.getEntityValues().getAsLong("_id"));
			}

			extendedValues.put("name", property);
			extendedValues.put("value", value);

			event.addSubValue(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI, extendedValues);
		}
	}

	/**
	 * Returns the extended property value for this event
	 * @param cr
	 * @param eventId
	 * @param property The property name
	 * @return The property value or null
	 */
	public static String loadEventPropertyAsString(ContentResolver cr, long eventId, String property)
	{
		String value = null;

		Cursor cursor = cr.query(
			PIOwnCalendarContract.ExtendedProperties.CONTENT_URI,
			new String[] { "value" },
			"event_id=" + eventId + " AND name=?",
			new String[] { property },
			null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				value = cursor.getString(0);
			}

			cursor.close();
		}

		return value;
	}

	/**
	 * Returns the extended property value for this event
	 * @param event
	 * @param property The property name
	 * @return The property value or null
	 */
	public static String loadEventPropertyAsString(ParcelableEntity event, String property)
	{
		// Attempt to walk the extended properties for this event to see
		// if we can find a matching property name
		for (ContentValues c : event.getSubValues(PIOwnCalendarContract.ExtendedProperties.CONTENT_URI))
		{
			String aName = c.getAsString("name");

			if (aName.equals(property))
			{
				return c.getAsString("value");
			}
		}

		return null;
	}
}
