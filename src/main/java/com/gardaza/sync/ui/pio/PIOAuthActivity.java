/*
 * Sign-in screen for the PIO sync service, filling in BaseAuthActivity's hooks for logo, texts and
 * alerts. doAuthenticate checks the credentials over the network, then opens a short session to
 * fetch the calendar list into mCalendars. createAccount reads that list to pick a color, reuses
 * or inserts two PICalendars rows (item types 0 and 1) for account type 1, and returns a
 * SyncAccount. Backing out deletes the stored account unless the saved subscription expiration is
 * still in the future.
 */
package com.gardaza.sync.ui.pio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelPIOCalendar;
import com.gardaza.sync.net.pio.model.ModelSession;
import com.gardaza.sync.net.pio.model.ModelSubscription;
import com.gardaza.sync.net.pio.model.ModelUser;
import com.gardaza.sync.ui.BaseAuthActivity;

import java.util.ArrayList;

import org.junit.Assert;

public class PIOAuthActivity extends BaseAuthActivity {

    /**
     * Set by doAuthenticate and null before that; createAccount accepts null and falls back to a
     * fixed color.
     */
    ArrayList<ModelPIOCalendar> mCalendars;

    @Override
    protected void configureLogo(ImageView logo) {
        logo.setImageResource(R.drawable.logo_pio);
    }

    @Override
    protected void configureTitle(TextView title) {
        title.setText(R.string.title_sync_pi_online);
    }

    @Override
    protected void configureUsername() {
        // Nothing to do
    }

    @Override
    protected void configurePassword() {
        // Nothing to do
    }

    @Override
    protected void configureInfo(TextView info) {
        info.setText(R.string.label_sync_pi_online_info);
    }

    /**
     * Signup is always offered here, and expirationStr is not written.
     */
    @Override
    protected boolean isSignupEnabled(StringBuffer expirationStr) {
        return true;
    }

    /**
     * The expired banner is shown only when the expiration is strictly earlier than now; an
     * expiration one millisecond in the future keeps it hidden.
     */
    @Override
    protected void setAccountExpired(long expiration) {
        accountExpired.setExpiry(expiration);
        int visibility = View.GONE;
        if (expiration < System.currentTimeMillis()) {
            visibility = View.VISIBLE;
        }
        accountExpired.setVisibility(visibility);
    }

