/*
 * Shows the pending task alarms or event alarms named by an intent and lets the user dismiss,
 * snooze, complete, open, edit or delete them. The intent's data URI picks the mode: isTask()
 * compares it with the task-alert content URI, and nearly every method branches on that to use
 * either mTaskModels or mEventModels. restoreFromBundle builds the action bar, menu, model list
 * and adapter from intent extras or saved state. Per-item actions update alert rows through a
 * ContentResolver, refresh the notification through AlertService, then drop the item with
 * removeTaskAlarm or removeEventAlarm, which finish the activity once the list is empty. While
 * resumed, a content observer and a broadcast receiver reload the models so the list follows
 * provider changes.
 */
package com.gardaza.alerts;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.gardaza.R;
import com.gardaza.actions.ActionEvent;
import com.gardaza.actions.ActionTask;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarListActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelTask;
import com.gardaza.mainview.listitems.EventLargeListItem;
import com.gardaza.mainview.listitems.TaskListItem;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.provider.calendar.CalendarDatabaseHelper;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.shared.UtilsDate;

import java.util.ArrayList;

public class AlertActivity extends ActionBarListActivity
                           implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
   /**
    * Message code for mBroadcastHandler; the observer posts it and handleMessage reloads only on
    * this value.
    */
   public static final int UPDATE_BROADCAST_MSG = 1;
   Uri mUri;
   /**
    * Ids of the alerted items as strings: decimal task ids in task mode, ModelInstance unique ids
    * in event mode; reloadData loads models from them and the remove methods keep them in step
    * with the model lists.
    */
   ArrayList<String> mIds;
   /**
    * Only the list matching the current mode is filled and read.
    */
   ArrayList<ModelTask> mTaskModels;
   ArrayList<ModelInstance> mEventModels;
   AlertListAdapter mAdapter;
   ThemePrefs mTheme;
   Drawable mMenuDrawable;
   /**
    * Last touch point seen by the list view, used as the anchor of the long-click popup; null
    * until the first touch.
    */
   Point mLastCoordinates;

   boolean isTask() {
      return isTask(mUri);
   }

   /**
    * Prefix test on the string form, so the task-alert URI followed by a path such as "/7" also
    * counts as task mode; a null URI means event mode.
    */
   public static boolean isTask(Uri uri) {
      boolean isTask = (uri != null
            && uri.toString().startsWith(PIContract.PITaskAlerts.CONTENT_URI.toString()));
      return isTask;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mTheme = ThemePrefs.getInstance(this);

      // Only a fresh launch reads the intent; on recreation the saved bundle reaches
      // restoreFromBundle through onRestoreInstanceState instead.
      if (savedInstanceState == null) {
         mUri = getIntent().getData();
      }

      if (savedInstanceState == null) {
         // Precondition: the launching intent carries extras, since restoreFromBundle reads the
         // bundle without a null check.
         restoreFromBundle(getIntent().getExtras());
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);

      // An intent without extras is ignored, keeping the current URI and list.
      if (intent.getExtras() != null) {
         mUri = intent.getData();
         restoreFromBundle(intent.getExtras());
      }
   }

   @Override
   protected ListView createListView() {
      // Intercepting sees each touch before the rows handle it, so mLastCoordinates holds the
      // point where a long click began.
      ListView lv = new ListView(this) {
         @Override
         public boolean onInterceptTouchEvent(MotionEvent ev) {
            mLastCoordinates = new Point((int) ev.getX(), (int) ev.getY());
            return super.onInterceptTouchEvent(ev);
         }
      };
      return lv;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.restoreFromBundle(savedInstanceState);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Keys must match restoreFromBundle. "models" holds either list, chosen by isTask() at save
      // time, and is read back using the mode of the restored URI.
      outState.putStringArrayList("list", mIds);
      if (isTask()) {
         outState.putParcelableArrayList("models", mTaskModels);
      } else {
         outState.putParcelableArrayList("models", mEventModels);
      }
      outState.putParcelable("uri", mUri);
      super.onSaveInstanceState(outState);
   }

   @Override
   protected void onResume() {
      super.onResume();

      ContentResolver cr = getContentResolver();

      // Register for calendar content changes
      cr.registerContentObserver
            (PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);

      // Only register for Android content if permissions are granted
      if (hasPermission(new String[] {Manifest.permission.READ_CALENDAR})) {
         cr.registerContentObserver
               (PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true, mObserver);
      }
      if (hasPermission(new String[] {Manifest.permission.READ_CONTACTS})) {
         cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
      }

      // The receiver is registered only between onResume and onPause.
      this.registerReceiver(mPIDataChangeReceiver, new IntentFilter("com.gardaza.provider.ACTION_DATA_CHANGED"));
      try {
         // Alerts may have changed while paused, so the models are reloaded; any exception here is
         // swallowed so resume still completes.
         reloadData();
         if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
         }
      } catch (Exception e2) {}
   }

   @Override
   public void onPause() {
      super.onPause();

      ContentResolver cr = getContentResolver();
      try {
         // Failures are logged, not rethrown, so the receiver unregister below still runs.
         cr.unregisterContentObserver(mObserver);
      } catch (Exception e) {
         GardaZaLog.logError("PIA3", "", e);
      }
      try {unregisterReceiver(mPIDataChangeReceiver);} catch (Exception e) {
         GardaZaLog.logError("PIA3", "", e);
      }
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The notification is refreshed each time the activity leaves the screen, after any dismiss
      // or snooze made here.
      AlertService.updateAlertNotification(this);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected PopupEngine.MenuListener prepareMenuListener() {
      PopupEngine.MenuListener listener = new PopupEngine.BasicMenuListener() {
         @Override
         public void itemSelected(int item) {
            switch (item) {
            // Ids come from setMenu in restoreFromBundle: 10000 dismiss all, 10001 complete all
            // (task mode only), 10002 snooze all, 10004 custom snooze all.
            case 10000:
            case 10001:
            {
               // Both cases send one "delete" broadcast for the whole mUri to AlertReceiver rather
               // than one per item.
               Intent intent = new Intent();
               intent.setClass(AlertActivity.this, AlertReceiver.class);
               intent.setAction("delete");
               intent.setData(mUri);
               AlertActivity.this.sendBroadcast(intent);

               // Complete-all additionally completes every loaded task model; event mode never
               // offers 10001.
               if (isTask() && item == 10001) {
                  for (ModelTask model : mTaskModels) {
                     ActionTask.complete(AlertActivity.this, model);
                  }
               }

               finish();
               break;
            }

            case 10002:
               Intent intent = new Intent();
               intent.setClass(AlertActivity.this, AlertReceiver.class);
               intent.setAction("snooze");
               intent.setData(mUri);
               // Default snooze minutes come from the "alarmDefaultSnooze" preference and travel
               // as the "value" extra.
               intent.putExtra("value", Prefs.getInstance(AlertActivity.this).getInt("alarmDefaultSnooze"));
               AlertActivity.this.sendBroadcast(intent);
               finish();
               break;

            case 10004:
               // The broadcast waits for the dialog choice; mCookie holds the minutes set by
               // showSnoozeSelector.
               showSnoozeSelector(new Utils.CookieRunnable() {
                  @Override
                  public void run() {
                     Integer minutes = (Integer) mCookie;
                     Intent intent = new Intent();
                     intent.setClass(AlertActivity.this, AlertReceiver.class);
                     intent.setAction("snooze");
                     intent.setData(mUri);
                     intent.putExtra("value", minutes);
                     AlertActivity.this.sendBroadcast(intent);
                     finish();
                  }
               });
               break;

            default:
               break;
            }
         }
      };
      return listener;
   }

   /**
    * Precondition: non-null bundle. Called on first create, on a new intent and on restore; each
    * call rebuilds the action bar and replaces the adapter, so the list view always shows the
    * current one.
    */
   private void restoreFromBundle(Bundle savedInstanceState) {
      // A URI in the bundle overrides the intent data only when present.
      if (savedInstanceState.containsKey("uri")) {
         mUri = savedInstanceState.getParcelable("uri");
      }

      mActionBar.clear();
      mActionBar.setCompactMode(true);
      mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
      // Title and menu are chosen after the URI is settled, since isTask() reads mUri.
      mActionBar.addTitleButton(isTask() ? R.string.title_task_alarms : R.string.title_event_alarms);

      // The second array gives the id for the label at the same index in the first, matching the
      // cases in prepareMenuListener.
      if (isTask()) {
         mActionBar.setMenu(new int[] {
               R.string.menu_dismiss_all,
               R.string.menu_complete_all,
               R.string.menu_snooze_all,
               R.string.menu_custom_snooze_all}, new int[] {
               10000, 10001,
               10002, 10004});
      } else {
         mActionBar.setMenu(new int[] {
               R.string.menu_dismiss_all,
               R.string.menu_snooze_all,
               R.string.menu_custom_snooze_all}, new int[] {
               10000,
               10002, 10004});
      }

      mIds = savedInstanceState.getStringArrayList("list");
      // Saved models are reused as they are; otherwise they are loaded from mIds by reloadData.
      if (savedInstanceState.containsKey("models")) {
         if (isTask()) {
            mTaskModels = savedInstanceState.getParcelableArrayList("models");
         } else {
            mEventModels = savedInstanceState.getParcelableArrayList("models");
         }
      } else {
         reloadData();
      }

      // The value returned by enableLandscapePadding is tripled and applied to the left and right.
      int padding = mActionBar.enableLandscapePadding(true) * 3;
      mContainer.setPadding(padding, 0, padding, 0);

      mAdapter = new AlertListAdapter();
      mListView.setAdapter(mAdapter);
      mListView.setOnItemClickListener(this);
      mListView.setOnItemLongClickListener(this);
   }

   /**
    * Replaces the model list with a fresh one loaded from mIds instead of clearing it; callers
    * must notify the adapter, as onResume, the handler and the receiver do.
    */
   public void reloadData() {
      if (isTask()) {
         mTaskModels = new ArrayList<ModelTask>();
         ModelTask.loadTasks(this, mTaskModels, mIds);
      } else {
         mEventModels = new ArrayList<ModelInstance>();
         ModelInstance.loadInstances(this, mEventModels, mIds);
      }
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The item is a ModelTask or a ModelInstance depending on mode; both are used through
      // BaseModel here.
      BaseModel model = (BaseModel) mAdapter.getItem(position);

      Intent intent = new Intent();
      intent.setData(Uri.parse("content://com.gardaza/" + (isTask() ? "tasks" : "events") + "/" + model.mId));
      intent.setAction(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (!isTask()) {
         intent.putExtra("beginTime", model.getStartMillis());
         intent.putExtra("endTime", ((ModelInstance) model).getEndMillis());
      }

      // The alarm is dismissed before the viewer starts; dismissing the last item already calls
      // finish(), which does not stop startActivity below.
      if (isTask()) {
         dismissTaskAlarm(((ModelTask) model).mId);
      } else {
         dismissEventAlarm(((ModelInstance) model).getUniqueId());
      }
      startActivity(intent);
      finish();
   }

   @Override
   public boolean onItemLongClick(AdapterView<?> adapterView, View child, int position, long id) {
      // Exactly one of task and instance is non-null, by mode; the menu handler below uses the
      // same isTask() test to pick which.
      final ModelTask task = isTask() ? (ModelTask) mAdapter.getItem(position) : null;
      final ModelInstance instance = isTask() ? null : (ModelInstance) mAdapter.getItem(position);

      // items and ids are parallel: the label at index i maps to the id at index i. The "-" entry
      // with id 0 matches no case below.
      final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
      final ArrayList<Integer> ids = new ArrayList<Integer>();
      items.add(getString(R.string.menu_dismiss)); ids.add(10005);
      items.add(getString(R.string.menu_snooze)); ids.add(10006);
      items.add(getString(R.string.menu_custom_snooze)); ids.add(10003);
      items.add(getString(R.string.menu_edit)); ids.add(R.id.MENU_EDIT);
      items.add(getString(R.string.menu_delete)); ids.add(R.id.MENU_DELETE);
      // Mark-completed is offered only for tasks not yet completed.
      if (isTask() && !task.isCompleted()) {
         items.add("-"); ids.add(0);
         items.add(getString(R.string.menu_mark_completed)); ids.add(R.id.MENU_MARKCOMPLETE);
      }

      // Popup menu
      CharSequence title;
      if (isTask()) {
         title = task.getTitle();
      } else {
         title = instance.getTitle();
      }
      // The point recorded by the list view is passed with the pressed row and the popup wrapper
      // to translateCoordinates, then used as the popup anchor.
      Utils.translateCoordinates(mLastCoordinates, child, getPopupWrapper());
      PopupEngine.showPopupMenu(
            getPopupWrapper(),
            title, Utils.toArrayCS(items), Utils.toArrayInt(ids),
            mLastCoordinates, PopupEngine.MenuDirection.UP_LEFT,
            new PopupEngine.BasicMenuListener() {
               @Override
               public void itemSelected(int item) {
                  switch (item) {
                  // Each case acts on the single long-pressed item, unlike the "all" entries of
                  // the action bar menu.
                  case 10005:
                     if (isTask()) {
                        dismissTaskAlarm(task.mId);
                     } else {
                        dismissEventAlarm(instance.getUniqueId());
                     }
                     break;

                  case 10006:
                     if (isTask()) {
                        // Default snooze uses the same preference as snooze-all.
                        snoozeTaskAlarm(task.mId, Prefs.getInstance(AlertActivity.this).getInt("alarmDefaultSnooze"));
                     } else {
                        snoozeEventAlarm(instance.getUniqueId(), Prefs.getInstance(AlertActivity.this).getInt("alarmDefaultSnooze"));
                     }
                     break;

                  case 10003:
                     showSnoozeSelector(new Utils.CookieRunnable() {
                        @Override
                        public void run() {
                           int minutes = (Integer) mCookie;
                           if (isTask()) {
                              snoozeTaskAlarm(task.mId, minutes);
                           } else {
                              snoozeEventAlarm(instance.getUniqueId(), minutes);
                           }
                        }
                     });
                     break;

                  case R.id.MENU_DELETE:
                     if (isTask()) {
                        // The item is deleted first, then its alarm dismissed, which also drops it
                        // from the list.
                        ActionTask.delete(getPopupWrapper(), task, null);
                        dismissTaskAlarm(task.mId);
                     } else {
                        ActionEvent.delete(getPopupWrapper(), instance, null);
                        dismissEventAlarm(instance.getUniqueId());
                     }
                     break;

                  case R.id.MENU_EDIT:
                  {
                     Intent intent = new Intent();
                     Uri uri = Uri.parse(isTask() ?
                           "content://com.gardaza/tasks/" + task.mId :
                           "content://com.gardaza/events/" + instance.mId);
                     // As in onItemClick, an event edit carries its times; the activity then
                     // finishes.
                     if (!isTask()) {
                        intent.putExtra("beginTime", instance.startMillis);
                        intent.putExtra("endTime", instance.endMillis);
                     }
                     intent.setData(uri);
                     intent.setAction(Intent.ACTION_EDIT);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     startActivity(intent);
                     finish();
                     break;
                  }

                  case R.id.MENU_MARKCOMPLETE:
                     if (isTask()) {
                        ActionTask.complete(AlertActivity.this, task);
                        dismissTaskAlarm(task.mId);
                     }
                     break;
                  }
               }
            });
      // Returning true consumes the long click so onItemClick does not fire as well.
      return true;
   }

   /********************************************************************************
    * Snooze timer selector dialog
    */
   protected void showSnoozeSelector(final Utils.CookieRunnable onSelect) {
      AlertDialog.Builder builder = new AlertDialog.Builder(AlertActivity.this);
      builder.setInverseBackgroundForced(true);
      builder.setTitle(R.string.title_value_selector);
      // One label per Prefs.ALARM_SNOOZE entry; entries are minutes, so 15 becomes 900000 ms
      // before formatting.
      CharSequence[] items = new CharSequence[Prefs.ALARM_SNOOZE.length];
      for (int i = 0; i < Prefs.ALARM_SNOOZE.length; i++) {
         items[i] = UtilsDate.formatInterval(this, Prefs.ALARM_SNOOZE[i] * 60000L, false);
      }
      // -1 leaves no item preselected.
      builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Clicks arriving after the activity is finishing or destroyed are ignored, so the
            // callback never runs against a closing activity.
            if (isDestroyed() || isFinishing()) {
               return;
            }
            // which indexes labels built in ALARM_SNOOZE order, so the cookie receives that
            // entry's minute value.
            onSelect.setCookie(Prefs.ALARM_SNOOZE[which]);
            onSelect.run();
            dialog.dismiss();
         }
      });
      builder.show();
   }

   /********************************************************************************
    * Dismiss the alarm of a task
    */
   protected void dismissTaskAlarm(long taskId) {
      // Matches every alert row of this task, not one occurrence.
      String selection = "task_id=" + taskId;
      ContentResolver cr = getContentResolver();
      ContentValues values = new ContentValues();
      values.put("state", 2);
      cr.update(PIContract.PITaskAlerts.CONTENT_URI, values, selection, null);
      AlertService.updateAlertNotification(this);
      // Removal runs last, after the provider and notification are updated, because it may finish
      // the activity.
      removeTaskAlarm(taskId);
   }

   protected void dismissEventAlarm(String uniqueId) {
      // The unique id splits into event id and begin, so the selection matches only this
      // occurrence's alert rows.
      long eventId = Long.valueOf(ModelInstance.idFromUnique(uniqueId));
      String selection = "event_id=" + eventId
            + " AND begin=" + ModelInstance.beginFromUnique(uniqueId);

      ContentResolver cr = getContentResolver();
      try {
         ContentValues values = new ContentValues();
         values.put("state", 2);
         // Event ids at or above MIN_ID go to the app's own calendar provider, lower ones to
         // Android's CalendarContract alerts.
         if (eventId >= CalendarDatabaseHelper.MIN_ID) {
            cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);
         } else {
            cr.update(CalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);
         }
      } catch (Exception e) {
         // Failure is only logged; the notification is still refreshed and the item still removed
         // from the list.
         Log.e("PIA3", "AlertActivity.dismissEventAlarm()", e);
      }
      AlertService.updateAlertNotification(this);
      removeEventAlarm(uniqueId);
   }

   protected void snoozeTaskAlarm(long taskId, int minutes) {
      String selection = "task_id=" + taskId;
      // 60000L forces long arithmetic: 10 minutes gives now + 600000 ms, while an int product
      // would overflow above 35791 minutes.
      long snoozeTime = System.currentTimeMillis() + (minutes * 60000L);
      ContentResolver cr = getContentResolver();
      ContentValues values = new ContentValues();
      // State returns to 0 with the new alarm time, and an alarm is then scheduled for that same
      // time.
      values.put("state", 0);
      values.put("alarm_time", snoozeTime);
      cr.update(PIContract.PITaskAlerts.CONTENT_URI, values, selection, null);
      PIContract.PITaskAlerts.scheduleAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE), snoozeTime);
      AlertService.updateAlertNotification(this);
      removeTaskAlarm(taskId);
   }

   /********************************************************************************
    * Snooze the alarm of an event instance
    */
   protected void snoozeEventAlarm(String uniqueId, int minutes) {
      long eventId = Long.valueOf(ModelInstance.idFromUnique(uniqueId));
      String selection = "event_id=" + eventId
            + " AND begin=" + ModelInstance.beginFromUnique(uniqueId);
      long snoozeTime = System.currentTimeMillis() + (minutes * 60000L);

      ContentResolver cr = getContentResolver();
      try {
         ContentValues values = new ContentValues();
         values.put("state", 0);
         values.put("alarmTime", snoozeTime);
         // Same provider choice by MIN_ID as in dismissEventAlarm.
         if (eventId >= CalendarDatabaseHelper.MIN_ID) {
            cr.update(PIOwnCalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);
         } else {
            cr.update(CalendarContract.CalendarAlerts.CONTENT_URI, values, selection, null);
         }
      } catch (Exception e) {
         Log.e("PIA3", "AlertActivity.snoozeEventAlarm()", e);
         // On failure this returns early: no alarm is scheduled, the notification is not refreshed
         // and the item stays in the list.
         return;
      }
      PIOwnCalendarContract.CalendarAlerts.scheduleAlarm(this, (AlarmManager) getSystemService(Context.ALARM_SERVICE), snoozeTime);
      AlertService.updateAlertNotification(this);
      removeEventAlarm(uniqueId);
   }

   /**
    * Updates only the in-memory list; provider rows are changed by the callers.
    */
   protected void removeTaskAlarm(long taskId) {
      // Remove task
      mIds.remove(String.valueOf(taskId));
      // The break is required: the list is changed inside the for-each, and continuing would throw
      // ConcurrentModificationException.
      for (ModelTask model : mTaskModels) {
         if (model.mId == taskId) {
            mTaskModels.remove(model);
            break;
         }
      }

      // The activity closes once the last alarm is handled; otherwise the rows are redrawn.
      if (mTaskModels.size() == 0) {
         finish();
      } else {
         mAdapter.notifyDataSetChanged();
      }
   }

   protected void removeEventAlarm(String uniqueId) {
      // Remove event
      mIds.remove(uniqueId);
      // Same single-removal loop as removeTaskAlarm, matched by unique id.
      for (ModelInstance model : mEventModels) {
         if (model.getUniqueId().equals(uniqueId)) {
            mEventModels.remove(model);
            break;
         }
      }

      // Same empty check: handling the last event alarm closes the activity.
      if (mEventModels.size() == 0) {
         finish();
      } else {
         mAdapter.notifyDataSetChanged();
      }
   }

   /**
    * Reads the activity's model lists on every call, so lists replaced by reloadData show up after
    * notifyDataSetChanged.
    */
   private class AlertListAdapter extends BaseAdapter {
      LayoutInflater mLayoutInflater;

      public AlertListAdapter() {
         mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      }

      @Override
      public int getCount() {
         return isTask() ? mTaskModels.size() : mEventModels.size();
      }

      @Override
      public Object getItem(int position) {
         return isTask() ? mTaskModels.get(position) : mEventModels.get(position);
      }

      @Override
      public long getItemId(int position) {
         // Position serves as id, so ids do not stay stable across reloads.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (isTask()) {
            TaskListItem item;
            // Font size is applied only when a row is inflated; recycled rows keep that setup and
            // only receive new data.
            if (convertView == null) {
               item = (TaskListItem) mLayoutInflater.inflate(R.layout.list_item_task, null);
               item.init(Prefs.getInstance(AlertActivity.this).applySize("fontDayListP", 1.0F));
            } else {
               item = (TaskListItem) convertView;
            }
            item.setTask((ModelTask) getItem(position), 0, mTheme.getColor(ThemePrefs.COLOR_BG_MAIN), 2, true, null, null);
            return item;

         } else {
            // Event
            EventLargeListItem item;
            if (convertView == null) {
               item = (EventLargeListItem) mLayoutInflater.inflate(R.layout.list_item_event_large, null);
               item.init(Prefs.getInstance(AlertActivity.this).applySize("fontDayListP", 1.0F));
            } else {
               item = (EventLargeListItem) convertView;
            }
            item.setEvent((ModelInstance) getItem(position), 0,
                  mTheme.getColor(ThemePrefs.COLOR_BG_MAIN));
            return item;
         }
      }
   }

   /********************************************************************************
    * Broadcast receiver for messages
    */
   private final Handler mBroadcastHandler = new Handler() {
      // Built with the no-argument Handler constructor during field initialization, so messages
      // run on the thread that created the activity.
      @Override
      public void handleMessage(Message msg) {
         if (msg.what == UPDATE_BROADCAST_MSG) {
            reloadData();
            if (mAdapter != null) {
               mAdapter.notifyDataSetChanged();
            }
         }
      }
   };

   /**
    * onChange is delivered through the handler passed here.
    */
   private ContentObserver mObserver = new ContentObserver(new Handler()) {
      @Override
      public boolean deliverSelfNotifications() {
         // Changes made by this app's own resolver also trigger a reload.
         return true;
      }

      @Override
      public void onChange(boolean selfChange) {
         // Debounce: any pending reload is dropped and a new one queued 350 ms out, so ten changes
         // 100 ms apart cause one reload 350 ms after the last.
         if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
            mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
         }
         Message msg = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
         mBroadcastHandler.sendMessageDelayed(msg, 350);
      }
   };

   /**
    * Registered in onResume for the data-changed action; reloads at once on each broadcast,
    * without the observer's delay.
    */
   BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         reloadData();
         if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
         }
      }
   };
}
