/*
 * Re-collects PIO credentials without creating anything. It authenticates exactly like
 * PIOAuthActivity, but instead of building an account it returns the typed username and password
 * to the caller as the extras "userName" and "password" with RESULT_OK. Signup is disabled, the
 * expiration banner is left untouched, and createAccount produces no account.
 */
package com.gardaza.sync.ui.pio;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelPIOCalendar;
import com.gardaza.sync.net.pio.model.ModelSession;
import com.gardaza.sync.net.pio.model.ModelUser;
import com.gardaza.sync.ui.BaseAuthActivity;

import java.util.ArrayList;

public class PIOResetAuthActivity extends BaseAuthActivity {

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
        info.setText(R.string.label_sync_pi_online_reset_info);
    }

    @Override
    protected boolean isSignupEnabled(StringBuffer expirationStr) {
        return false;
    }

    /**
     * Left empty, so this screen never shows or updates the expired banner.
     */
    @Override
    protected void setAccountExpired(long expiration) {
    }

    /**
     * A failed login returns null with a toast. A failed session start still returns userInfo
     * after its toast, so the reset goes on with credentials that did log in.
     */
    @Override
    public ModelUser doAuthenticate(String username, String password) {
        PIONetUtils.ErrorContext error = new PIONetUtils.ErrorContext();

        // Authenticate the user information
        ModelUser userInfo = PIONetUtils.authenticate(this, username, password, error);
        if (userInfo == null) {
            final String sMessage = String.format(getString(R.string.error_informant_sync), (error.mError + " (" + error.mErrorId + ")"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PIOResetAuthActivity.this, sMessage, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        // Start a session
        ModelSession session = PIONetUtils.startSession(this, userInfo.getUID(), error);
        // The session is ended immediately after the calendar fetch.
        if (session != null) {
            mCalendars = PIONetUtils.getCalendars(this, session, 0, error);
            PIONetUtils.endSession(session.getSessionId(), error);

        } else {
            final String sMessage = String.format(getString(R.string.error_informant_sync), (error.mError + " (" + error.mErrorId + ")"));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PIOResetAuthActivity.this, sMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
        return userInfo;
    }

    /**
     * Replaces the account-creation step. userInfo and signup are ignored, and the extras are read
     * from the text fields at the time of the call.
     */
    @Override
    protected void createAccountAndClose(ModelUser userInfo, boolean signup) {
        Intent intent = new Intent();
        intent.putExtra("userName", mUsername.getText().toString());
        intent.putExtra("password", mPassword.getText().toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns null and inserts no calendar rows; no account is made on this screen.
     */
    @Override
    protected SyncAccount createAccount(String uidStr) {
        // Do nothing. Override the parent method.
        return null;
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

}
