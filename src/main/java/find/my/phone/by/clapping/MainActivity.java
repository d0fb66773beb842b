/*
 * Runs the app's single main screen. It swaps full-screen fragments in one container and shows
 * dialog fragments on top of it, while also wiring microphone, storage and camera permission
 * requests, AdMob and Unity Ads, Firebase event logging, billing, and start, update and stop
 * intents for MyService. Fragment buttons call back through the ButtonsControl methods. Most
 * navigation goes through showInterstitialADS, which stores the target in mNextFragment and then
 * either shows an interstitial, leaving fragmentTransaction to the ad's close callback, or runs
 * fragmentTransaction at once. Shared state lives in StaticVar and its preferences: flags such as
 * isOn, currentReward and actionActivity are read here, and several are written here too.
 */
package find.my.phone.by.clapping;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import find.my.phone.by.clapping.billing.BillingManager;
import find.my.phone.by.clapping.billing.BillingProvider;
import find.my.phone.by.clapping.billing.BillingUpdate;
import find.my.phone.by.clapping.privacy.PrivacyLookPoliceFragment;
import find.my.phone.by.clapping.privacy.PrivacyPoliceFragment;
import find.my.phone.by.clapping.service.MyService;

public class MainActivity extends AppCompatActivity implements ButtonsControl, BillingProvider{

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * they only need to differ from each other.
     */
    private static final int PERMISSION_MIC = 429, PERMISSION_STORAGE = 430, PERMISSION_CAMERA = 431;
    //Tags for Fragment manager
    private final String TAG_START_FRAGMENT = "startFragment";
    /**
     * Every full-screen fragment is added or replaced under its own tag, so back handling,
     * updateUI and the permission results can find the current screen with findFragmentByTag.
     */
    private final String TAG_GAME_FRAGMENT = "gameFragment";
    private final String TAG_SETTINGS_FRAGMENT = "settingsFragment";
    private final String TAG_MUSIC_FRAGMENT = "musicFragment";
    private final String TAG_DIAL_ADV_FRAGMENT = "dialAdvFragment";
    /**
     * The premium offer uses its own container, layoutSale, rather than R.id.layout, so it can sit
     * over whatever screen is current.
     */
    private final String TAG_SALE_PREMIUM_FRAGMENT = "dialSalePremiumFragment";
    private final String TAG_USER_MUSIC_FRAGMENT = "userMusicFragment";
    //RewardedVideo for our game
    private RewardedVideoAd mRewardedVideoAd;
    //Fragment Manager
    private FragmentManager mFragmentManager;
    /**
     * Created on the first showStoreFragment call and then kept, so onBillingManagerSetupFinished,
     * updateUI and the NONE navigation reach the same dialog; it stays null until the store is
     * first opened.
     */
    private StoreFragment mStoreFragment;
    //app banner & interstitial
    private AdView mAdView;
    /**
     * Loaded in initADS and loaded again after each close, so a fresh interstitial is usually
     * waiting for the next gated navigation.
     */
    private InterstitialAd  mInterstitialGoogle;
    //counter for show interstitial
    public static int countADS = 0;
    /**
     * Public and static, so it is reachable without an activity reference; it is assigned in
     * onCreate before the ad listeners that log through it are registered.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Default shared preferences, assigned in onCreate; this class only stores the reference.
     */
    public static SharedPreferences oldPreferences;
    //billing manager
    private BillingManager mBillingManager;
    /**
     * One-shot requests carried in StaticVar.actionActivity to actionStart, which runs after the
     * next resume, handles the request and sets it back to NONE.
     */
    public enum ActionActivity{
        NONE, SHOW_RATING, ASK_PERMISSION_CAMERA, ACCENT_FLASH, ACCENT_VIBRO, SHOW_INFO_LOW_SOUND
    }

