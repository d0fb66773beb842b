/*
 * Builds one BillingClient with this object as its purchase listener and starts connecting at
 * once. When set-up succeeds, the listener is told, and then it gets the purchases billing holds
 * with held true. Results of flows started by initiatePurchaseFlow come back through
 * onPurchasesUpdated and are passed on with held false. Once destroy has ended a ready connection
 * the client is null, so no other method may be called after it.
 */
package find.my.phone.by.clapping.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to billing, hands the purchases it reports to the listener and starts purchase flows.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Told when set-up has finished, and of every purchase list: held is true for the purchases
     * billing holds, asked once at set-up, and false for the updates of a purchase flow.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases, boolean held);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private BillingClient mBillingClient;
    /**
     * -1 until set-up has finished, then the code set-up finished with.
     */
    private int mBillingClientResponseCode = -1;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // Stored even when set-up fails, so getBillingClientResponseCode can report why.
                // The listener is told, and purchases are queried, only on OK.
                mBillingClientResponseCode = responseCode;
                if (responseCode == BillingResponse.OK) {
                    mListener.onBillingClientSetupFinished();
                    // Runs after onBillingClientSetupFinished, so the listener always sees set-up
                    // before the first held list.
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Back to the value it had before set-up, so callers can tell that the connection
                // is gone.
                mBillingClientResponseCode = -1;
            }
        });
    }

    private void queryPurchases() {
        List<Purchase> held = new ArrayList<>();
        // In-app items and subscriptions go into one list, so the listener can judge from a single
        // call whether a subscription is missing.
        for (String skuType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(skuType);
            // If either query fails or gives no list, nothing is reported. A partial list sent
            // with held true would make a held subscription look lapsed.
            if (result.getResponseCode() != BillingResponse.OK || result.getPurchasesList() == null) {
                return;
            }
            held.addAll(result.getPurchasesList());
        }
        mListener.onPurchasesUpdated(held, true);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Cancelled or failed flows, and an OK with a null list, are dropped without telling the
        // listener.
        if (responseCode == BillingResponse.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchases, false);
        }
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * The result arrives later through the given listener, on the client's callback.
     */
    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build();
        mBillingClient.launchBillingFlow(mActivity, params);
    }

    public void destroy() {
        // Only a ready client is ended and cleared. A client whose set-up has not finished is
        // kept.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
