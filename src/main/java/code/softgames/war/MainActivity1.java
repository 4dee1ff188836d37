/*
 * Runs the same banner overlay and tracking methods as MainActivity but handles billing through
 * the IabHelper utility. onCreate creates the helper with the public key and starts an
 * asynchronous setup. A successful setup queries inventory and hides the banner if the ad removal
 * item is owned. Pay launches a flow whose result must come back through onActivityResult to the
 * helper. The helper then calls mPurchaseFinishedListener, which hands the purchase to
 * OnBoughtItem.
 */
package code.softgames.war;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.adeven.adjustio.AdjustIo;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;

import de.softgames.sdk.ui.MoreGamesButton;
import de.softgames.sdk.ui.SGAdView;
import de.softgames.sdk.util.SGSettings;

public class MainActivity1 extends BaseActivity {
	// The helper object
	private IabHelper mHelper;
	private LinearLayout layout;
	private SGAdView sgAdView;
	private static final int RC_REQUEST = 10001;
	
	/**
	 * Starts the purchase with an empty developer payload. Any exception from launching the flow
	 * is only logged.
	 */
	public void Pay(String sku)
	{
		try {
			String payload = "";

			mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
					mPurchaseFinishedListener, payload);
		}catch(Exception e){
			Log.e(TAG, "Error occur in Pay: " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		try {
			// The helper must see each result first so it can finish the flow and call
			// mPurchaseFinishedListener. Results it does not recognise go to the default handling.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}catch (Exception e){
			Log.e(TAG, "Error occur in onActivityResult: " + e.getMessage());
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Failed results stop here after the log line above, so the game is not notified of
			// them.
			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			Log.d(TAG, "Purchase successful.");
			OnBoughtItem(purchase);
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		return true;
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

		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApFhiwhooWym4EED/Ml1XQ18NdhwcvgmORXMqJU5zHVLhPsOKec5NkPc88AguB7DQQzUsEMi2CieHAWlpLz/+L6o1ia2WIERCqnad7bOAqb+7MM7Jzpz3jjw1HAU3YfXr6z7q6kJRF3KPRfD9BREJPuG2o9AxUIEAmI2hYsdw6aatPyXlvH3LEW51mmWxcOkIPrVxD9NecHHD6uPstKxWZRh1PK+qZktzSoQ9S67c/wuCPS7uGa6itv88vQpO8+Ei8BHW2/7vL1R6wnNgvrLNU702v+ttQYLGPShf0p7lo+qD4ByQRheNsPN2nrd/sew/t9+2uCfBhI3NUou4ltf3UQIDAQAB";

		// verify that the public key and the package name have been replaced
		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException(
				"Please put your app's public key in MainActivity.java. See README.");
		if (getPackageName().startsWith("com.example")) throw new RuntimeException(
				"Please change the sample's package name! See README.");

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.enableDebugLogging(true);

		Log.d(TAG, "Starting setup.");
		// Setup completes asynchronously. Inventory is queried only after success; a failed setup
		// just logs a warning and queries nothing.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.w(TAG, "Setup failed.");
				} else {
					Log.d(TAG, "Setup successful. Querying inventory.");

					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Disposes the helper and clears it once, so a repeated call does nothing. Later Pay or
		// onActivityResult calls end in their catch blocks.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * Switches to the UI thread because it is reached from billing callbacks.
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
		Log.d(TAG, "TrackEvent: "+name);
	}
	
	public void TrackRevenue(float price, String trackKey)
	{
		AdjustIo.trackRevenue(price, trackKey);
		Log.d(TAG, "TrackRevenue: "+price + " "+trackKey);
	}

	public float GetGoodsPrice(int id)
	{
		return GoodsInfo.GetPrice(id);
	}

	/**
	 * At startup only the ad removal purchase is checked. A null purchase means it is not owned,
	 * and the banner stays.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			if (result.isFailure()) return;

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			Purchase adsPurchase = inventory.getPurchase(GoodsInfo.GetADSku());
			boolean isBanAds = (adsPurchase != null && verifyDeveloperPayload(adsPurchase));
			if(isBanAds)
				hideBannerAds();
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");

		}
	};

	/**
	 * Unlike MainActivity, the Unity message is sent only for items other than ad removal, which
	 * are then consumed so they can be bought again. Revenue is tracked for every purchase, at 0
	 * with an empty key for an unknown SKU.
	 */
	private void OnBoughtItem(Purchase purchase)
	{
		String sku = purchase.getSku();
		float price = GoodsInfo.GetPrice(purchase.getSku());
		Log.d(TAG, "bought "+sku + " price "+ price);
		TrackRevenue(price, GoodsInfo.GetTrackKey(sku));

		if (GoodsInfo.GetADSku().equalsIgnoreCase(sku))
			hideBannerAds();
		else {
			UnityPlayer.UnitySendMessage("AndroidPort", "OnPaySuccess", sku);
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	}
	/**
	 * The consumption result is only logged. The game was already notified in OnBoughtItem whether
	 * or not consumption succeeds.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {
					Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

					if (result.isSuccess()) {
						Log.d(TAG, "Consumption successful. Provisioning.");
					}
					Log.d(TAG, "End consumption flow.");
				}
			};

	/**
	 * Banner taps start the ad removal purchase through Pay.
	 */
	class ADListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Log.d(TAG,"Try close Ad");
			Pay(GoodsInfo.GetADSku());
		}
	}
}