    /**
     * Navigation targets for fragmentTransaction; NONE replaces no screen and only dismisses the
     * store dialog if it is showing.
     */
    enum Fragments{
        START_FRAGMENT, GAME_FRAGMENT, SETTINGS_FRAGMENT, MUSIC_FRAGMENT, USER_MUSIC_FRAGMENT, NONE;
    }
    /**
     * Remembered between showInterstitialADS and fragmentTransaction, so the screen switch can
     * wait until an interstitial has closed.
     */
    private Fragments mNextFragment;
    /**
     * What a finished rewarded ad unlocks; giveReward reads it from StaticVar.currentReward, and
     * its name is built into the logged rewarded-ad event names.
     */
    enum TypeReward{
        OPEN_MUSIC, OPEN_VIBRO, OPEN_FLASH, CHANGE_MUSIC, CHANGE_VIBRO, CHANGE_FLASH
    }
    /**
     * ChangeTheme runs before super.onCreate and setContentView so the saved skin applies when the
     * layout is inflated; skin index 0 is used when none was saved.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //activity preferences hold the selected skin
        SharedPreferences mPreferences = this.getPreferences(Context.MODE_PRIVATE);
        //change theme for main activity
        ChangeTheme(mPreferences.getInt("currentSkin", 0));
        // The layout must be set before initADS, which looks up the banner view in it. StaticVar
        // must be initialised before initBilling and initADS, because the ad requests read its
        // preferences.
        super.onCreate(savedInstanceState);
        //show main window
        setContentView(R.layout.activity_main);
        //default SharedPreferences
        oldPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        //FireBase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //init static variables
        StaticVar.getInstance().Init(this);
        //init sounds
        Sound.getInstance().Init(this);
        //Call initial billing
        initBilling();
        //Call initial ADS
        initADS();
        //volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //Create instance for use fragment with fragment manager
        mFragmentManager = getSupportFragmentManager();
        // After a recreation, such as a rotation, the fragment manager has restored the screens
        // shown, the privacy dialog included, so none is added again.
        if (savedInstanceState != null) return;
        //start transaction
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        //Call start window(this is menu)
        StartFragment fragment = new StartFragment();
        //try to add menu
        try {
            //transaction option int main view show added fragment
            transaction.add(R.id.layout, fragment, TAG_START_FRAGMENT);
            //commit transactions
            transaction.commitAllowingStateLoss();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
        // The privacy dialog goes into the separate layoutDialog container above the menu. It is
        // added on every fresh start until the PrivacyPoliticsApplied preference becomes true.
        if(!StaticVar.getInstance().mPreferences.getBoolean("PrivacyPoliticsApplied",false)){
            FragmentTransaction transactionLocal = mFragmentManager.beginTransaction();
            PrivacyPoliceFragment fragmentLocal = new PrivacyPoliceFragment();
            try {
                transactionLocal.add(R.id.layoutDialog, fragmentLocal, "privacy_fragment");
                transactionLocal.commitAllowingStateLoss();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /*
    PERMISSIONS
    Smartphone     microphone  -  used to detect claps
    Smartphone     storage     -  used to choose user music
    Smartphone     camera      -  used for the flashlight
     */
    private void permissionCleverRequestMic(){
        // There are three cases. If the platform says a rationale is due, meaning the user denied
        // before but can still be asked, a snackbar explains and its OK button asks again. If the
        // ShowAcceptMic flag, set on a denial in onRequestPermissionsResult, is still false, the
        // system dialog is shown directly. Otherwise the system dialog will no longer appear, so
        // the user is pointed to the app settings. Example: the first press asks directly; after a
        // denial with "don't ask again", the flag is true and the rationale is false, which gives
        // the settings snackbar.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.RECORD_AUDIO)) {
            //permission was denied before - explain and ask again
            //show snackbar
            android.support.design.widget.Snackbar.make(findViewById(R.id.layout),
                    getText(R.string.permission_mic),
                    android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        //if user agree try to request again
                        @Override
                        public void onClick(View view) {
                            Sound.getInstance().PlayClick();
                            permissionRequestMic();
                        }
                    })
                    .show();

        } else if(!StaticVar.getInstance().mPreferences.getBoolean("ShowAcceptMic", false)){
            //request permission mic
            permissionRequestMic();
        } else{
            //permission was denied before without rationale
            //show no permission snackbar
            showNoMicPermissionSnackbar();
        }
    }

    /**
     * Asks with no explanation; the caller has already decided whether a rationale snackbar was
     * due.
     */
    private void permissionRequestMic(){
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_MIC);
        //result arrives in onRequestPermissionsResult
    }

    /**
     * Last-resort prompt once the system dialog is no longer offered. The snackbar stays until
     * acted on, its action opens this app's details page in the system settings, and a long toast
     * says what to enable there.
     */
    public void showNoMicPermissionSnackbar() {
        android.support.design.widget.Snackbar.make(findViewById(R.id.layout), getText(R.string.permission_mic_last),
                android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //open application settings
                        openApplicationSettings();
                        //show info
                        Toast.makeText(getApplicationContext(),
                                getText(R.string.permission_mic_rule), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * Same three-way flow as the microphone request, tracked by the ShowAcceptCamera flag; it is
     * reached from the flashlight button and from the ASK_PERMISSION_CAMERA action.
     */
    private void permissionCleverRequestCamera(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            //permission was denied before - explain and ask again
            //show snackbar
            android.support.design.widget.Snackbar.make(findViewById(R.id.layout),
                    getText(R.string.permission_camera),
                    android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        //if user agree try to request again
                        @Override
                        public void onClick(View view) {
                            Sound.getInstance().PlayClick();
                            permissionRequestCamera();
                        }
                    })
                    .show();

        } else if(!StaticVar.getInstance().mPreferences.getBoolean("ShowAcceptCamera", false)){
            //request permission camera
            permissionRequestCamera();
        } else{
            //permission was denied before without rationale
            //show no permission snackbar
            showNoCameraPermissionSnackbar();
        }
    }

    /**
     * The grant is handled in onRequestPermissionsResult, which updates a running service and
     * starts the flash on the game screen.
     */
    private void permissionRequestCamera(){
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_CAMERA);
        //result arrives in onRequestPermissionsResult
    }

    /**
     * Same settings prompt as for the microphone, with the camera texts.
     */
    public void showNoCameraPermissionSnackbar() {
        android.support.design.widget.Snackbar.make(findViewById(R.id.layout), getText(R.string.permission_camera_last),
                android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //open application settings
                        openApplicationSettings();
                        //show info
                        Toast.makeText(getApplicationContext(),
                                getText(R.string.permission_camera_rule), Toast.LENGTH_LONG).show();
                    }
                }).show();
    }

    /**
     * On a grant, onRequestPermissionsResult opens the user music screen.
     */
    private void permissionRequestStorage(){
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_STORAGE);

        //result arrives in onRequestPermissionsResult
    }
    /**
     * Shown when storage access was denied and the system dialog will no longer be offered; it
     * leads to this app's settings page.
     */
    public void showNoStoragePermissionSnackbar() {
        android.support.design.widget.Snackbar
                .make(findViewById(R.id.layout), getText(R.string.permission_storage_last),
                        android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                .setAction(getText(R.string.settings), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openApplicationSettings();
                        Toast.makeText(getApplicationContext(),
                                getText(R.string.permission_storage_rule), Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
    /**
     * Same flow as for the microphone, tracked by the ShowAcceptStorage flag.
     */
    private void permissionCleverRequestStorage(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            //permission was denied before - explain and ask again
            android.support.design.widget.Snackbar.make(findViewById(R.id.layout),
                    getText(R.string.permission_storage),
                    android.support.design.widget.Snackbar.LENGTH_INDEFINITE)
                    .setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Sound.getInstance().PlayClick();
                            permissionRequestStorage();
                        }
                    })
                    .show();

        } else if(!StaticVar.getInstance().mPreferences.getBoolean("ShowAcceptStorage", false)){
            permissionRequestStorage();
        } else{
            showNoStoragePermissionSnackbar();
        }
    }
    /**
     * The platform gives an empty grantResults array when a request is cancelled, and then nothing
     * changes. Only the first result is read, because each request asks for one permission. A
     * denial sets the matching ShowAccept flag, which steers the next clever request away from
     * asking directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_MIC:
                if(grantResults.length > 0){
                    // A granted microphone goes straight on to the game screen, through the same
                    // interstitial gate as any other navigation.
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // permission was granted, yay!
                        showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
                    }else{
                        StaticVar.getInstance().mPreferences.edit().putBoolean("ShowAcceptMic", true).apply();
                    }
                }
                break;
            case PERMISSION_STORAGE:
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // permission was granted, yay!
                        showInterstitialADS(MainActivity.Fragments.USER_MUSIC_FRAGMENT);
                    }else{
                        StaticVar.getInstance().mPreferences.edit().putBoolean("ShowAcceptStorage", true).apply();
                    }
                }
                break;
            case PERMISSION_CAMERA:
                if(grantResults.length > 0){
                    // With the camera granted, a running service is sent ACTION_UPDATE, and a game
                    // screen found by tag is told to start the flash through onFlash.
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // permission was granted, yay!
                        if(StaticVar.isOn){
                            //Update action
                            UpdateService(MyService.ACTION_UPDATE);
                        }
                        //Find game fragment
                        GameFragment fragment = (GameFragment) mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
                        //Launch flashlight
                        if(fragment != null){
                            fragment.onFlash();
                        }
                    }else{
                        StaticVar.getInstance().mPreferences.edit().putBoolean("ShowAcceptCamera", true).apply();
                    }
                }
                break;
        }
    }
    /**
     * The "package:" URI selects this app's own details page in the system settings.
     */
    public void openApplicationSettings() {
        //Open settings for our permissions
        Intent appSettingsIntent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        startActivity(appSettingsIntent);
    }

    /**
     * Consumes the pending StaticVar.actionActivity request. For the accent cases, a visible game
     * screen is told directly; otherwise a new GameFragment replaces the main screen, carrying an
     * "accent" argument of "flash" or "vibro".
     */
    private void actionStart(){

        switch (StaticVar.actionActivity){
            case SHOW_RATING:
                showDialogRatingFragment();
                break;
            case ASK_PERMISSION_CAMERA:
                permissionCleverRequestCamera();
                break;
            case ACCENT_FLASH:
                //Find game fragment
                GameFragment gameFragment = (GameFragment) mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
                //Launch user Flashlight
                if(gameFragment != null && gameFragment.isVisible()){
                    gameFragment.accentFlash();
                }else{
                    //switch to Game View
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    //create fragment
                    GameFragment fragment = new GameFragment();
                    //set param
                    Bundle bundle = new Bundle();
                    bundle.putString("accent", "flash");
                    fragment.setArguments(bundle);
                    //transaction
                    transaction.replace(R.id.layout, fragment, TAG_GAME_FRAGMENT);
                    try {
                        transaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case ACCENT_VIBRO:
                //Find game fragment
                GameFragment gameFragment1 = (GameFragment) mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
                //Launch user Vibration
                if(gameFragment1 != null && gameFragment1.isVisible()){
                    gameFragment1.accentVibro();
                }else{
                    //switch to Game View
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    //create fragment
                    GameFragment fragment = new GameFragment();
                    //set param
                    Bundle bundle = new Bundle();
                    bundle.putString("accent", "vibro");
                    fragment.setArguments(bundle);
                    //transaction
                    transaction.replace(R.id.layout, fragment, TAG_GAME_FRAGMENT);
                    try {
                        transaction.commitAllowingStateLoss();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case SHOW_INFO_LOW_SOUND:
                onInfoFragment(getString(R.string.msg_low_volume));
                break;
        }
        // Reset after every case, NONE included, so each request is handled at most once.
        StaticVar.actionActivity = ActionActivity.NONE;
    }


    /**
     * The rewarded-ad resume is guarded by the same isRewardedFree check as pause and destroy, so
     * these calls stay paired.
     */
    @Override
    public void onResume() {
        //onResume activity
        super.onResume();
        if(!StaticVar.isRewardedFree()){
            mRewardedVideoAd.resume(this);
        }
    }

    /**
     * Pending actions run here rather than in onResume because by this point the fragments are
     * restored and transactions are allowed; an IllegalStateException from a transaction is caught
     * and printed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        try{
            actionStart();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Pausing cancels any scheduled tutorial dialog, so it cannot appear after the user has left
     * the screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            //onPause Rewarded Ad
            if (!StaticVar.isRewardedFree()) {
                mRewardedVideoAd.pause(this);
            }
            //Release game Tutorial
            releaseTutorial();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * The billing manager is destroyed together with the activity; the null check covers a case
     * where initBilling did not finish.
     */
    @Override
    public void onDestroy() {
        //On destroy Activity
        super.onDestroy();
        //Destroy billing manager
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        //destroy Rewarded
        if(!StaticVar.isRewardedFree()){
            mRewardedVideoAd.destroy(this);
        }
    }

    /**
     * With the service on, power-save mode enabled and search on, the detector is initialised
     * while the activity is started; onStop sends the matching stop. In every other state the
     * service is left alone.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //On start Main activity
        if(StaticVar.isOn){
            //send Intent what service was launch
            if(StaticVar.isPowerSafeMode && StaticVar.isSearchOn){
                UpdateService(MyService.ACTION_INIT_DETECTOR);
            }
        }
    }

    /**
     * Counterpart of onStart: the same three conditions send ACTION_STOP_DETECTOR.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(StaticVar.isOn){
            //send Intent what service was launch
            if(StaticVar.isPowerSafeMode && StaticVar.isSearchOn){
                UpdateService(MyService.ACTION_STOP_DETECTOR);
            }
        }
    }

    /**
     * Sets up the AdMob banner, interstitial and rewarded formats and Unity Ads, and starts each
     * load at once so an ad may be ready at the first navigation. Each full-screen listener sets
     * StaticVar.muteDetectorWhenAdsShow while an ad plays and clears it afterwards. The close
     * callbacks preload the next ad and, for interstitials, finish the navigation that was
     * waiting.
     */
    private void initADS(){
        //Init Google AdMob
        MobileAds.initialize(this, getString(R.string.AdMob_ID));
        //Init Ad Mob banner
        mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                // Visibility is decided on each load, so a banner that loads after the user went
                // ad-free stays hidden; updateBanner applies the same rule on demand.
                if(StaticVar.isAdsFree()){
                    mAdView.setVisibility(View.GONE);
                }else{
                    mAdView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAdLeftApplication() {
            }

        });
        requestAdMobBanner();
        //Init Google Interstitial
        mInterstitialGoogle = new InterstitialAd(getApplicationContext());
        mInterstitialGoogle.setAdUnitId(getString(R.string.AdMob_interID));
        mInterstitialGoogle.setAdListener(new AdListener() {
            // Opening an interstitial logs both an AdMob-specific and a general interstitial
            // event.
            @Override
            public void onAdOpened() {
                super.onAdOpened();
                mFirebaseAnalytics.logEvent("AD_INTERSITIAL_ADMOB", null);
                mFirebaseAnalytics.logEvent("AD_INTERSITIAL", null);
                StaticVar.muteDetectorWhenAdsShow = true;
            }

            // Closing unmutes the detector, loads the next interstitial, and then runs the
            // deferred fragmentTransaction for mNextFragment.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                StaticVar.muteDetectorWhenAdsShow = false;
                requestAdMobInterstitial();
                fragmentTransaction();
            }
        });
        requestAdMobInterstitial();
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {
                // The event name carries the reward type; for example, a CHANGE_MUSIC reward logs
                // AD_REWARDED_CHANGE_MUSIC_START.
                StaticVar.muteDetectorWhenAdsShow = true;
                mFirebaseAnalytics.logEvent("AD_REWARDED_" + StaticVar.currentReward.toString() + "_START", null);
            }

            // Closing only unmutes and preloads; the reward is granted separately in onRewarded,
            // so closing early grants nothing.
            @Override
            public void onRewardedVideoAdClosed() {
                StaticVar.muteDetectorWhenAdsShow = false;
                requestAdMobRewarded();
            }

            // Granting happens here, when the network reports the reward, and not on close.
            @Override
            public void onRewarded(RewardItem rewardItem) {
                mFirebaseAnalytics.logEvent("AD_REWARDED_" + StaticVar.currentReward.toString() + "_FINISH", null);
                mFirebaseAnalytics.logEvent("AD_REWARDED_ADMOB", null);
                mFirebaseAnalytics.logEvent("AD_REWARDED", null);
                giveReward();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
            }

            @Override
            public void onRewardedVideoCompleted() {
            }
        });
        requestAdMobRewarded();

        // One listener serves both Unity placements; they are told apart by comparing the
        // placement id with the two placement string resources.
        UnityAds.initialize(this, getString(R.string.Unity_ID), new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {

            }

            @Override
            public void onUnityAdsStart(String s) {
                StaticVar.muteDetectorWhenAdsShow = true;
                if(s.equals(getString(R.string.UnityPlacement_Rewarded))){
                    mFirebaseAnalytics.logEvent("AD_REWARDED_" + StaticVar.currentReward.toString() + "_START",
                            null);
                }else if(s.equals(getString(R.string.UnityPlacement_Interstitial))){
                    mFirebaseAnalytics.logEvent("AD_INTERSITIAL_UNITY", null);
                    mFirebaseAnalytics.logEvent("AD_INTERSITIAL", null);
                }
            }

            // A rewarded placement grants only when it finishes as COMPLETED, so a skipped video
            // gives nothing. An interstitial placement runs the deferred navigation whatever its
            // finish state.
            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                StaticVar.muteDetectorWhenAdsShow = false;
                if(s.equals(getString(R.string.UnityPlacement_Rewarded)) &&
                        finishState == UnityAds.FinishState.COMPLETED){
                    mFirebaseAnalytics.logEvent("AD_REWARDED_" + StaticVar.currentReward.toString() + "_FINISH", null);
                    mFirebaseAnalytics.logEvent("AD_REWARDED_UNITY", null);
                    mFirebaseAnalytics.logEvent("AD_REWARDED", null);
                    giveReward();
                }else if(s.equals(getString(R.string.UnityPlacement_Interstitial))){
                    fragmentTransaction();
                }
            }

            // Errors only unmute the detector.
            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                StaticVar.muteDetectorWhenAdsShow = false;
            }
        });
    }
    //request adMob rewarded
    private void requestAdMobRewarded(){
        // A Personal preference of false (the default is true) adds the AdMob network extra npa=1,
        // which asks for non-personalised ads. The interstitial and banner requests below make the
        // same choice.
        AdRequest adRequest;
        if(StaticVar.getInstance().mPreferences.getBoolean("Personal", true)){
            adRequest = new AdRequest.Builder().build();
        }else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        // The rewarded ad is loaded with its own unit id here, whereas the interstitial's unit id
        // was set once in initADS.
        mRewardedVideoAd.loadAd(getString(R.string.AdMob_videoID), adRequest);
    }
    //request adMob inter
    private void requestAdMobInterstitial(){
        AdRequest adRequest;
        if(StaticVar.getInstance().mPreferences.getBoolean("Personal", true)){
            adRequest = new AdRequest.Builder().build();
        }else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        mInterstitialGoogle.loadAd(adRequest);
    }
    //request adMob banner
    private void requestAdMobBanner(){
        AdRequest adRequest;
        if(StaticVar.getInstance().mPreferences.getBoolean("Personal", true)){
            adRequest = new AdRequest.Builder().build();
        }else{
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }
        mAdView.loadAd(adRequest);
    }
    /**
     * Call this after the ad-free state changes; the null check covers a call made before initADS
     * has found the banner.
     */
    public void updateBanner(){
        if(mAdView!=null){
            if(StaticVar.isAdsFree()){
                mAdView.setVisibility(View.GONE);
            }else{
                mAdView.setVisibility(View.VISIBLE);
            }
        }
    }
    //method for inter start transaction

    public void showInterstitialADS(Fragments next){
        // An ad is tried only while countADS is above 0, AdMob first and then Unity. When one
        // shows, the counter resets and the screen switch waits for the close callback; otherwise
        // the counter rises and the switch happens now. Example: from 0, a first call moves on
        // directly and leaves 1; a second call with an AdMob ad loaded shows it and resets the
        // counter to 0. Ad-free users are reset to 0 first, so they always take the direct path.
        if(StaticVar.isAdsFree())countADS = 0;
        //set fragment where transaction work
        mNextFragment = next;
        //if we can try to show Google interstitial
        if(countADS > 0 && mInterstitialGoogle.isLoaded()){
            mInterstitialGoogle.show();
            //clear flag
            countADS = 0;
        }
        //else if we can try to show UNITY interstitial
        else if(countADS > 0 && UnityAds.isReady(getString(R.string.UnityPlacement_Interstitial))){
            //Show Interstitial
            UnityAds.show(this, getString(R.string.UnityPlacement_Interstitial));
            //clear flag
            countADS = 0;
        }else{
            //increment flag
            countADS++;
            //fragment transaction
            fragmentTransaction();
        }
    }
    //transaction
    private void fragmentTransaction(){
        //check null object
        if(mNextFragment != null)
            //try to do transaction
            try{
                //start transaction
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                // Each screen is a new instance that replaces whatever is in R.id.layout, under
                // its own tag. commitAllowingStateLoss lets this run from ad callbacks that may
                // arrive after the activity saved its state, at the cost of the change possibly
                // not being restored.
                switch (mNextFragment){
                    case START_FRAGMENT:
                        //if we must show start fragment("menu")
                        StartFragment startFragment = new StartFragment();
                        transaction.replace(R.id.layout, startFragment, TAG_START_FRAGMENT);
                        break;
                    case GAME_FRAGMENT:
                        //if we must show game fragment
                        GameFragment gameFragment = new GameFragment();
                        transaction.replace(R.id.layout, gameFragment, TAG_GAME_FRAGMENT);
                        break;
                    case SETTINGS_FRAGMENT:
                        //if we must show Settings Fragment
                        SettingsFragment settingsFragment = new SettingsFragment();
                        transaction.replace(R.id.layout, settingsFragment, TAG_SETTINGS_FRAGMENT);
                        break;
                    case MUSIC_FRAGMENT:
                        //if we must show Music Fragment
                        MusicFragment musicFragment = new MusicFragment();
                        transaction.replace(R.id.layout, musicFragment, TAG_MUSIC_FRAGMENT);
                        break;
                    case USER_MUSIC_FRAGMENT:
                    {
                        //if we must Show User Music Fragment
                        UserMusicFragment userMusicFragment = new UserMusicFragment();
                        transaction.replace(R.id.layout, userMusicFragment, TAG_USER_MUSIC_FRAGMENT);
                    }
                    break;
                    // No screen is replaced here; the commit below still runs, and the store
                    // dialog is dismissed if it is showing.
                    case NONE:
                        //if close StoreFragment
                        if(isStoreFragmentShown()){
                            mStoreFragment.dismiss();
                        }
                        break;
                }
                // Commit the transaction
                transaction.commitAllowingStateLoss();
            }catch (NullPointerException e){
                e.printStackTrace();
            }catch (IllegalStateException e){
                e.printStackTrace();
            }
    }

    //show rewarded video
    private void ShowRewardedVideo(){
        //Show Rewarded Google Ad
        if(mRewardedVideoAd.isLoaded()){
            //Show Rewarded
            mRewardedVideoAd.show();
        }
        //else show Rewarded Unity
        else if(UnityAds.isReady(getString(R.string.UnityPlacement_Rewarded))){
            //Show Rewarded
            UnityAds.show(this, getString(R.string.UnityPlacement_Rewarded));
        }
        //on error show Toast and request rewarded video
        else{
            // Neither network has a rewarded ad ready, so a new AdMob load is started and a later
            // tap may succeed.
            Toast.makeText(this, getString(R.string.adv_no_loaded), Toast.LENGTH_LONG).show();
            requestAdMobRewarded();
        }
    }

    /**
     * Unlocks what StaticVar.currentReward names, both in memory and in preferences, so it
     * survives restarts. The CHANGE_ cases use StaticVar.indexForAdv, which must already hold the
     * chosen item, as array index and key suffix: CHANGE_VIBRO with index 2 sets
     * isOpenVibration[2] and the key isOpenVibration2. Resetting the counter makes the next
     * navigation pass without an interstitial.
     */
    private void giveReward(){
        //clear ads count
        countADS = 0;
        //Open access
        switch (StaticVar.currentReward){
            case OPEN_MUSIC:
                StaticVar.isOpenMusic = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("isOpendimmer",1).apply();
                break;
            case CHANGE_MUSIC:
                StaticVar.isOpenSounds[StaticVar.indexForAdv] = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("OpenSound_" + StaticVar.indexForAdv, 1).apply();
                break;
            case CHANGE_VIBRO:
                StaticVar.isOpenVibration[StaticVar.indexForAdv] = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("isOpenVibration" + StaticVar.indexForAdv, 1).apply();
                break;
            case CHANGE_FLASH:
                StaticVar.isOpenFlashlight[StaticVar.indexForAdv] = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("isOpenFlashlight" + StaticVar.indexForAdv, 1).apply();
                break;
            case OPEN_VIBRO:
                StaticVar.isOpenVibro = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("isOpenVibro", 1).apply();
                break;
            case OPEN_FLASH:
                StaticVar.isOpenFlash = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("isOpenFlash", 1).apply();
                break;
        }
    }

    //Buttons control

    @Override
    public void onStartFragment(TypeButtons e) {
        //play click sound
        Sound.getInstance().PlayClick();
        //switch from type button
        switch (e){
            // The game screen opens only once the microphone is granted, either here or later
            // through onRequestPermissionsResult.
            case START:
                //check to permisson mic
                if(ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                    //try to launch interstitial
                    showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
                }else{
                    //request clever permission for mic
                    permissionCleverRequestMic();
                }
                break;
            //new game from google console
            case MORE_GAMES:
                // Every start-screen button except START raises countADS, so the next gated
                // navigation may show an interstitial. This one opens the link from a string
                // resource with an ACTION_VIEW intent.
                mFirebaseAnalytics.logEvent("BUTTON_StartScreen_ЕщеИгры", null);
                countADS++;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(this.getString(R.string.GoogleConsoleLink)));
                startActivity(intent);
                break;
            //show Rating dialog
            case RATING:
                mFirebaseAnalytics.logEvent("BUTTON_StartScreen_Оценить", null);
                countADS++;
                showDialogRatingFragment();
                break;
            //show Store Dialog
            case STORE:
                mFirebaseAnalytics.logEvent("BUTTON_StartScreen_Магазин", null);
                countADS++;
                showStoreFragment();
                break;
            // This button opens the privacy settings dialog on layoutDialog rather than the
            // settings screen; its tag differs from the first-run privacy dialog's tag.
            case SETTINGS:
                mFirebaseAnalytics.logEvent("BUTTON_StartScreen_Настройки", null);
                countADS++;
                //start transaction work with manager
                FragmentTransaction transaction = mFragmentManager.beginTransaction();

                //privacy settings dialog
                PrivacyLookPoliceFragment fragment = new PrivacyLookPoliceFragment();
                //modify UI
                transaction.add(R.id.layoutDialog, fragment, "privacy_fragment_look");
                //commit transaction
                try{
                    transaction.commitAllowingStateLoss();
                }catch (IllegalStateException e2){
                    e2.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onStoreFragment(TypeButtons e) {
        Sound.getInstance().PlayClick();
        switch (e){
            // Raising the counter first gives closing the store a chance to show an interstitial.
            // From 0 the counter becomes 1, so a loaded ad shows and the store is dismissed only
            // when the ad closes; with no ad ready, the NONE path dismisses it at once.
            case BACK:
                countADS++;
                showInterstitialADS(MainActivity.Fragments.NONE);
                break;
        }
    }

    /**
     * Forwards with no string; only UPDATE_SERVICE reads that argument.
     */
    @Override
    public void onGameFragment(TypeButtons e) {
        onGameFragment(e, null);
    }

    /**
     * Unlike the other button handlers, this one plays no click sound itself.
     */
    @Override
    public void onSalePremiumFragment(TypeButtons e) {
        switch (e){
            case START:
                showSalePremiumFragment();
                break;
            // The purchase flow starts only when the manager exists and reports a response code of
            // 0 or more; otherwise the tap does nothing.
            case STORE:
                //check Manager is connected
                if (mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1) {
                    //try to run transaction with selected SKU and type
                    mBillingManager.initiatePurchaseFlow("clap.subscription2019", BillingClient.SkuType.SUBS);
                }
                break;
            // YES is passed on to an already registered offer fragment through OpenDial; without
            // one it does nothing.
            case YES:
                SalePremiumFragment fragment = (SalePremiumFragment)
                        mFragmentManager.findFragmentByTag(TAG_SALE_PREMIUM_FRAGMENT);
                if(fragment != null){
                    fragment.OpenDial();
                }
                break;
            case CLOSE:
                hideSalePremiumFragment();
                break;
        }
    }

    /**
     * Reuses a registered offer fragment if there is one; the isAdded check stops a second copy
     * from being added to layoutSale.
     */
    public void showSalePremiumFragment(){
        try {
            SalePremiumFragment fragment = (SalePremiumFragment) mFragmentManager.
                    findFragmentByTag(TAG_SALE_PREMIUM_FRAGMENT);
            if(fragment == null){
                fragment = new SalePremiumFragment();
            }
            if(!fragment.isAdded() && !fragment.isVisible()){
                //start transaction work with manager
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                //modify UI
                transaction.add(R.id.layoutSale, fragment, TAG_SALE_PREMIUM_FRAGMENT);
                //commit transaction
                transaction.commitAllowingStateLoss();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("3201", e.toString());
        }
    }

    /**
     * Removes the offer only if it is registered under its tag; otherwise nothing happens.
     */
    public void hideSalePremiumFragment(){
        try {
            SalePremiumFragment fragment = (SalePremiumFragment) mFragmentManager.
                    findFragmentByTag(TAG_SALE_PREMIUM_FRAGMENT);
            if(fragment != null){
                //start transaction work with manager
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                //modify UI
                transaction.remove(fragment);
                //commit transaction
                transaction.commitAllowingStateLoss();
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("3201", e.toString());
        }
    }

    /**
     * Shows the single StoreFragment instance as a dialog. If billing is already connected, the
     * store is told at once; otherwise onBillingManagerSetupFinished tells it when setup ends, so
     * either order works.
     */
    public void showStoreFragment(){
        if(mStoreFragment == null){
            mStoreFragment = new StoreFragment();
        }
        if(!isStoreFragmentShown()){
            try{
                mStoreFragment.show(mFragmentManager, "storeFragment");
                if(mBillingManager != null && mBillingManager.getBillingClientResponseCode() > -1){
                    mStoreFragment.onManagerReady(this);}
            }catch (IllegalStateException e){
                e.printStackTrace();
                Log.e("3201", e.toString());
            }
        }
    }

    /**
     * False before the store is first created and after it is dismissed or hidden.
     */
    public boolean isStoreFragmentShown(){
        return mStoreFragment != null && mStoreFragment.isAdded() && mStoreFragment.isVisible();
    }
    /**
     * Game-screen buttons: the store and flash open dialogs or permission requests in place,
     * settings and music navigate through the interstitial gate, and the service buttons start,
     * stop or update MyService.
     */
    @Override
    public void onGameFragment(TypeButtons e, String s){
        switch (e){
            case STORE:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_Магазин", null);
                showStoreFragment();
                break;
            case SETTINGS:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_Настройки", null);
                Sound.getInstance().PlayClick();
                showInterstitialADS(MainActivity.Fragments.SETTINGS_FRAGMENT);
                break;
            case MUSIC:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_СменаЗвука", null);
                Sound.getInstance().PlayClick();
                showInterstitialADS(MainActivity.Fragments.MUSIC_FRAGMENT);
                break;
            // The flash itself starts from onRequestPermissionsResult after a grant, or through
            // the ACCENT and update paths.
            case FLASHLIGHT:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_Вспышка", null);
                countADS++;
                Sound.getInstance().PlayClick();
                //request camera permission
                permissionCleverRequestCamera();
                break;
            // finish() closes this activity only; service state is not touched here.
            case HIDE_APP:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_Свернуть", null);
                countADS++;
                Sound.getInstance().PlayClick();
                finish();
                break;
            case ON_SERVICE:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_ВклСервис", null);
                //On service
                On();
                break;
            case OFF_SERVICE:
                mFirebaseAnalytics.logEvent("BUTTON_GameScreen_ВыклСервис", null);
                //Off service
                Off();
                break;
            // s is forwarded as the intent action, and only while StaticVar.isOn says the service
            // is running.
            case UPDATE_SERVICE:
                //update service
                if(StaticVar.isOn)UpdateService(s);
                break;
        }
    }

    @Override
    public void onMusicFragment(TypeButtons e) {
        onMusicFragment(e,null);
    }

    /**
     * BACK logs an event with StaticVar.currentMusic appended before returning to the game screen.
     * MUSIC needs storage access, because the user music screen reads the device's files.
     */
    @Override
    public void onMusicFragment(TypeButtons e, String s) {
        switch (e){
            case BACK:
                Sound.getInstance().PlayClick();
                mFirebaseAnalytics.logEvent("CONTENT_Звук" + StaticVar.currentMusic, null);
                showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
                break;
            case UPDATE_SERVICE:
                //Update service
                if(StaticVar.isOn)UpdateService(s);
                break;
            case MUSIC:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    showInterstitialADS(Fragments.USER_MUSIC_FRAGMENT);
                } else{
                    // Permission is not granted - Request
                    permissionCleverRequestStorage();
                }
                break;
        }
    }

    /**
     * Every settings button plays a click; only BACK leaves the screen, and it goes through the
     * interstitial gate without raising the counter.
     */
    @Override
    public void onSettingsFragment(TypeButtons e) {
        Sound.getInstance().PlayClick();
        switch (e){
            case STORE:
                countADS++;
                showStoreFragment();
                break;
            case BACK:
                showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
                break;
            // The theme is switched on the activity, then a visible settings fragment is detached
            // and attached so that its view is rebuilt under the new theme; a running service gets
            // ACTION_UPDATE.
            case SKINS:
                countADS++;
                mFirebaseAnalytics.logEvent("CONTENT_Тема" + StaticVar.currentSkin, null);
                //Change theme to selected by user
                ChangeTheme(StaticVar.currentSkin);
                SettingsFragment settingsFragment = ((SettingsFragment)
                        mFragmentManager.findFragmentByTag(TAG_SETTINGS_FRAGMENT));
                if(settingsFragment != null){
                    try{
                        if(settingsFragment.isVisible()){
                            //Re-attach settings fragment to apply the new theme
                            FragmentTransaction transaction = mFragmentManager.beginTransaction();
                            transaction.detach(settingsFragment);
                            transaction.attach(settingsFragment);
                            transaction.commitAllowingStateLoss();
                        }
                    }catch (IllegalStateException e1){
                        e1.printStackTrace();
                    }
                }
                //Update service
                if(StaticVar.isOn)UpdateService(MyService.ACTION_UPDATE);
                break;
        }
    }

    /**
     * Forwards with the plain icon, goldLock false.
     */
    @Override
    public void onInfoFragment(String s){
        onInfoFragment(s, false);
    }

    /**
     * Adds the click sound; showInfoFragment itself plays none.
     */
    @Override
    public void onInfoFragment(String s, boolean goldLock) {
        Sound.getInstance().PlayClick();
        showInfoFragment(s, goldLock);

    }

    /**
     * Arguments are set only on a newly created fragment, so an InfoFragment already registered
     * under infoFragment is reused with its earlier text. The isAdded check keeps a single copy on
     * screen, and each call raises countADS.
     */
    public void showInfoFragment(String s, boolean goldLock){
        countADS++;
        InfoFragment fragment = (InfoFragment) mFragmentManager.findFragmentByTag("infoFragment");
        if(fragment == null){
            fragment = new InfoFragment();
            Bundle bundle = new Bundle();
            //Set String what we want to show
            bundle.putString(InfoFragment.KEY_TEXT, s);
            //Set view what will be show icon
            bundle.putBoolean(InfoFragment.KEY_TYPE_GOLD, goldLock);
            //Include argument to fargment
            fragment.setArguments(bundle);
        }
        try{
            if(!fragment.isAdded() && !fragment.isVisible()){
                fragment.show(mFragmentManager, "infoFragment");
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("3201", e.toString());
        }
    }

    @Override
    public void onDialogAdvFragment(TypeButtons e) {
        onDialogAdvFragment(e,null);
    }

    /**
     * Every call raises countADS. For YES, the dialog is dismissed only if either network has a
     * rewarded ad ready; with none ready, it stays open while ShowRewardedVideo shows the toast.
     */
    @Override
    public void onDialogAdvFragment(TypeButtons e, String s) {
        countADS++;
        switch (e){
            case START:
                Sound.getInstance().PlayClick();
                showDialogAdvFragment(s);
                break;
            case YES:
                if (UnityAds.isReady(getString(R.string.UnityPlacement_Rewarded)) || mRewardedVideoAd.isLoaded()) {
                    DialogAdvFragment dialogAdvFragment = (DialogAdvFragment)
                            mFragmentManager.findFragmentByTag(TAG_DIAL_ADV_FRAGMENT);
                    if (dialogAdvFragment != null) {
                        dialogAdvFragment.dismiss();
                    }
                }
                //Launch Rewarded Ad
                ShowRewardedVideo();
                break;
            case SIMPLE_ADV:
                //Launch Rewarded Ad
                ShowRewardedVideo();
                break;
        }
    }

    /**
     * Arguments are set only on a newly created dialog; an existing one is reused as it is and
     * shown only if it is not already added.
     */
    public void showDialogAdvFragment(String s){
        DialogAdvFragment fragment = (DialogAdvFragment) mFragmentManager.
                findFragmentByTag(TAG_DIAL_ADV_FRAGMENT);
        if(fragment == null){
            fragment = new DialogAdvFragment();
            Bundle bundle = new Bundle();
            bundle.putString(DialogAdvFragment.KEY_TEXT, s);
            fragment.setArguments(bundle);
        }
        try{
            if(!fragment.isAdded() && !fragment.isVisible()){
                fragment.show(mFragmentManager, TAG_DIAL_ADV_FRAGMENT);
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("3201", e.toString());
        }
    }

    /**
     * Raises countADS and shows the rating dialog once; it is reached from the menu button and
     * from the SHOW_RATING action.
     */
    public void showDialogRatingFragment(){
        countADS++;
        DialogRatingFragment fragment = (DialogRatingFragment) mFragmentManager.
                findFragmentByTag("dialRatingFragment");
        if(fragment == null){
            fragment = new DialogRatingFragment();
        }
        try{
            if(!fragment.isAdded() && !fragment.isVisible()){
                fragment.show(mFragmentManager, "dialRatingFragment");
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
            Log.e("3201", e.toString());
        }
    }

    /**
     * Back follows a fixed chain: game goes to the start menu, music and settings go to the game
     * screen, user music goes to music, and anything else, the start menu included, gets the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        Sound.getInstance().PlayClick();
        //find GameFragment
        GameFragment fragment = (GameFragment) mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
        //check it and visible for show Start Fragment after back
        if(fragment != null && fragment.isVisible()){
            showInterstitialADS(MainActivity.Fragments.START_FRAGMENT);
        }else {
            //find Music Fragment
            MusicFragment fragmentMusic = (MusicFragment) mFragmentManager.findFragmentByTag(TAG_MUSIC_FRAGMENT);
            //check it and visible for show Game Fragment after back
            if(fragmentMusic != null && fragmentMusic.isVisible()){
                showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
            } else {
                //find Settings Fragment
                SettingsFragment fragmentSettings = (SettingsFragment)
                        mFragmentManager.findFragmentByTag(TAG_SETTINGS_FRAGMENT);
                //check it and visible for show Game Fragment after back
                if(fragmentSettings != null && fragmentSettings.isVisible()){
                    showInterstitialADS(MainActivity.Fragments.GAME_FRAGMENT);
                } else {
                    //Find User Music Fragment
                    UserMusicFragment fragmentUserMusic = (UserMusicFragment)
                            mFragmentManager.findFragmentByTag(TAG_USER_MUSIC_FRAGMENT);
                    //if User Music Fragment was created and visible
                    if(fragmentUserMusic != null && fragmentUserMusic.isVisible()){
                        //show Music Fragment
                        showInterstitialADS(MainActivity.Fragments.MUSIC_FRAGMENT);
                    } else {
                        //default back behaviour
                        super.onBackPressed();
                    }
                }
            }
        }
    }

    /*resolve a theme attribute to its resource id*/
    public static int getResIdFromAttribute(final Context context, final int[] attr) {
        // Resolves the first attribute in attr against the current theme; a null context, or an
        // attribute the theme does not define, yields 0. The TypedArray is recycled because the
        // platform reuses them.
        if (context == null) {
            return 0;
        }
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attr);
        int attributeResourceId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        return attributeResourceId;
    }

    /*change theme*/
    public void ChangeTheme(int theme) {
        // theme is an index into StaticVar.resTheme. The bar colours need API 21 (Lollipop), where
        // these window methods first exist, and both read colorStatusBar from the theme just set,
        // so setTheme must come first.
        setTheme(StaticVar.resTheme[theme]);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(getResIdFromAttribute(MainActivity.this, new int[]{R.attr.colorStatusBar})));
            getWindow().setStatusBarColor(getResources().getColor(getResIdFromAttribute(MainActivity.this, new int[]{R.attr.colorStatusBar})));
        }
    }

    /**
     * From Android 8 (O), a background app must use startForegroundService, and the service is
     * then expected to call startForeground promptly.
     */
    private void On(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), MyService.class));
        } else {
            startService(new Intent(getApplicationContext(), MyService.class));
        }
    }
    /**
     * Same start rule as On, with the action string telling MyService what to do; it also starts
     * the service if it is not running.
     */
    private void UpdateService(String action){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(getApplicationContext(), MyService.class).setAction(action));
        } else {
            startService(new Intent(getApplicationContext(), MyService.class).setAction(action));
        }
    }
    /**
     * Stops the service; the detector state it held is not handled here.
     */
    private void Off(){
        stopService(new Intent(getApplicationContext(), MyService.class));
    }
    //billing
    //init billing - create billing manager
    public void initBilling(){
        // mBillingManager is set here and read by the store and premium flows, which check it for
        // null and for a non-negative response code before use.
        BillingUpdate mUpdate = new BillingUpdate(this);
        mBillingManager = new BillingManager(this, mUpdate);
    }

    //ready Manager
    public void onBillingManagerSetupFinished() {
        // Only a StoreFragment already created by showStoreFragment is told here; one created
        // later is told by showStoreFragment itself.
        if(mStoreFragment != null){
            mStoreFragment.onManagerReady(this);
        }
    }
    //get Link to working manager
    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * The store is refreshed only while it is shown, whereas the settings, music and game screens
     * are refreshed whenever they are registered under their tags, visible or not.
     */
    public void updateUI(){
        if(isStoreFragmentShown()){
            mStoreFragment.updateUI();
        }
        SettingsFragment settingsFragment = (SettingsFragment)
                mFragmentManager.findFragmentByTag(TAG_SETTINGS_FRAGMENT);
        if(settingsFragment != null){
            settingsFragment.updateUI();
        }
        MusicFragment musicFragment = (MusicFragment)
                mFragmentManager.findFragmentByTag(TAG_MUSIC_FRAGMENT);
        if(musicFragment != null){
            musicFragment.updateUI();
        }
        GameFragment gameFragment = (GameFragment)
                mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
        if(gameFragment != null){
            gameFragment.updateUI();
        }
    }

    /**
     * After resetPremiumData, the skin returns to 0 and its theme is applied. Flash and vibration
     * are turned off unless unlocked, and any selected sound, flashlight or vibration pattern that
     * is not unlocked falls back to index 0; each change is written to preferences. Example:
     * currentMusic 5 with isOpenSounds[5] == 0 becomes 0. The banner is then re-evaluated.
     */
    public void returnStartSettings(){
        StaticVar.getInstance().resetPremiumData();
        StaticVar.currentSkin = 0;
        StaticVar.getInstance().mPreferences.edit().putInt("currentSkin",
                StaticVar.currentSkin).apply();
        ChangeTheme(StaticVar.currentSkin);
        //flash
        if(StaticVar.isOpenFlash == 0){
            StaticVar.isFlashlightOn = false;
            StaticVar.getInstance().mPreferences.edit().putBoolean("isFlashlightOn",
                    StaticVar.isFlashlightOn).apply();
        }
        //~
        //viber
        if(StaticVar.isOpenVibro == 0){
            StaticVar.isVibrationOn = false;
            StaticVar.getInstance().mPreferences.edit().putBoolean("isVibrationOn",
                    StaticVar.isVibrationOn).apply();
        }
        //~
        //sound
        if(StaticVar.isOpenSounds[StaticVar.currentMusic] == 0){
            StaticVar.currentMusic = 0;
            StaticVar.getInstance().mPreferences.edit().putInt("currentMusic",
                    StaticVar.currentMusic).apply();
        }
        //~
        //flashlight
        if(StaticVar.isOpenFlashlight[StaticVar.currentFlashlight] == 0){
            StaticVar.currentFlashlight = 0;
            StaticVar.getInstance().mPreferences.edit().putInt("currentFlashlight",
                    StaticVar.currentFlashlight).apply();
        }
        //~
        //vibro
        if(StaticVar.isOpenVibration[StaticVar.currentVibration] == 0){
            StaticVar.currentVibration = 0;
            StaticVar.getInstance().mPreferences.edit().putInt("currentVibration",
                    StaticVar.currentVibration).apply();
        }
        updateBanner();
    }

    /**
     * Forwards with a delay of 0, so START shows the tutorial on the next handler turn.
     */
    @Override
    public void onTutorialFragment(TypeButtons e) {
        onTutorialFragment(e, 0);
    }

    /**
     * For users with neither a premium subscription nor VIP, and only while a game screen is
     * registered, TUTORIAL_GAME shows the sale offer and animates the settings button.
     */
    @Override
    public void onTutorialFragment(TypeButtons e, int delay) {
        switch (e){
            case START:
                startTutorial(delay);
                break;
            case TUTORIAL_GAME:
                if(!StaticVar.isPremiumSubscription() && !StaticVar.isVip()){
                    //obtain GameFragment
                    GameFragment gameFragment = (GameFragment)
                            mFragmentManager.findFragmentByTag(TAG_GAME_FRAGMENT);
                    if(gameFragment != null){
                        showSalePremiumFragment();
                        gameFragment.startAnimButtonSettings();
                    }
                }
                break;
        }
    }
    /**
     * Created on the main thread by startTutorial; it stays null until the first start.
     */
    private Handler handlerTutorial;
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending post.
     */
    private Runnable runnableTutorial = new Runnable() {
        @Override
        public void run() {
            showTutorialFragment();
        }
    };
    /**
     * Cancels any pending post before scheduling, so repeated starts give one dialog after the
     * latest delay, in milliseconds. Example: a delay of 1500 shows the tutorial 1.5 s later
     * unless onPause cancels it first.
     */
    private void startTutorial(int delay){
        if(handlerTutorial != null){
            handlerTutorial.removeCallbacks(runnableTutorial);
            handlerTutorial = null;
        }
        handlerTutorial = new Handler();
        handlerTutorial.postDelayed(runnableTutorial, delay);
    }

    /**
     * Keeps the handler, so a later startTutorial can still cancel and reschedule cleanly.
     */
    private void releaseTutorial(){
        if(handlerTutorial != null){
            handlerTutorial.removeCallbacks(runnableTutorial);
        }
    }

    /**
     * Reuses a registered tutorial dialog and shows it only if it is not already added, so a
     * second trigger does not stack a copy.
     */
    public void showTutorialFragment(){
        TutorialFragment fragment = (TutorialFragment) mFragmentManager.findFragmentByTag("tutorialFragment");
        if(fragment == null){
            fragment = new TutorialFragment();
        }
        try{
            if(!fragment.isAdded() && !fragment.isVisible()){
                fragment.show(mFragmentManager, "tutorialFragment");
            }
        }catch (IllegalStateException e){
            e.printStackTrace();
        }

    }
}
