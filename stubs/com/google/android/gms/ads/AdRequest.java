// Stand-in for the Mobile Ads SDK: see README.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    private final Map<Class<?>, Bundle> extras = new HashMap<>();

    public Bundle getNetworkExtrasBundle(Class<?> adapter) { return extras.get(adapter); }

    public static class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            request.extras.put(adapter, networkExtras);
            return this;
        }

        /**
         * Reuses one request, unlike the SDK, which builds anew.
         */
        public AdRequest build() { return request; }
    }
}
