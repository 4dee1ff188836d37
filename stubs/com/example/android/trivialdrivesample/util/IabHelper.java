// Working replacement for the in-app billing helper that MainActivity1 was written against (no registry
// serves it): only the members MainActivity1 calls, written from those calls, over IInAppBillingService.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private static final String TAG = "IabHelper";
    private static final int ERROR = 6;
    private final Context mContext;
    private final String mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                logDebug("Billing service connected.");
                // Reports success as soon as the service connects, without the isBillingSupported
                // check that the sample helper makes.
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Runs on the main looper through the handler, whereas the sample helper queries on a
        // background thread and only posts the result; callers here must idle the looper.
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases("inapp", inventory);
                    if (response == 0)
                        response = queryPurchases("subs", inventory);
                    result = new IabResult(response, "Inventory queried.");
                } catch (Exception e) {
                    result = new IabResult(ERROR, "Inventory query failed: " + e);
                }
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /**
     * Sku details are never fetched, so the inventory holds only purchases that passed
     * verification.
     */
    private int queryPurchases(String itemType, Inventory inventory) throws Exception {
        String continuation = null;
        do {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, continuation);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != 0)
                return response;
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatures.get(i)))
                    inventory.addPurchase(new Purchase(dataList.get(i)));
                else
                    logDebug("Unverified purchase skipped: " + dataList.get(i));
            }
            continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continuation != null);
        return 0;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // The type is always inapp; the sample helper also has a subscription purchase flow.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(ERROR, "Purchase failed: " + e), null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // RESPONSE_CODE in the returned data is never read, and failures use store codes 1 and 6
        // rather than the sample helper's negative codes.
        IabResult result = new IabResult(1, "Purchase cancelled.");
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            result = new IabResult(ERROR, "Purchase signature verification failed.");
            if (verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(0, "Purchased.");
                } catch (JSONException e) {
                    result = new IabResult(ERROR, "Bad purchase data.");
                }
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Also runs on the main looper rather than on a background thread, as the sample helper
        // does.
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, "Consumed " + purchase.getSku());
                } catch (Exception e) {
                    result = new IabResult(ERROR, "Consume failed: " + e);
                }
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void dispose() {
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private boolean verifyPurchase(String signedData, String signature) {
        if (signedData == null || signature == null || signature.length() == 0)
            return false;
        try {
            byte[] keyBytes = Base64.decode(mPublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification error: " + e);
            return false;
        }
    }
}
