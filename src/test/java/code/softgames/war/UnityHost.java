/*
 * Walks one activity through the script calls a game would make, and also holds the helpers that
 * the other tests share. The run test binds a StoreStandIn and sets two prices. It launches
 * MainActivity unless the system property activity is MainActivity1. It then calls prices, Quary,
 * tracking, banner moves, a store-answered purchase, the back key and teardown, in that order. The
 * helpers call methods by name and drain the main looper, register the store as the billing
 * service, answer the purchase screen, poll the log and find the bar and banner by child position.
 */
package code.softgames.war;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.StoreStandIn;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start (README): Robolectric plays Android, StoreStandIn the device's store; the activity is called by name, as the game does. */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // Sends every log line to standard output, so a run prints each step as it happens.
        ShadowLog.stream = System.out;
        StoreStandIn store = installStore();
        // These two prices overwrite the catalogue prices that installStore has just listed.
        store.list("gold_package_1", 1.09f);
        store.list("gold_package_2", 3.29f);
        Class<? extends BaseActivity> start = "MainActivity1".equals(System.getProperty("activity"))
                ? MainActivity1.class : MainActivity.class;
        ActivityController<? extends BaseActivity> controller = Robolectric.buildActivity(start).setup();
        BaseActivity activity = controller.get();
        // Only MainActivity's launch is awaited, and the steps start after it has logged two
        // PurchaseDataList.size lines.
        if (start == MainActivity.class)
            awaitLogs("Unity", "PurchaseDataList.size", 2);

        call(activity, "GetGoodsPrice", 0);
        call(activity, "GetGoodsPrice", 99);
        call(activity, "Quary");
        // Asked again after Quary, so the output shows whether the store's 1.09 replaced the
        // catalogue price.
        call(activity, "GetGoodsPrice", 0);
        call(activity, "Track", "level_complete");
        call(activity, "TrackRevenue", 0.99f, "62ebvc");
        call(activity, "SetBannerAdsPos", true);
        call(activity, "SetBannerAdsPos", false);
        call(activity, "InternetAvailable");
        call(activity, "Pay", "gold_package_1");
        // Nothing has been paid at this point, so the store answers cancelled.
        answerScreen(activity, store);
        Log.i("UnityHost", "back key: " + activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        call(activity, "hideBannerAds");
        controller.pause().stop().destroy();
        Log.i("UnityHost", "destroyed, store let go: " + shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    /** A method the activity lacks is skipped. */
    static Object call(Object activity, String name, Object... args) throws Exception {
        // Picks the first public method, inherited ones included, whose name and argument count
        // match. Argument types are not compared: with overloads of equal count, getMethods order
        // decides, and a mismatched type makes invoke throw IllegalArgumentException.
        for (Method method : activity.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // invoke unboxes the arguments and boxes a primitive result, so a float price
                // comes back as a Float.
                Object result = method.invoke(activity, args);
                // Drains the main looper so that work posted by the method is done before the
                // caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                Log.i("UnityHost", name + Arrays.toString(args) + (method.getReturnType() == void.class ? "" : " = " + result));
                return result;
            }
        }
        // Gives null when no method matches, so a caller that asserts a value fails on that null
        // rather than here.
        Log.i("UnityHost", name + ": not in " + activity.getClass().getSimpleName());
        return null;
    }

    /** The device's store, listing the catalogue at its prices. */
    static StoreStandIn installStore() {
        Application app = RuntimeEnvironment.getApplication();
        StoreStandIn store = new StoreStandIn(app);
        // Listing every catalogue product at its own price lets getBuyIntent and getSkuDetails
        // find each one.
        for (GoodsInfo good : GoodsInfo.product)
            store.list(good.GetSku(), good.GetPrice());
        // Binds made with this action and package are answered with the store's binder, which is
        // the same intent that IabHelper.startSetup binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    static void answerScreen(Activity activity, StoreStandIn store) {
        // Takes the screen out of the started-for-result queue; if nothing was started, screen is
        // null and the next line throws.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        Instrumentation.ActivityResult answer = store.answer(screen.intent);
        Log.i("UnityHost", "store's screen: " + (answer.getResultCode() == Activity.RESULT_OK ? "paid" : "cancelled"));
        // Delivers the store's result code and data to the activity's onActivityResult under the
        // screen's request code.
        shadowOf(activity).receiveResult(screen.intent, answer.getResultCode(), answer.getResultData());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on other threads to log the text count times. */
    static void awaitLogs(String tag, String text, int count) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s; on timeout it returns quietly and leaves the
        // caller's asserts to report the failure.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (logCount(tag, text) >= count)
                return;
            Thread.sleep(50);
        }
    }

    static long logCount(String tag, String text) {
        // Matches text anywhere in the message, so a shorter text also counts longer lines that
        // contain it.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /** The bar of the more-games button and the ad banner. */
    static LinearLayout bar(Activity activity) {
        // Depends on the bar being the content view's first child and the banner being the bar's
        // second child, after the more-games button; any other layout breaks these lookups or the
        // cast.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (LinearLayout) content.getChildAt(0);
    }

    static View banner(Activity activity) {
        return bar(activity).getChildAt(1);
    }
}
