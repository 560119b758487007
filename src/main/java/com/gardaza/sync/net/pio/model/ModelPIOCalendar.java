/*
 * Models a server calendar and syncs calendars between the server and two local stores: the
 * calendar provider for event calendars, and the app's own data provider for the task and note
 * calendars. A calendar is parsed from and written to JSON, and it is parcelled as that same JSON
 * string. syncEventCalendars fetches server calendars (plus server deletions on incremental syncs)
 * and ends the session. It then writes them locally, collects dirty local rows, starts a new
 * session and pushes adds and updates. syncEventCalendarDeletes separately pushes locally deleted
 * event calendars. The two ContentProviderOperationCreator instances build the follow-up
 * operations for each provider that store sync ids, clear dirty flags and remove deleted rows.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIContract.PICalendars;
import com.gardaza.contract.provider.PIContract.PISyncAccounts;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.PIOwnCalendarContract.Calendars;
import com.gardaza.contract.shared.BiMap;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.contract.shared.SyncUtils;
import com.gardaza.prefs.CalendarInfoCache;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.json.PIJSONException;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIONetUtils.ContentProviderOperationCreator;
import com.gardaza.sync.net.pio.PIOSyncEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * This model class represents both native and PI calendars
 */
@SuppressWarnings("boxing")
public class ModelPIOCalendar extends BasePIOModel implements Parcelable {
  
  /**
   * Keys for the calendar's own fields; the JSON constructor reads each only when present, while
   * toJson writes every one.
   */
  public static final String JSON_TITLE = "title";
  public static final String JSON_NOTES = "notes";
  public static final String JSON_TZ = "tz";
  public static final String JSON_COLOR = "color";
  public static final String JSON_ICON = "icon";

  /**
   * Fields hold server-form values; mColor and mTz go through getDeviceColor and tzServerToDevice
   * on their way to the device, and any field stays null when its key is absent.
   */
  String mTitle;
  String mNotes;
  String mTz;
  String mColor;
  String mIcon;
  
  /**
   * Empty instance, filled afterwards by loadFromDevice or loadFromDevicePi before being pushed.
   */
  public ModelPIOCalendar() {
    
  }

  /**
   * The base class parses the shared fields first; any exception here is logged and swallowed, so
   * fields read before the failure keep their values and later ones stay null.
   */
  public ModelPIOCalendar(PIJSONObject json) {
    super(json);
    try {
      if (json.has(JSON_TITLE))
        mTitle = json.getString(JSON_TITLE);
      if (json.has(JSON_NOTES))
        mNotes = json.getString(JSON_NOTES);
      if (json.has(JSON_TZ))
        mTz = json.getString(JSON_TZ);
      if (json.has(JSON_COLOR))
        mColor = json.getString(JSON_COLOR);
      if (json.has(JSON_ICON))
        mIcon = json.getString(JSON_ICON);
    } catch (Exception e) {
      GardaZaLog.logError("PIA3", "", e);
    }
  }
  
  /**
   * Reads the single string that writeToParcel wrote and parses it as JSON; a parse failure
   * propagates to CREATOR.
   */
  private ModelPIOCalendar(Parcel in) throws PIJSONException {
    this(new PIJSONObject(in.readString()));
  }

  @Override
  public PIJSONObject toJson() {
    PIJSONObject json = super.toJson();

    try {
      // A null or empty title is sent as "...", so the server never receives a blank title; the
      // other fields are sent as held, nulls included.
      json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
      json.put(JSON_NOTES, mNotes);
      json.put(JSON_TZ, mTz);
      json.put(JSON_COLOR, mColor);
      json.put(JSON_ICON, mIcon);
    } catch (Exception e) {
      GardaZaLog.logError("PIA3", "", e);
    }

    return json;
  }

  @Override
  public String getLogName() {
    return mTitle;
  }

  /**
   * Writes server values into calendar provider columns, using the title for both name and display
   * name; dirty 0 marks the row as matching the server, so getModifiedEventCalendars will not push
   * it back.
   */
  public void saveToDevice(ContentValues cv) {
    cv.put("_sync_id", mUid);
    cv.put("name", mTitle);
    cv.put("calendar_displayName", mTitle);
    cv.put("calendar_color", getDeviceColor(mColor));
    cv.put("calendar_timezone", tzServerToDevice(mTz));
    cv.put("dirty", 0);
  }

