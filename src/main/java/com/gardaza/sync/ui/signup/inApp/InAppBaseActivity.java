/*
 * Runs a Google Play Billing subscription flow for signup screens. Subclasses call startSubscribe
 * to connect, fetch one subscription's details and open the purchase sheet, or call
 * checkForValidPurchase to look for an existing subscription. Purchases reported to
 * purchasesUpdatedListener are acknowledged, then their order id is posted to the server in a
 * background task whose result goes to the onNextToPreferance hook. A failed purchase update
 * disables the first sync account of type 1 instead. Every billing call goes through the
 * BillingClient built in onCreate, so onCreate must run first; a terms dialog and a plan-list
 * adapter are also provided.
 */
package com.gardaza.sync.ui.signup.inApp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.gardaza.PI;
import com.gardaza.R;
import com.gardaza.contract.model.SyncAccount;
import com.gardaza.controls.activities.BaseActivity;
import com.gardaza.prefs.Prefs;
import com.gardaza.prefs.SyncPrefs;
import com.gardaza.shared.GardaZaLog;
import com.gardaza.sync.net.pio.PIONetUtils;
import com.gardaza.sync.net.pio.model.ModelSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must supply showProgress and hideProgress, which bracket each server update, and may
 * override onNextToPreferance to react to a successful one.
 */
public abstract class InAppBaseActivity extends BaseActivity {

    /**
     * Receives true when a subscription in the PURCHASED state was found, false otherwise; see
     * queryPurchases for how often it fires.
     */
    public interface CheckValidResponseHandler {
        void returnResponse(boolean response);
    }

    /**
     * Built in onCreate and null before it, so calling startSubscribe, checkForValidPurchase or
     * queryPurchases earlier ends in a NullPointerException.
     */
    private BillingClient billingClient;
    protected NestedScrollView termsScroller;
    protected ContentLoadingProgressBar progress_bar;

