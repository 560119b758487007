/*
 * Drives a sign-up form: subclasses supply the layout, view bindings, theme, error display and the
 * network sign-up, while this class wires clicks, validates input and runs the sign-up off the
 * main thread. onCreate calls the subclass hooks in a fixed order. A sign-up tap then goes through
 * validate, a RegisterTask that calls doSignUpProcess in the background, and
 * onAuthenticationResult back on the main thread. A non-empty uid leads to createAccount, storing
 * the account in SyncPrefs, and startSubscribe. The registerTask field is shared state that blocks
 * a second submission until a result or a cancel clears it.
 */
package com.gardaza.sync.ui.signup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.widget.ContentLoadingProgressBar;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelUser;
import com.gardaza.sync.ui.pio.PIOAuthActivity;
import com.gardaza.sync.ui.signup.inApp.InAppBaseActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Base activity for the sign-up screen.
 */
public abstract class SignUpBase extends InAppBaseActivity implements View.OnClickListener, InAppBaseActivity.PleanAdapter.PlanListner {


    protected CardView bgCardView;
    protected AppCompatEditText emailEditText, passwordEditText, cPasswordEditText, fNameEditText, lNameEditText;
    protected CheckBox termsCheck;
    protected TextView titleTextView, subTitleTextView, createAccountTitleTextView, errorText, clickBackToLogin, goBack;
    protected AppCompatButton signUp;
    /**
     * Defaults to 11000 and is replaced by the "signupWindow" intent extra in onCreate; onClick
     * compares it with 11000 when going back.
     */
    protected int PATH_TAG_FROM = 11000;
    protected View rootView;
    protected ContentLoadingProgressBar loadingBar;
    /**
     * Non-null only while a sign-up is running; onClick ignores sign-up taps while it is set, and
     * onAuthenticationResult or onAuthenticationCancel reset it.
     */
    protected RegisterTask registerTask = null;


    /**
     * @return layout resource of the screen
     */
    abstract int getView();

    /**
     * method :to get page title
     */
    public abstract int getPageTitle();

    /**
     * method :to get page sub title
     */
    public abstract int getSubTitle();

    /**
     * method :to get appropriate   text for login button
     */
    public abstract int getLoginText();

    /**
     * method to get title of needed alert message
     */
    public abstract String getAlertTitle();

    /**
     * method to initialize views
     */
    public abstract void initViewIds();

    /**
     * method to update any error occurred in fields
     */

    public abstract void updateErrorText(String errorString);

    /**
     * method to register click listeners
     */
    public abstract void initCallbacks();

    /**
     * method to apply themes
     */
    public abstract void initTheme();


    /**
     * method to create account for database and preference
     */
    public abstract SyncAccount createAccount(String uid, String username, String password);

    /**
     * method to get the message for an authentication error code
     */
    public abstract String getAlertMessageAuthError(int errorMsgCode);

