/*
 * Holds what an inventory query found, in two maps keyed by sku.
 */
package com.gardaza.shared.inapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The products and purchases that an inventory query found.
 */
public class Inventory {
    HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        // Returns null for a sku that was not found.
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list on each call, in HashMap order, so the order is not fixed.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    @Override
    public String toString() {
        return "Inventory: " + mSkuMap.keySet() + " purchased " + mPurchaseMap.keySet();
    }
}
