/*
 * Hooks into the base authentication screen for Exchange tasks by adding fields for an optional
 * user id, a domain, an autodiscovery checkbox and a server URL. doAuthenticate builds credentials
 * from these fields and picks the service URL, either the typed one or autodiscovery. It counts a
 * successful bind of the Tasks folder as proof that the login works and returns a user carrying
 * the service URL, or null on failure. createAccount inserts a calendar row and builds a
 * SyncAccount that stores the URL, domain and email in its extras.
 */
package com.gardaza.sync.ui.extask;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.provider.PIContract;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.ThemePrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.shared.json.PIJSONObject;
import com.gardaza.sync.net.pio.model.ModelUser;
import com.gardaza.sync.ui.BaseAuthActivity;

import java.net.URI;
import java.util.UUID;

import junit.framework.Assert;

import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.credential.WebCredentials;

import org.json.JSONException;

public class ExTaskAuthActivity extends BaseAuthActivity {
  EditText mUserId;
  EditText mDomain;
  EditText mServerUrl;
  CheckBox mAuto;
  
  
  
  @Override
  protected void configureLogo(ImageView logo) {
    logo.setImageResource(R.drawable.logo_exchange);
  }

  @Override
  protected void configureTitle(TextView title) {
    title.setText(R.string.title_sync_extask);
  }

@Override
protected void configureInfo(TextView info) {
  info.setText(R.string.label_sync_extask_info);
}
  
/**
 * This account type has no expiry handling, so the hook does nothing.
 */
@Override
protected void setAccountExpired(long days) {
}

  @Override
  protected void configurePassword() {
  }

  @Override
  protected void configureUsername() {
  }

  @Override
  protected boolean isSignupEnabled(StringBuffer valueToSet) {
    // Sign-up is turned off, and valueToSet is left unchanged.
    return false;
  }

  @Override
  protected int getAlertTitle() {
    return R.string.title_sync_extask;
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
  protected void updateControls() {
    super.updateControls();
        
    // Runs after super.updateControls, which supplies mCredentialsContainer. The user id is
    // inserted at index 1; the domain, checkbox and URL fields are appended in that order.
    mUserId = new EditText(this);
    mUserId.setHint(R.string.label_username_optional);
    mDomain = new EditText(this);
    mDomain.setHint(R.string.label_domain);
    mCredentialsContainer.addView(mUserId, 1);
    mCredentialsContainer.addView(mDomain);
    
    mAuto = new CheckBox(this);
    mAuto.setText(R.string.label_use_autodiscovery);
    mCredentialsContainer.addView(mAuto);

    mServerUrl = new EditText(this);
    mServerUrl.setHint(R.string.label_exchange_server);
    mServerUrl.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_URI);
    mCredentialsContainer.addView(mServerUrl);
    
    if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
      final ThemePrefs prefs = ThemePrefs.getInstance(this);
      final int color = prefs.getColor(ThemePrefs.COLOR_TEXT);
      final int bg = prefs.getColor(ThemePrefs.COLOR_BG_MAIN);
      mUserId.setTextColor(color);
      mUserId.setBackgroundColor(bg);
      mDomain.setTextColor(color);
      mDomain.setBackgroundColor(bg);
      mServerUrl.setTextColor(color);
      mServerUrl.setBackgroundColor(bg);
    }
    
