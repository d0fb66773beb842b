/*
 * Holds the app's settings and purchase state in static fields and fills them from
 * SharedPreferences when Init is called with the activity. Init must run first, because LoadData,
 * resetPremiumData, unlockContent and setOldNoAds all read mPreferences, which lives on the
 * getInstance singleton while nearly everything else is static. Flags use 1 for on, and the unlock
 * arrays hold one 0/1 entry per sound, vibration or flashlight item. A premium subscription forces
 * every unlock to 1 in memory. setOldNoAds mirrors the purchase flags into
 * MainActivity.oldPreferences.
 */
package find.my.phone.by.clapping;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import find.my.phone.by.clapping.billing.BillingConstants;

public class StaticVar {

    public static boolean isOn = true;    //phone search (mode)

    public static boolean isSearchOn = true;
    public static boolean isFlashlightOn;
    public static boolean isVibrationOn;
    public static boolean isPowerSafeMode;

    public static int currentMusic;
    public static int currentVibration;
    public static int currentFlashlight;
    public static int currentSkin;

    public static long mUserMusicId;
    public static String mFileName;

    public static int mCountRating ;
    static int isOpenMusic;
    /**
     * Indices 0 and 1 start unlocked and are never loaded from or saved to preferences.
     */
    static int[] isOpenSounds = {1, 1, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Index 0 stays open. Only indices 1 and 2 come from preferences, and the same holds for
     * isOpenFlashlight.
     */
    static int[] isOpenVibration = {1, 0, 0};
    static int[] isOpenFlashlight = {1, 0, 0};

    public static int isOpenVibro;
    public static int isOpenFlash;

    public static boolean isDoubleClap = false;

    public static int NoAds;
    public static int NoRewarded;
    public static int Vip;
    public static int PremiumSub;
    /**
     * Selects which subscription SKU StoreFragment shows and buys. It stays PREMIUM_2019 unless
     * other code changes it.
     */
    public static BillingConstants.TypeSubscription typeSubscription = BillingConstants.TypeSubscription.PREMIUM_2019;

    public static int tutorialGame = 0;
    public static int tutorialMusic = 0;
    public static int tutorialSettings = 0;

    static MainActivity.TypeReward currentReward;

    /**
     * StoreFragment indexes this array by currentSkin when it sets its style, so currentSkin must
     * stay within 0..5.
     */
    static int[] resTheme = new int[] {
            R.style.Default,
            R.style.Theme1,
            R.style.Theme2,
            R.style.Theme3,
            R.style.Theme4,
            R.style.Theme5 };

    /**
     * Each purchase flag counts as set only when it is exactly 1. A value of 0 (the default for an
     * absent key) or any other number reads as false.
     */
    public static boolean isAdsFree() {
        return NoAds == 1;
    }
    public static boolean isRewardedFree() {
        return NoRewarded == 1;
    }
    public static boolean isVip() {
        return Vip == 1;
    }
    public static boolean isPremiumSubscription() {
        return PremiumSub == 1;
    }

    static int indexForAdv;

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile StaticVar instance;
    public SharedPreferences mPreferences;
    public static MainActivity.ActionActivity actionActivity = MainActivity.ActionActivity.NONE;
    public static boolean muteDetectorWhenAdsShow;
    static TutorialFragment.TutorialMode mTutorialMode;

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from creating two instances.
     */
    public static StaticVar getInstance() {
        StaticVar localInstance = instance;
        if (localInstance == null) {
            synchronized (StaticVar.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new StaticVar();
                }
            }
        }
        return localInstance;
    }

    void Init(Activity activity){
        // Activity.getPreferences returns a file private to that activity, so every key below is
        // read from that activity's own preference file.
        mPreferences = activity.getPreferences(Context.MODE_PRIVATE);

        mFileName = activity.getFilesDir().getAbsolutePath();
        mFileName += "/audiorecord.3gp";

        LoadData();

    }

