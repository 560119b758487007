/*
 * Builds a login screen in code inside the wizard's container. It then authenticates on a
 * background AsyncTask and turns a successful result into a stored sync account. Subclasses supply
 * the logo, texts, field tweaks, the account object and the network call through the abstract
 * hooks. The login button goes through onNext to tryToLogin, and the expired-account subscribe
 * action starts the same task with the subscribe flag set. UserLoginTask calls doAuthenticate off
 * the main thread and passes the result to onAuthenticationResult, which hides the progress dialog
 * and calls createAccountAndClose. mAuthTask and the dialog fields are shared by the task, the
 * cancel listener and these callbacks.
 */
package com.gardaza.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.controls.activities.WizardActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.Utils;
import com.gardaza.sync.net.pio.model.ModelUser;
import com.gardaza.sync.ui.signup.SignupActivity;
import com.gardaza.sync.ui.signup.inApp.InAppBaseActivity;
import com.gardaza.widget.AccountExpired;

import java.util.ArrayList;

public abstract class BaseAuthActivity extends WizardActivity {
	/**
	 * Bundle keys that keep the typed username and password when the activity is recreated.
	 */
	private static final String KEY_USERNAME = "userName";
	private static final String KEY_PASSWORD = "password";

	// UI references.
	protected LinearLayout mCredentialsContainer;
	protected LinearLayout mCredentialsContainerCardContainer;
	protected AppCompatEditText mUsername;
	protected AppCompatEditText mPassword;

	/**
	 * Set from the authenticated user's UID in createAccountAndClose.
	 */
	private String userId;



	/**
	 * Holds the running login task so the progress dialog's cancel listener can cancel it. It is
	 * reset to null on a result or a cancel.
	 */
	protected UserLoginTask mAuthTask = null;
	/**
	 * Added below the credentials. Its subscribe action re-runs authentication with the subscribe
	 * flag set.
	 */
	protected AccountExpired accountExpired;

	protected abstract void configureLogo(ImageView imageView);
	protected abstract void configureTitle(TextView textView);
	protected abstract void configureInfo(TextView textView);
	protected abstract void configureUsername();
	protected abstract void configurePassword();
	/**
	 * The buffer already holds the signup label when this is called. The subclass may change it,
	 * and the return value decides whether the signup link is shown.
	 */
	protected abstract boolean isSignupEnabled(StringBuffer signupText);
	/**
	 * Called with the user's UID. The mType and mUsername of the result decide whether the account
	 * is merged and whether it is saved.
	 */
	protected abstract SyncAccount createAccount(String userId);
	protected abstract int getAlertTitle();
	protected abstract int getAlertMessageEmptyFields();
	protected abstract int getAlertMessageAuthError();
	public abstract ModelUser doAuthenticate(String username, String password);
	/**
	 * Receives the expiration value that createAccountAndClose compared against
	 * System.currentTimeMillis().
	 */
	protected abstract void setAccountExpired(long answer);

	/**
	 * hideProgress dismisses only mCurrentDialog, and showProgress sets both fields to the same
	 * new dialog.
	 */
	protected ProgressDialog mCurrentDialog = null;
	protected ProgressDialog mProgressDialog = null;


	/**
	 * Both are true, so the wizard has a single step and its next action is the login.
	 */
	protected boolean isFirst() {
		return true;
	}

	protected boolean isLast() {
		return true;
	}

	protected void onNext() {
		tryToLogin();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views are built here on every creation, after the base class's onCreate, so the fields
		// exist before state is saved or restored.
		updateControls();
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// Reads the fields built by updateControls.
		bundle.putString(KEY_USERNAME, mUsername.getText().toString());
		bundle.putString(KEY_PASSWORD, mPassword.getText().toString());
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// Android calls this after onCreate, so the fields built there can take the saved text.
		mUsername.setText(bundle.getString(KEY_USERNAME));
		mPassword.setText(bundle.getString(KEY_PASSWORD));
		super.onRestoreInstanceState(bundle);
	}

