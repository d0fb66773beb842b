/*
 * Shows the store as a full-screen dialog with two items: a subscription in slot 0 and a one-time
 * purchase in slot 1. Loading needs both a view and a billing provider. onCreateView and
 * onManagerReady each check for the other, so whichever runs second starts the SKU query, with the
 * list hidden behind a progress bar. In-app and subscription details arrive through one listener
 * into a shared list, which fills the titles, descriptions and prices, and then updateUI marks
 * what is already owned. Touching an item dims it on press and starts the purchase flow on
 * release. Dismissing the dialog tells the host activity to go back.
 */
package find.my.phone.by.clapping;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import find.my.phone.by.clapping.billing.BillingConstants;
import find.my.phone.by.clapping.billing.BillingProvider;
import find.my.phone.by.clapping.billing.PurchaseData;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends DialogFragment implements View.OnTouchListener {
    private final static String TAG = "StoreFragment";
    private ProgressBar mLoadingBar;
    private LinearLayout mListSales;
    private TextView textItemTitle0;
    private TextView textItemTitle1;
    private TextView textItemDesc0;
    private TextView textItemDesc1;
    private TextView textItemPrice0;
    private TextView textItemPrice1;
    private TextView textItemStatus0;
    private ImageView imageItemStatus1;

    private ConstraintLayout item0;
    private ConstraintLayout item1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, so the theme for the current skin is
        // applied here and not in onCreateView.
        setStyle(DialogFragment.STYLE_NO_FRAME, StaticVar.resTheme[StaticVar.currentSkin]);
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_store, container, false);

        Window window = getDialog().getWindow();
        if (window != null) {
            // Resolves the background drawable id from the current theme's attribute, so each skin
            // gets its own background.
            window.setBackgroundDrawableResource(MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.background}));

            // set colors statusBar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Both bar-color setters exist only from API 21, hence the version check. On older
                // devices the bars keep their default colors.
                window.setNavigationBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(),new int[] {R.attr.colorStatusBar})));

                window.setStatusBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(),new int[] {R.attr.colorStatusBar})));
            }
        }

        mLoadingBar = v.findViewById(R.id.loadingBar);
        mListSales = v.findViewById(R.id.listSales);

        textItemTitle0 = v.findViewById(R.id.textItemTitle0);
        textItemTitle1 = v.findViewById(R.id.textItemTitle1);

        textItemDesc0 = v.findViewById(R.id.textItemDesc0);
        textItemDesc1 = v.findViewById(R.id.textItemDesc1);

        textItemPrice0 = v.findViewById(R.id.textItemPrice0);
        textItemPrice1 = v.findViewById(R.id.textItemPrice1);

        textItemStatus0 = v.findViewById(R.id.textItemStatus0);

        imageItemStatus1 = v.findViewById(R.id.imageItemStatus1);

        item0 = v.findViewById(R.id.item0);
        item1 = v.findViewById(R.id.item1);
        // Touch listeners, rather than click listeners, let onTouch dim an item on press and buy
        // on release.
        item0.setOnTouchListener(this);
        item1.setOnTouchListener(this);

        // Covers the case where the billing provider arrived before the view existed.
        if (mBillingProvider != null) {
            handleManagerAndUiReady();
        }

        return v;
    }


    /**
     * Vip hides the one-time price and shows the status image instead. Slot 0's label is set to
     * unsubscribe or subscribe from the premium flag every time this runs.
     */
    public void updateUI() {
        if (StaticVar.isVip()) {
            textItemPrice1.setVisibility(View.GONE);
            imageItemStatus1.setVisibility(View.VISIBLE);
        }

        if (StaticVar.isPremiumSubscription()) {
            textItemStatus0.setText(R.string.unsubscribe);
        }
        else {
            textItemStatus0.setText(R.string.subscribe);
        }
    }
    /**
     * Set by onManagerReady. onTouch uses it to start purchases, and handleManagerAndUiReady waits
     * for it.
     */
    private BillingProvider mBillingProvider;

    @Override
    public void onDismiss(DialogInterface dialog) {

        // super runs first so the dialog closes normally. The activity, which must implement
        // ButtonsControl, is then sent BACK, unless the fragment no longer has an activity.
        super.onDismiss(dialog);

        ButtonsControl buttonsControl = (ButtonsControl) getActivity();
        if (buttonsControl == null)
            return;
        buttonsControl.onStoreFragment(ButtonsControl.TypeButtons.BACK);
    }

    /**
     * Called when the billing manager is ready.
     */
    public void onManagerReady(BillingProvider billingProvider) {
        // If the view does not exist yet, mListSales is still null, and onCreateView starts the
        // query later.
        mBillingProvider = billingProvider;
        if (mListSales != null) {
            handleManagerAndUiReady();
        }
    }

    /**
     * Starts loading the store items only when both the billing manager and the UI are ready.
     */
    private void handleManagerAndUiReady() {
        // The progress bar stays until a response arrives with a non-empty list.
        setWaitScreen(true);

        // Update inapp item list
        querySkuDetails();

    }

    private void setWaitScreen(boolean set) {
        mListSales.setVisibility(set ? View.GONE : View.VISIBLE);
        mLoadingBar.setVisibility(set ? View.VISIBLE : View.GONE);
    }


    /**
     * Query sku details from Google Play and fill the store items with them.
     */
    private void querySkuDetails() {

        // One list and one listener serve both queries. The second response appends to the first,
        // and setDescPurchase processes both batches together again.
        final List<PurchaseData> inList = new ArrayList<>();
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // An error code or a null list from either query is ignored. If no query ever
                // returns items, the wait screen stays up.
                if (responseCode != BillingResponse.OK) {
                    return;
                }
                if (skuDetailsList == null) {
                    return;
                }
                for (SkuDetails skuDetails : skuDetailsList) {
                    Log.i(TAG, "Found sku: " + skuDetails);
                    inList.add(new PurchaseData(skuDetails.getSku(), skuDetails.getTitle(),
                            skuDetails.getPrice(), skuDetails.getDescription()));
                }

                // An empty list only reaches displayAnErrorIfNeeded, which logs when the activity
                // is gone or finishing.
                if (inList.size() == 0) {
                    displayAnErrorIfNeeded();
                } else {
                    // The response can arrive after the fragment is detached. The view updates run
                    // only while it is still added.
                    if (!isAdded()) {
                        return;
                    }

                    setDescPurchase(inList);
                    updateUI();
                    setWaitScreen(false);
                }

            }
        };
        // Queries the in-app SKUs and then the subscription SKUs, both with the same listener and
        // the same list.
        List<String> skulist = BillingConstants.getSkuList(BillingClient.SkuType.INAPP);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.INAPP, skulist, listener);

        skulist = BillingConstants.getSkuList(BillingClient.SkuType.SUBS);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skulist, listener);

    }

    private void displayAnErrorIfNeeded() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

    }

    private void setDescPurchase(@NonNull List<PurchaseData> inList) {
        for (PurchaseData item : inList) {

            // Slot 1 is filled from clap.noadsandrewarded whatever the subscription type.
            if (item.getSku().equals("clap.noadsandrewarded")) {
                textItemTitle1.setText(TrimPostfixAppName(item.getTitle()));
                textItemDesc1.setText(item.getDescription());
                textItemPrice1.setText(item.getPrice());
            }

            // Slot 0 accepts only the SKU that matches typeSubscription. For example, with
            // PREMIUM_2019 only clap.subscription2019 fills it, and the other two subscription
            // SKUs are skipped.
            switch (StaticVar.typeSubscription) {
                case DEFAULT:
                    if (item.getSku().equals("clap.premium_full")) {
                        textItemTitle0.setText(TrimPostfixAppName(item.getTitle()));
                        textItemDesc0.setText(item.getDescription());
                        // Appends the subscription_time string after a space, so the price reads
                        // as the price followed by the period text.
                        textItemPrice0.setText(String.format("%s %s", item.getPrice(), getString(R.string.subscription_time)));
                    }
                    break;
                case PREMIUM_2019:
                    if (item.getSku().equals("clap.subscription2019")) {
                        textItemTitle0.setText(TrimPostfixAppName(item.getTitle()));
                        textItemDesc0.setText(item.getDescription());
                        textItemPrice0.setText(String.format("%s %s", item.getPrice(), getString(R.string.subscription_time)));
                    }
                    break;
                case SALE:
                    if (item.getSku().equals("clap.premium_subscription")) {
                        textItemTitle0.setText(TrimPostfixAppName(item.getTitle()));
                        textItemDesc0.setText(item.getDescription());
                        textItemPrice0.setText(String.format("%s %s", item.getPrice(), getString(R.string.subscription_time)));
                    }
                    break;
            }
        }

    }


    public String TrimPostfixAppName(String title) {
        // Removes every parenthesized group that holds at least one character and no inner ')'.
        // For example, "Premium (App Name)" becomes "Premium " with its trailing space kept, while
        // "()" is left alone.
        return title.replaceAll("\\([^)]+\\)","");
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {

        // Returning true below consumes ACTION_DOWN, which is what lets this view receive the
        // matching ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touch down code
                switch (v.getId()) {
                    case R.id.item0:
                        Sound.getInstance().PlayClick();
                        // Half alpha marks the pressed item until ACTION_UP resets it.
                        item0.setAlpha(0.5f);
                        break;
                    case R.id.item1:
                        Sound.getInstance().PlayClick();
                        item1.setAlpha(0.5f);
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // touch up code
                switch (v.getId()) {
                    case R.id.item0:
                        item0.setAlpha(1f);
                        // The SKU bought must be the one shown in slot 0, so this switch mirrors
                        // the one in setDescPurchase.
                        switch (StaticVar.typeSubscription) {
                            case DEFAULT:
                                mBillingProvider.getBillingManager().initiatePurchaseFlow("clap.premium_full", BillingClient.SkuType.SUBS);
                                break;
                            case SALE:
                                mBillingProvider.getBillingManager().initiatePurchaseFlow("clap.premium_subscription", BillingClient.SkuType.SUBS);
                                break;
                            case PREMIUM_2019:
                                mBillingProvider.getBillingManager().initiatePurchaseFlow("clap.subscription2019", BillingClient.SkuType.SUBS);
                                break;
                        }
                        break;
                    case R.id.item1:
                        item1.setAlpha(1f);
                        // Slot 1 is bought as a one-time in-app product, not a subscription.
                        mBillingProvider.getBillingManager().initiatePurchaseFlow("clap.noadsandrewarded", BillingClient.SkuType.INAPP);
                        break;
                }
                break;
        }
        return true;
    }
}
