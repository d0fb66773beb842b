/*
 * Turns purchase lists into app state. Each in-app SKU sets the VIP and ad flags in StaticVar and
 * in preferences, and each subscription SKU sets the premium flag. A held list with no
 * subscription while premium is on switches premium off and restores the start settings. Every
 * call, even with an empty list, ends by refreshing the ad flags, the UI and the banner.
 */
package find.my.phone.by.clapping.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import find.my.phone.by.clapping.ButtonsControl;
import find.my.phone.by.clapping.MainActivity;
import find.my.phone.by.clapping.StaticVar;

/**
 * Applies what billing reports to the app: the in-app item makes the user VIP, a subscription
 * unlocks everything in memory (either closes the sale offer), and a subscription missing from
 * the purchases billing holds has lapsed.
 */
public class BillingUpdate implements BillingManager.BillingUpdatesListener {

    private final MainActivity mActivity;

    public BillingUpdate(MainActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onBillingClientSetupFinished() {
        mActivity.onBillingManagerSetupFinished();
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases, boolean held) {
        List<String> inApp = BillingConstants.getSkuList(BillingClient.SkuType.INAPP);
        List<String> subscriptions = BillingConstants.getSkuList(BillingClient.SkuType.SUBS);
        boolean hasSubscription = false;
        // SKUs that are in neither list are skipped.
        for (Purchase purchase : purchases) {
            if (inApp.contains(purchase.getSku())) {
                StaticVar.Vip = 1;
                StaticVar.NoAds = 1;
                StaticVar.NoRewarded = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("BuyAdsAndRewarded", 1)
                        .putInt("BuyAds", 1).putInt("BuyRewarded", 1).apply();
                StaticVar.getInstance().unlockContent(true);
                mActivity.onSalePremiumFragment(ButtonsControl.TypeButtons.CLOSE);
            } else if (subscriptions.contains(purchase.getSku())) {
                hasSubscription = true;
                StaticVar.PremiumSub = 1;
                StaticVar.getInstance().mPreferences.edit().putInt("Premium", 1).apply();
                StaticVar.getInstance().premiumSubscription();
                mActivity.onSalePremiumFragment(ButtonsControl.TypeButtons.CLOSE);
            }
        }
        // Only the held list, the full set queried at set-up, may revoke premium. An update from a
        // purchase flow, where held is false, never does.
        if (held && !hasSubscription && StaticVar.isPremiumSubscription()) {
            StaticVar.PremiumSub = 0;
            StaticVar.getInstance().mPreferences.edit().putInt("Premium", 0).apply();
            mActivity.returnStartSettings();
        }
        StaticVar.getInstance().setOldNoAds();
        mActivity.updateUI();
        mActivity.updateBanner();
    }
}
