/*
 * Lets JavaScript in the activity's WebView drive native features through @JavascriptInterface
 * methods: showing or hiding ads, the unlock dialog, server checks of Play purchases, opening Play
 * subscription and store pages, a rating prompt, the consent screen and logout. Every method works
 * through the single MainActivity reference and reads or calls its public fields and methods
 * directly. WebView calls bridge methods on a background thread, so most UI work is posted with
 * runOnUiThread. getPurchases sends the stored purchase tokens to the server, consumes the ones
 * the reply marks, and then reloads the WebView. Logout signs out of Google before resetting the
 * views.
 */
package net.torlalin.dealwiththedeal;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AndroidBridge {
    /**
     * Set once in the constructor; every bridge call goes through this activity's fields and
     * methods.
     */
    private MainActivity activity;

    public AndroidBridge(MainActivity main) {
        activity = main;
    }

//google ADS
    /* token pro zobrazovani reklamy*/
    @JavascriptInterface
    public void turnOffAd() {
        // Bridge methods run off the UI thread, so the activity call is posted to the UI thread
        // instead of run here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.VypnoutReklamu();
            }
        });
    }
    @JavascriptInterface
    public void turnOnAd() {
        // The flag is set on the calling thread before the post, so it is already true when
        // VytvoritReklamu runs on the UI thread.
        activity.zobrazovatreklamy=true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.VytvoritReklamu();
            }
        });
    }

//Unlock option for deal
    @JavascriptInterface
    public void showUnlockOptions(String fullSKU, String itemSKU, String userID) {
        Log.i(getClass().getSimpleName(), "Zobrazovani moznosti jak ziskat sadu");
        Log.i(getClass().getSimpleName(), "fullSKU: " + fullSKU);
        Log.i(getClass().getSimpleName(), "itemSKU: " + itemSKU);
        Log.i(getClass().getSimpleName(), "UserID: " + userID);
        // The three strings are logged and passed on unchanged; nothing here checks them for null
        // or empty values.
        activity.FirstStepOfUnlockDialog(fullSKU, itemSKU, userID);
    }
//when user click to refresh available subscription
    @JavascriptInterface
    public void getPurchases(String userID) {
        Snackbar.make(activity.RLmain, activity.getApplicationContext().getResources().getText(R.string.verification_started).toString(), Snackbar.LENGTH_LONG).show();
        // Both product types are read from the billing client's local purchase cache rather than
        // fetched from the network.
        Purchase.PurchasesResult inappResult = activity.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subsResult = activity.billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        // SKU -> purchase token, sent to the server as POST parameters
        final Map<String,String> finalMap = new HashMap<>();
        for (Purchase inappPurchases: inappResult.getPurchasesList()) {
            Log.i("inapp name", inappPurchases.getSku());
            finalMap.put(inappPurchases.getSku(), inappPurchases.getPurchaseToken());
        }
        // Subscriptions are added after in-app items, so a subscription whose SKU matches an
        // in-app SKU overwrites that token in the map.
        for (Purchase subsPurchases: subsResult.getPurchasesList()) {
            Log.i("subs name", subsPurchases.getSku());
            finalMap.put(subsPurchases.getSku(), subsPurchases.getPurchaseToken());
        }

        Log.i("map",finalMap.keySet().toString());
        // userID goes unencoded into the query string, while the SKU-to-token pairs travel in the
        // POST body through getParams.
        String requestUrl = activity.getApplicationContext().getResources().getText(R.string.serverURL) + "mobile/android-purchase-multi?userid="+userID;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Volley Result", response+"");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The reply is a JSON object keyed by SKU; for example
                            // {"a":{"consume":true,"message":"ok"}} consumes the token stored
                            // under "a" and shows "ok".
                            Iterator<String> iter = jsonObject.keys();
                            while (iter.hasNext()){
                                String key = iter.next();
                                // If a value is not an object, this throws to the outer catch,
                                // which skips the remaining keys but still reaches the reload.
                                JSONObject value = jsonObject.getJSONObject(key);
                                // "consume" and "message" are read in separate try blocks, so a
                                // missing "consume" does not stop the message from showing.
                                try{
                                    if (value.getBoolean("consume")) {
                                        // A key the server returns that is not in finalMap passes
                                        // null to Consume.
                                        activity.Consume(finalMap.get(key));
                                    }
                                    else
                                    {
                                        Log.i("consume", "false");
                                    }
                                }catch (Exception e)
                                {

                                }
                                try{
                                    if (value.getString("message").length()>0) {
                                        Snackbar.make(activity.RLmain, value.getString("message"), Snackbar.LENGTH_LONG).show();
                                    }
                                }catch (Exception e)
                                {

                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The page reloads after a successful or an unparseable reply, but not
                        // after a network error, because the error listener never reloads.
                        activity.mwebview.reload();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)  {
                error.printStackTrace();
                // networkResponse is null when no HTTP response arrived, for example on a timeout,
                // so the body is logged only when it exists.
                if (error.networkResponse != null) {
                    Log.e("e",new String(error.networkResponse.data));
                }
            }
        }
        )
        {
            //just set the parameters
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes this map as the request body; with no purchases, an empty
                // body is sent.
                return finalMap;
            }
        };

        // Each call builds a new request queue rather than sharing one.
        RequestQueue requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        requestQueue.add(stringRequest);
    }



