// Stand-in for the Google Mobile Ads SDK (see MobileAds): a banner drawn as a plain bar.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private AdListener mListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 235, 59));
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * Every load here succeeds, posted to the main looper. The SDK can call onAdFailedToLoad
     * instead.
     */
    public void loadAd(AdRequest request) {
        Log.i(MobileAds.TAG, "banner load " + request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        });
    }
}