  /**
   * A row without a sync id has never reached the server: it gets a "PIA_" plus random UUID uid
   * and true is returned so the caller adds it rather than updates it. Color and icon come from
   * the CalendarInfoCache entry for the local id, not from the row.
   */
  public boolean loadFromDevice(ContentValues cv, CalendarInfoCache calCache) {
    mLocalId = cv.getAsLong("_id");
    mUid = cv.getAsString("_sync_id");
    boolean isNew = TextUtils.isEmpty(mUid);
    if (isNew)
      mUid = "PIA_" + UUID.randomUUID().toString();
    mTitle = cv.getAsString("calendar_displayName");
    mColor = getServerColor(calCache.getColor(mLocalId));
    mIcon = calCache.getIcon(mLocalId);
    mTz = tzDeviceToServer(cv.getAsString("calendar_timezone"));
    return isNew;
  }

  /**
   * Same as loadFromDevice for task and note calendar rows, except that the color is read from the
   * row itself, the timezone column is spelled calendar_timeZone, and no icon is read.
   */
  public boolean loadFromDevicePi(ContentValues cv) {
    mLocalId = cv.getAsLong("_id");
    mUid = cv.getAsString("_sync_id");
    boolean isNew = TextUtils.isEmpty(mUid);
    if (isNew)
      mUid = "PIA_" + UUID.randomUUID().toString();
    mTitle = cv.getAsString("calendar_displayName");
    mColor = getServerColor(cv.getAsInteger("calendar_color"));
    mTz = tzDeviceToServer(cv.getAsString("calendar_timeZone"));
    return isNew;
  }
  
  public int getDeviceColor() {
    return getDeviceColor(mColor);
  }

  /**
   * Never returns null, so it can be passed as a selection argument in the by-name lookup.
   */
  public String getTitle() {
    return mTitle == null ? "" : mTitle;
  }

  @Override
  public String getLogType() {
    return "calendar";
  }

  /**
   * Columns for dirty event calendars; loadFromDevice reads them by name from the entity values.
   */
  public static final String[] PROJECTION_CALENDAR = { 
    "_id", 
    "account_name", 
    "account_type", 
    "_sync_id", 
    "calendar_displayName", 
    "calendar_color", 
    "calendar_timezone"
  };

  /**
   * Columns for the app's task and note calendars; note the calendar_timeZone spelling, which
   * loadFromDevicePi relies on.
   */
  public static final String[] PROJECTION_PI_CALENDAR = { 
    "_id", 
    "_sync_id", 
    "calendar_displayName", 
    "calendar_color", 
    "calendar_timeZone"
  };

  /**
   * Maps sync id to local _id for every calendar of the PI account type; the helper also closes
   * the cursor.
   */
  static public BiMap<String, Long> buildCalendarIndex(ContentResolver cr) {
    Cursor cursor = cr.query(Calendars.CONTENT_URI, new String[] { "_sync_id", "_id" },
        " account_type = ?",
        new String[] { PI.PIO_ACCOUNT_TYPE }, null);
    return SyncUtils.buildIndexAndCloseCursor(cursor);
  }

  /**
   * Returns the _id of the first calendar in the PIO account whose display name equals the
   * localized default-calendar label, ignoring case, or 0 when none matches or any error occurs;
   * the cursor is closed in every case.
   */
  static public long findDefaultCalendar(Context ctx) {
    long defaultId = 0;
    Cursor cursor = null;
    try {
      ContentResolver cr = ctx.getContentResolver();
      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          build();
      String defaultName = ctx.getString(R.string.label_default_calendar);
      cursor = cr.query(uri, new String[] { "calendar_displayName", "_id" }, null, null, null);
      if (cursor != null) {
        for (boolean hasNext = cursor.moveToFirst(); hasNext; hasNext = cursor.moveToNext()) {
          String dispName = cursor.getString(0);
          if (dispName != null && dispName.equalsIgnoreCase(defaultName)) {
            defaultId = cursor.getLong(1);
            break;
          }
        }
      }
    } catch (Exception e) {
      Log.e("PIA3", "ModelPIOCalendar.findDefaultCalendar()", e);
    } finally {
      if (cursor != null) cursor.close();
    }
    Log.d("PIA3", "ModelPIOCalendar.findDefaultCalendar() returning " + defaultId);
    return defaultId;
  }

