/*
 * Covers the paths where the two activities differ, and each test builds only the activity it
 * names. MainActivity is driven through Pay, OnBoughtItem and Quary; MainActivity1 through its
 * purchase listener and the IabHelper messages it logs. Each test first binds a StoreStandIn with
 * the whole catalogue listed, then makes items owned with pay() before or after launch. Outcomes
 * are read from log lines, started screens, the banner's visibility and the store's own owned
 * lists. Purchases read back from the store carry empty signatures and fail verification, so tests
 * that need a granted purchase call the handlers directly.
 */
package code.softgames.war;

import static code.softgames.war.UnityHost.logCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.StoreStandIn;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
/** The jobs that one of the activities does its own way. */
public class MainActivitiesTest {
    /**
     * Read once when the class loads; used both to make the ad removal owned and to match it in
     * log lines.
     */
    private static final String AD_SKU = GoodsInfo.GetADSku();
    private StoreStandIn store;

    @Before
    public void installStore() {
        store = UnityHost.installStore();
    }

    @Test
    public void launchAsksForOwnedItemsAndKeepsTheBannerOfAnUnverifiedOne() throws Exception {
        // Both items are owned before launch, one as inapp and one as subs, so each type's query
        // finds one item; the empty signatures make both fail verification.
        store.pay("gold_package_1", "inapp");
        store.pay(AD_SKU, "subs");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Polls up to 100 times at 50 ms, about 5 s, because awaitLogs is for work done off the
        // main looper, which one idle would not cover.
        UnityHost.awaitLogs("Unity", "Purchase signature verification failed for", 2);
        assertEquals(1, logCount("Unity", "failed for gold_package_1"));
        assertEquals(1, logCount("Unity", "failed for " + AD_SKU));
        // An ad removal that failed verification must leave the banner showing.
        assertEquals(View.VISIBLE, UnityHost.banner(activity).getVisibility());
    }

    @Test
    public void payBuysGoldAsInappAndTheAdRemovalAsSubs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.Pay("gold_package_4");
        // getBuyIntent copies the requested type into the screen's extras, so gold must be asked
        // for as inapp and the ad removal as subs.
        assertEquals("inapp", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("type"));
        activity.Pay(AD_SKU);
        assertEquals("subs", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("type"));
    }

    @Test
    public void boughtGoldIsTrackedReportedAndConsumedAndTheAdRemovalHidesTheBanner() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // pay() makes the item owned and returns its token, so the handler receives a token that
        // the store can later consume.
        activity.OnBoughtItem("gold_package_3", store.pay("gold_package_3", "inapp"));
        activity.OnBoughtItem(AD_SKU, store.pay(AD_SKU, "subs"));
        // Runs the work the handlers posted, such as consumption and view changes, before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("Unity", "TrackRevenue: 4.99 j01qdq"));
        assertEquals(1, logCount("Unity", "OnPaySuccess(gold_package_3)"));
        // Afterwards gold must be consumed, leaving no inapp item, while the subs ad removal stays
        // owned.
        assertTrue(owned("inapp").isEmpty());
        assertEquals(1, owned("subs").size());
        assertEquals(View.GONE, UnityHost.banner(activity).getVisibility());
    }

    @Test
    public void quaryTakesTheStoresPrices() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Product index 7 gets a price that differs from the catalogue's, so reading 18.49
        // afterwards proves that Quary took the store's price.
        store.list("gold_package_8", 18.49f);
        activity.Quary();
        try {
            assertEquals(18.49f, activity.GetGoodsPrice(7), 0f);
        } finally {
            // product is static, so the changed price could reach later tests; the finally block
            // puts 19.99 back even when the assertion fails.
            GoodsInfo.product[7].SetPrice(19.99f);
        }
    }

    @Test
    public void internetIsAvailableOnlyWhenConnected() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is made the active one; the same object is then switched to
        // DISCONNECTED, so the second call must read the state again.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setActiveNetworkInfo(network);
        assertTrue(activity.InternetAvailable());
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(activity.InternetAvailable());
    }

    @Test
    public void backKeySendsOnBackSpaceDealOnlyOnTheFirstPress() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press, with repeat count 0, must be consumed and return true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, press));
        // changeTimeRepeat turns the press into a held key with repeat count 1, which must not
        // send the message again; one log line is expected in total.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(press, 0, 1));
        assertEquals(1, logCount("Unity", "AndroidPort.OnBackSpaceDeal"));
    }

    @Test
    public void mainActivity1LaunchQueriesTheInventoryAndKeepsTheBannerOfAnUnverifiedItem() {
        // Owned as inapp, so the helper's inapp query sees it, but its empty signature makes
        // queryPurchases skip it; the inventory lacks it and the banner stays.
        store.pay(AD_SKU, "inapp");
        MainActivity1 activity = Robolectric.setupActivity(MainActivity1.class);
        // Both the setup callback and the posted inventory query run on the main looper, and
        // idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("Unity", "Setup successful. Querying inventory."));
        assertEquals(1, logCount("Unity", "Query inventory was successful."));
        assertEquals(View.VISIBLE, UnityHost.banner(activity).getVisibility());
    }

    @Test
    public void mainActivity1VerifiedPurchaseOfGoldIsTrackedReportedAndConsumedAndTheAdRemovalHidesTheBanner() throws Exception {
        MainActivity1 activity = Robolectric.setupActivity(MainActivity1.class);
        // The listener is called with a success result, so the store's screen and signature check
        // are passed over; purchase() first makes the item owned so its token can be consumed.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), purchase("gold_package_5"));
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "verified"), purchase(AD_SKU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logCount("Unity", "TrackRevenue: 7.99 jwum4h"));
        assertEquals(1, logCount("Unity", "OnPaySuccess(gold_package_5)"));
        // Gold must be consumed once, while the ad removal stays owned as inapp even though the
        // banner goes.
        assertEquals(1, logCount("Unity", "Consumption successful."));
        assertTrue(owned("inapp").contains(AD_SKU));
        assertEquals(View.GONE, UnityHost.banner(activity).getVisibility());
    }

    @Test
    public void mainActivity1HearsTheStoreRefuseAnUnlistedItem() {
        MainActivity1 activity = Robolectric.setupActivity(MainActivity1.class);
        // The sku is not listed, so getBuyIntent answers 4; the helper passes that failure to the
        // listener and starts no screen.
        activity.Pay("gold_package_99");
        assertEquals(1, logCount("Unity", "Unable to buy gold_package_99"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /**
     * Returns the store's owned skus of one type; StoreStandIn does not read the version, package
     * or continuation arguments.
     */
    private List<String> owned(String type) {
        return store.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    private Purchase purchase(String sku) throws Exception {
        // The JSON holds only productId and the store's token, which is all the listener path
        // reads here.
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + store.pay(sku, "inapp") + "\"}");
    }
}
