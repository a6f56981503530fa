// Stand-in for the Mobile Ads SDK: see README.
// The banner is a plain placeholder that shows the word "Ad" and keeps the request it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdView extends TextView {
    private AdRequest request;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setBackgroundColor(Color.YELLOW);
    }

    public void setAdSize(AdSize adSize) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest request) { this.request = request; }

    public AdRequest getRequest() { return request; }
}
