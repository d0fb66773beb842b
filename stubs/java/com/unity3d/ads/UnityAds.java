// Stand-in for Unity Ads (not served by any registry here): every placement is ready once
// initialised; a shown ad reports its start and a completed finish at once, and the placement is
// ready again when its next ad has loaded on the main looper.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum FinishState {ERROR, SKIPPED, COMPLETED}

    public enum UnityAdsError {NOT_INITIALIZED, SHOW_ERROR}

    private static IUnityAdsListener sListener;
    private static final Set<String> sShowing = new HashSet<>();

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
        sListener = listener;
        sShowing.clear();
    }

    public static boolean isReady(String placementId) {
        return sListener != null && !sShowing.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            return;
        }
        sShowing.add(placementId);
        sListener.onUnityAdsStart(placementId);
        sListener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sShowing.remove(placementId);
                sListener.onUnityAdsReady(placementId);
            }
        });
    }
}
