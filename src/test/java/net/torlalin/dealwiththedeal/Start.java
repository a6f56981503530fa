/*
 * Runs the sign-in path once and prints the URL the WebView loaded, and supplies signIn, which
 * other tests use to fake the answer the sign-in activity would give.
 */
package net.torlalin.dealwiththedeal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        signIn(activity, GoogleSignInAccount.createDefault());
        System.out.println("WebView loaded " + shadowOf(activity.mwebview).getLastLoadedUrl());
    }

    /** The device's sign-in answer: this account, or none. */
    static void signIn(MainActivity activity, GoogleSignInAccount account) {
        // The click starts the sign-in intent for result; that intent is then taken back off
        // Robolectric's queue and answered with OK and the account, or with CANCELED and no data.
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent data = account == null ? null : new Intent().putExtra("googleSignInAccount", account);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        // Runs anything onActivityResult posted before callers inspect the views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
