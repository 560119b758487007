/*
 * Activity that shows one item's preview on its own screen. It reads the model's class name and
 * row id from the launch extras or from saved state, loads the matching model, and hosts it in an
 * ItemPreviewContainerNew. While resumed it watches the event provider, the system calendar and
 * contacts providers (when permitted) and an app broadcast. Any change rebuilds the whole screen
 * by writing state to a Bundle and restoring from it.
 */
package com.gardaza.mainview.preview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;

import com.gardaza.R;
import com.gardaza.actions.ActionUtils;
import com.gardaza.contract.provider.PIOwnCalendarContract;
import com.gardaza.controls.PopupEngine;
import com.gardaza.controls.activities.ActionBarFrameActivity;
import com.gardaza.data.model.BaseModel;
import com.gardaza.data.model.ModelContact;
import com.gardaza.data.model.ModelInstance;
import com.gardaza.data.model.ModelNote;
import com.gardaza.data.model.ModelTask;
import com.gardaza.shared.GardaZaLog;

public class ItemPreviewActivity extends ActionBarFrameActivity {

    ItemPreviewContainerNew mPreview;

    BaseModel mModel;

    /**
     * Message code that the debounced observer posts and the handler turns into dataChanged.
     */
    public static final int UPDATE_BROADCAST_MSG = 1;

    /**
     * Created with the no-argument constructor, so it runs dataChanged on the looper of the thread
     * that builds the activity.
     */
    private final Handler mBroadcastHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            if (msg.what == UPDATE_BROADCAST_MSG) {
                dataChanged();
            }
        }
    };

    /**
     * Debounces change bursts: any pending update is dropped and a new one is posted 350 ms later.
     * Changes 100 ms apart therefore trigger one rebuild, 350 ms after the last change.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfUpdate) {

            if (mBroadcastHandler.hasMessages(UPDATE_BROADCAST_MSG)) {
                mBroadcastHandler.removeMessages(UPDATE_BROADCAST_MSG);
            }
            Message m = mBroadcastHandler.obtainMessage(UPDATE_BROADCAST_MSG);
            mBroadcastHandler.sendMessageDelayed(m, 350);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Unlike the observer, this rebuilds at once on every broadcast, without debouncing.
     */
    BroadcastReceiver mPIDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, onRestoreInstanceState restores instead, so the preview view and buttons
        // are added only once.
        if (savedInstanceState == null) {
            restoreFromBundle(getIntent().getExtras());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreFromBundle(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        saveToBundle(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * The id is parsed as a long for tasks, notes and contacts, but instances are looked up by the
     * raw unique-id string. An unmatched type leaves mModel as it was.
     */
    private void restoreFromBundle(Bundle savedInstanceState) {
        String type = savedInstanceState.getString("type");
        String id = savedInstanceState.getString("rowId");

        // Adds the back button and title each time it runs; dataChanged clears the action bar
        // first so they do not pile up.
        mActionBar.setCompactMode(true);

        mActionBar.addIconButton(R.drawable.btn_prev, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (type != null) {
            if (type.equals(ModelTask.class.getName())) {
                mModel = ModelTask.loadTask(this, Long.parseLong(id));
                mActionBar.addTitleButton(R.string.title_task_view);
            } else if (type.equals(ModelInstance.class.getName())) {
                mModel = ModelInstance.getInstanceById(this, id);
                mActionBar.addTitleButton(R.string.title_event_view);
            } else if (type.equals(ModelNote.class.getName())) {
                mModel = ModelNote.loadNote(this, Long.parseLong(id));
                mActionBar.addTitleButton(R.string.title_note_view);
            } else if (type.equals(ModelContact.class.getName())) {
                mModel = ModelContact.loadContact(this, Long.parseLong(id));
                mActionBar.addTitleButton(R.string.title_contact_view);
            }
        }

        if (mModel == null) {
            finish();
        }

        mPreview = new ItemPreviewContainerNew(this, mModel);

        mContainer.addView(mPreview);

        mActionBar.hideMenu();
    }

    private void saveToBundle(Bundle b) {
        // Without a model nothing is written, and a later restore from this Bundle finds no type.
        if (mModel == null) {
            return;
        }
        String className = mModel.getClass().getName();
        b.putString("type", className);
        b.putString("rowId", mModel.getUniqueId());
    }

    @Override
    public void onResume() {
        super.onResume();

        ContentResolver resolver = getContentResolver();

        // Registered here and removed in onPause, so updates arrive only while the screen is in
        // front. The system calendar and contacts URIs are watched only when their read permission
        // is held.
        resolver.registerContentObserver(PIOwnCalendarContract.Events.CONTENT_URI, true, mObserver);
        if (hasPermission(new String[] {Manifest.permission.READ_CALENDAR})) {
            resolver.registerContentObserver(PIOwnCalendarContract.Events.ANDROID_CONTENT_URI, true,
                    mObserver);
        }
        if (hasPermission(new String[] {Manifest.permission.READ_CONTACTS})) {
            resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mObserver);
        }

        registerReceiver(mPIDataChangeReceiver, new IntentFilter(
                "com.gardaza.provider.ACTION_DATA_CHANGED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        ContentResolver resolver = getContentResolver();
        // Each unregister has its own try, so a failure in the first one does not skip the second.
        try {
            resolver.unregisterContentObserver(mObserver);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }

        try {
            unregisterReceiver(mPIDataChangeReceiver);
        } catch (Exception e) {
            GardaZaLog.logError("PIA3", "", e);
        }
    }

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Successful results are offered to ActionUtils.processEdits first; super runs only
            // when that call does not handle them.
            if (ActionUtils.processEdits(this, data, requestCode, resultCode)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void dataChanged() {
        // The round trip through a Bundle reloads the model by class and id, so the preview shows
        // fresh data. The action bar and container are emptied first because restoreFromBundle
        // adds its buttons and the preview view again.
        Bundle b = new Bundle();
        saveToBundle(b);
        mActionBar.clear();
        mContainer.removeAllViews();
        restoreFromBundle(b);
    }
}
