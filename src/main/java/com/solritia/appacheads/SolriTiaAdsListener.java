package com.solritia.appacheads;

/**
 * Callbacks of a cross-promotion ad: its image arrived, its dialog was closed, or it could not
 * load.
 */
public interface SolriTiaAdsListener {
    void onAdLoaded();

    void onAdClosed();

    void onFailed();
}