    private void LoadData() {
        mCountRating = mPreferences.getInt("mCountRating", 0);

        isOpenMusic = mPreferences.getInt("isOpendimmer", 0);
        // Starts at 2 so the two default sounds are never overwritten. With length 9, this reads
        // OpenSound_2 through OpenSound_8.
        for (int i = 2; i < isOpenSounds.length; i++) {
            isOpenSounds[i] = mPreferences.getInt("OpenSound_" + i, 0);
        }
        currentMusic = mPreferences.getInt("currentMusic", 0);
        currentVibration = mPreferences.getInt("currentVibration", 0);
        currentFlashlight = mPreferences.getInt("currentFlashlight", 0);
        currentSkin = mPreferences.getInt("currentSkin", 0);

        // The inner getInt runs first and only serves as the default. An older key therefore
        // counts only when the newer key has never been written.
        isOpenVibration[1] = mPreferences.getInt("isOpenVibration1", mPreferences.getInt("addModelock14", 0));
        isOpenVibration[2] = mPreferences.getInt("isOpenVibration2", mPreferences.getInt("addModelock15", 0));

        isOpenFlashlight[1] = mPreferences.getInt("isOpenFlashlight1", mPreferences.getInt("addModelock17", 0));
        isOpenFlashlight[2] = mPreferences.getInt("isOpenFlashlight2", mPreferences.getInt("addModelock18", 0));

        NoAds = mPreferences.getInt("BuyAds", 0);
        NoRewarded = mPreferences.getInt("BuyRewarded", 0);
        Vip = mPreferences.getInt("BuyAdsAndRewarded", 0);
        PremiumSub = mPreferences.getInt("Premium", 0);

        isPowerSafeMode = mPreferences.getBoolean("isPowerSafeMode", false);

        isVibrationOn = mPreferences.getBoolean("isVibrationOn", false);
        isFlashlightOn = mPreferences.getBoolean("isFlashlightOn", false);

        // fall back to the older keys when the new ones are absent
        isOpenVibro = mPreferences.getInt("isOpenVibro", mPreferences.getInt("vibrate", 0));
        isOpenFlash = mPreferences.getInt("isOpenFlash", mPreferences.getInt("flash", 0));

        // Unlike the other fields here, isOn defaults to true and mUserMusicId to -1 when their
        // keys are missing.
        isOn = mPreferences.getBoolean("isOn",true);
        mUserMusicId = mPreferences.getLong("mUserMusicId",-1);
        isDoubleClap = mPreferences.getBoolean("isDoubleClap",false);

        loadTutorialData();

        // Runs after the unlock arrays are loaded, so a stored premium flag overrides them in
        // memory without changing any saved key.
        if (StaticVar.isPremiumSubscription()) {
            premiumSubscription();
        }

        // Called last, so the old preference file receives the final values, including the NoAds
        // and NoRewarded that premiumSubscription may have just set to 1.
        setOldNoAds();
    }

    /**
     * Copies the four purchase flags, plus Personal (default true) from this activity's
     * preferences, into MainActivity.oldPreferences. apply writes the file asynchronously.
     */
    public void setOldNoAds() {
        SharedPreferences.Editor editor = MainActivity.oldPreferences.edit();
        editor.putInt("BuyAds", NoAds);
        editor.putInt("BuyRewarded",NoRewarded);
        editor.putInt("BuyAdsAndRewarded",Vip);
        editor.putInt("Premium",PremiumSub);
        editor.putBoolean("Personal", mPreferences.getBoolean("Personal", true));
        editor.apply();
    }

