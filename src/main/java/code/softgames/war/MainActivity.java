/*
 * Hosts the Unity player under a banner row with a more games button and talks to the store's
 * billing service through a bound AIDL interface. onCreate builds the overlay and binds the
 * service. Once connected, owned one-time items and subscriptions are queried, and a verified ad
 * removal purchase hides the banner. Pay starts a purchase whose result returns through
 * onActivityResult. That method verifies the signature, parses the JSON and hands SKU and token to
 * OnBoughtItem for revenue tracking, a Unity message and, for everything but the ad removal
 * subscription, consumption.
 */
package code.softgames.war;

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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adeven.adjustio.AdjustIo;
import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import de.softgames.sdk.ui.MoreGamesButton;
import de.softgames.sdk.ui.SGAdView;
import de.softgames.sdk.util.SGSettings;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
	private LinearLayout layout;
	private SGAdView sgAdView;
	/**
	 * Null until onServiceConnected runs and again after a disconnect. The billing calls that use
	 * it sit inside catch blocks that only log.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code handed to startIntentSenderForResult. onActivityResult ignores results with any
	 * other code.
	 */
	public static final int RC_REQUEST = 10001;
	private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApFhiwhooWym4EED/Ml1XQ18NdhwcvgmORXMqJU5zHVLhPsOKec5NkPc88AguB7DQQzUsEMi2CieHAWlpLz/+L6o1ia2WIERCqnad7bOAqb+7MM7Jzpz3jjw1HAU3YfXr6z7q6kJRF3KPRfD9BREJPuG2o9AxUIEAmI2hYsdw6aatPyXlvH3LEW51mmWxcOkIPrVxD9NecHHD6uPstKxWZRh1PK+qZktzSoQ9S67c/wuCPS7uGa6itv88vQpO8+Ei8BHW2/7vL1R6wnNgvrLNU702v+ttQYLGPShf0p7lo+qD4ByQRheNsPN2nrd/sew/t9+2uCfBhI3NUou4ltf3UQIDAQAB";

	/**
	 * Decodes the embedded X.509 RSA public key and checks the Base64 signature over the exact
	 * purchase JSON bytes with SHA1withRSA. Null data, a null or empty signature, bad Base64 or
	 * any crypto error returns false instead of throwing.
	 */
	private static boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null || signature.length() == 0)
			return false;
		try {
			byte[] keyBytes = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Error occur in verifyPurchase: " + e.getMessage());
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SGSettings.initGAnalyticsTracker(getApplicationContext());
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.BOTTOM);
		layout.addView(new MoreGamesButton(this));
		sgAdView = new SGAdView(this, new ADListener());
		layout.addView(sgAdView);
		this.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Billing calls only work after this callback fires, so restoring purchases starts here:
		// one query for one-time items and one for subscriptions.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
										   IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				QueryPurchasedItem(null,"inapp");
				QueryPurchasedItem(null,"subs");
			}
		};

		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Pins the intent to the store package, which makes the bind an explicit service intent as
		// bindService requires on newer Android releases.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConn != null) {
			unbindService(mServiceConn);
			mServiceConn = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);

		if (requestCode == RC_REQUEST) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// A result other than RESULT_OK skips both branches and is ignored. Only a verified OK
			// result is parsed.
			if (resultCode == RESULT_OK && !verifyPurchase(purchaseData, dataSignature)) {
				Log.e(TAG, "Purchase signature verification failed.");
			} else if (resultCode == RESULT_OK) {
				JSONObject jo = null;
				try {
					jo = new JSONObject(purchaseData);
				} catch (Exception e) {
					if(purchaseData == null)
						purchaseData = "";
					Log.e(TAG, "Failed to parse purchase data. [MSG: " + e.getMessage() + "][" + purchaseData + "]");
				}

				if(jo != null) {
					String sku = "";
					// Both productId and purchaseToken must be read. If either lookup throws,
					// OnBoughtItem is not called at all.
					boolean noProblem = true;
					String purchaseToken = "";
					try {
						sku = jo.getString("productId");
					} catch (Exception e) {
						noProblem = false;
						Log.e(TAG, "Error occur in get productId");
					}
					try{
						purchaseToken = jo.getString("purchaseToken");
					} catch (Exception e) {
						noProblem = false;
						Log.e(TAG, "Error occur in get purchaseToken");
					}
					if(noProblem)
						OnBoughtItem(sku, purchaseToken);
				}
			}
		}
	}

	public void Pay(String targetSku)
	{
		try {
			Log.d(TAG, "PAY " + targetSku);
			Bundle buyIntentBundle;
			String itemType;
			// The ad removal SKU is requested as a subscription and every other SKU as a one-time
			// in-app item, using billing API version 3 and an empty developer payload.
			if (targetSku.equalsIgnoreCase(GoodsInfo.GetADSku())) {
				itemType = "subs";
			}
			else
				itemType = "inapp";
			buyIntentBundle = mService.getBuyIntent(3, getPackageName(),
					targetSku, itemType, "");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			try {
				startIntentSenderForResult(pendingIntent.getIntentSender(),
						RC_REQUEST, new Intent(), 0, 0, 0);
			} catch (Exception e) {
				Log.e(TAG, "Error occur in startIntent: " + e.getMessage());
			}
		}catch(Exception e){
			Log.e(TAG, "Error occur in getBuyIntent: " + e.getMessage());
		}
	}

	/**
	 * Requests store details for every catalog SKU as in-app items and copies each returned price
	 * into GoodsInfo, matching SKUs case-insensitively. Each entry is parsed on its own, so
	 * malformed JSON or a price Float.parseFloat cannot read is logged and skipped. A nonzero
	 * response code leaves all prices unchanged.
	 */
	public void Quary() {
		ArrayList<String> skuList = new ArrayList<String>() ;
		for (GoodsInfo good : GoodsInfo.product) {
			skuList.add(good.GetSku());
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		try {
			Bundle skuDetails = mService.getSkuDetails(3,
					getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> productList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : productList) {
					try{
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");
						for (int i = 0; i < GoodsInfo.product.length; i++) {
							if (GoodsInfo.product[i].GetSku().equalsIgnoreCase(sku)) {
								GoodsInfo.product[i].SetPrice(Float.parseFloat(price));
							}
						}
					}catch(Exception e){
						Log.e(TAG, "Error occur in json: " + e.getMessage());
						}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error occur in getSkuDetails: " + e.getMessage());
		}
	}

	/**
	 * Runs on a new thread because getPurchases is a blocking remote call. A null continuation
	 * fetches the first page. When the reply carries a continuation token, the method calls itself
	 * with it, one thread per page, until no token remains.
	 */
	public void QueryPurchasedItem(final String continuation,final String itemType)
	{
		new Thread(new Runnable() {
			public void run() {
				try {
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), itemType, continuation);
					int response = ownedItems.getInt("RESPONSE_CODE");
					Log.d(TAG,"Query purchasedItem return code = "+response);
					if (response == 0) {
						ArrayList<String> ownedSkus =
								ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String>  purchaseDataList =
								ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String>  signatureList =
								ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						Log.d(TAG,"PurchaseDataList.size = "+purchaseDataList.size());
						// The three lists are matched by position. A missing signature becomes
						// null, so verifyPurchase rejects that item. Only the ad removal SKU
						// changes anything here; other owned SKUs are only verified.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String sku = ownedSkus.get(i);
							String signature = (signatureList != null && i < signatureList.size()) ? signatureList.get(i) : null;
							if (!verifyPurchase(purchaseDataList.get(i), signature)) {
								Log.e(TAG, "Purchase signature verification failed for " + sku);
								continue;
							}
							if (GoodsInfo.GetADSku().equalsIgnoreCase(sku))
								hideBannerAds();
						}
						String continuationToken =
								ownedItems.getString("INAPP_CONTINUATION_TOKEN");
						if (continuationToken != null) {
							QueryPurchasedItem(continuationToken,itemType);
						}
					}
				} catch (Exception e) {
					if (e.getMessage() != null)
						Log.e(TAG,e.getMessage());
					else
						Log.e(TAG,"QueryPurchasedItem occur "+e.getClass().toString()+" exception message is null");
				}
			}
		}).start();
	}


	/**
	 * Posts to the UI thread because it is also reached from the purchase query thread. GONE also
	 * frees the banner's space in the row.
	 */
	public void hideBannerAds()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sgAdView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Moves the banner row to the top or bottom of the screen by changing the full-screen layout's
	 * gravity, on the UI thread.
	 */
	public void SetBannerAdsPos(final boolean top)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout.setGravity(top ? Gravity.TOP : Gravity.BOTTOM);
			}
		});
	}

	public void Track(String name)
	{
		AdjustIo.trackEvent(name);
		Log.d(TAG, "TrackEvent: " + name);
	}

	public void TrackRevenue(float price, String trackKey)
	{
		AdjustIo.trackRevenue(price, trackKey);
		Log.d(TAG, "TrackRevenue: " + price + " " + trackKey);
	}

	/**
	 * Returns the catalog price, or 0 for an index outside it. Store prices appear only after
	 * Quary has run.
	 */
	public float GetGoodsPrice(int id)
	{
		return GoodsInfo.GetPrice(id);
	}

	/**
	 * The Unity message goes out before the ad check, so the game hears of every successful
	 * purchase, ad removal included. Consumption is posted to the main looper so the same
	 * consumable can be bought again. The subscription is never consumed.
	 */
	public void OnBoughtItem(final String sku, final String purchaseToken)
	{
		// An SKU missing from the catalog is tracked with revenue 0 and an empty tracking key.
		float price = GoodsInfo.GetPrice(sku);
		Log.d(TAG, "bought = "+sku + " price = "+ price+ " token = "+purchaseToken);
		TrackRevenue(price, GoodsInfo.GetTrackKey(sku));
		UnityPlayer.UnitySendMessage("AndroidPort", "OnPaySuccess", sku);
		if (GoodsInfo.GetADSku().equalsIgnoreCase(sku))
			hideBannerAds();
		else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					try{
						Log.d(TAG,"consumeAsnc " + sku);
						mService.consumePurchase(3, getPackageName(), purchaseToken);
					}catch (Exception e){
						Log.e(TAG, "Error occur in consumePurchase: " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Tapping the banner starts the purchase of the ad removal subscription through Pay.
	 */
	class ADListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d(TAG,"Try close Ad");
			Pay(GoodsInfo.GetADSku());
		}
	}
}