    @Override
    public ModelUser doAuthenticate(String username, String password) {
        // One ErrorContext is shared by all the network calls below, so each toast reports the
        // error fields as the last failing call left them.
        PIONetUtils.ErrorContext error = new PIONetUtils.ErrorContext();

        // Authenticate the user information
        ModelUser userInfo = PIONetUtils.authenticate(this, username, password, error);
        // A failed login returns null. The formatted message goes to mHandler so that the toast is
        // shown on the handler's thread.
        if (userInfo == null) {
            Log.d("PIA3", "PIOAuthActivity.doAuthenticate() Userinfo is null, error: " + error.mError + " (" + error.mErrorId + ")");
            final String sMessage = String.format(getString(R.string.error_informant_sync), (error.mError + " (" + error.mErrorId + ")"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PIOAuthActivity.this, sMessage, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        // Start a session
        ModelSession session = PIONetUtils.startSession(this, userInfo.getUID(), error);
        // The session is ended right after the calendar fetch, and the fetch result is stored as
        // returned. 0 is passed as the third argument.
        if (session != null) {
            mCalendars = PIONetUtils.getCalendars(this, session, 0, error);
            PIONetUtils.endSession(session.getSessionId(), error);

        } else {
            // A session failure only shows a toast: userInfo is still returned below, so login
            // succeeds while mCalendars keeps its earlier value.
            Log.d("PIA3", "PIOAuthActivity.doAuthenticate() Session is null, error: " + error.mError + " (" + error.mErrorId + ")");
            final String sMessage = String.format(getString(R.string.error_informant_sync), (error.mError + " (" + error.mErrorId + ")"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PIOAuthActivity.this, sMessage, Toast.LENGTH_LONG).show();
                }
            });
        }

        return userInfo;
    }

    @Override
    public void onBackPressed() {
        // User backed out without signing into an account
        long expiration = Prefs.getInstance(this).getLong("appLastPioExpiration");
        // The ISA account is deleted only when the stored expiration lies in the past; the back
        // navigation happens in both cases.
        if (expiration < System.currentTimeMillis()) {
            // Only delete the account if the subscription has expired
            SyncPrefs.getInstance(this).deleteISAccount();
        }

        super.onBackPressed();
    }

    @Override
    protected SyncAccount createAccount(String uidStr) {
        // Use the color of the first non-event calendar returned by PIO,
        // otherwise use the default color

        int numCalendars = -1;
        // Takes the device color of the first calendar that is not an event calendar. numCalendars
        // acts as a sentinel: it goes from -1 to abs(-1)+1 = 2 on a hit, so -1 remaining means no
        // such calendar (or no list) and the fixed default color is used. For example, [event,
        // note with color c] gives c.
        int color = 0;
        if (mCalendars != null) {
            for (ModelPIOCalendar calendar :mCalendars) {
                if (!calendar.isEventCalendar()) {
                    color = calendar.getDeviceColor();
                    numCalendars = Math.abs(numCalendars)+1;
                    break;
                }
            }
        }
        if (numCalendars == -1) {
            color = -13408615;
        }

        // Build a PICalendars entry for PIO
        ContentResolver cr = this.getContentResolver();
        ContentValues cv = new ContentValues();
        // A zero id means no existing row was found and one must be inserted below.
        long taskCalendarId = 0; //0 means it must be created still
        long noteCalendarId = 0;
        String CALENDAR_NAME = this.getString(R.string.label_pi_online);

        //Avoid a zombie account, if the PIA unique Calendars StSyncIDs exist, they need to be used
        Cursor c = null;
        // Scans the non-deleted rows for account type 1 rows whose display name equals the PIO
        // label, ignoring case. Item type 0 becomes the task id and 1 the note id; if several rows
        // match, the last one read wins. On an exception both ids stay 0 and new rows are
        // inserted.
        try {
            c = cr.query(PIContract.PICalendars.CONTENT_URI, new String[] {
                    "_id", //0
                    "owner_account", //1
                    "account_type", //2
                    "item_type", //3
                    "calendar_displayName" //4
            }, "deleted=?", new String[] { "0" }, null);
            if (c.moveToFirst()) {
                do {
                    long calendarId = c.getLong(0);
                    c.getString(1);
                    int accountType = c.getInt(2);
                    int itemType = c.getInt(3);
                    String displayName = c.getString(4);
                    if (accountType == 1) {
                        if (displayName.equalsIgnoreCase(CALENDAR_NAME)) {
                            if (itemType == 0) {
                                taskCalendarId = calendarId;
                            } else if (itemType == 1) {
                                noteCalendarId = calendarId;
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("PIA3", "PIOAuthActivity.createAccount()", ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        Log.d("PIA3", "PIOAuthActivity.createAccount() TaskCalendarID: "+taskCalendarId + ", NoteCalendarID: " + noteCalendarId);

        // One ContentValues is reused for both inserts. Only _sync_id and item_type change between
        // them, so the notes row copies name, color, owner and account type from the task row.
        cv.put("calendar_displayName", CALENDAR_NAME);
        cv.put("calendar_color", color);
        cv.put("owner_account", mUsername.getText().toString());
        cv.put("_sync_id", "InternalTaskCalendarUID");
        cv.put("item_type", 0);
        cv.put("account_type", 1);
        // A row found by the scan is reused as it is: its color and owner are not updated.
        if (taskCalendarId == 0) {
            Uri taskUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
            Assert.assertNotNull(taskUri);
            taskCalendarId = Long.parseLong(taskUri.getLastPathSegment());
        }
        cv.put("_sync_id", "InternalNotesCalendarUID");
        cv.put("item_type", 1);
        if (noteCalendarId == 0) {
            Uri noteUri = cr.insert(PIContract.PICalendars.CONTENT_URI, cv);
            junit.framework.Assert.assertNotNull(noteUri);
            noteCalendarId = Long.parseLong(noteUri.getLastPathSegment());
        }

        // Account type 1 is built with both calendar ids, and the task calendar is also saved as
        // the defaultTaskCalendar preference. The password comes straight from the password field.
        SyncAccount account = new SyncAccount(1, taskCalendarId, noteCalendarId);
        Prefs.getInstance(this.getApplicationContext()).setLong("defaultTaskCalendar", taskCalendarId);
        account.mUsername = mUsername.getText().toString();
        account.mPassword = mPassword.getText().toString();
        account.mColor = color;
        return account;
    }

    @Override
    protected int getAlertTitle() {
        return R.string.title_sync_pi_online;
    }

    @Override
    protected int getAlertMessageAuthError() {
        return R.string.label_username_password;
    }

    @Override
    protected int getAlertMessageEmptyFields() {
        return R.string.label_empty_username_password;
    }

    @Override
    public void onNextToPreferance(ModelSubscription subscription) {
        // After the base class has handled the subscription, this screen reports RESULT_OK and
        // closes.
        super.onNextToPreferance(subscription);
        setResult(RESULT_OK);
        finish();
    }

}
