/*
 * Opens the app through a launch screen. Users whose preferences record an ad purchase or premium
 * go straight to MainActivity. Everyone else gets an interstitial request while the logo cycles
 * through three frames for about four seconds. If the ad loads first it is shown, and closing it
 * opens MainActivity; if the countdown ends first, showForward shows a loaded ad or moves on. The
 * countdown ticks only between onResume and onPause.
 */
package find.my.phone.by.clapping;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds left in the countdown, lowered by delay on each tick; it keeps its value across
     * pause and resume.
     */
    int timer = 4000;
    int delay = 250;
    SharedPreferences sp;
    public InterstitialAd mInterstitialAd;
    int[] resLogo = {R.drawable.logo_start0, R.drawable.logo_start1, R.drawable.logo_start};
    ImageView imageViewLogoStart;

    Handler DelayedStart;
    Runnable delayedRunnable;
    int counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorStatusBar0));
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBar0));
        }

        imageViewLogoStart = (ImageView) findViewById(R.id.imageViewLogoStart);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // This path finishes inside onCreate, which ends the activity without reaching onResume,
        // so DelayedStart is not needed here.
        if (sp.getInt("BuyAds", 0) == 1 || sp.getInt("Premium", 0) == 1 || sp.getInt("BuyAdsAndRewarded", 0) == 1) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            MobileAds.initialize(this, getString(R.string.AdMob_ID));

            mInterstitialAd = new InterstitialAd(getApplicationContext());
            mInterstitialAd.setAdUnitId(getString(R.string.AdMob_interID));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Closing the ad, whether it was shown here or by showForward, is what moves
                    // the user on.
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The ad arrived before the countdown ended. Stopping the ticks keeps
                    // showForward from running as well. Once showForward has moved on to
                    // MainActivity, the splash is finishing and the ad is not shown.
                    if(DelayedStart != null){
                        DelayedStart.removeCallbacks(delayedRunnable);
                    }
                    if (mInterstitialAd.isLoaded() && !isFinishing()) {
                        mInterstitialAd.show();
                    }
                }
            });
            requestAdMobInterstitial();

            // плавная анимация лого на сплеше
            DelayedStart = new Handler();
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    // With timer 4000 and delay 250, sixteen ticks bring timer to 0 and the
                    // seventeenth calls showForward, about 4.25 seconds after onResume. counter
                    // goes 1, 2, 0, 1 and so on, so the frames run logo_start1, logo_start,
                    // logo_start0.
                    if (timer > 0){
                        timer = timer - delay;
                        counter++;
                        if (counter == resLogo.length) counter = 0;
                        imageViewLogoStart.setImageResource(resLogo[counter]);
                        DelayedStart.postDelayed(this, delay);
                    }
                    else{
                        showForward();
                    }
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posts the first tick; after a pause the countdown continues from the timer value left
        // over, not from 4000.
        DelayedStart.postDelayed(delayedRunnable, delay);
    }

    @Override
    protected void onPause() {

        if (DelayedStart != null)
            DelayedStart.removeCallbacks(delayedRunnable);

        super.onPause();
    }

    private void requestAdMobInterstitial() {

        AdRequest adRequest;

        // The Personal preference defaults to true; when it is false, the request carries the
        // npa=1 network extra, which asks AdMob for non-personalized ads.
        if(sp.getBoolean("Personal", true)){
            adRequest = new AdRequest.Builder().build();
        }else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * A loaded ad is shown and the listener's onAdClosed finishes the hand-off; otherwise
     * MainActivity opens at once.
     */
    public void showForward(){
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else{
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