	protected void updateControls() {
		ImageView imageView = new ImageView(this);
		configureLogo(imageView);

		LinearLayout logoLayout = new LinearLayout(this);
		logoLayout.setOrientation(LinearLayout.HORIZONTAL);
		logoLayout.addView(imageView);

		int padding = Utils.scale(this, 10.0F);
		ThemePrefs.getInstance(this);
		LinearLayout.LayoutParams buttonLayoutParams;
		// Fixed 350-pixel width with wrap-content height, used for the login button.
		LinearLayout.LayoutParams nestedLayoutParams = new LinearLayout.LayoutParams(350, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Layout -- Remember the outer linear layout is defined by the super class
		LinearLayout logoLayoutTextLayout = new LinearLayout(this);
		logoLayoutTextLayout.setOrientation(LinearLayout.VERTICAL);
		logoLayoutTextLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		{
			logoLayoutTextLayout.setPadding(padding, padding, padding, padding);
			TextView textView = new TextView(this);
			// getTextSize returns pixels, so setting the size in PX units scales the default by
			// 1.3, for example 42px to 54.6px.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * 1.3f);
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setPadding(0, 0, 0, padding);
			configureTitle(textView);
			logoLayoutTextLayout.addView(textView);

			textView = new TextView(this);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setPadding(0, 0, 0, padding);
			configureInfo(textView);
			logoLayoutTextLayout.addView(textView);
		}
		logoLayout.addView(logoLayoutTextLayout);

		mContainer.addView(logoLayout);


		mCredentialsContainer = new LinearLayout(this);
		mCredentialsContainer.setOrientation(LinearLayout.VERTICAL);

		mCredentialsContainerCardContainer = new LinearLayout(this);
		mCredentialsContainerCardContainer.setOrientation(LinearLayout.VERTICAL);

		LinearLayout signupLayout = new LinearLayout(this);
		signupLayout.setOrientation(LinearLayout.VERTICAL);
		signupLayout.setGravity(Gravity.CENTER);

		StringBuffer signupText = new StringBuffer();
		signupText.append(getString(R.string.label_signup_text));
		// The signup link is added above the credential card only when the hook allows it.
		if (isSignupEnabled(signupText)) {
			TextView textView = new TextView(this);

			textView.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setText(signupText);
			textView.setLineSpacing(1.5F, 1.0F);
			textView.setPadding(padding, padding, padding, padding);
			signupLayout.addView(textView);

			// Button onClick funcionality
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The activity finishes right after starting the signup screen, so that screen
					// takes its place.
					startActivityForResult(new Intent(BaseAuthActivity.this, SignupActivity.class), 6000);
					finish();
				}
			});