    /**
     * Used only by the SKU-detail logging in queryList; other logs use their own tags.
     */
    private static String TAG = "InApp";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // purchasesUpdatedListener is a field initializer, so it is already set when this runs;
        // pending purchases are enabled so they can be reported too.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        // The stored value is compared as epoch milliseconds: if the saved expiration is earlier
        // than now, an existing purchase is looked up. The handler is empty, so the check matters
        // only for its side effect of updating the server.
        long du = Prefs.getInstance(this).getLong("appLastPioExpiration");
        if (du < System.currentTimeMillis()) {
            checkForValidPurchase(new CheckValidResponseHandler() {
                @Override
                public void returnResponse(boolean response) {

                }
            });
        }
    }

    public void checkForValidPurchase(CheckValidResponseHandler responseHandler) {
        // The connection completes asynchronously; queryPurchases runs whatever response code
        // setup returned, and on disconnect nothing further happens and the handler is not called.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                InAppBaseActivity.this.queryPurchases(responseHandler);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }



    /**
     * Query Google Play Billing for existing subscription purchases and report
     * to the handler whether a purchased one was found.
     */
    public void queryPurchases(CheckValidResponseHandler responseHandler) {
        // Only subscription purchases are requested; one-time products are not part of the result.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.SUBS).build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> queryPurchases) {

                // The handler fires once per purchase in the list, or once with false when the
                // list is empty. For example, one PURCHASED and one PENDING purchase produce true,
                // then false.
                if(queryPurchases != null && queryPurchases.size() > 0) {
                    for(Purchase purchase: queryPurchases) {
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            activatePurchaseOnserver(true, purchase, responseHandler);
                        } else {
                            activatePurchaseOnserver(false, null, responseHandler);
                        }
                    }
                } else {
                    activatePurchaseOnserver(false, null, responseHandler);
                }
            }
        });


    }

    /**
     * Both branches answer the handler; a Purchase is only passed along when isPurchased is true.
     */
    private void activatePurchaseOnserver(boolean isPurchased, Purchase purchase, CheckValidResponseHandler responseHandler) {
        if(isPurchased) {
            long du = Prefs.getInstance(this).getLong("appLastPioExpiration");
            // Same expiration gate as onCreate: the server is only contacted once the stored
            // expiry has passed, yet the handler still receives true either way.
            if (du < System.currentTimeMillis()) {
                updateBillingToServer(purchase);
            }
            responseHandler.returnResponse(true);
        } else {
            responseHandler.returnResponse(false);
        }
    }

    /**
     * Opens a fresh connection on each call; product details are requested only when setup returns
     * OK.
     */
    public void startSubscribe() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                PI.log(billingResult.getDebugMessage());

                // The BillingClient is ready; query the subscription details.
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    queryList();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Any non-OK code, including the user cancelling, or a null list takes the else branch.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else {
                // Only the first account with mType 1 is disabled and saved; the loop stops there.
                List<SyncAccount> sas = SyncPrefs.getInstance(InAppBaseActivity.this).getAccounts();
                for (SyncAccount sa : sas) {
                    if (sa.mType == 1) {
                        sa.mEnabled = false;
                        SyncPrefs.getInstance(InAppBaseActivity.this).updateAccount(sa);
                        break;
                    }
                }
                GardaZaLog.logError("error", "=>" + billingResult.getResponseCode());
                Log.e("PIA3", "InAppBaseActivity.PurchasesUpdatedListener() failed: " + billingResult.getResponseCode());
            }
        }
    };

    /**
     * Send the purchase's order id to the server to update the subscription expiration.
     */
    private void updateBillingToServer(Purchase purchase) {

        // queryPurchases may pass null through activatePurchaseOnserver only when not purchased,
        // but this guard keeps the task from running without a purchase.
        if(purchase == null)
            return;

        final PIONetUtils.ErrorContext errCtx = new PIONetUtils.ErrorContext();

        // The order id is sent as the billing token and the purchase's full toString as the second
        // token.
        final String billingToken = purchase.getOrderId();
        Prefs.SessionUser user = Prefs.getInstance(this).getSessionUser();

        // Credentials of the account from getISAccount replace those of the session user; an empty
        // SessionUser is created when none is stored so they have somewhere to go.
        final SyncAccount sa = SyncPrefs.getInstance(this).getISAccount();
        //region user
        if (sa != null) {
            if (user == null) {
                user = new Prefs.SessionUser();
            }
            user.setUserName(sa.mUsername);
            user.setPassword(sa.mPassword);
        }
        //endregion

        new AsyncTask<Prefs.SessionUser, String, ModelSubscription>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress();
            }

            @Override
            protected ModelSubscription doInBackground(Prefs.SessionUser... params) {
                ModelSubscription result = null;
                // With no session user and no account, user stays null, the task returns null and
                // the error toast path runs.
                if (purchase == null || params == null || params.length == 0 || params[0] == null)
                    return result;
                try {
                    String token = purchase.toString();
                    // Any exception is logged and leaves result null, which onPostExecute treats
                    // as failure.
                    result = PIONetUtils.updateExpireDate(InAppBaseActivity.this, "/bills", billingToken, token, params[0].getUserName(), params[0].getPassword(), errCtx);
                } catch (Exception ex) {
                    Log.e("PIA3", "InAppBaseActivity.updateBillingToServer().doInBackground()", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ModelSubscription result) {
                super.onPostExecute(result);
                hideProgress();
                // A null result shows whatever message updateExpireDate left in errCtx; the toast
                // is wrapped because that message may not be usable.
                if (result == null) {
                    try {
                        Toast.makeText(InAppBaseActivity.this, errCtx.mError, Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        Log.e("PIA3", "InAppBaseActivity.updateBillingToServer().onPostExecute()", ex);
                    }
                } else {
                    onNextToPreferance(result);
                }
            }
        }.execute(user);
    }


    /**
     * Default does nothing; called only after the server returns a subscription model for a
     * purchase.
     */
    public void onNextToPreferance(ModelSubscription result) {

    }


    /**
     * Asks for the details of one hard-coded subscription product id.
     */
    private void queryList() {
        List<String> skuList = new ArrayList<>();
        skuList.add("pocket.informant5.yearly");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                // An empty or null list ends here with no purchase flow started.
                                if (skuDetailsList == null || skuDetailsList.isEmpty()) {

                                } else {

                                    // Only the first returned detail is used, matching the single
                                    // requested id.
                                    executeFlow(skuDetailsList.get(0));
                                }
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                break;
                            default:
                                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        }
                    }
                });
    }

    /**
     * The returned result only says whether the sheet could open; the purchase outcome arrives
     * later in purchasesUpdatedListener.
     */
    protected void executeFlow(SkuDetails skuDetails) {
        final BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        BillingResult purchases = billingClient.launchBillingFlow(this, billingFlowParams);
        GardaZaLog.logError("purchases", purchases.getDebugMessage());
    }


    /**
     * Each purchase is acknowledged, and only an OK acknowledgement leads to the server update;
     * unlike activatePurchaseOnserver, no expiration check applies here.
     */
    void handlePurchase(Purchase purchases) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchases.getPurchaseToken())
                        .build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    updateBillingToServer(purchases);
                    GardaZaLog.logError("purchase Results", "=>" + purchases.getOrderId());
                    GardaZaLog.logError("billing Results", "=>" + new Gson().toJson(billingResult));
                }
            }
        };
        // The listener runs asynchronously after this returns, so updateBillingToServer happens
        // later.
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Shows the bundled terms page; when v is a CheckBox, Agree checks it and Cancel unchecks it,
     * while other views are left unchanged.
     */
    public void showTermsDialog(View v) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        WebView wv = new WebView(this);
        wv.loadUrl("file:///android_asset/terms/index.html");
        builder.setView(wv);
        builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (v instanceof CheckBox) {
                    ((CheckBox) v).setChecked(true);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (v instanceof CheckBox) {
                    ((CheckBox) v).setChecked(false);
                }
            }
        });
        // Keeps the dialog from being shown on an activity that is already closing.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    public abstract void showProgress();

    public abstract void hideProgress();


    /**
     * Lists subscription plans with title and price and reports the tapped one to planListner.
     */
    public static class PleanAdapter extends RecyclerView.Adapter<PleanAdapter.PlanVH> {
        private List<SkuDetails> skuDetails;
        private Context context;
        private PlanListner planListner;

        public PleanAdapter(List<SkuDetails> skuDetails, Context context, PlanListner planListner) {
            this.skuDetails = skuDetails;
            this.context = context;
            this.planListner = planListner;
        }

        @NonNull
        @Override
        public PlanVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PlanVH(LayoutInflater.from(context).inflate(R.layout.list_item_plan, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PlanVH holder, int position) {

            SkuDetails detail = skuDetails.get(position);
            // The position is stored on the row so the click listener in PlanVH can look up the
            // matching SkuDetails; rebinding keeps it current for recycled rows.
            holder.itemView.setTag(position);
            holder.planName.setText(detail.getTitle());
            holder.cost.setText(detail.getPrice());

        }

        @Override
        public int getItemCount() {
            return skuDetails.size();
        }

        class PlanVH extends RecyclerView.ViewHolder {
            TextView planName, cost;

            public PlanVH(@NonNull View itemView) {
                super(itemView);
                planName = itemView.findViewById(R.id.planName);
                cost = itemView.findViewById(R.id.cost);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads back the position stored in onBindViewHolder, so the tag must be
                        // set before a row can be tapped.
                        SkuDetails skuDetail = skuDetails.get((int) v.getTag());
                        planListner.onSelectPlan(skuDetail);
                    }
                });
            }
        }

        /**
         * Implemented by the screen that owns the list to start a purchase for the chosen plan.
         */
        public interface PlanListner {
            void onSelectPlan(SkuDetails skuDetails);
        }
    }

}
