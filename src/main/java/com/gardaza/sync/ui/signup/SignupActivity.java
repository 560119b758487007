/*
 * Implements the sign-up screen on top of SignUpBase: it binds the layout's views, themes them,
 * shows validation and server errors, and performs the sign-up through PIONetUtils.
 * doSignUpProcess runs on RegisterTask's background thread, creates the user, records its
 * expiration and, during a short session, fetches the user's calendars into mCalendars.
 * createAccount later reads mCalendars on the main thread to pick a color and inserts two calendar
 * rows, whose ids build the SyncAccount that SignUpBase stores.
 */
package com.gardaza.sync.ui.signup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelPIOCalendar;
import com.gardaza.sync.net.pio.model.ModelSession;
import com.gardaza.sync.net.pio.model.ModelSubscription;
import com.gardaza.sync.net.pio.model.ModelUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;

public class SignupActivity extends SignUpBase {

    /**
     * Written by doSignUpProcess in the background and read by createAccount; stays null if no
     * session could be started.
     */
    ArrayList<ModelPIOCalendar> mCalendars;


    /**
     * method :to get page title
     */
    @Override
    public int getPageTitle() {
        // The value 11001 selects a different title; every other value, including the default
        // 11000, uses the normal one.
        if (PATH_TAG_FROM == 11001) {
            return R.string.oops_title_signup;
        }
        return R.string.sign_up_title;
    }

    @Override
    public void hideProgress() {
        loadingBar.hide();
    }

    @Override
    public void showProgress() {
        loadingBar.show();
    }

    @Override
    public String getAlertMessageAuthError(int errorCode) {
        return  getString(PIONetUtils.getErrorMessage(errorCode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate binds the views, so errorText and loadingBar can only be used after it.
        super.onCreate(savedInstanceState);
        errorText.setVisibility(View.INVISIBLE);
        hideProgress();
    }

    @Override
    public void initTheme() {
        ThemePrefs themePrefs = ThemePrefs.getInstance(this);
        int textColor = themePrefs.getColor(ThemePrefs.COLOR_TEXT);
        int backGroundColor = themePrefs.getColor(ThemePrefs.COLOR_BG_MAIN);
        // Only views tagged "text" that are TextViews get the theme text color; other tagged views
        // are skipped.
        List<View> viewsByTag = getViewsByTag(rootView, "text");
        for (View view : viewsByTag) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(textColor);
            }
        }
        rootView.setBackgroundColor(backGroundColor);
            }

    @Override
    public void initViewIds() {
        titleTextView = findViewById(R.id.signup_title);
        subTitleTextView = findViewById(R.id.signup_sub_title);
        clickBackToLogin = findViewById(R.id.click_to_login);
        createAccountTitleTextView = findViewById(R.id.create_account_header);
        bgCardView = findViewById(R.id.bgFields);
        emailEditText = findViewById(R.id.emailEdit);
        passwordEditText = findViewById(R.id.passwordEdit);
        cPasswordEditText = findViewById(R.id.c_passwordEdit);
        fNameEditText = findViewById(R.id.fNameEdit);
        lNameEditText = findViewById(R.id.lNameEdit);
        termsCheck = findViewById(R.id.termsAgreement);
        // The underline and blue color both span the whole label, from 0 to its length.
        SpannableString termsLabel = new SpannableString(getString(R.string.terms_amp_conditions));
        termsLabel.setSpan(new UnderlineSpan(), 0, termsLabel.length(), 0);
        termsLabel.setSpan(new ForegroundColorSpan(Color.BLUE), 0, termsLabel.length(), 0);
        termsCheck.setText(termsLabel);
        // The checkbox gets its listener here rather than in initCallbacks, so SignUpBase.onClick
        // handles its taps.
        termsCheck.setOnClickListener(this);
        errorText = findViewById(R.id.errorText);
        signUp = findViewById(R.id.signUp);
        goBack = findViewById(R.id.go_to_back);
        rootView = findViewById(R.id.signUpRoot);
        loadingBar = findViewById(R.id.loadingBar);
    }

    /**
     * method : to register click listeners
     */
    @Override
    public void initCallbacks() {
        clickBackToLogin.setOnClickListener(this);
        signUp.setOnClickListener(this);
        goBack.setOnClickListener(this);
    }