//User subscription
    /* token pro zobrazovani predplatneho GPlay predplatenho v aplikaci */
    @JavascriptInterface
    public void showGPlaySub() {
        Log.i(getClass().getSimpleName(), "Zobrazovani GPlay predplatne");
        // ACTION_VIEW lets the system pick the Play Store or a browser to open the general
        // subscriptions page.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/account/subscriptions"));
        activity.startActivity(browserIntent);
    }
    /* token pro zobrazovani predplatneho GPlay predplatenho s SKU v aplikaci */
    @JavascriptInterface
    public void showGPlaySub(String sku) {
        Log.i(getClass().getSimpleName(), "Zobrazovani GPlay predplatne s SKU");
        // The sku string is put into the URL without encoding.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/account/subscriptions?sku="+sku+"&package=net.torlalin.dealwiththedeal"));
        activity.startActivity(browserIntent);
    }

//User rating
    /* token pro hodnoceni aplikace v google play */
    @JavascriptInterface
    public void showRating(String userToken) {
        Log.i(getClass().getSimpleName(), "Zobrazovani okna na hodnoceni");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog must be built on the UI thread, so this call is posted there.
                showRatingDialog(userToken);
            }
        });
    }
    /**
     * The positive button reports the rating and opens the store listing; the neutral button has
     * no listener and only dismisses the dialog.
     */
    void showRatingDialog(final String Token)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getApplicationContext().getResources().getText(R.string.rate_title).toString());
        builder.setMessage(activity.getApplicationContext().getResources().getText(R.string.rate_description).toString());
        builder.setPositiveButton(activity.getApplicationContext().getResources().getText(R.string.rate_now).toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The report is sent asynchronously, so the store opens without waiting for the
                // server's reply.
                SendRatingInfo(Token);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=net.torlalin.dealwiththedeal"));
                activity.startActivity(browserIntent);
            }
        });

        builder.setNeutralButton(activity.getApplicationContext().getResources().getText(R.string.rate_later).toString(), null);

        AlertDialog alert = builder.create();
        alert.show();
    }
    void SendRatingInfo(final String token)
    {
        // Like getPurchases, this builds its own queue; the result is only logged and never shown
        // to the user.
        RequestQueue queue = Volley.newRequestQueue(activity);
        String url = activity.getApplicationContext().getResources().getText(R.string.serverURL) +"user/rate?token=" + token;
        StringRequest rateRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(getClass().getSimpleName(), "Response is: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Nefunguje", error.toString());
                    }
                }
        );
        queue.add(rateRequest);
    }

//User Consent
    /* token pro zobrazovani GDPR consentu */
    @JavascriptInterface
    public void consent() {
        Log.i(getClass().getSimpleName(), "Zobrazovani consentu");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread; the true argument is passed through as given.
                activity.requestConsent(true);
            }
        });
    }

//user log OUT
    /* token pro odhlasovani */
    @JavascriptInterface
    public void logout(String hlaska) {
        Log.i(getClass().getSimpleName(), "Probiha logout s hlaskou");
        // Both logout overloads lead here; the no-argument one passes an empty string, which
        // selects the plain message.
        logoutproces(hlaska);
    }
    @JavascriptInterface
    public void logout() {
        Log.i(getClass().getSimpleName(), "Probiha logout bez hlasky");
        logoutproces("");
    }
    public void logoutproces(final String hlaska)
    {
        // The UI reset runs in onComplete whatever the task's outcome, because the result is never
        // checked; binding the listener to the activity runs it on the main thread.
        activity.mGoogleSignInClient.signOut()
                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {//od google se odpojime
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        ////a zobrazime sign in layout
                        activity.VypnoutReklamu();
                        // The sign-in layout is shown and the WebView hidden, so the user sees the
                        // sign-in screen in place of the web content.
                        activity.SignLayout.setVisibility(View.VISIBLE);
                        activity.mwebview.setVisibility(View.GONE);
                        activity.getSupportActionBar().show();
                        // Clearing the view, the cache (true also removes disk files) and the back
                        // history stops the next user from reaching the previous session's pages.
                        activity.mwebview.clearView();
                        activity.mwebview.clearCache(true);
                        activity.mwebview.clearHistory();
                        //vysledne hlaseni
                        if (hlaska.isEmpty())
                        {
                            Snackbar.make(activity.SignLayout, activity.getApplicationContext().getResources().getText(R.string.logout).toString(), Snackbar.LENGTH_LONG).show();
                        }
                        else
                        {
                            // With hlaska "x", the snackbar shows the logout text, a line break,
                            // then "x".
                            Snackbar.make(activity.SignLayout, activity.getApplicationContext().getResources().getText(R.string.logout).toString()+System.getProperty("line.separator")+hlaska, Snackbar.LENGTH_LONG).show();
                        }

                    }
                });
    }
}