    /**
     * Performs the sign-up on a background thread; returns an error context on failure.
     */
    public abstract Object doSignUpProcess(String username, String password, String firstName, String lastName);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViewIds looks views up, and initViewIds must run
        // before initCallbacks, initTheme and the setText calls below, which all use the bound
        // fields.
        setContentView(getView());
        initViewIds();
        // The extra is read before the title is set because a subclass's getPageTitle may depend
        // on PATH_TAG_FROM.
        if (getIntent().hasExtra("signupWindow")) {
            PATH_TAG_FROM = getIntent().getExtras().getInt("signupWindow");
        }
        initCallbacks();
        initTheme();
        titleTextView.setText(getPageTitle());
        subTitleTextView.setText(getSubTitle());
        clickBackToLogin.setText(getLoginText());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.go_to_back) {
            // Only when PATH_TAG_FROM still equals the default 11000 is an explicit
            // RESULT_CANCELED set before finishing.
            if (PATH_TAG_FROM == 11000) {
                this.setResult(RESULT_CANCELED, new Intent());
            }
            finish();
        } else if (v.getId() == R.id.click_to_login) {
            Intent intent = new Intent(SignUpBase.this, PIOAuthActivity.class);
            // The login screen's result comes back through onActivityResult under request code
            // 6001.
            startActivityForResult(intent, 6001);
        } else if (v.getId() == R.id.signUp) {
            if (registerTask != null) {
                return;
            }
            if (validate()) {
                errorText.setVisibility(View.INVISIBLE);
                String email = emailEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String fName = fNameEditText.getText().toString();
                String lName = lNameEditText.getText().toString();
                // A fresh task is made for each sign-up, since an AsyncTask instance can only be
                // executed once. The argument order must match the indices read in doInBackground.
                registerTask = new RegisterTask();
                registerTask.execute(email, password, fName, lName);
            } else {
                errorText.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.termsAgreement) {
            ((CheckBox) v).setChecked(false);
            // The tap has just been undone by unchecking the box, and then showTermsDialog runs;
            // validate passes the terms check only if the box is checked when sign-up is pressed.
            showTermsDialog(v);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message reaches
     * updateErrorText; for example, an empty password and an empty confirm field report only the
     * missing password.
     */
    boolean validate() {
        boolean valid = false;
        if (!isValidEmail(emailEditText.getText())) {
            updateErrorText(getString(R.string.error_email_validation));
        } else if (passwordEditText.getText().toString().isEmpty()) {
            updateErrorText(getString(R.string.error_enter_password));
        } else if (cPasswordEditText.getText().toString().isEmpty()) {
            updateErrorText(getString(R.string.error_confirm_password));
        } else if (!passwordEditText.getText().toString().equals(cPasswordEditText.getText().toString())) {
            updateErrorText(getString(R.string.error_password_not_match));
        } else if (fNameEditText.getText().toString().isEmpty()) {
            updateErrorText(getString(R.string.error_enter_first_name));
        } else if (lNameEditText.getText().toString().isEmpty()) {
            updateErrorText(getString(R.string.error_enter_last_name));
        } else if (!termsCheck.isChecked()) {
            updateErrorText(getString(R.string.error_accept_terms));
        } else {
            valid = true;
        }
        return valid;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Empty or null input returns false before the pattern is applied.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Carries the four form strings to doSignUpProcess off the main thread and hands its result
     * back to onAuthenticationResult together with the username and password it received.
     */
    public class RegisterTask extends AsyncTask<String, Void, Object> {

        private String mUsername = "";
        private String mPassword = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected Object doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            String fName = params[2];
            String lName = params[3];

            // Kept in fields because onPostExecute receives only the result; AsyncTask makes these
            // background writes visible to onPostExecute on the main thread.
            mUsername = username;
            mPassword = password;

            return doSignUpProcess(username, password, fName, lName);
        }

        @Override
        protected void onPostExecute(Object result) {
            onAuthenticationResult(result, mUsername, mPassword);
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so this path must clear registerTask and the
            // progress indicator itself.
            onAuthenticationCancel();
        }
    }

    /**
     * Walks the tree depth-first and adds children before their parent, so a matching root comes
     * last; with a null tag every untagged view matches, because Objects.equals treats two nulls
     * as equal.
     */
    public static List<View> getViewsByTag(View root, String tag) {
        List<View> result = new LinkedList<>();
        if (root instanceof ViewGroup) {
            final int childCount = ((ViewGroup) root).getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                // Recursively collect the matching views of the child
                result.addAll(SignUpBase.getViewsByTag(child, tag));
            }
        }
        Object rootTag = root.getTag();
        if (Objects.equals(tag, rootTag)) {
            // Add the view itself if its tag matches
            result.add(root);
        }
        return result;
    }

    protected void createAccountAndSubscribe(String uid, String username, String password) {
        // Runs on the main thread, since it is reached from onPostExecute; the account is stored
        // in SyncPrefs before startSubscribe is called.
        SyncAccount account = createAccount(uid, username, password);
        SyncPrefs.getInstance(this).addAccount(account);
        startSubscribe();
    }

    /**
     * method called by AsyncTask with the result of the SignUp and credentials.
     */
    public void onAuthenticationResult(Object result, String username, String password) {

        {

            GardaZaLog.logError("result",result+"");
            GardaZaLog.logError("result",new Gson().toJson(result));
            // Cleared before anything else so a new sign-up can start after any outcome, including
            // the error path.
            registerTask = null;
            hideProgress();
            // An ErrorContext means doSignUpProcess failed; a ModelUser or a String carries the
            // uid. A null result, or an empty or null uid, creates no account and leaves only the
            // progress hidden.
            if (result instanceof PIONetUtils.ErrorContext) {
                int code = ((PIONetUtils.ErrorContext) result).mErrorId;
                String messageRes = getAlertMessageAuthError(code);
                PI.log("onAuthenticationResult: failed to authenticate " + messageRes);
                updateErrorText(messageRes);
            } else if (result instanceof ModelUser) {
                String uid = ((ModelUser) result).getUID();
                if (uid != null && !uid.isEmpty()) {
                    createAccountAndSubscribe(uid, username, password);
                }
            } else if (result instanceof String) {
                String uid = (String) result;
                if (!uid.isEmpty()) {
                    createAccountAndSubscribe(uid, username, password);
                }
            }
        }
    }

    public void onAuthenticationCancel() {
        GardaZaLog.logInfo("PIA3", "onAuthenticationCancel()");
        registerTask = null;
        hideProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("result called", "req code " + requestCode);
        // Only a successful login is passed up as this screen's result; any other result code
        // leaves the sign-up screen open.
        if (requestCode == 6001) {
            if (resultCode == RESULT_OK) {
                this.setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onSelectPlan(SkuDetails skuDetails) {
        // A plan picked in the plan adapter is passed straight to executeFlow.
        executeFlow(skuDetails);
    }
}
