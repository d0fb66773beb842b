package find.my.phone.by.clapping.billing;

import com.android.billingclient.api.BillingClient.SkuType;

import java.util.Arrays;
import java.util.List;

/**
 * The products the store sells: one in-app item and the subscriptions, one per subscription type.
 */
public final class BillingConstants {

    public enum TypeSubscription {DEFAULT, PREMIUM_2019, SALE}

    private static final String[] IN_APP_SKUS = {"clap.noadsandrewarded"};
    private static final String[] SUBSCRIPTIONS_SKUS = {"clap.premium_full", "clap.subscription2019",
            "clap.premium_subscription"};

    private BillingConstants() {
    }

    public static List<String> getSkuList(String skuType) {
        return Arrays.asList(SkuType.INAPP.equals(skuType) ? IN_APP_SKUS : SUBSCRIPTIONS_SKUS);
    }
}
