/*
 * Builds the start screen. Five buttons all use this fragment as their click listener, and onClick
 * turns each button id into a ButtonsControl.TypeButtons value that it hands to the host activity.
 * Unless ads are free, it also creates an AdsIcon, starts loading it and animates the icon view.
 * Once the ad reports loaded, its bitmap fills that view and the caption beside it becomes
 * visible. Tapping the icon then shows the ad through the fragment manager.
 */
package find.my.phone.by.clapping;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.solritia.appacheads.AdsIcon;
import com.solritia.appacheads.SolriTiaAdsListener;

public class StartFragment extends Fragment implements View.OnClickListener {
    public AdsIcon mIconSolritia;
    /**
     * Holds the last bitmap taken from the loaded ad. It is applied to the view only when it is
     * not null.
     */
    private Bitmap iconImage;
    private ImageView imageViewIconAD;
    private AppCompatTextView adsIconText;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_start, container, false);

        // Each lookup expects fragment_start to contain the id. A missing view makes the matching
        // setOnClickListener call below throw a NullPointerException.
        Button buttonStart = v.findViewById(R.id.buttonStart);
        Button buttonGames = v.findViewById(R.id.buttonGames);
        ImageButton buttonRate = v.findViewById(R.id.buttonRate);
        ImageButton buttonStore = v.findViewById(R.id.buttonStore);
        ImageButton buttonSettings = v.findViewById(R.id.buttonSettings);

        buttonStart.setOnClickListener(this);
        buttonGames.setOnClickListener(this);
        buttonRate.setOnClickListener(this);
        buttonStore.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);

        // The ad icon is created, loaded and made clickable only in this branch, so mIconSolritia
        // stays null when ads are free.
        if (!StaticVar.isAdsFree()) {
            mIconSolritia = new AdsIcon();
            mIconSolritia.setListener(new SolriTiaAdsListener() {
                @Override
                public void onAdLoaded() {
                    // The callback checks isLoaded again before it reads the image. A null bitmap
                    // leaves both the view and the caption unchanged, so the caption only appears
                    // together with a real image.
                    if (mIconSolritia.isLoaded()) {
                        iconImage = mIconSolritia.getImage();
                        if (iconImage != null) {
                            imageViewIconAD.setImageBitmap(iconImage);
                            adsIconText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onFailed() {

                }
            });

            // Starts the load with the ad id from the string resources and the fragment's context.
            // The image is applied later, in onAdLoaded above, not here.
            mIconSolritia.LoadAd(getString(R.string.Solritia_ID), getContext());

            imageViewIconAD = v.findViewById(R.id.imageViewIconAD);
            imageViewIconAD.setOnClickListener(this);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha);
            imageViewIconAD.startAnimation(anim);

            // The caption keeps its layout visibility until onAdLoaded sets it to VISIBLE.
            adsIconText = v.findViewById(R.id.textViewIcon);
        }

        return v;
    }

    @Override
    public void onClick(View v) {

        // The host activity must implement ButtonsControl, or this cast throws ClassCastException.
        // A null activity, as when the fragment is detached, ends the click with no action.
        ButtonsControl buttonsControl = (ButtonsControl) getActivity();
        if (buttonsControl == null)
            return;

        // Each of the five menu ids maps to exactly one TypeButtons value. The activity decides
        // which screen or action follows.
        switch (v.getId()) {

            case R.id.buttonStart:
                buttonsControl.onStartFragment(ButtonsControl.TypeButtons.START);
                break;
            case R.id.buttonGames:
                buttonsControl.onStartFragment(ButtonsControl.TypeButtons.MORE_GAMES);
                break;
            case R.id.buttonRate:
                buttonsControl.onStartFragment(ButtonsControl.TypeButtons.RATING);
                break;
            case R.id.buttonStore:
                buttonsControl.onStartFragment(ButtonsControl.TypeButtons.STORE);
                break;
            case R.id.buttonSettings:
                buttonsControl.onStartFragment(ButtonsControl.TypeButtons.SETTINGS);
                break;
            // This case fires only when ads are not free, because the icon gets this listener only
            // then, so mIconSolritia is non-null here.
            case R.id.imageViewIconAD:

                // Logs a fixed analytics event with no parameters before the click sound plays.
                MainActivity.mFirebaseAnalytics.logEvent("BUTTON_StartScreen_РекламаАпач", null);

                Sound.getInstance().PlayClick();
                // A tap before the ad has loaded only logs the event and plays the click. Showing
                // the ad also needs a fragment manager, which is null when the fragment is not
                // attached.
                if (mIconSolritia.isLoaded()) {
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        mIconSolritia.show(fragmentManager, "tag");
                    }
                }
                break;
        }

    }
}
