/*
 * Shows a sign-in layout until Google Sign-In returns an ID token, then hides that layout and the
 * action bar and loads the server's Android login page, with the token, into a JavaScript-enabled
 * WebView that exposes an AndroidBridge to its pages as "Android". Package-private methods add or
 * remove a bottom banner ad, ask for ad-personalisation consent kept in the activity's
 * preferences, and offer a subscription or a one-off item through Play Billing. The activity is
 * the billing client's listener. On a successful purchase, a new AndroidBridge's getPurchases runs
 * with the user ID saved when the unlock dialog opened, so FirstStepOfUnlockDialog must run before
 * buy for that ID to be set.
 */
package net.torlalin.dealwiththedeal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingClientStateListener {
    private static final String CONSENT = "personalizedAds";

    /**
     * Gate for VytvoritReklamu: it starts false, so no banner is made until something sets it
     * true, and VypnoutReklamu clears it again.
     */
    boolean zobrazovatreklamy;
    RelativeLayout RLmain;
    View SignLayout;
    WebView mwebview;
    BillingClient billingClient;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * The current banner, or null when none is attached; VytvoritReklamu treats non-null as
     * "already showing" and makes no second one.
     */
    AdView reklama;
    /**
     * Set by FirstStepOfUnlockDialog and read in onPurchasesUpdated, because the billing callback
     * carries no user ID; it stays null until an unlock dialog has been opened.
     */
    private String purchaseUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RLmain = findViewById(R.id.RLmain);
        SignLayout = findViewById(R.id.SignLayout);
        mwebview = findViewById(R.id.mwebview);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to a
        // browser app.
        mwebview.setWebViewClient(new WebViewClient());
        mwebview.getSettings().setJavaScriptEnabled(true);
        // Pages loaded here reach the bridge's annotated methods as window.Android, which only
        // works because JavaScript is enabled on the line above.
        mwebview.addJavascriptInterface(new AndroidBridge(this), "Android");

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.server_client_id)).build());
        // Request code 1 is the only one this activity starts, which is why onActivityResult does
        // not check the code.
        findViewById(R.id.sign_in_button).setOnClickListener(
                v -> startActivityForResult(mGoogleSignInClient.getSignInIntent(), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // getResult throws ApiException for a cancelled or failed sign-in, including null
            // data, so the view switch below is skipped and the sign-in layout stays.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            SignLayout.setVisibility(View.GONE);
            getSupportActionBar().hide();
            mwebview.setVisibility(View.VISIBLE);
            // The path is appended directly, so serverURL must end with a slash; the ID token goes
            // into the query unencoded.
            mwebview.loadUrl(getString(R.string.serverURL) + "mobile/android-login?token=" + account.getIdToken());
        } catch (ApiException e) {
            Snackbar.make(SignLayout, R.string.sign_in_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    void VytvoritReklamu() {
        // Returns when ads are off or a banner already exists, so repeated calls attach at most
        // one banner.
        if (!zobrazovatreklamy || reklama != null) {
            return;
        }
        // Asks only if no answer is stored. The dialog does not block, so the request below uses
        // what is stored now, and a first answer only affects the next banner.
        requestConsent(false);
        reklama = new AdView(this);
        reklama.setAdSize(AdSize.BANNER);
        reklama.setAdUnitId(getString(R.string.banner_ad_unit_id));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RLmain.addView(reklama, params);
        AdRequest.Builder request = new AdRequest.Builder();
        // A missing answer counts as no: only a stored true leaves out the npa=1 extra for the
        // AdMob adapter.
        if (!getPreferences(MODE_PRIVATE).getBoolean(CONSENT, false)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        reklama.loadAd(request.build());
    }

    void VypnoutReklamu() {
        // Clearing the flag stops later VytvoritReklamu calls from putting a banner back.
        zobrazovatreklamy = false;
        RLmain.removeView(reklama);
        reklama = null;
    }

    /**
     * vzdy true shows the dialog even when an answer is already stored; false asks only while no
     * answer exists.
     */
    void requestConsent(boolean vzdy) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (!vzdy && preferences.contains(CONSENT)) {
            return;
        }
        // Each button stores its answer with apply(), which writes asynchronously. Dismissing
        // without a button stores nothing, so a later non-forced call asks again.
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setPositiveButton(R.string.yes, (dialog, which) -> preferences.edit().putBoolean(CONSENT, true).apply())
                .setNegativeButton(R.string.no, (dialog, which) -> preferences.edit().putBoolean(CONSENT, false).apply())
                .show();
    }

    /**
     * fullSKU is offered as a subscription and itemSKU as a one-off in-app product; the user ID is
     * stored first because the purchase result only comes back later through onPurchasesUpdated.
     */
    void FirstStepOfUnlockDialog(String fullSKU, String itemSKU, String userID) {
        purchaseUserID = userID;
        new AlertDialog.Builder(this)
                .setTitle(R.string.unlock_title)
                .setPositiveButton(R.string.unlock_subscribe, (dialog, which) -> buy(fullSKU, BillingClient.SkuType.SUBS))
                .setNegativeButton(R.string.unlock_item, (dialog, which) -> buy(itemSKU, BillingClient.SkuType.INAPP))
                .setNeutralButton(R.string.close, null)
                .show();
    }

    private void buy(String sku, String skuType) {
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build());
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only OK starts a purchase check, and any other code, including a user cancel, shows the
        // snackbar. The purchases argument is not read; a fresh AndroidBridge is given the stored
        // user ID instead.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            new AndroidBridge(this).getPurchases(purchaseUserID);
        } else {
            Snackbar.make(RLmain, R.string.purchase_not_completed, Snackbar.LENGTH_LONG).show();
        }
    }

    void Consume(String token) {
        // Consumption runs asynchronously, and its outcome is only logged as "token: response
        // code".
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                (billingResult, purchaseToken) -> Log.i("consume", purchaseToken + ": " + billingResult.getResponseCode()));
    }
}
