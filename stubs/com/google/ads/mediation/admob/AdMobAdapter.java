// Stand-in for the Mobile Ads SDK: see README.
// The adapter whose extras ask for non-personalised ads ("npa" = "1").
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