    // The listener is registered before setChecked(true), so that call hides the URL field;
    // INVISIBLE keeps its space in the layout.
    mAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mServerUrl.setVisibility(isChecked ? View.INVISIBLE : View.VISIBLE);
      }});

    mAuto.setChecked(true);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // These keys must match the ones read in onRestoreInstanceState.
    outState.putString("userId", mUserId.getText().toString());
    outState.putString("domain", mDomain.getText().toString());
    outState.putBoolean("auto", mAuto.isChecked());
    outState.putString("uri", mServerUrl.getText().toString());
    super.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // The fields must already exist here, so updateControls has to run before the state is
    // restored.
    mUserId.setText(savedInstanceState.getString("userId"));
    mDomain.setText(savedInstanceState.getString("domain"));
    mAuto.setChecked(savedInstanceState.getBoolean("auto"));
    mServerUrl.setText(savedInstanceState.getString("uri"));
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public ModelUser doAuthenticate(String username, String password) {
    final ExchangeService ews = new ExchangeService(ExchangeVersion.Exchange2010);

    String domain = mDomain.getText().toString();
    String actualUser = mUserId.getText().toString();
    // A non-empty user id replaces the login name in the credentials, while the login name
    // (username) is still what autodiscovery uses.
    if (TextUtils.isEmpty(actualUser)) {
      actualUser = username;
    }
    // The domain is added only when one was typed.
    WebCredentials credentials = TextUtils.isEmpty(domain) ?
        new WebCredentials(actualUser, password) :
        new WebCredentials(actualUser, password, domain);
    ews.setCredentials(credentials);

    
    String uri = mAuto.isChecked() ? null : mServerUrl.getText().toString();
    if (!TextUtils.isEmpty(uri)) {
      if (!uri.endsWith(".asmx")) {
        uri += "/EWS/Exchange.asmx";
      }
      if (!uri.startsWith("https://") && !uri.startsWith("http://")) {
        uri = "https://" + uri;
      }
      ews.setUrl(URI.create(uri));
    } else {
      // Trace the redirection and log it
      try {
        //this method auto sets the service url
        ews.autodiscoverUrl(username, new IAutodiscoverRedirectionUrl() {
          @Override
          public boolean autodiscoverRedirectionUrlValidationCallback(
              final String redirectionUrl) throws AutodiscoverLocalException {
            GardaZaLog.logInfo("PIA3",
                "Exchange URL discovered: " + redirectionUrl);
            return redirectionUrl != null
                && redirectionUrl.regionMatches(true, 0, "https://", 0, 8);
          }
        });
      } catch (final Exception ex) {
        GardaZaLog.logError("PIA3",
            "Autodiscover exception", ex);
        // don't abort; the folder bind below reports the failure
      }
    }
    
    try {
      // Binding the Tasks folder is the real credential and URL check; any failure, including a
      // URL that autodiscovery failed to set, returns null.
      Folder.bind(ews, WellKnownFolderName.Tasks);
    } catch (Exception e) {
      GardaZaLog.logError("PIA3",
          "Connection exception", e);
      return null;
    }
    
    final ModelUser user = new ModelUser(new PIJSONObject());
    // the service URL serves as the user id
    user.setmUID(ews.getUrl().toString());
    
    return user;
  }
  
  @Override
  protected SyncAccount createAccount(final String exchangeUrl) {
      ContentResolver contentResolver = getContentResolver();
      final ContentValues values = new ContentValues();
      values.put("calendar_displayName", getString(R.string.label_extask));
      values.put("calendar_color", -35038);
      values.put("owner_account", mUsername.getText().toString());
      values.put("_sync_id", UUID.randomUUID().toString());
      values.put("item_type", 0);
      values.put("account_type", 4);
      
      final Uri calUri = contentResolver.insert(PIContract.PICalendars.CONTENT_URI, values);
      Assert.assertNotNull(calUri);
      final long calId = Long.parseLong(calUri.getLastPathSegment());

      // Here the calendar id is the second constructor argument, while 0L is passed as the third.
      final SyncAccount account = new SyncAccount(4, calId, 0L);
      String userId = mUserId.getText().toString();
      String email = mUsername.getText().toString();
      // The account username follows the same rule as doAuthenticate: the user id if given,
      // otherwise the email.
      account.mUsername = TextUtils.isEmpty(userId) ? email : userId;
      account.mPassword = mPassword.getText().toString();

      final String domain = mDomain.getText().toString();
      
      account.mColor = -35038;
      // A JSON failure is only logged, and the account is still returned with whatever extras were
      // already set.
      try {
        account.mExtraParams.put("uri", exchangeUrl);
        account.mExtraParams.put("domain", domain);
        account.mExtraParams.put("email", email);
      } catch (JSONException e) {
        GardaZaLog.logError("PIA3", "", e);
      }
      return account;
  }
}
