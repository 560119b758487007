/*
 * Finds or creates one travel calendar in the app's calendar provider, identified by a fixed
 * _sync_id together with PI.PIO_ACCOUNT_TYPE, and treats its events as trips. getTrips loads those
 * events as BaseModel objects. It keeps the unfiltered list in a static cache until
 * invalidateLastTrips clears it, while a time-filtered query always goes to the provider. updateTz
 * uses the time-filtered lookup to prefer the end time zone of a trip in progress.
 */
package com.gardaza.shared;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.gardaza.PI;
import com.gardaza.contract.provider.PIOwnCalendarContract.Calendars;
import com.gardaza.contract.provider.PIOwnCalendarContract.Events;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.prefs.Prefs;

import java.util.ArrayList;
import java.util.TimeZone;

public class TravelAssist
{
  // cached result of getTrips() for all trips, cleared by invalidateLastTrips()
  static ArrayList<BaseModel> LAST_TRIPS;
  
  /**
   * Returns 0 when the cursor is null or no row matches, and getCreateCalendar and getTrips both
   * treat 0 as meaning no calendar. Only the first matching row is used.
   */
  public static long getCalendar(Context context)
  {
    long calendarId = 0L;
    ContentResolver resolver = context.getContentResolver();
    Uri calendarUri = Calendars.CONTENT_URI;
    Cursor cur = resolver.query(calendarUri,new String[] {"_id"},"_sync_id=? AND account_type=?", new String[] { "InternalTravelCalendarUID", PI.PIO_ACCOUNT_TYPE }, null);
    if (cur != null)
    {
      if (cur.moveToFirst())
      {
        calendarId = cur.getLong(0);
      }
      cur.close();
    }
    return calendarId;
  }

  public static long getCreateCalendar(Context context)
  {
    long calendarId = getCalendar(context);
    if (calendarId == 0)
    {
      ContentValues cv = new ContentValues();
      cv.put("name", "Default Travel Calendar");
      cv.put("calendar_displayName", "Default Travel Calendar");
      cv.put("_sync_id", "InternalTravelCalendarUID");

      cv.put("account_name", "PIO Calendar");
      cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
      // owner access level
      cv.put("calendar_access_level", 700);

      TimeZone timeZone = TimeZone.getDefault();
      String tz = timeZone.getID();
      cv.put("calendar_timezone", tz);
      cv.put("calendar_color", 0);
      cv.put("sync_events", 1);
      cv.put("dirty", 1);
      cv.put("calendar_access_level", 700);
      if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
      {
        cv.put("canOrganizerRespond", 0);
      }
      cv.put("visible", 0);

      // The insert URI carries the sync-adapter flag plus the same account name and type that are
      // stored in the row.
      Uri calendarUri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendQueryParameter("account_name",cv.getAsString("account_name")).appendQueryParameter("account_type", cv.getAsString("account_type")).build();
      ContentResolver resolver = context.getContentResolver();

      Uri retUri = resolver.insert(calendarUri,cv);
      if (retUri != null)
      {
        // The new id is taken from the last path segment of the returned URI. When insert returns
        // null, the method still returns 0.
        calendarId = Long.parseLong(retUri.getLastPathSegment());
        Prefs.getInstance(context).setCalendarVisibility(calendarId,true);
      }
    }
    return calendarId;
  }
  
  public static void invalidateLastTrips()
  {
    LAST_TRIPS = null;
  }
  
  public static ArrayList<BaseModel> getTrips(Context context)
  {
    return getTrips(context,0);
  }
  
  public static ArrayList<BaseModel> getTrips(Context context, long time)
  {
    // A time of 0 means all trips, served from the cache when present; every such caller receives
    // the same list object.
    if (time == 0l && LAST_TRIPS != null)
    {
      return LAST_TRIPS;
    }
    
    ArrayList<BaseModel> trips = new ArrayList<BaseModel>(); 
    long calendarId = TravelAssist.getCalendar(context);
    if (calendarId != 0L)
    {
      ContentResolver resolver = context.getContentResolver();
      
      // A non-zero time selects events with dtstart before it and dtend after it, so only trips
      // strictly spanning that instant match, ordered by dtstart.
      String selection = time == 0 ? "calendar_id=" + calendarId : "calendar_id=" + calendarId + " AND dtstart<" + time + " AND dtend>" + time;
      Cursor cur = resolver.query(Events.CONTENT_URI,ModelInstance.EVENT_SEARCH_PROJECTION,selection, null, "dtstart");
      if (cur != null)
      {
        while (cur.moveToNext())
        {
          BaseModel event = ModelInstance.generateSearchEventFromCursor(context, cur);
          trips.add(event);
        }
        cur.close();
      }
      ModelInstance.loadEventInfo(context, trips);
    }
    // Only the unfiltered list is cached, even an empty one when the calendar does not yet exist.
    // A calendar created afterwards is therefore not seen until invalidateLastTrips is called.
    if (time == 0l)
    {
      LAST_TRIPS = trips;
    }    
    return trips;
  }

  /**
   * Returns the passed timezone unchanged when no trip spans time, the event lookup gives null, or
   * its eventEndTimezone is empty. Otherwise the trip's end zone wins: "UTC" in with a trip ending
   * in "Europe/Paris" gives "Europe/Paris".
   */
  public static String  updateTz(Context context, String timezone, long time)
  {
    ArrayList<BaseModel> trips = getTrips(context, time);
    // only the first trip active at the given time is considered
    if (!trips.isEmpty())
    {
      BaseModel trip = trips.get(0);
      ParcelableEntity event = PICalendarContractUtils.getEvent(context, new String[] { "_id", "eventEndTimezone" }, trip.mId);
      if (event != null)
      {
        String tz = event.getEntityValues().getAsString("eventEndTimezone");
        if (!TextUtils.isEmpty(tz))
        {
          timezone = tz;
        }
      }
    }
    return timezone;
  }

}
