// Stand-in for the device's store (billing service), not rebuilt: it answers from the products listed to it
// and the items a test's own pay() made owned. It has no key of the app's: its purchases carry no valid signature.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class StoreStandIn extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, Float> mPrices = new LinkedHashMap<>();
    private final Map<String, String[]> mOwned = new LinkedHashMap<>(); // token -> sku, type, purchase data
    private int mOrders;

    public StoreStandIn(Context context) {
        mContext = context;
    }

    public void list(String sku, float price) {
        mPrices.put(sku, price);
    }

    /** The user pays: the item is owned until consumed. */
    public synchronized String pay(String sku, String type) {
        String token = "token-" + (++mOrders);
        mOwned.put(token, new String[]{sku, type, new JSONObject(Map.of("productId", sku, "purchaseToken", token,
                "orderId", "order-" + mOrders, "developerPayload", "")).toString()});
        return token;
    }

    /** The purchase screen's answer. */
    public synchronized Instrumentation.ActivityResult answer(Intent screen) {
        Intent data = new Intent();
        for (String[] item : mOwned.values()) {
            if (item[0].equals(screen.getStringExtra("sku"))) {
                // No INAPP_DATA_SIGNATURE extra is added, unlike a real purchase result, so
                // verification always fails.
                data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", item[2]);
                return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
            }
        }
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!mPrices.containsKey(sku))
            return response(4);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("type", type);
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mPrices.containsKey(sku))
                details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", String.valueOf(mPrices.get(sku)))).toString());
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] item : mOwned.values()) {
            if (item[1].equals(type)) {
                skus.add(item[0]);
                data.add(item[2]);
                signatures.add("");
            }
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
