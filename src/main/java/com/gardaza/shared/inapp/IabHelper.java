/*
 * Connects to the store's billing service and answers billing requests. startSetup checks that
 * some service handles the bind intent, reporting code 3 at once if none does. Otherwise it binds,
 * and when the connection arrives it sets mSetupDone and reports success. queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync call their listener straight away with the failure from
 * notReady, so none of these requests succeeds. dispose unbinds and resets the state.
 */
package com.gardaza.shared.inapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

/**
 * Helper over the store's in-app billing service. Setup binds the service; where no billing
 * service is installed it reports the service unavailable, and every later request fails.
 */
public class IabHelper {
    /**
     * Only 0 counts as success in IabResult.isSuccess; every other code here is a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * mSetupDone becomes true in onServiceConnected and false only in dispose; it picks which
     * failure notReady reports.
     */
    boolean mSetupDone;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper holds no Activity, and bindService and
        // unbindService both go through this one context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<?> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // With no handler, nothing is bound and mServiceConn stays null, so a later dispose skips
        // unbindService.
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                mSetupDone = true;
                // The success result reaches the listener from the connection callback, after
                // startSetup has returned, not during it.
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only mService is cleared, and mSetupDone stays true, so notReady keeps reporting
                // IABHELPER_UNKNOWN_ERROR.
                mService = null;
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        // Reports failure at once with a null inventory, whatever skus are asked for, so listeners
        // must cope with null.
        listener.onQueryInventoryFinished(notReady(), null);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        // Calls the listener at once with a failure and a null purchase; no purchase screen is
        // shown.
        listener.onIabPurchaseFinished(notReady(), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // A null listener is allowed; the purchase passed in is handed back as it came.
        if (listener != null)
            listener.onConsumeFinished(purchase, notReady());
    }

    /** No purchase flow here starts an activity, so no result belongs to this helper */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * It can be called twice: the second call finds mServiceConn null and only resets the fields.
     */
    public void dispose() {
        if (mServiceConn != null && mContext != null)
            mContext.unbindService(mServiceConn);
        mSetupDone = false;
        mServiceConn = null;
        mService = null;
    }

    /**
     * Before setup or after dispose, this gives code 3 with "not set up"; after a successful
     * connection it gives -1008. Neither code is 0, so both fail isSuccess.
     */
    IabResult notReady() {
        return new IabResult(mSetupDone ? IABHELPER_UNKNOWN_ERROR : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                mSetupDone ? "Billing requests are not supported by this service." : "IAB helper is not set up.");
    }
}