  /**
   * Inserts a calendar with the given uid, the localized default title and the device's default
   * timezone, and returns the new _id parsed from the returned URI's last segment. Any failure,
   * including a null URI, is swallowed and yields 0. dirty 0 keeps the new row out of the next
   * push.
   */
  static public long createCalendar(PIOSyncEngine engine, String uid) {
    long localId = 0;

    try {
      ContentResolver cr = engine.mCtx.getContentResolver();

      ContentValues cv = new ContentValues();
      String title = engine.mCtx.getString(R.string.label_default_calendar);
      Log.d("PIA3", "ModelPIOCalendar.createCalendar(" + uid + ") " + title);

      cv.put("_sync_id", uid);
      cv.put("name", title);
      cv.put("calendar_displayName", title);
      // Fixed opaque ARGB color stored as a signed int.
      cv.put("calendar_color", 0xff454f99);
      cv.put("calendar_timezone", TimeZone.getDefault().getID());
      cv.put("dirty", 0);

      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          build();
      cv.put("account_name", "PIO Calendar");
      cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
      cv.put("calendar_access_level", 700);
      cv.put("ownerAccount", engine.mAccount.mUsername);
      cv.put("sync_events", 1);
      cv.put("calendar_access_level", 700);
      // canOrganizerRespond is written only when Utils.isAPI reports at least ICE_CREAM_SANDWICH.
      if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
        cv.put("canOrganizerRespond", 0);
      cv.put("visible", 1);

      Uri newUri = cr.insert(uri, cv);
      String segment = newUri.getLastPathSegment();
      localId = Long.parseLong(segment);
    } catch (Exception e) {

    }

    return localId;
  }

