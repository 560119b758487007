/* Stand-in for the Play Billing library (com.android.billingclient:billing, not served by any registry):
 * only the members the app calls. The stand-in store sells nothing and holds no purchases. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