    /**
     * Rereads unlocks and purchase flags from preferences. This drops whatever premiumSubscription
     * or an unsaved unlockContent set in memory. PremiumSub itself is not reread.
     */
    void resetPremiumData() {
        isOpenMusic = mPreferences.getInt("isOpendimmer", 0);
        for (int i = 2; i < isOpenSounds.length; i++) {
            isOpenSounds[i] = mPreferences.getInt("OpenSound_" + i, 0);
        }

        isOpenVibration[1] = mPreferences.getInt("isOpenVibration1", mPreferences.getInt("addModelock14", 0));
        isOpenVibration[2] = mPreferences.getInt("isOpenVibration2", mPreferences.getInt("addModelock15", 0));

        isOpenFlashlight[1] = mPreferences.getInt("isOpenFlashlight1", mPreferences.getInt("addModelock17", 0));
        isOpenFlashlight[2] = mPreferences.getInt("isOpenFlashlight2", mPreferences.getInt("addModelock18", 0));


        NoAds = mPreferences.getInt("BuyAds", 0);
        // This call runs before NoRewarded and Vip are reread, so the old file gets the new NoAds
        // together with the previous values of those two flags.
        setOldNoAds();
        NoRewarded = mPreferences.getInt("BuyRewarded", 0);
        Vip = mPreferences.getInt("BuyAdsAndRewarded", 0);

        isOpenVibro = mPreferences.getInt("isOpenVibro", mPreferences.getInt("vibrate", 0));
        isOpenFlash = mPreferences.getInt("isOpenFlash", mPreferences.getInt("flash", 0));


    }

    /**
     * Sets ads-free, rewarded-free and every unlock to 1 in memory only. Nothing here writes
     * mPreferences, so a later resetPremiumData restores the stored values.
     */
    public void premiumSubscription() {

        NoAds = 1;

        // The copy happens before NoRewarded becomes 1. During LoadData, the final setOldNoAds
        // call writes that value afterwards.
        setOldNoAds();

        NoRewarded = 1;

        isOpenMusic = 1;
        isOpenVibro = 1;
        isOpenFlash = 1;

        // New arrays replace the old ones, so any code holding a reference to a previous array
        // still sees its old values.
        isOpenSounds = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};
        isOpenVibration = new int[] {1, 1, 1};
        isOpenFlashlight = new int[] {1, 1, 1};

    }

    public void unlockContent(boolean isSave) {

        isOpenMusic = 1;
        isOpenVibro = 1;
        isOpenFlash = 1;

        isOpenSounds = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1};
        isOpenVibration = new int[] {1, 1, 1};
        isOpenFlashlight = new int[] {1, 1, 1};

            // When isSave is true, the same keys that LoadData reads are written, so the unlock
            // survives a restart. Indices 0 and 1 are skipped because they are never loaded.
            if (isSave) {

                mPreferences.edit().putInt("isOpendimmer", isOpenMusic).putInt("isOpenVibro",isOpenVibro).putInt("isOpenFlash",isOpenFlash)
                .putInt("OpenSound_2", isOpenSounds[2]).putInt("OpenSound_3", isOpenSounds[3]).putInt("OpenSound_4", isOpenSounds[4]).putInt("OpenSound_5", isOpenSounds[5]).putInt("OpenSound_6", isOpenSounds[6]).putInt("OpenSound_7", isOpenSounds[7]).putInt("OpenSound_8", isOpenSounds[8])
                .putInt("isOpenVibration1", isOpenVibration[1]).putInt("isOpenVibration2", isOpenVibration[2])
                .putInt("isOpenFlashlight1", isOpenFlashlight[1]).putInt("isOpenFlashlight2", isOpenFlashlight[2])
                        .apply();
            }

    }

    private void loadTutorialData() {
        tutorialGame = mPreferences.getInt("tutorialGame", 0);
        int tutorialrev2 = mPreferences.getInt("tutorialrev2", 0);
        // When tutorialrev2 is 1, tutorialGame is forced to -1 and written back, so the stored
        // value matches from then on.
        if (tutorialrev2==1) {
            tutorialGame = -1;
            mPreferences.edit().putInt("tutorialGame",tutorialGame).apply();
        }

        tutorialSettings = mPreferences.getInt("tutorialSettings", 0);
        tutorialMusic = mPreferences.getInt("tutorialMusic", 0);
    }
}