  /**
   * Follow-up operations for the calendar provider after a push, addressed with sync adapter
   * parameters for the PIO account.
   */
  static ContentProviderOperationCreator msEventUpdater = new ContentProviderOperationCreator() {

    @Override
    public String getAuthority() {
      return "com.gardaza.provider.calendar";
    }

    // After an add, stores the uid (possibly generated by loadFromDevice) so the next push treats
    // the row as existing, and clears dirty.
    @Override
    public ContentProviderOperation getCreatedOperation(long key, BasePIOModel model) {
      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          appendPath(""+ model.mLocalId).
          build();
      ContentValues createcv = new ContentValues();
      createcv.put("_sync_id", model.mUid);
      createcv.put("dirty", 0);
      return ContentProviderOperation.newUpdate(uri).withValues(createcv).build();
    }

    @Override
    public ContentProviderOperation getUpdatedOperation(long key, BasePIOModel model) {
      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          appendPath(""+ model.mLocalId).
          build();
      ContentValues updatecv = new ContentValues();
      updatecv.put("dirty", 0);
      return ContentProviderOperation.newUpdate(uri).withValues(updatecv).build();
    }

    @Override
    public ContentProviderOperation getDeletedOperation(long key, String uid) {
      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          build();
      return ContentProviderOperation.newDelete(uri).
          withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).
          build();
    }

  };

  /**
   * Same three follow-up operations against the app's own data provider for the task and note
   * calendars; these URIs carry no account parameters.
   */
  static ContentProviderOperationCreator msUpdater = new ContentProviderOperationCreator() {

    @Override
    public String getAuthority() {
      return "com.gardaza.data";
    }
    
    @Override
    public ContentProviderOperation getCreatedOperation(long key, BasePIOModel model) {
      Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendPath(""+ model.mLocalId).
          build();
      ContentValues createcv = new ContentValues();
      createcv.put("_sync_id", model.mUid);
      createcv.put("dirty", 0);
      return ContentProviderOperation.newUpdate(uri).withValues(createcv).build();
    }

    @Override
    public ContentProviderOperation getUpdatedOperation(long key, BasePIOModel model) {
      Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendPath(""+ model.mLocalId).
          build();
      ContentValues updatecv = new ContentValues();
      updatecv.put("dirty", 0);
      return ContentProviderOperation.newUpdate(uri).withValues(updatecv).build();
    }

    @Override
    public ContentProviderOperation getDeletedOperation(long key, String uid) {
      Uri uri = PIContract.PICalendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          build();
      return ContentProviderOperation.newDelete(uri).
          withSelection("deleted=1 AND _sync_id=?", new String[] { uid }).
          build();
    }

  };

  /**
   * Pairs with the calendar provider authority; getUpdater pairs with the app data authority.
   */
  static public ContentProviderOperationCreator getEventUpdater() {
    return msEventUpdater;
  }

  static public ContentProviderOperationCreator getUpdater() {
    return msUpdater;
  }

  static public void syncEventCalendars(PIOSyncEngine engine) {
    ContentResolver resolver = engine.mCtx.getContentResolver();

    // A last server change of 0 means a full sync; only incremental syncs ask the server for
    // deleted calendars.
    boolean fullSync = engine.mAccount.mLastServerChange == 0;
    ArrayList<ModelPIOCalendar> allServerCalendars = PIONetUtils.getCalendars(engine.mCtx, engine.mSessionInfo,
        engine.mAccount.mLastServerChange, engine.mErrorContext);

    if (!fullSync) {
      // Get the list of server calendars to delete
      List<String> deletedServerIds = PIONetUtils.getDeletedCalendars(engine.mCtx, engine.mSessionInfo,
          engine.mAccount.mLastServerChange, engine.mErrorContext);
      // delete the local calendars that were deleted on server
      for (String uid : deletedServerIds) {
        // Task and note calendar uids are skipped because those calendars live in the app's
        // provider, not in the calendar provider.
        if (!isEventCalendar(uid))
          continue;
        Uri uri = Calendars.CONTENT_URI;
        String selection = " account_type = ? AND _sync_id = ?";
        String[] selectionArgs = new String[] { PI.PIO_ACCOUNT_TYPE, uid };
        resolver.delete(uri, selection, selectionArgs);
      }
    }

    // The fetch session ends before local writes; a new session is started below before pushing.
    engine.endSession(allServerCalendars);

    CalendarInfoCache cic = CalendarInfoCache.getInstance(engine.mCtx);

    // overwrite local calendars with server calendars
    long localId;
    for (ModelPIOCalendar calendar : allServerCalendars) {
      // For a task or note calendar, its color is stored on the sync account row and the dirty
      // flag is cleared on both the task and the note calendar. For example, a server task
      // calendar alone still clears the note calendar's flag.
      if (!calendar.isEventCalendar()) {
        ContentValues cv = new ContentValues();
        int color = calendar.getDeviceColor();
        cv.put("color", color);
        Uri uri = PISyncAccounts.CONTENT_URI.buildUpon().appendPath(""+ engine.mAccount.mId).build();
        resolver.update(uri, cv, null, null);
        cv = new ContentValues();
        cv.put("dirty", 0);
        uri = PICalendars.CONTENT_URI.buildUpon().appendPath(""+ engine.mAccount.mTaskCalendarId).build();
        resolver.update(uri, cv, null, null);
        uri = PICalendars.CONTENT_URI.buildUpon().appendPath(""+ engine.mAccount.mNoteCalendarId).build();
        resolver.update(uri, cv, null, null);
        continue;
      }
      // look for calendar by sync id
      localId = 0;
      Cursor c = resolver.query(Calendars.CONTENT_URI, 
          new String[] { "_id" }, 
          " account_type = ? AND _sync_id = ?", 
          new String[] { PI.PIO_ACCOUNT_TYPE, calendar.getUid() }, 
          null);
      if (c != null) {
        if (c.getCount() > 0) {
          c.moveToFirst();
          localId = c.getLong(0);
        } 
        else {
        // look for the calendar by name
          Cursor byName = resolver.query(Calendars.CONTENT_URI, 
              new String[] { "_id" }, 
              " account_type = ? AND calendar_displayName = ?", 
              new String[] { PI.PIO_ACCOUNT_TYPE, calendar.getTitle() }, 
              null);
          if (byName != null) {
            if (byName.getCount() > 0) {
              byName.moveToFirst();
              localId = byName.getLong(0);
            }
            byName.close();
          }
        }
        c.close();
        
      }

      ContentValues cv = new ContentValues();
      calendar.saveToDevice(cv);
      cv.put("ownerAccount", engine.mAccount.mUsername);

      Uri uri = Calendars.CONTENT_URI.buildUpon().
          appendQueryParameter("caller_is_syncadapter", "true").
          appendQueryParameter("account_name", "PIO Calendar").
          appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE).
          build();
      // No match: the row is inserted with account columns, and only the internal travel calendar
      // is created hidden.
      if (localId == 0) {
        // insert
        cv.put("account_name", "PIO Calendar");
        cv.put("account_type", PI.PIO_ACCOUNT_TYPE);
        cv.put("calendar_access_level", 700);
        cv.put("sync_events", 1);
        cv.put("calendar_access_level", 700);
        if (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
          cv.put("canOrganizerRespond", 0);
        if ("InternalTravelCalendarUID".equals(calendar.mUid))
          cv.put("visible", 0);
        else
          cv.put("visible", 1);
        Uri newUri = resolver.insert(uri, cv);
        // A null insert result leaves localId at 0, so no cache entry is written.
        if (newUri != null) {
          String segment = newUri.getLastPathSegment();
          localId = Long.parseLong(segment);
        }
      } else {
        // update
        Uri updateUri = uri.buildUpon().appendPath("" + localId).build();
        // The update also resets dirty to 0, so this row is not collected as modified below.
        resolver.update(updateUri, cv, null, null);
      }

      // remember the calendar's color and icon
      if (localId != 0) {
        // Color and icon are cached by local id because loadFromDevice reads them back from here
        // when pushing.
        cic.setColorIcon(localId, calendar.getDeviceColor(), calendar.mIcon);
      }

    } // end for
    
    // push local changes up to the server
    ArrayList<ParcelableEntity> eventCalendars = getModifiedEventCalendars(resolver);
    ArrayList<ParcelableEntity> piCalendars = getModifiedTaskNoteCalendars(engine, resolver);
    
    ArrayList<ModelPIOCalendar> addEvents = new ArrayList<ModelPIOCalendar>();
    ArrayList<ModelPIOCalendar> updateEvents = new ArrayList<ModelPIOCalendar>();
    ArrayList<ModelPIOCalendar> addPIs = new ArrayList<ModelPIOCalendar>();
    ArrayList<ModelPIOCalendar> updatePIs = new ArrayList<ModelPIOCalendar>();

    // loadFromDevice's return value decides the list: true (no sync id yet) means add, false means
    // update.
    for (ParcelableEntity cpe : eventCalendars) {
        ModelPIOCalendar calendar = new ModelPIOCalendar();
  
        if (calendar.loadFromDevice(cpe.getEntityValues(), cic))
          addEvents.add(calendar);
        else
          updateEvents.add(calendar);
    }
    
    for (ParcelableEntity cpe : piCalendars) {
      ModelPIOCalendar calendar = new ModelPIOCalendar();

      if (calendar.loadFromDevicePi(cpe.getEntityValues()))
        addPIs.add(calendar);
      else
        updatePIs.add(calendar);
    }
    
    // A fresh session for the push; event calendars go first, then task and note calendars, adds
    // before updates.
    engine.startSession();
    PIONetUtils.addCalendars(engine.mCtx, engine.mSessionInfo, addEvents, engine.mErrorContext, engine.mAccount.mId);
    PIONetUtils.updateCalendars(engine.mCtx, engine.mSessionInfo, updateEvents, engine.mErrorContext, engine.mAccount.mId);
    PIONetUtils.addPICalendars(engine.mCtx, engine.mSessionInfo, addPIs, engine.mErrorContext, engine.mAccount.mId);
    PIONetUtils.updatePICalendars(engine.mCtx, engine.mSessionInfo, updatePIs, engine.mErrorContext, engine.mAccount.mId);
    
    return;
  }

  /**
   * On a full sync nothing is collected, yet deleteCalendars is still called with an empty list. A
   * session is started only when none is open.
   */
  static public void syncEventCalendarDeletes(PIOSyncEngine engine) {
    boolean fullSync = engine.mAccount.mLastServerChange == 0;
    
    ContentResolver resolver = engine.mCtx.getContentResolver();

    ArrayList<String> deletes = new ArrayList<String>();
    
    if (!fullSync) {
      ArrayList<String> deletedCalendarIds = getDeletedEventCalendars(resolver);
      for (String id : deletedCalendarIds)
        deletes.add(id);
    }

    if (engine.mSessionInfo == null)
      engine.startSession();
    
    PIONetUtils.deleteCalendars(engine.mCtx, engine.mSessionInfo, deletes, engine.mErrorContext, engine.mAccount.mId);
  }

  /**
   * Collects sync ids of event calendars flagged deleted in the PI account; rows without a sync id
   * never reached the server and are left out.
   */
  public static ArrayList<String> getDeletedEventCalendars(ContentResolver resolver) {
    ArrayList<String> uids = new ArrayList<String>();

    Uri.Builder builder = Calendars.CONTENT_URI.buildUpon().
        appendQueryParameter("caller_is_syncadapter", "true");
    Uri uri = builder.build();
    String query = "deleted = 1 AND _sync_id IS NOT NULL AND account_type = ?";
    Cursor cursor = resolver.query(uri, 
        new String[] { "_sync_id" },
        query,
        new String[] { PI.PIO_ACCOUNT_TYPE },
        null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          uids.add(cursor.getString(0));
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    return uids;
  }

  /**
   * Reads dirty PI-account event calendars as entities. The deleted = 0 filter is added only when
   * Utils.isAPI reports at least ICE_CREAM_SANDWICH, so the query becomes " dirty = 1 AND deleted
   * = 0 AND  account_type = ?".
   */
  public static ArrayList<ParcelableEntity> getModifiedEventCalendars(ContentResolver cr) {
    ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();

    Uri.Builder builder = Calendars.CONTENT_URI.buildUpon().
        appendQueryParameter("caller_is_syncadapter", "true");
    Uri uri = builder.build();

    String query = " dirty = 1 AND " + (Utils.isAPI(Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? "deleted = 0 AND " : "") + " account_type = ?";
    Cursor cursor = cr.query(uri, 
        PROJECTION_CALENDAR,
        query,
        new String[] { PI.PIO_ACCOUNT_TYPE },
        null);
    
    if (cursor != null) {
      ParcelableEntityIterator it = PIOwnCalendarContract.CalendarEntity.newEntityIterator(cursor);
      while (it.hasNext())
        calendars.add(it.next());
      it.close();
    }

    return calendars;
  }
  
  /**
   * Limits the query to the account's task and note calendar ids, which are concatenated into the
   * selection as numbers, so no selection arguments are passed.
   */
  public static ArrayList<ParcelableEntity> getModifiedTaskNoteCalendars(PIOSyncEngine engine, ContentResolver cr) {
    ArrayList<ParcelableEntity> calendars = new ArrayList<ParcelableEntity>();

    Uri.Builder builder = 
        PICalendars.CONTENT_URI.buildUpon().
        appendQueryParameter("caller_is_syncadapter", "true");
    Uri uri = builder.build();

    String query = 
        " dirty = 1 AND " + 
            "deleted = 0 AND (" + 
        "_id = " + engine.mAccount.mTaskCalendarId + " OR " + 
        "_id = " + engine.mAccount.mNoteCalendarId + ")";
    Cursor cursor = cr.query(uri, 
        PROJECTION_PI_CALENDAR,
        query,
        null,
        null);
    
    if (cursor != null) {
      ParcelableEntityIterator it = PIContract.PICalendarEntity.newEntityIterator(cursor);
      while (it.hasNext())
        calendars.add(it.next());
      it.close();
    }

    return calendars;
  }
  
  /**
   * Only the two fixed internal task and notes uids are non-event calendars. A null or empty uid
   * counts as an event calendar, as does "InternalTravelCalendarUID".
   */
  static public boolean isEventCalendar(String uid) {
    return TextUtils.isEmpty(uid) || (!uid.equals("InternalTaskCalendarUID") && 
        !uid.equals("InternalNotesCalendarUID"));
  }
  
  public boolean isEventCalendar() {
    return isEventCalendar(mUid);
  }
  
  /**
   * createFromParcel returns null instead of throwing when the parcelled JSON cannot be parsed.
   */
  public static final Parcelable.Creator<ModelPIOCalendar> CREATOR 
  = new Parcelable.Creator<ModelPIOCalendar>() {
      public ModelPIOCalendar createFromParcel(Parcel in) {
        try {
          return new ModelPIOCalendar(in);
        } catch (PIJSONException e) {
          GardaZaLog.logError("PIA3", "", e);
          return null;
        }
      }

      public ModelPIOCalendar[] newArray(int size) {
        return new ModelPIOCalendar[size];
      }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The whole object travels as one JSON string from toJson, which the private Parcel constructor
   * parses back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(toJson().toString());
  }

}
