/*
 * Converts alarm (reminder) records between a server JSON form and rows of the local reminders
 * table, and runs the two-way alarm sync. syncAlarms first pulls server alarms in batches, drops
 * repeats per item, and writes them with saveToDevice. On an incremental sync it also applies
 * server deletes and sends local deletes; in every case it loads dirty local rows with
 * loadFromDevice and sends adds and updates. Parent links go through the engine's event, task and
 * template index maps, which must already be filled before this runs. Each event whose alarms
 * changed then has its calendar reminders rebuilt. createReminders and deleteReminders copy
 * calendar-side reminder changes into the reminders table so the next sync sends them.
 */
package com.gardaza.sync.net.pio.model;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.gardaza.PI;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.contract.provider.utils.PICalendarContractUtils;
import com.gardaza.contract.provider.utils.PIContractUtils;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.contract.shared.ParcelableEntityIterator;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.PIOSyncEngine;
import com.gardaza.sync.net.pio.PIOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class ModelPIOAlarm extends BasePIOModel {
  public final static String JSON_ITEM = "item";
  public final static String JSON_DATE = "triggerDate";
  public final static String JSON_RELATIVE = "relativeTrigger";
  public final static String JSON_ACTION = "action";
  public final static String JSON_SOUND = "sound";
  public final static String JSON_SEQUENCE = "seq";
  public final static String JSON_EMAIL = "email";

  /**
   * Key of the parent event or task. saveToDevice and loadFromDevice turn it into a local row id
   * through the engine index maps.
   */
  String mItem;
  /**
   * Absolute trigger time in milliseconds; 0 means unset, and toJson then leaves it out.
   */
  long mTriggerDate;
  /**
   * Offset in seconds before the parent's date: saveToDevice multiplies it by 1000, and the
   * calendar rebuild divides it by 60. 0 means no relative trigger.
   */
  int mRelativeTrigger;
  int mAction;
  String mSound;
  int mSeq;
  String mEmail;
  
  public ModelPIOAlarm() {
    
  }
  
  /**
   * Every key is optional, and absent keys leave the field at its default. An exception is logged,
   * and the fields after the failing key stay unset.
   */
  public ModelPIOAlarm(PIJSONObject json) {
    super(json);
    try {
      if (json.has(JSON_ITEM)) {
        this.mItem = json.getString(JSON_ITEM);
      }
      if (json.has(JSON_DATE)) {
        this.mTriggerDate = PIOUtils.stringToDate(json.getString(JSON_DATE));
      }
      if (json.has(JSON_RELATIVE)) {
        this.mRelativeTrigger = json.getInt(JSON_RELATIVE);
      }
      if (json.has(JSON_ACTION)) {
        this.mAction = json.getInt(JSON_ACTION);
      }
      if (json.has(JSON_SOUND)) {
        this.mSound = json.getString(JSON_SOUND);
      }
      if (json.has(JSON_SEQUENCE)) {
        this.mSeq = json.getInt(JSON_SEQUENCE);
      }
      if (json.has(JSON_EMAIL)) {
        this.mEmail = json.getString(JSON_EMAIL);
      }
    } catch (Exception e) {
      GardaZaLog.logError("PIA3", "", e);
    }
  }

  @Override
  public String getLogType() {
    return "alarm";
  }
  
  @Override
  public String getLogName() {
    return mTriggerDate + " :: " + mRelativeTrigger;
  }

  @Override
  public PIJSONObject toJson() {
    // item, action and seq are always written. date, relative, sound and email are written only
    // when nonzero or non-empty, so a zero or empty value reads back as absent.
    PIJSONObject json = super.toJson();
    try {
      json.put(JSON_ITEM, mItem);
      if (mTriggerDate != 0L) {
        json.put(JSON_DATE, PIOUtils.dateToString(mTriggerDate));
      }
      if (mRelativeTrigger != 0L) {
        json.put(JSON_RELATIVE, mRelativeTrigger);
      }
      json.put(JSON_ACTION, mAction);
      if (!TextUtils.isEmpty(mSound)) {
        json.put(JSON_SOUND, mSound);
      }
      json.put(JSON_SEQUENCE, mSeq);
      if (!TextUtils.isEmpty(mEmail)) {
        json.put(JSON_EMAIL, mEmail);
      }
    } catch (Exception e) {
      GardaZaLog.logError("PIA3", "", e);
    }
    return json;
  }
  
  /**
   * Builds the provider operations applied to reminder rows after server calls, all flagged as
   * sync-adapter writes. An update clears dirty, a create stores the server uid as _sync_id and
   * clears dirty, and a delete removes only rows already flagged deleted with that sync id.
   */
  static PIONetUtils.ContentProviderOperationCreator msUpdater = new PIONetUtils.ContentProviderOperationCreator() {
    
    @Override
    public String getAuthority() {
      return "com.gardaza.data";
    }
    
    @Override
    public ContentProviderOperation getUpdatedOperation(long id, BasePIOModel model) {
      return ContentProviderOperation.newUpdate(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + model.mLocalId).build())
          .withValue("dirty", 0).build();
    }
    
    @Override
    public ContentProviderOperation getDeletedOperation(long id, String uid) {
      return ContentProviderOperation.newDelete(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build())
          .withSelection("deleted=1 AND _sync_id=?", new String[] {uid}).build();
    }
    
    @Override
    public ContentProviderOperation getCreatedOperation(long id, BasePIOModel model) {
      return ContentProviderOperation.newUpdate(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").appendPath("" + model.mLocalId).build())
          .withValue("_sync_id", model.mUid)
          .withValue("dirty", 0)
          .build();
    }
  };
  
  public static PIONetUtils.ContentProviderOperationCreator getUpdater() {
    return msUpdater;
  }

  /**
   * Returns true when the row has no _sync_id, meaning the server has never seen it; a "PIA_" plus
   * random UUID uid is then made. Only parent types 0 and 1 are accepted, and other types throw.
   * mItem stays null if the parent id is missing from the index. date, relative and seq must be
   * present, because unboxing a null Long or Integer throws.
   */
  public boolean loadFromDevice(PIOSyncEngine engine, ContentValues values) throws Exception {
    mLocalId = values.getAsLong("_id");
    mUid = values.getAsString("_sync_id");
    boolean insert = TextUtils.isEmpty(mUid);
    if (insert) {
      mUid = "PIA_" + UUID.randomUUID().toString();
    }
    
    // parent type 0 = event, 1 = task
    int parentType = values.getAsInteger("parent_type");
    long parentId = values.getAsLong("parent_id");
    if (parentType == 0) {
      if (engine.mEventIndex.containsValue(parentId)) {
        mItem = engine.mEventIndex.getKeyByValue(parentId);
      }
    } else if (parentType == 1) {
      if (engine.mTaskIndex.containsValue(parentId)) {
        mItem = engine.mTaskIndex.getKeyByValue(parentId);
      }
    } else {
      throw new Exception("Unknown parent type: " + parentType);
    }
    
    mTriggerDate = values.getAsLong("date");
    mRelativeTrigger = values.getAsInteger("relative");
    
    if (values.containsKey("action")) {
      mAction = values.getAsInteger("action");
    }
    
    mSound = values.getAsString("sound");
    mSeq = values.getAsInteger("seq");
    mEmail = values.getAsString("email");
    
    return insert;
  }

  /**
   * Returns false, so the caller skips the alarm, when mItem matches no event, task or task
   * template index. The event index is checked first, then tasks (type 1), then task templates
   * (type 3).
   */
  public boolean saveToDevice(PIOSyncEngine engine, ContentValues values) {
    values.put("_sync_id", mUid);
    
    if (engine.mEventIndex.containsKey(mItem)) {
      values.put("parent_type", 0);
      values.put("parent_id", engine.mEventIndex.get(mItem));
    } else if (engine.mTaskIndex.containsKey(mItem) || engine.mTaskTemplateIndex.containsKey(mItem)) {
      if (engine.mTaskIndex.containsKey(mItem)) {
        values.put("parent_type", 1);
        values.put("parent_id", engine.mTaskIndex.get(mItem));
      } else if (engine.mTaskTemplateIndex.containsKey(mItem)) {
        values.put("parent_type", 3);
        values.put("parent_id", engine.mTaskTemplateIndex.get(mItem));
      }
      
      // Turn a relative task alarm into an absolute date based on the task's due or start date
      if (this.mTriggerDate == 0 && this.mRelativeTrigger != 0) {
        ParcelableEntity taskEntity = PIContractUtils.getTask(engine.mCtx, new String[] {"_id", "startDate", "endDate"}, values.getAsLong("parent_id"));
        ContentValues taskValues = taskEntity.getEntityValues();
        long date = taskValues.getAsLong("endDate");
        if (date == 0L) {
          date = taskValues.getAsLong("startDate");
        }
        if (date == 0L) {
          date = System.currentTimeMillis();
        }
        this.mTriggerDate = date - (this.mRelativeTrigger * 1000L); 
        this.mRelativeTrigger = 0;
      }
    } else {
      return false;
    }
    
    values.put("date", mTriggerDate);
    values.put("relative", mRelativeTrigger);
    values.put("action", mAction);
    values.put("sound", mSound);
    values.put("seq", mSeq);
    values.put("email", mEmail);
    // Writing dirty 0 keeps getModifiedAlarms from sending this server-origin row back as a local
    // change.
    values.put("dirty", 0);
    
    return true;
  }
  
  /**
   * Order matters: server changes are written before dirty rows are read, so local edits are sent
   * after the server's version has been applied. Sessions are started lazily, ended with each
   * result set, and started again at the end.
   */
  public static void syncAlarms(PIOSyncEngine engine) {
    ContentResolver resolver = engine.mCtx.getContentResolver();
    HashSet<Long> modifiedEvents = new HashSet<Long>();
    boolean fullSync;
    // A zero last-change marker means a full sync, which skips both fetching server deletes and
    // sending local deletes.
    fullSync = engine.mAccount.mLastServerChange == 0;
    
    Log.d("PIA3", "ModelPIOAlarms.syncAlarms() Retrieving alarms");
    
    PIONetUtils.GetItemsBatchInfo batchInfo = new PIONetUtils.GetItemsBatchInfo();
    int batchCount = 0;
    int numAlarms = 0;
    // The loop ends only when Completed or Error becomes true. batchInfo is handed only to
    // getAlarms inside the loop.
    while (!batchInfo.Completed && !batchInfo.Error) {
      if (engine.mSessionInfo == null) {
        engine.startSession();
      }
      Log.d("PIA3", "ModelPIOAlarms.syncAlarms() Retrieving alarm batch " + ++batchCount + " (" + numAlarms + " alarms)");
      
      ArrayList<ModelPIOAlarm> alarms = PIONetUtils.getAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext, batchInfo);
      if (alarms != null)
        numAlarms += alarms.size();
      engine.endSession(alarms);
      
      // Skip alarms whose item already has the same relative and absolute trigger
      ArrayList<ModelPIOAlarm> uniqueAlarms = new ArrayList<ModelPIOAlarm>();
      HashMap<String, ArrayList<Integer>> timeTriggers = new HashMap<String, ArrayList<Integer>>();
      HashMap<String, ArrayList<Long>> dateTriggers = new HashMap<String, ArrayList<Long>>();
      for (ModelPIOAlarm alarm : alarms) {
        // Alarms without an item cannot be linked to a parent, so they are dropped.
        if (TextUtils.isEmpty(alarm.mItem)) {
          continue;
        }
        
        // The check tests each value on its own, not the pair. For item X, (900,0) gives t=[900],
        // d=[0]. Then (0,5000) adds both: t=[900,0], d=[0,5000]. A later (900,5000) finds both
        // values present and is skipped.
        if (timeTriggers.containsKey(alarm.mItem) && dateTriggers.containsKey(alarm.mItem)) {
          ArrayList<Integer> tarray = timeTriggers.get(alarm.mItem);
          ArrayList<Long> darray = dateTriggers.get(alarm.mItem);
          boolean timeTrigger = false;
          boolean dateTrigger = false;
          timeTrigger = tarray.contains(alarm.mRelativeTrigger);
          dateTrigger = darray.contains(alarm.mTriggerDate);
          if (!timeTrigger && !dateTrigger) {
            tarray.add(alarm.mRelativeTrigger);
            darray.add(alarm.mTriggerDate);
          } else if (timeTrigger && dateTrigger) {
            continue;
          } else {
            if (!timeTrigger) {
              tarray.add(alarm.mRelativeTrigger);
            }
            if (!dateTrigger) {
              darray.add(alarm.mTriggerDate);
            }
          }
        } else {
          ArrayList<Integer> tarray = (timeTriggers.containsKey(alarm.mItem) ? timeTriggers.get(alarm.mItem) : new ArrayList<Integer>());
          ArrayList<Long> darray = (dateTriggers.containsKey(alarm.mItem) ? dateTriggers.get(alarm.mItem) : new ArrayList<Long>());
          tarray.add(alarm.mRelativeTrigger);
          darray.add(alarm.mTriggerDate);
          timeTriggers.put(alarm.mItem, tarray);
          dateTriggers.put(alarm.mItem, darray);
        }
        uniqueAlarms.add(alarm);
      }
      
      for (ModelPIOAlarm alarm : uniqueAlarms) {
        Uri uri;
        long id = 0;
        // The row is found by its server uid; id 0 means no row yet, so the alarm is inserted,
        // otherwise that row is updated by path.
        Cursor cursor = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[] {"_id"}, "_sync_id = ?", new String[] {alarm.getUid()}, null);
        if (cursor != null) {
          if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getLong(0);
          }
          cursor.close();
        }
        
        ContentValues values = new ContentValues();
        if (alarm.saveToDevice(engine, values)) {
          try {
            uri = PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build();
            if (id == 0) {
              resolver.insert(uri, values);
            } else {
              resolver.update(uri.buildUpon().appendPath("" + id).build(), values, null, null);
            }
            
            // Event parents are collected so their calendar reminders are rebuilt after the push.
            if (values.getAsInteger("parent_type").intValue() == 0) {
              modifiedEvents.add(values.getAsLong("parent_id"));
            }
          } catch (Exception e) {
            Log.e("PIA3", "ModelPIOAlarm.syncAlarms()", e);
          }
        }
      }
    }
    
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Retrieving deletes");
    if (!fullSync) {
      if (engine.mSessionInfo == null) {
        engine.startSession();
      }
      Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Retrieving deletes from server");
      ArrayList<String> deletedAlarms = PIONetUtils.getDeletedAlarms(engine.mCtx, engine.mSessionInfo, engine.mAccount.mLastServerChange, engine.mErrorContext);
      engine.endSession(deletedAlarms);
      // The parent is read before the row is deleted, because the delete removes the parent_type
      // and parent_id needed to mark the event for rebuilding.
      for (String uid : deletedAlarms) {
        Cursor cursor = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[] {"parent_type", "parent_id"}, "_sync_id = ?", new String[] {uid}, null);
        if (cursor != null) {
          if (cursor.moveToFirst()) {
            int parentType = cursor.getInt(0);
            if (parentType == 0) {
              modifiedEvents.add(cursor.getLong(1));
            }
          }
          cursor.close();
        }
        
        resolver.delete(PIContract.PIReminders.CONTENT_URI, "_sync_id = ?", new String[] {uid});
      }
    }
    
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Checking for deletes");
    // Read after the server writes; rows written by saveToDevice have dirty 0 and so are not
    // included here.
    ArrayList<ParcelableEntity> modifiedAlarms = getModifiedAlarms(resolver);
    ArrayList<String> batchDeletes = new ArrayList<String>();
    if (!fullSync) {
      ArrayList<ContentValues> deletedSyncedEvents = getDeletedAlarms(resolver);
      // A deleted row is sent only if it has a sync id, meaning the server knows it, and its
      // parent still appears in the matching index (types 0–3).
      for (ContentValues values : deletedSyncedEvents) {
        String syncId = values.getAsString("_sync_id");
        if (TextUtils.isEmpty(syncId)) continue;

        long parentId = values.getAsLong("parent_id");
        int parentType = values.getAsInteger("parent_type");
        if (parentType == 0 && engine.mEventIndex.containsValue(parentId)
            || parentType == 1 && engine.mTaskIndex.containsValue(parentId)
            || parentType == 2 && engine.mEventTemplateIndex.containsValue(parentId)
            || parentType == 3 && engine.mTaskTemplateIndex.containsValue(parentId)) {
          batchDeletes.add(syncId);
        }
      }
    }
    
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Checking for changes on device (" + modifiedAlarms.size() + " records)");
    ArrayList<ModelPIOAlarm> batchAdds = new ArrayList<ModelPIOAlarm>();
    ArrayList<ModelPIOAlarm> batchUpdates = new ArrayList<ModelPIOAlarm>();
    
    for (ParcelableEntity entity : modifiedAlarms) {
      ModelPIOAlarm sEvent = new ModelPIOAlarm();
      try {
        // A true result, meaning no sync id yet, sends the alarm as an add, otherwise as an
        // update. A row that throws, such as one with an unknown parent type, is logged and left
        // out.
        ArrayList<ModelPIOAlarm> workingModel = ( sEvent.loadFromDevice(engine, entity.getEntityValues()) ? batchAdds : batchUpdates );
        workingModel.add(sEvent);
      } catch (Exception e) {
        Log.e("PIA3", "ModelPIOAlarm.syncAlarms() failed sending an alarm", e);
      }
    }
    
    // The push uses a new session, sending deletes, then adds, then updates.
    engine.startSession();
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Device deletes");
    PIONetUtils.deleteAlarms(engine.mCtx, engine.mSessionInfo, batchDeletes, engine.mErrorContext, engine.mAccount.mId);
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Device adds");
    PIONetUtils.addAlarms(engine.mCtx, engine.mSessionInfo, batchAdds, engine.mErrorContext, engine.mAccount.mId);
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Device updates");
    PIONetUtils.updateAlarms(engine.mCtx, engine.mSessionInfo, batchUpdates, engine.mErrorContext, engine.mAccount.mId);
    
    engine.endSession(modifiedEvents);

    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Google Calendar reminders (" + modifiedEvents.size() + " records)");
    int count = 0;
    // Each event's calendar reminders are deleted and rebuilt from its nonzero relative alarms.
    for (long eventId : modifiedEvents) {
      if (count % 10 == 0) {
        Log.d("PIA3", "ModelPIOAlarm.syncAlarms() On update: " + count);
      }
      count++;
      
      Uri uri;
      uri = PIOwnCalendarContract.Reminders.CONTENT_URI
          .buildUpon()
          .appendQueryParameter("caller_is_syncadapter", "true")
          .appendQueryParameter("account_name", "PIO Calendar")
          .appendQueryParameter("account_type", PI.PIO_ACCOUNT_TYPE)
          .build();
      resolver.delete(uri, "event_id" + "=" + eventId, null);
      
      // Rebuild the calendar reminders from the relative alarms (stored in seconds)
      Cursor cursor = resolver.query(PIContract.PIReminders.CONTENT_URI, new String[] {"relative"}, "parent_type=0 AND parent_id=" + eventId, null, null);
      // Relative values are seconds, so 900 gives 15 minutes. continue inside the do-while still
      // runs moveToNext, so zero rows are skipped without ending the loop.
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          do {
            int minutes = cursor.getInt(0);
            if (minutes == 0) {
              continue;
            }
            ContentValues values = new ContentValues();
            values.put("minutes", minutes / 60);
            values.put("event_id", eventId);
            values.put("method", 1);
            resolver.insert(uri, values);
          } while (cursor.moveToNext());
        }
        cursor.close();
      }
    }
    
    // A session is started again before returning, so it is left open after the sync.
    engine.startSession();
    
    Log.d("PIA3", "ModelPIOAlarm.syncAlarms() Done sending changes");
  }
  
  /**
   * Returns live rows with local edits not yet sent, as full entities.
   */
  public static ArrayList<ParcelableEntity> getModifiedAlarms(ContentResolver resolver) {
    ArrayList<ParcelableEntity> contentValues = new ArrayList<ParcelableEntity>();
    Cursor resultCursor = resolver.query(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, "dirty = 1 AND deleted = 0", null, null);
    if (resultCursor != null) {
      final ParcelableEntityIterator resultIterator = PIContract.PIReminderEntity.newEntityIterator(resultCursor);
      while (resultIterator.hasNext()) {
        contentValues.add(resultIterator.next());
      }
      resultIterator.close();
    }
    return contentValues;
  }
  
  /**
   * Returns only the entity values of rows flagged deleted, including rows never sent, which
   * syncAlarms then filters by sync id.
   */
  public static ArrayList<ContentValues> getDeletedAlarms(ContentResolver resolver) {
    ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
    final Cursor resultCursor = resolver.query(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), null, "deleted = 1", null, null);
    if (resultCursor != null) {
      final ParcelableEntityIterator resultIterator = PIContract.PIReminderEntity.newEntityIterator(resultCursor);
      while (resultIterator.hasNext()) {
        contentValues.add(resultIterator.next().getEntityValues());
      }
      resultIterator.close();
    }
    return contentValues;
  }
  
  /**
   * Copies each calendar reminder of the event into the reminders table as relative seconds (15
   * minutes gives 900). Rows get dirty 1 and no _sync_id, so the next sync sends them as adds.
   * Nothing happens if the event is not found.
   */
  public static void createReminders(Context ctx, BasePIOModel event) {
    ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, null, event.mLocalId);
    if (entity == null) {
      return;
    }
    
    ArrayList<Entity.NamedContentValues> subValues = entity.getSubValues();
    ContentResolver resolver = ctx.getContentResolver();
    
    for (Entity.NamedContentValues nvalues : subValues) {
      if (nvalues.uri.equals(PIOwnCalendarContract.Reminders.CONTENT_URI)) {
        ContentValues values = nvalues.values;
        ContentValues insertValues = new ContentValues();
        insertValues.put("parent_id", event.mLocalId);
        insertValues.put("parent_type", 0);
        insertValues.put("relative", values.getAsInteger("minutes") * 60);
        insertValues.put("dirty", 1);
        
        resolver.insert(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), insertValues);
      }
    }
  }
  
  /**
   * Flags, rather than removes, every reminder row of the event with that uid as deleted. The next
   * incremental sync then sends these rows as deletes if they have a sync id. Nothing happens if
   * no such event exists.
   */
  public static void deleteReminders(Context ctx, String uid) {
    ParcelableEntity entity = PICalendarContractUtils.getEvent(ctx, new String[] {"_id"}, "_sync_id=?", new String[] {uid});
    if (entity == null) {
      return;
    }
    ContentResolver resolver = ctx.getContentResolver();
    ContentValues values = new ContentValues();
    values.put("deleted", 1);
    resolver.update(PIContract.PIReminders.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), values, "parent_type=0 AND parent_id=" + entity.getEntityValues().getAsString("_id"), null);
  }
}
