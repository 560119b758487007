package com.gardaza.shared.inapp;

/**
 * One item bought through in-app billing.
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }
}
