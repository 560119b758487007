/*
 * Editor screen for an existing PIO sync account. onCreate loads the SyncAccount named by the
 * "rowId" extra and exposes username and password as editable fields, the password under a key
 * that is not part of the account's own values. Below them come an account status label and two
 * purchase buttons. doSave writes the edited pair back through SyncPrefs. The Play billing service
 * is bound in onCreate, tracked through mServiceConn, and unbound in onDestroy while mService is
 * set.
 */
package com.gardaza.sync.ui.pio;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.contract.shared.ParcelableEntity;
import com.gardaza.controls.PopupEngine;
import com.gardaza.mainview.editors.BaseEditorActivity;
import com.gardaza.mainview.editors.BaseEditorAdapter;
import com.gardaza.mainview.editors.initializers.LabelEditTextInitializer;
import com.gardaza.mainview.editors.views.ButtonFieldView;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.settings.pages.PageSync;
import com.gardaza.shared.MainActivityUtils;
import com.gardaza.shared.GardaZaLog;

import junit.framework.Assert;

public class PIOSettingsActivity extends BaseEditorActivity {

    /**
     * Set when the billing service connects and cleared when it disconnects; onDestroy uses it to
     * decide whether to unbind.
     */
    IInAppBillingService mService;
    /**
     * These keys name editor fields that are not account columns. The password reaches the entity
     * only through VIRTUAL_PASSWORD.
     */
    private static final String VIRTUAL_BUY_1MONTH = "buy1Month";
    private static final String VIRTUAL_BUY_1YEAR = "buy1Year";
    private static final String VIRTUAL_PASSWORD = "virtualPassword";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init prefs
        Prefs.getInstance(this);

        try {
            // The package must be set explicitly because bindService does not accept implicit
            // intents on newer Android versions. If binding throws, the screen still opens without
            // billing.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // In app purchases not supported
            GardaZaLog.logInfo("PIA3", "Problem initializing in-app purchase");
        }

        // The account is loaded only on a first creation; when recreated with saved state, nothing
        // is read here.
        if (savedInstanceState == null) {
            // A missing extra looks up id 0, and the assert throws if no account is found.
            SyncAccount account = SyncPrefs.getInstance(this).getAccount(getIntent().getLongExtra("rowId", 0L));
            Assert.assertNotNull(account);

            ContentValues cv = account.toContentValues();
            // _id is added so that doSave can look the same account up again.
            cv.put("_id", account.mId);
            // Include the virtual fields
            cv.put(VIRTUAL_PASSWORD, account.mPassword);
            initAdapter(new ParcelableEntity(cv));

            // A separate copy of the adapter's entity is taken right after initAdapter builds the
            // fields.
            mInitialEntity = new ParcelableEntity(mAdapter.getEntity());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mService != null) {
            unbindService(mServiceConn);
        }
    }
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    protected void initAdapter(ParcelableEntity entity) {
        // Builds the field list and views, then hides the action bar menu.
        mAdapter = new AccountEditorAdapter(entity);
        initViews();
        mActionBar.hideMenu();
    }

    /**
     * Returns the string resource of the first problem, or 0 when valid. The username is checked
     * first, so if both fields are empty only the username error is reported.
     */
    @Override
    protected int verify(ParcelableEntity entity) {
        ContentValues cv = entity.getEntityValues();
        if (TextUtils.isEmpty(cv.getAsString("username"))) {
            return R.string.error_account_username_empty;
        } else if (TextUtils.isEmpty(cv.getAsString(VIRTUAL_PASSWORD))) {
            return R.string.error_account_password_empty;
        }

        return 0;
    }

    /**
     * Reloads the account by _id, copies only username and password into it, and saves it. The
     * method always returns true.
     */
    @Override
    protected boolean doSave(ParcelableEntity entity) {
        ContentValues cv = entity.getEntityValues();
        getContentResolver();

        SyncAccount account = SyncPrefs.getInstance(this).getAccount(cv.getAsLong("_id"));
        account.mUsername = cv.getAsString("username");
        account.mPassword = cv.getAsString(VIRTUAL_PASSWORD);
        SyncPrefs.getInstance(this).updateAccount(account);
        return true;
    }

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return null;
    }

    /**
     * Fields in display order: username, password, a separator, the status label, then the
     * one-month and one-year buy buttons.
     */
    class AccountEditorAdapter extends BaseEditorAdapter {

        public AccountEditorAdapter(ParcelableEntity entity) {
            super(PIOSettingsActivity.this, entity);

            mFields.add(new FieldInfo(
                    getString(R.string.label_username),
                    "username", FieldInfo.TYPE_EDIT)
                .setCustomInitializer(new LabelEditTextInitializer()
                            .setTextFlags(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)));
            mFields.add(new FieldInfo(
                    getString(R.string.label_password),
                    VIRTUAL_PASSWORD, FieldInfo.TYPE_EDIT)
                .setCustomInitializer(new LabelEditTextInitializer()
                            .setTextFlags(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD)));

            addSeparator(true);
            // Info about the account (non-editable)
            SpannableStringBuilder date = new SpannableStringBuilder();
            date.append(getString(R.string.label_account_status)).append(":");
            // PageSync appends the status text into the same builder, after the label and colon.
            PageSync.getPIOExpirationDate(PIOSettingsActivity.this, date);

            // A label with a null key, so it is shown but holds no entity value.
            mFields.add(new FieldInfo(date, null, FieldInfo.TYPE_LABEL));

            mFields.add(new FieldInfo(
                    getString(R.string.label_buy_1month),
                    VIRTUAL_BUY_1MONTH, FieldInfo.TYPE_BUTTON)
                .setCustomInitializer(new PriceInitializer("com.gardaza.is1_month")));

            mFields.add(new FieldInfo(
                    getString(R.string.label_buy_1year),
                    VIRTUAL_BUY_1YEAR, FieldInfo.TYPE_BUTTON)
                .setCustomInitializer(new PriceInitializer("com.gardaza.is1_year")));
        }
    }

    /**
     * Each purchase button shows a fixed "buy now" text. The SKU is used only when the button is
     * clicked.
     */
    class PriceInitializer extends BaseEditorAdapter.BasicCustomInitializer {
        String mSku;

        public PriceInitializer(String sku) {
            mSku = sku;
        }

        @Override
        public void init(Object fv, BaseEditorAdapter.FieldInfo fi) {
            ButtonFieldView mButton = (ButtonFieldView)fv;
            mButton.mValue.setText(getString(R.string.button_buy_now));
        }

        @Override
        public void onClick(Object fv) {
            // Builds the purchase runnable from MainActivityUtils for this SKU, with false as the
            // third argument, and runs it at once on the click.
            MainActivityUtils.getTriggerPurchasesOnServerRunnable(PIOSettingsActivity.this, mSku, false).run();
        }
    }

}
