// Part of the working replacement of the billing helper (see IabHelper): the verified owned items.
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
