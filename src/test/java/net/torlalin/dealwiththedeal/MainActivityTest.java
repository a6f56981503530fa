/*
 * Robolectric tests that drive MainActivity mostly through the AndroidBridge found in its WebView
 * under "Android", then check views, dialogs, snackbars, started intents and the stub billing
 * client's owned purchases. For each test, a local HTTP server on port 8089 records every request
 * as method, URI and body and answers with the current answer string. Single quotes in that string
 * become double quotes, so JSON can be written inline. Work posted to the main looper runs only
 * when a helper idles it, and work started on other threads is waited for by polling in await. The
 * billing client is the stub, so purchases exist only through its give and pay calls.
 */
package net.torlalin.dealwiththedeal;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.android.billingclient.api.BillingClient.SkuType.INAPP;
import static com.android.billingclient.api.BillingClient.SkuType.SUBS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.Purchase;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Built as a field, so JUnit's fresh instance per test gives each test its own created,
     * resumed and visible activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowWebView webView = shadowOf(activity.mwebview);
    private HttpServer server;
    /**
     * Copy-on-write because the server's handler thread appends while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Body of every response; a test may change it before triggering a request.
     */
    private String answer = "{}";

    @Before
    public void serve() throws Exception {
        // Backlog 0 takes the system default; the fixed port means only one such server can be
        // bound at a time.
        server = HttpServer.create(new InetSocketAddress(8089), 0);
        server.createContext("/", exchange -> {
            // Logged as "METHOD URI BODY", so a request with no body ends in a space, as the
            // rating test expects.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes()));
            byte[] body = answer.replace('\'', '"').getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void signInShowsTheWebAppAndAFailedOneStays() {
        // A null account stands for a cancelled result, so the sign-in layout and action bar must
        // stay and the failure snackbar must show.
        Start.signIn(activity, null);
        assertTrue(activity.SignLayout.isShown() && !activity.mwebview.isShown() && activity.getSupportActionBar().isShowing());
        assertEquals(activity.getString(R.string.sign_in_failed), snackbar());

        Start.signIn(activity, GoogleSignInAccount.createDefault());
        assertTrue(activity.mwebview.isShown() && !activity.SignLayout.isShown() && !activity.getSupportActionBar().isShowing());
        assertEquals(activity.getString(R.string.serverURL) + "mobile/android-login?token="
                + GoogleSignInAccount.createDefault().getIdToken(), webView.getLastLoadedUrl());
        assertTrue(activity.mwebview.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void adsFollowTurnOnTurnOffAndTheConsentChoice() {
        // Called twice to check that only one banner is added: 3 children are the layout's own 2
        // plus the banner.
        bridge().turnOnAd();
        bridge().turnOnAd();
        idle();
        assertTrue(activity.reklama.getParent() == activity.RLmain && activity.RLmain.getChildCount() == 3);
        // Declines the first consent dialog; the banner was already requested while no answer was
        // stored, hence npa is "1".
        choose(BUTTON_NEGATIVE);
        assertEquals("1", activity.reklama.getRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        bridge().turnOffAd();
        idle();
        // With ads turned off, this must add nothing, leaving the layout's original 2 children.
        activity.VytvoritReklamu();
        assertEquals(2, activity.RLmain.getChildCount());

        // consent() must bring up a dialog; choosing yes stores true, so the next banner is
        // requested with no npa extra.
        bridge().consent();
        choose(BUTTON_POSITIVE);
        bridge().turnOnAd();
        idle();
        // With an answer already stored, making the banner must not raise another consent dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.reklama.getRequest().getNetworkExtrasBundle(AdMobAdapter.class));
    }

    @Test
    public void unlockOptionsLaunchTheFlowForTheChosenSku() {
        // Before pay() the stub cancels every flow, so picking the item must give the
        // not-completed snackbar.
        bridge().showUnlockOptions("full", "item", "u1");
        choose(BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.purchase_not_completed), snackbar());

        // From now on the stub buys whatever flow is launched: subscribe buys "full" as SUBS, and
        // the OK result starts the purchase check whose snackbar is read below.
        activity.billingClient.pay();
        bridge().showUnlockOptions("full", "item", "u1");
        choose(BUTTON_POSITIVE);
        assertEquals("full", owned(SUBS).get(0).getSku());
        assertEquals(activity.getString(R.string.verification_started), snackbar());
    }

    @Test
    public void getPurchasesSendsPurchasesAndConsumesWhatTheServerSays() {
        activity.billingClient.give(INAPP, "set1", "t1");
        activity.billingClient.give(SUBS, "full", "t2");
        // The server says to consume set1 and keep full, so set1 must leave INAPP, full must stay
        // in SUBS, and set1's message must be shown.
        answer = "{'set1': {'consume': true, 'message': 'set1 unlocked'}, 'full': {'consume': false, 'message': ''}}";
        bridge().getPurchases("u1");
        // The purchase check finishes asynchronously, so the test polls until the WebView has been
        // reloaded once.
        await(() -> webView.getReloadInvocations() == 1);
        // Either order of the two pairs is accepted, and each pair is followed by '&'.
        assertTrue(requests.get(0).matches("POST /mobile/android-purchase-multi\\?userid=u1 (set1=t1&full=t2|full=t2&set1=t1)&"));
        assertTrue(owned(INAPP).isEmpty() && owned(SUBS).size() == 1);
        assertEquals("set1 unlocked", snackbar());
    }

    @Test
    public void storePagesOpenAndRateNowTellsTheServer() {
        bridge().showGPlaySub();
        assertEquals("http://play.google.com/store/account/subscriptions", openedPage());
        bridge().showGPlaySub("full");
        assertEquals("http://play.google.com/store/account/subscriptions?sku=full&package=net.torlalin.dealwiththedeal",
                openedPage());
        // Called from another thread, as WebView calls from JavaScript are, and joined; the dialog
        // it posts appears only after the main looper is idled.
        java.util.concurrent.CompletableFuture.runAsync(() -> bridge().showRating("tok")).join();
        idle();
        choose(BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=net.torlalin.dealwiththedeal", openedPage());
        // The rating request is sent asynchronously, so the test polls until the server has
        // recorded it.
        await(() -> requests.size() == 1);
        assertEquals("GET /user/rate?token=tok ", requests.get(0));
    }

    @Test
    public void logoutReturnsToTheSignInScreen() {
        Start.signIn(activity, GoogleSignInAccount.createDefault());
        bridge().turnOnAd();
        // Logout also completes asynchronously. The test waits for the sign-in layout, then checks
        // that the WebView was cleared and the banner removed with ads turned off.
        bridge().logout("msg");
        await(() -> activity.SignLayout.isShown());
        assertTrue(activity.getSupportActionBar().isShowing() && !activity.mwebview.isShown());
        assertTrue(webView.wasClearViewCalled() && webView.wasClearCacheCalled() && webView.wasClearHistoryCalled());
        assertTrue(activity.RLmain.getChildCount() == 2 && !activity.zobrazovatreklamy);
        assertEquals(activity.getString(R.string.logout) + "\nmsg", snackbar());

        // With no message, the snackbar must hold only the logout text, with no newline.
        bridge().logout();
        await(() -> snackbar().equals(activity.getString(R.string.logout)));
    }

    private AndroidBridge bridge() {
        return (AndroidBridge) webView.getJavascriptInterface("Android");
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds in all, idling the main looper each round so
     * posted work can run; fails if the condition still does not hold.
     */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            LockSupport.parkNanos(20_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Clicks a button of the newest dialog, then idles so the click's handler and anything it
     * posts have run.
     */
    private void choose(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private String snackbar() {
        // Advances one second of looper time so the snackbar's posted show has happened before its
        // text view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private String openedPage() {
        // Takes the next started intent off Robolectric's queue, so each call consumes one, and
        // requires it to be ACTION_VIEW.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private List<Purchase> owned(String skuType) {
        // Reads the stub store's current purchases of one type; the stub hands back a copied list.
        return activity.billingClient.queryPurchases(skuType).getPurchasesList();
    }
}
