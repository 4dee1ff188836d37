// Part of the working replacement of the billing helper (see IabHelper): one purchase, read from the store's purchase data.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
