// Stand-in for the Google Mobile Ads SDK (see MobileAds): one ad request with its network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    private final Bundle mExtras;

    private AdRequest(Bundle extras) {
        mExtras = extras;
    }

    /**
     * How the request reads in the ad log, e.g. "npa=1" for non-personalised ads.
     */
    @Override
    public String toString() {
        return mExtras == null ? "personalised" : "npa=" + mExtras.getString("npa");
    }

    public static final class Builder {
        private Bundle mExtras;

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mExtras = networkExtras;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mExtras);
        }
    }
}