			mCredentialsContainer.addView(signupLayout);
		}

		mUsername = new AppCompatEditText(new ContextThemeWrapper(this, R.style.EditTextSignup), null, 0);
		// When the appDarkBgFix preference is set, the field takes the theme's text colour and
		// main background colour. The password field repeats this check.
		if(Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mUsername.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mUsername.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		mUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mUsername.setHint(R.string.label_username);
		configureUsername();

		mCredentialsContainerCardContainer.addView(mUsername);

		mPassword = new AppCompatEditText(new ContextThemeWrapper(this, R.style.EditTextSignup), null, 0);
		if(Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
			mPassword.setTextColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_TEXT));
			mPassword.setBackgroundColor(ThemePrefs.getInstance(this).getColor(ThemePrefs.COLOR_BG_MAIN));
		}
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPassword.setTransformationMethod(new PasswordTransformationMethod());
		mPassword.setHint(R.string.label_password);
		configurePassword();

		View separator = new View(this);
		{
			// A full-width divider, 2 pixels high, between the username and password inside the
			// card.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
			separator.setLayoutParams(params);
			separator.setBackgroundColor(ContextCompat.getColor(this, R.color.dividerColor));
		}
		mCredentialsContainerCardContainer.addView(separator);
		mCredentialsContainerCardContainer.addView(mPassword);

		CardView cardView = new CardView(this);
		cardView.setUseCompatPadding(true);
		cardView.addView(mCredentialsContainerCardContainer);

		mCredentialsContainer.addView(cardView);
		mCredentialsContainer.setGravity(Gravity.CENTER);

		// Login button
		Button loginBtn = new Button(this) ;
		loginBtn.setText(R.string.login_btn_text);
		loginBtn.setTextSize(16);
		nestedLayoutParams.setMargins(10, 25, 10, 10);
		loginBtn.setLayoutParams(nestedLayoutParams);
		loginBtn.setBackgroundResource(R.drawable.rounded_button);
		// The button goes through onNext, so a subclass that overrides onNext changes what the
		// button does.
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				onNext();
			}
		});

		mCredentialsContainer.addView(loginBtn);

		// Forgot Password button
		TextView forgotPassword = new TextView(this);
		forgotPassword.setText(R.string.forgot_password_button);
		forgotPassword.setTextColor(ContextCompat.getColor(this, android.R.color.holo_blue_dark));
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the password-reset page in an external viewer through ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://planner-sync.example/forgot"));
				startActivity(intent);
			}
		});

		buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, 20, 0, 0); // Set margins using the LayoutParams object
		forgotPassword.setLayoutParams(buttonLayoutParams);
		forgotPassword.setGravity(Gravity.CENTER); // Center the text
		mCredentialsContainer.addView(forgotPassword);

		accountExpired = new AccountExpired(this);
		mCredentialsContainer.addView(accountExpired);
		// Terms shows a bundled HTML asset in a WebView dialog. Subscribe starts a subscribe-mode
		// task with the current field text and no empty-field check.
		accountExpired.setAccountExpiredActions(new AccountExpired.AccountExpiredActions() {
			@Override
			public void onTermsClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(BaseAuthActivity.this);
				builder.setInverseBackgroundForced(true);
				WebView webView = new WebView(BaseAuthActivity.this);
				webView.loadUrl("file:///android_asset/terms/index.html");
				builder.setView(webView);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.show();
			}

			@Override
			public void onSubscribeClick(View v) {
				showProgress();
				mAuthTask = new UserLoginTask(true);
				mAuthTask.execute(mUsername.getText().toString(), mPassword.getText().toString());
			}
		});

		mContainer.addView(mCredentialsContainer);
	}

    /**
     * If either field is empty, only an alert is shown and no task starts. Otherwise a
     * non-subscribe task starts with the username and password in that order.
     */
    public void tryToLogin() {
        if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPassword.getText())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setInverseBackgroundForced(true);
			builder.setTitle(getAlertTitle());
            builder.setMessage(getAlertMessageEmptyFields());
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();
        } else {
            showProgress();
			mAuthTask = new UserLoginTask(false);
			mAuthTask.execute(mUsername.getText().toString(), mPassword.getText().toString());
        }
    }

    /**
     * Each call creates and shows a new dialog. Any exception while showing it is swallowed.
     * Cancelling the dialog cancels the task with interruption, which leads through onCancelled to
     * onAuthenticationCancel.
     */
    @Override
    public void showProgress() {
        try {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.label_progress_auth));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					GardaZaLog.logInfo("PIA3", "user cancelling authentication");

                    if (mAuthTask != null) {
                        mAuthTask.cancel(true);
                    }
                }
            });
            mProgressDialog.show();
            mCurrentDialog = mProgressDialog;
        } catch (Exception e) {

        }
    }

    /**
     * Once mCurrentDialog is null, further calls do nothing, so the double call in
     * onAuthenticationResult is harmless.
     */
    @Override
    public void hideProgress() {
        try {
            if (mCurrentDialog != null) {
                if (mCurrentDialog.isShowing()) {
                    mCurrentDialog.dismiss();
                }
                mCurrentDialog = null;
            }
        } catch (Exception e) {

        }
    }

	/**
	 * A null user only logs and returns, leaving the screen open.
	 */
	protected void createAccountAndClose(ModelUser modelUser, boolean isSubscribe) {
		if (modelUser == null) {
			GardaZaLog.logDebug("PIA3", "BaseAuthActivity.createAccountAndClouse() No modelUser");
			return;
		}
		Log.e("isSubscribe","=> "+isSubscribe);

		final long answer = modelUser.getExpirationDate();
		userId = modelUser.getUID();
		GardaZaLog.logError("expireDate", answer + "");
		Log.e("System.currentTimeMil()","is=>" + System.currentTimeMillis());
		Log.e("expireDate", answer + "");

		SyncAccount syncAccount;
		SyncPrefs syncPrefs;
		ArrayList<SyncAccount> syncAccounts;
		boolean isOldAccount = false;

		// The subscribe path saves the account and then calls startSubscribe without checking the
		// expiration.
		if(isSubscribe){
			syncAccount = createAccount(modelUser.getUID());


			syncPrefs = SyncPrefs.getInstance(BaseAuthActivity.this);
			syncAccounts = syncPrefs.getAccounts();
			// Only type 1 is merged: a new type-1 account takes the id of the first stored type-1
			// account and is updated rather than added. Other types are added as new.
			for (SyncAccount acc : syncAccounts) {
				if (acc.mType == 1 && syncAccount.mType == 1) {
					syncAccount.mId = acc.mId;
					isOldAccount = true;
					break;
				}
			}

			// An account with no username is not saved, but the flow still continues.
			if (syncAccount.mUsername != null)
			{


				if (isOldAccount)
					syncPrefs.updateAccount(syncAccount);
				else
					syncPrefs.addAccount(syncAccount);

			}
			startSubscribe();
		}else{
			Log.e("A2","Here");
			Prefs prefs = Prefs.getInstance(BaseAuthActivity.this);
			syncAccount = createAccount(modelUser.getUID());
			// Only the own-cloud account carries the plan's expiration; it is stored before the
			// account is saved or checked.
			if (syncAccount.mType == 1)
				prefs.setLong("appLastPioExpiration", modelUser.getExpirationDate());

			syncPrefs = SyncPrefs.getInstance(BaseAuthActivity.this);
			syncAccounts = syncPrefs.getAccounts();
			for (SyncAccount acc : syncAccounts) {
				if (acc.mType == 1 && syncAccount.mType == 1) {
					syncAccount.mId = acc.mId;
					isOldAccount = true;
					break;
				}
			}

			if (syncAccount.mUsername != null)
			{

				if (isOldAccount)
					syncPrefs.updateAccount(syncAccount);
				else
					syncPrefs.addAccount(syncAccount);
			}

			// Check if the account is valid
				if(answer > System.currentTimeMillis()){
					// An expiration later than now closes the screen at once with RESULT_OK.
					setResult(Activity.RESULT_OK);
					finish();
				}else{
					// Otherwise, including an expiration of 0, the purchase check runs
					// asynchronously. If nothing was purchased, the account is first marked
					// expired. The screen returns RESULT_OK and finishes in both cases.
					checkForValidPurchase(new InAppBaseActivity.CheckValidResponseHandler() {
						public void returnResponse(boolean isPurchased) {
							if (!isPurchased){
								Log.e("A1","Here");
								setAccountExpired(answer);
							}
							try {
								setResult(Activity.RESULT_OK);
								finish();
							} catch (Exception x) {

							}
						}
					});
				}
		}

	}

	/**
	 * Success means a non-empty UID. A user object with an empty UID only hides progress, with no
	 * alert and no account. isExpired only feeds the log: an expiration of 0 counts as not
	 * expired.
	 */
	public void onAuthenticationResult(ModelUser modelUser, boolean isSubscribe) {
		hideProgress();

		if (modelUser != null) {
            String userId = modelUser.getUID();
            boolean isSuccess = !TextUtils.isEmpty(userId);
            boolean isExpired = (modelUser.getExpirationDate() > 0 && modelUser.getExpirationDate() < System.currentTimeMillis());

            PI.log("onAuthenticationResult(" + isSuccess + ")");
			Log.d("PIA3", "onAuthenticationResult(" + isSuccess + ") Expired: " + isExpired + " (" + modelUser.getExpirationDate() + ")");


            // Clearing the task first means a later dialog cancel does not touch a finished task.
            mAuthTask = null;
            hideProgress();

			if (isSuccess) {
				createAccountAndClose(modelUser, isSubscribe);
			}
        } else {
			// A null user means doAuthenticate returned null or threw inside doInBackground.
			// Either case shows the authentication-error alert.
			PI.log("onAuthenticationResult: failed to authenticate");
			Log.d("PIA3", "onAuthenticationResult: failed to authenticate");
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setInverseBackgroundForced(true);
				builder.setTitle(getAlertTitle());
                builder.setMessage(getAlertMessageAuthError());
                builder.setPositiveButton(R.string.button_ok, null);
                builder.show();
            } catch (Exception x) {
				Log.e("PIA3", "BaseAuthActivity.onAuthenticationResult()", x);
            }
        }
    }

    /**
     * Reached through onCancelled after the dialog cancels the task, and onPostExecute is not
     * called then.
     */
    public void onAuthenticationCancel() {
		GardaZaLog.logInfo("PIA3", "onAuthenticationCancel()");


        mAuthTask = null;
        hideProgress();
    }

	private LinearLayout getSignupView() {
		return null;
	}

    /**
     * An inner class, so it calls this activity's hooks and callbacks. params must be username
     * then password, matching both execute calls. Any exception becomes a null result, and
     * onPostExecute passes that result and the subscribe flag to onAuthenticationResult on the
     * main thread.
     */
    public class UserLoginTask extends AsyncTask<String, Void, ModelUser> {
		private boolean subscribe;

        public UserLoginTask(boolean isSubscribe) {
			this.subscribe = isSubscribe;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ModelUser doInBackground(String... params) {
            try {
                return doAuthenticate(params[0], params[1]);
            } catch (Exception e) {
				GardaZaLog.logError("PIA3", "UserLoginTask.doInBackground: failed to authenticate");
				GardaZaLog.logInfo("PIA3", e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ModelUser modelUser) {
            onAuthenticationResult(modelUser,subscribe);
        }

        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }

}