    @Override
    public Object doSignUpProcess(String email, String password, String fName, String lName) {
        // One ErrorContext is shared by every call below, so a later call may overwrite what an
        // earlier one recorded.
        PIONetUtils.ErrorContext ec = new PIONetUtils.ErrorContext();
        String uid = null;
        ModelUser modelUser = PIONetUtils.signUp(this, email, password, fName, lName, ec);
        // Only a failed sign-up is returned as an error; failures in the session or calendar calls
        // still return the uid.
        if (modelUser == null) {
            return ec;
        }
        Prefs.getInstance(this).setLong("appLastPioExpiration", modelUser.getExpirationDate());
        uid = modelUser.getUID();
        ModelSession session = PIONetUtils.startSession(this, uid, ec);
        if (session != null) {
            // Fetched with 0L as the third argument while the session is open, and the session is
            // ended right after.
            mCalendars = PIONetUtils.getCalendars(this, session, 0L, ec);
            PIONetUtils.endSession(session.getSessionId(), ec);
        }
        return uid;
    }

    @Override
    public SyncAccount createAccount(String uid, String username, String password) {
        // Kept when mCalendars is null or holds only event calendars; otherwise the first
        // non-event calendar's color is used.
        int currentColor = -13408615;// default color
        if (mCalendars != null) {
            for (ModelPIOCalendar modelPIOCalendar : mCalendars) {
                if (!modelPIOCalendar.isEventCalendar()) {
                    currentColor = modelPIOCalendar.getDeviceColor();
                    break;
                }
            }
        }

        ContentResolver contentResolver = this.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("calendar_displayName", this.getString(R.string.label_pi_online));
        contentValues.put("calendar_color", currentColor);
        contentValues.put("owner_account", username);
        contentValues.put("_sync_id", "InternalTaskCalendarUID");
        contentValues.put("item_type", 0);
        contentValues.put("account_type", 1);
        // Runs on the main thread, because createAccount is reached from onPostExecute.
        Uri uriTask =
                contentResolver.insert(PIContract.PICalendars.CONTENT_URI, contentValues);
        // A null Uri fails this assertion before parseLong is called on its last path segment.
        Assert.assertNotNull(uriTask);
        long syncAccountId = Long.parseLong(uriTask.getLastPathSegment()); //task calendar
        // The same ContentValues are reused, so the note row gets the same name, color, owner and
        // account type and differs only in _sync_id and item_type.
        contentValues.put("_sync_id", "InternalNotesCalendarUID");
        contentValues.put("item_type", 1);
        uriTask = contentResolver.insert(PIContract.PICalendars.CONTENT_URI, contentValues);
        junit.framework.Assert.assertNotNull(uriTask);
        long syncAccountNoteId = Long.parseLong(uriTask.getLastPathSegment()); //note calendar
        // The two new row ids become the task and note calendar ids of the account.
        SyncAccount account = new SyncAccount(1, syncAccountId, syncAccountNoteId);
        account.mUsername = username;
        account.mPassword = password;
        account.mColor = currentColor;
        return account;
    }

    /**
     * method to update any error occurred in fields
     */

    @Override
    public void updateErrorText(String errorString) {
        // An empty message hides the view with GONE, which frees its space, whereas onClick and
        // onCreate use INVISIBLE, which keeps it.
        if (!errorString.isEmpty()) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorString);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNextToPreferance(ModelSubscription subscription) {
        super.onNextToPreferance(subscription);
        // After the superclass has handled the subscription, the screen reports RESULT_OK to its
        // caller and closes.
        this.setResult(RESULT_OK);
        finish();
    }

    @Override
    public String getAlertTitle() {
        // A fixed literal rather than a string resource, so it is the same in every locale.
        return "Error";
    }


    /**
     * @return layout resource of the screen
     */
    @Override
    int getView() {
        return R.layout.signup_activity;
    }

    /**
     * method :to get page sub title
     */
    @Override
    public int getSubTitle() {
        return R.string.sign_up_sub_title;
    }

    /**
     * method :to get appropriate   text for login button
     */
    @Override
    public int getLoginText() {
        return R.string.sign_up_back_to_login_text;
    }
}
