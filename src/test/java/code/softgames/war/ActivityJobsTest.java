/*
 * Runs every test twice, once for MainActivity and once for MainActivity1, so both activities must
 * answer the same script calls the same way. Before each test a StoreStandIn is bound as the
 * billing service and the activity is set up through to visible. Tests then drive the activity
 * through UnityHost.call, which invokes a method by name and drains the main looper. Results are
 * read from Robolectric shadows and from counts of log lines written by the activity and by
 * AdjustIo.
 */
package code.softgames.war;

import static code.softgames.war.UnityHost.call;
import static code.softgames.war.UnityHost.logCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.vending.billing.StoreStandIn;

import de.softgames.sdk.ui.MoreGamesButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The jobs that both activities do, called by name as the game's scripts call them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * The name pattern labels each run with the activity class, so a failure report shows which of
     * the two activities broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Object[] activities() {
        return new Object[]{MainActivity.class, MainActivity1.class};
    }

    @ParameterizedRobolectricTestRunner.Parameter
    public Class<? extends BaseActivity> type;
    private StoreStandIn store;
    private ActivityController<? extends BaseActivity> controller;
    private BaseActivity activity;

    @Before
    public void launch() {
        // The store is registered before setup() so that a bind made during launch finds it; the
        // destroy test shows that launch does bind.
        store = UnityHost.installStore();
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
    }

    @Test
    public void launchShowsTheBarAtTheBottomAndStartsTheTracker() {
        LinearLayout bar = UnityHost.bar(activity);
        // Masking with VERTICAL_GRAVITY_MASK drops the horizontal bits, so the check holds
        // whatever horizontal gravity the bar has.
        assertEquals(Gravity.BOTTOM, bar.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        assertTrue(bar.getChildAt(0) instanceof MoreGamesButton);
        assertEquals(View.VISIBLE, UnityHost.banner(activity).getVisibility());
        // Robolectric resets ShadowLog between tests, so this count covers this launch only and
        // must be exactly one.
        assertEquals(1, logCount("SGSettings", "initGAnalyticsTracker"));
    }

    @Test
    public void payStartsThePurchaseScreen() throws Exception {
        call(activity, "Pay", "gold_package_2");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The activity must start the store's screen with request code 10001, and the screen must
        // carry the sku that getBuyIntent put in its extras.
        assertEquals(10001, screen.requestCode);
        assertEquals("gold_package_2", screen.intent.getStringExtra("sku"));
    }

    @Test
    public void cancelledOrUnsignedPurchaseGrantsNothing() throws Exception {
        call(activity, "Pay", "gold_package_1");
        // Nothing is owned yet, so StoreStandIn.answer returns RESULT_CANCELED; this round is the
        // cancelled case.
        UnityHost.answerScreen(activity, store);
        // The item is now owned, so the second screen answers RESULT_OK with purchase data but no
        // signature, and verification fails; a count of 1 shows that the cancelled round did not
        // log that line.
        store.pay("gold_package_1", "inapp");
        call(activity, "Pay", "gold_package_1");
        UnityHost.answerScreen(activity, store);
        assertEquals(1, logCount("Unity", "Purchase signature verification failed."));
        assertEquals(0, logCount("Unity", "OnPaySuccess"));
        assertEquals(0, logCount("AdjustIo", "trackRevenue"));
    }

    @Test
    public void goodsPriceByIndexIsZeroOutOfRange() throws Exception {
        // call returns the boxed result, so these compare Float objects and pass only if
        // GetGoodsPrice returns a float. Index -1 and product.length, one past the last entry,
        // must give 0 rather than throw.
        assertEquals(6.99f, call(activity, "GetGoodsPrice", 3));
        assertEquals(0f, call(activity, "GetGoodsPrice", -1));
        assertEquals(0f, call(activity, "GetGoodsPrice", GoodsInfo.product.length));
    }

    @Test
    public void bannerHidesAndTheBarMoves() throws Exception {
        LinearLayout bar = UnityHost.bar(activity);
        // true must move the bar to the top and false must move it back to the bottom.
        call(activity, "SetBannerAdsPos", true);
        assertEquals(Gravity.TOP, bar.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        call(activity, "SetBannerAdsPos", false);
        assertEquals(Gravity.BOTTOM, bar.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);
        call(activity, "hideBannerAds");
        assertEquals(View.GONE, UnityHost.banner(activity).getVisibility());
    }

    @Test
    public void trackingReachesAdjust() throws Exception {
        call(activity, "Track", "level_3");
        call(activity, "TrackRevenue", 2.99f, "hx1cpl");
        assertEquals(1, logCount("AdjustIo", "trackEvent level_3"));
        // The match uses contains, so the line also passes when the amount prints with more
        // digits, as 2.99f widened to double does (2.990000009536743).
        assertEquals(1, logCount("AdjustIo", "trackRevenue 2.99"));
    }

    @Test
    public void tapOnTheBannerBuysTheAdRemoval() {
        // performClick runs the click listener at once and no looper is idled, so the purchase
        // screen must be started synchronously.
        UnityHost.banner(activity).performClick();
        assertEquals(GoodsInfo.GetADSku(), shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sku"));
    }

    @Test
    public void destroyLetsTheStoreGo() {
        // Runs the full teardown; exactly one unbound connection means the activity released its
        // store binding once.
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }
}
