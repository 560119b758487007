/*
 * Talks to the registration backend on AsyncTask worker threads, keyed by the e-mail of the
 * Informant sync account. checkPurchases collects every SKU recorded for that e-mail and always
 * reports the set, possibly empty, to a callback on the main thread. checkCoupon records the
 * full-version SKU with a coupon and passes the returned SKU to Prefs.parseCheck, telling the user
 * the outcome by toast.
 */
package com.gardaza.backend;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;

import java.util.HashSet;
import java.util.Set;

import net.ixsaza.informant.backend.registration.Registration;
import net.ixsaza.informant.backend.registration.model.Purchase;
import net.ixsaza.informant.backend.registration.model.PurchaseCollection;

/**
 * Purchases recorded for the user's account on the registration backend: restoring them and
 * redeeming coupons.
 */
public class BackendInterface {

    /** System property that points the registration backend elsewhere (a local server in tests) */
    public static final String PROP_ROOT_URL = "gardaza.registration.url";

    /**
     * Gets the purchased SKUs, or an empty set when none could be found.
     */
    public interface PurchaseResultReceiver {
        void purchaseResult(Set<String> skus);
    }

    static Registration getRegistration() {
        // A new client is built for each request; the root URL comes from the system property when
        // set, else the library default, and no request initializer is given.
        return new Registration.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), null)
                .setRootUrl(System.getProperty(PROP_ROOT_URL, Registration.DEFAULT_ROOT_URL))
                .setApplicationName("com.gardaza")
                .build();
    }

    /** E-mail of the Informant account, the key of the purchases on the backend */
    static String getEmail(Context ctx) {
        // With no Informant account this is null, and both backend calls then skip the network.
        SyncAccount account = SyncPrefs.getInstance(ctx).getISAccount();
        return account == null ? null : account.mUsername;
    }

    /** Hands the SKUs bought on this account to the receiver, on the main thread; none when unknown */
    public static void checkPurchases(final Context ctx, final PurchaseResultReceiver receiver) {
        // The e-mail is read on the calling thread before the worker starts.
        final String email = getEmail(ctx);
        new AsyncTask<Void, Void, Set<String>>() {
            @Override
            protected Set<String> doInBackground(Void... params) {
                Set<String> skus = new HashSet<String>();
                if (email == null)
                    return skus;
                try {
                    // getItems is null when the account has no purchases, which leaves the set
                    // empty; on an error the failure is logged and the SKUs gathered so far are
                    // handed on.
                    PurchaseCollection collection = getRegistration().getPurchases(email).execute();
                    if (collection.getItems() != null) {
                        for (Purchase purchase : collection.getItems())
                            skus.add(purchase.getSku());
                    }
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "BackendInterface.checkPurchases()", e);
                }
                return skus;
            }

            @Override
            protected void onPostExecute(Set<String> skus) {
                // Runs on the main thread and always calls the receiver, even after an error.
                receiver.purchaseResult(skus);
            }
        }.execute();
    }

    /** Redeems a coupon for the full version on this account */
    public static void checkCoupon(final Activity act, final String coupon) {
        final String email = getEmail(act);
        new AsyncTask<Void, Void, Purchase>() {
            @Override
            protected Purchase doInBackground(Void... params) {
                if (email == null)
                    return null;
                try {
                    // The coupon travels with the fixed full-version SKU; any failure becomes a
                    // null result.
                    return getRegistration().addPurchase(email, "com.gardaza.full", coupon).execute();
                } catch (Exception e) {
                    GardaZaLog.logError("PIA3", "BackendInterface.checkCoupon()", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Purchase purchase) {
                // A missing account, a backend error and a purchase without SKU all end in the
                // same failure toast.
                if (purchase == null || purchase.getSku() == null) {
                    Toast.makeText(act, R.string.toast_purchase_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                HashSet<String> skus = new HashSet<String>();
                skus.add(purchase.getSku());
                // The new SKU is handed over as a one-item set, so only this purchase is applied.
                Prefs.getInstance(act).parseCheck(act, skus);
                Toast.makeText(act, R.string.toast_purchase_successful, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
