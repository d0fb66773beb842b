// Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.MobileAds): names the
// AdMob network whose extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
