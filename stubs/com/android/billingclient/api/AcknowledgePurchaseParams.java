/* Stand-in for the Play Billing library (com.android.billingclient:billing, not served by any registry):
 * only the members the app calls. The stand-in store sells nothing and holds no purchases. */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
