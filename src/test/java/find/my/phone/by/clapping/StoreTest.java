/*
 * Opens the store dialog or the game screen and checks how the app shows the catalog that the
 * billing stub reads from catalog.json. It also checks how the app reacts when billing reports a
 * purchase. The stub cancels every purchase flow, so purchases are injected by calling the
 * activity's BillingManager.onPurchasesUpdated directly. Purchase attempts are verified through
 * the stub's BillingClient log. What each product unlocks is then read back from preferences,
 * StaticVar and the visibility of the views.
 */
package find.my.phone.by.clapping;

import static org.junit.Assert.*;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Collections;

/** Jobs 15 and 16: the store, purchases as billing reports them, and the sale offer. */
public class StoreTest extends AppTestBase {
    /**
     * Root view of the store dialog, set by openStore. Any test that uses text or the item views
     * must call openStore first.
     */
    private View store;

    private void openStore() throws Exception {
        launch(true);
        click(R.id.buttonStore);
        store = dialogView("storeFragment");
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView, or NullPointerException
     * if the view is not inside the store dialog.
     */
    private String text(int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    /** Billing reports a purchase; only a test can make the stand-in do so. */
    private void billingReports(String sku) throws Exception {
        // The purchase JSON carries only productId, which is all that the stub's Purchase.getSku
        // reads; the empty signature is ignored there. Host.idle follows so that queued work
        // settles before the assertions.
        activity.getBillingManager().onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\"}", "")));
        Host.idle();
    }

    @Test
    public void theStoreListsTheCatalogAndStartsPurchases() throws Exception {
        openStore();
        assertEquals(View.VISIBLE, store.findViewById(R.id.listSales).getVisibility());
        // Item 0 is the subscription and item 1 the in-app product, as the types in the purchase
        // log below confirm.
        assertEquals("Premium 2019 ", text(R.id.textItemTitle0));
        assertEquals("$1.99 " + activity.getString(R.string.subscription_time), text(R.id.textItemPrice0));
        assertEquals(activity.getString(R.string.subscribe), text(R.id.textItemStatus0));
        assertEquals("VIP: no ads, all content ", text(R.id.textItemTitle1));
        assertEquals("$4.99", text(R.id.textItemPrice1));

        // A press is a DOWN followed by an UP touch. Item 1 is pressed first, and the log lists
        // the two flows in that order.
        touch(store.findViewById(R.id.item1), MotionEvent.ACTION_DOWN);
        touch(store.findViewById(R.id.item1), MotionEvent.ACTION_UP);
        touch(store.findViewById(R.id.item0), MotionEvent.ACTION_DOWN);
        touch(store.findViewById(R.id.item0), MotionEvent.ACTION_UP);
        assertEquals("[purchase flow inapp clap.noadsandrewarded cancelled, purchase flow subs clap.subscription2019 cancelled]",
                log("BillingClient").toString());
        // Both flows ended cancelled, so nothing is unlocked and the banner stays visible.
        assertFalse(StaticVar.isVip());
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
    }

    @Test
    public void theVipItemUnlocksAllAndRemovesAds() throws Exception {
        openStore();
        billingReports("clap.noadsandrewarded");
        // The in-app product sets three preference flags, including OpenSound_5, and hides the
        // banner. In the store, its price is replaced by the status image.
        assertEquals(1, prefs().getInt("BuyAdsAndRewarded", 0));
        assertEquals(1, prefs().getInt("BuyAds", 0));
        assertEquals(1, prefs().getInt("OpenSound_5", 0));
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.textItemPrice1).getVisibility());
        assertEquals(View.VISIBLE, store.findViewById(R.id.imageItemStatus1).getVisibility());
    }

    @Test
    public void aSubscriptionUnlocksInMemoryAndRefreshesTheScreens() throws Exception {
        openGame(true);
        assertEquals(View.VISIBLE, view(R.id.lockVibro).getVisibility());
        // Without premium, the game screen shows the vibration lock and the sale dialog, and the
        // subscription must close that dialog.
        assertNotNull(fragment("dialSalePremiumFragment"));
        billingReports("clap.subscription2019");
        assertNull(fragment("dialSalePremiumFragment"));
        assertEquals(1, prefs().getInt("Premium", 0));
        // Sound 5 is unlocked only in StaticVar.isOpenSounds, not in the OpenSound_5 preference,
        // unlike with the in-app product.
        assertEquals(0, prefs().getInt("OpenSound_5", 0));
        assertEquals(1, StaticVar.isOpenSounds[5]);
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
        assertEquals(View.GONE, view(R.id.lockVibro).getVisibility());
    }

    @Test
    public void aLapsedSubscriptionRestoresTheStartSettings() throws Exception {
        // Premium=1 together with a chosen skin, music and vibration setting, while the stub
        // reports no purchases at launch, models a lapsed subscription. Each of these values must
        // return to its default.
        prefs().edit().putInt("Premium", 1).putInt("currentSkin", 3).putInt("currentMusic", 5)
                .putBoolean("isVibrationOn", true).commit();
        launch(true);
        assertEquals(0, StaticVar.PremiumSub);
        assertEquals(0, prefs().getInt("Premium", 1));
        assertEquals(0, prefs().getInt("currentSkin", 3));
        assertEquals(0, prefs().getInt("currentMusic", 5));
        assertFalse(prefs().getBoolean("isVibrationOn", true));
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
    }

    @Test
    public void theSaleOfferAppearsOpensAndBuys() throws Exception {
        // tutorialGame is set to -1, the value TutorialTest shows is stored once the game tutorial
        // reaches its last page. The microphone is granted before launch.
        prefs().edit().putInt("tutorialGame", -1).commit();
        grant(Manifest.permission.RECORD_AUDIO);
        launch(true);
        view(R.id.buttonStart).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.GONE, view(R.id.buttonSale).getVisibility());
        // The sale button starts hidden and only appears later, so the test polls with
        // Host.waitFor instead of asserting at once.
        Host.waitFor(() -> view(R.id.buttonSale).getVisibility() == View.VISIBLE);
        click(R.id.buttonSale);
        assertEquals(View.VISIBLE, view(R.id.dialogSale).getVisibility());
        click(R.id.buttonBuy);
        // Buy starts the subscription flow, which the stub cancels. Closing the dialog must then
        // bring the sale button back.
        assertEquals("[purchase flow subs clap.subscription2019 cancelled]", log("BillingClient").toString());
        click(R.id.buttonClose);
        assertEquals(View.GONE, view(R.id.dialogSale).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buttonSale).getVisibility());
    }
}
