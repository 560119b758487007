/*
 * Edits the username and password of an existing Exchange task account. onCreate loads the account
 * named by the "rowId" extra, copies its content values plus its id and password into an editor
 * entity, and builds an adapter with two text fields. verify rejects an empty username or
 * password. doSave reloads the account by id and writes back only those two values.
 */
package com.gardaza.sync.ui.extask;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.InputType;
import android.text.TextUtils;

import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.initializers.LabelEditTextInitializer;
import com.gardaza.prefs.SyncPrefs;

import junit.framework.Assert;

public class ExTaskSettingsActivity extends BaseEditorActivity {

  /**
   * Key under which the password is placed into the editor entity; the password field edits it,
   * and verify and doSave read it back.
   */
  private static final String VIRTUAL_PASSWORD = "virtualPassword";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Do some setup only if instance state is not present. Otherwise we'll
    // just overwrite everything with defaults.
    if (savedInstanceState == null) {
      SyncPrefs prefs = SyncPrefs.getInstance(this);
      final Intent launchIntent = getIntent();
      // A missing "rowId" extra becomes 0; if no account is found the assertion fails and the
      // screen does not open.
      SyncAccount account = prefs.getAccount(launchIntent.getLongExtra("rowId", 0L));
      Assert.assertNotNull(account);
      ContentValues values = account.toContentValues();
      // The id is added so doSave can find the same account again.
      values.put(BaseColumns._ID, account.mId);
      values.put(VIRTUAL_PASSWORD, account.mPassword);
      initAdapter(new ParcelableEntity(values));

      // The snapshot is taken after the adapter is built from the same values, so the starting
      // state equals what the editor shows.
      mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
    }
  }

  @Override
  protected void initAdapter(final ParcelableEntity entity) {
    mAdapter = new AccountEditorAdapter(entity);
    initViews();
    mActionBar.hideMenu();
  }

  /**
   * Returns the resource string id of the error that resulted from the
   * verification.
   */
  @Override
  protected int verify(final ParcelableEntity entity) {
    final ContentValues values = entity.getEntityValues();

    // The username is checked before the password; 0 means no error.
    if (TextUtils.isEmpty(values.getAsString("username"))) {
      return R.string.error_account_username_empty;
    }

    if (TextUtils.isEmpty(values.getAsString(VIRTUAL_PASSWORD))) {
      return R.string.error_account_password_empty;
    }

    return 0;
  }

  @Override
  protected boolean doSave(final ParcelableEntity entity) {
    ContentValues values = entity.getEntityValues();
    final SyncPrefs prefs = SyncPrefs.getInstance(this);
    // The account is reloaded from prefs by its stored id, so every field except username and
    // password keeps its saved value.
    SyncAccount account = prefs.getAccount(values.getAsLong(BaseColumns._ID));

    account.mUsername = values.getAsString("username");
    account.mPassword = values.getAsString(VIRTUAL_PASSWORD);

    SyncPrefs.getInstance(this).updateAccount(account);

    return true;
  }

  @Override
  protected PopupEngine.MenuListener prepareMenuListener() {
    // No menu is offered; initAdapter also hides the action bar menu.
    return null;
  }

  class AccountEditorAdapter extends BaseEditorAdapter {

    public AccountEditorAdapter(final ParcelableEntity entity) {
      super(ExTaskSettingsActivity.this, entity);

      mFields
          .add(new BaseEditorAdapter.FieldInfo(ExTaskSettingsActivity.this.getString(R.string.label_username),
              "username", BaseEditorAdapter.FieldInfo.TYPE_EDIT)
              .setCustomInitializer(new LabelEditTextInitializer()
                  .setTextFlags(InputType.TYPE_CLASS_TEXT
                      | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));

      mFields
          .add(new BaseEditorAdapter.FieldInfo(ExTaskSettingsActivity.this.getString(R.string.label_password),
              // VIRTUAL column only
              VIRTUAL_PASSWORD, BaseEditorAdapter.FieldInfo.TYPE_EDIT)
              .setCustomInitializer(new LabelEditTextInitializer()
                  .setTextFlags(InputType.TYPE_CLASS_TEXT
                      | InputType.TYPE_TEXT_VARIATION_PASSWORD)));

      addSeparator(true);

    }

  }
}
