/*
 * Drives the main control screen: it shows the on/off, flashlight, vibration, music and letter
 * buttons and keeps their images in step with the shared flags in StaticVar. Clicks flip those
 * flags, save them to StaticVar's preferences and hand the real work to the host activity through
 * ButtonsControl. Theme image ids are resolved before the views are bound, and each later image
 * change uses them. A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, redraws the icons when other components change the flags. Locked features send the
 * user to an ad dialog instead of toggling.
 */
package find.my.phone.by.clapping;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import find.my.phone.by.clapping.service.MyService;

import java.util.Random;

public class GameFragment extends Fragment implements View.OnClickListener {

    /**
     * Local broadcast actions handled by mActionReceiver. The receiver reads no extras and only
     * redraws from StaticVar flags, so a sender must update the flag before broadcasting.
     */
    public static final String ACTION_FLASH = "find.my.phone.by.clapping.flash";
    public static final String ACTION_VIBRO = "find.my.phone.by.clapping.vibro";
    public static final String ACTION_CLOSE = "find.my.phone.by.clapping.close";
    /**
     * Argument key read in onCreateView. The value "flash" or "vibro" picks an accent animation;
     * any other value, including the empty default, does nothing.
     */
    public static final String ACCENT_KEY = "accent";

    private ImageView buttonFlashlight, buttonVibro, buttonOnOff, iconMusic, lockVibro, lockFlashlight, buttonSettings;
    private TextView lockMusic, textLetter;
    private int resCheckOn, resCheckOff, resBtnOn, resBtnOff; //image ids resolved from theme attributes

    /**
     * Redraws one button per action from the current StaticVar flag, so a repeated broadcast just
     * sets the same image again.
     */
    private BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CLOSE:
                        // Only the image is reset here; StaticVar.isOn is not changed by this
                        // receiver.
                        buttonOnOff.setImageResource(resBtnOff);
                        break;
                    case ACTION_FLASH:
                        if (StaticVar.isFlashlightOn){
                            buttonFlashlight.setImageResource(resCheckOn);
                        }else {
                            buttonFlashlight.setImageResource(resCheckOff);
                        }

                        break;
                    case ACTION_VIBRO:
                        if (StaticVar.isVibrationOn){
                            buttonVibro.setImageResource(resCheckOn);
                        }else {
                            buttonVibro.setImageResource(resCheckOff);
                        }

                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_game, container, false);
        // Must run before any setImageResource below, since the res* fields stay 0 until it fills
        // them.
        getResId();
        setUI(v);

        // Only the "on" states are set here; for "off" states the images from the inflated layout
        // are kept.
        if (StaticVar.isFlashlightOn) buttonFlashlight.setImageResource(resCheckOn);
        if (StaticVar.isVibrationOn) buttonVibro.setImageResource(resCheckOn);
        if (StaticVar.isOn) buttonOnOff.setImageResource(resBtnOn);

        // While the saved flag is on, the ON_SERVICE request is repeated each time the view is
        // created.
        if (StaticVar.isOn) {
            ButtonsControl callback = (ButtonsControl) getActivity();
            if (callback != null) {
                callback.onGameFragment(ButtonsControl.TypeButtons.ON_SERVICE);
            }
        }

        //if is not premium purchase show a Dialog with premium sale
        if (!StaticVar.isPremiumSubscription() && !StaticVar.isVip() && StaticVar.tutorialGame == -1) {
            ButtonsControl callbackButtons = (ButtonsControl) getActivity();
            if (callbackButtons != null) {
                callbackButtons.onSalePremiumFragment(ButtonsControl.TypeButtons.START);
            }
        }


        // A tutorialGame of 0 or more starts the game tutorial with the argument 1000, and the
        // letter badge stays hidden. Any negative value shows the badge. The sale dialog above
        // needs exactly -1, so a value such as -2 shows the badge without the sale dialog.
        if (StaticVar.tutorialGame >= 0) {
            StaticVar.mTutorialMode = TutorialFragment.TutorialMode.GAME_TUTORIAL;
            ButtonsControl callback = (ButtonsControl) getActivity();
            if (callback != null) {
                callback.onTutorialFragment(ButtonsControl.TypeButtons.START, 1000);
            }
        } else {
            // The badge's visibility is the state the letter button checks; showing it here makes
            // one letter available.
            textLetter.setText("1");
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.letter_scale);
            textLetter.startAnimation(animation);
            textLetter.setVisibility(TextView.VISIBLE);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // The empty default keeps accent non-null, which the String switch needs; a null would
            // throw NullPointerException.
            String accent = bundle.getString(ACCENT_KEY, "");
            switch (accent) {
                case "flash":
                    accentFlash();
                    break;
                case "vibro":
                    accentVibro();
                    break;
            }
        }

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            // Registered in onCreate rather than onCreateView, so it is paired with the unregister
            // in onDestroy and spans view recreation.
            LocalBroadcastManager.getInstance(getContext()).
                    registerReceiver(mActionReceiver, getFilterForFragmentGame());
        }
    }

    /**
     * Holds exactly the three actions the receiver's switch handles.
     */
    private IntentFilter getFilterForFragmentGame() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CLOSE);
        intentFilter.addAction(ACTION_FLASH);
        intentFilter.addAction(ACTION_VIBRO);
        return intentFilter;
    }


    /**
     * The info, music, letter and hide buttons are kept only as locals, because onClick tells
     * every button apart by view id, not by field.
     */
    private void setUI(View v) {
        lockMusic = (TextView) v.findViewById(R.id.lockMusic);
        textLetter = (TextView) v.findViewById(R.id.textLetter);
        ImageView buttonTutorial = (ImageView) v.findViewById(R.id.buttonInfo);
        buttonOnOff = (ImageView) v.findViewById(R.id.buttonOnOff);
        ImageView buttonMusic = (ImageView) v.findViewById(R.id.buttonMusic);
        iconMusic = (ImageView) v.findViewById(R.id.iconMusic);
        buttonFlashlight = (ImageView) v.findViewById(R.id.buttonFlashlight);
        buttonVibro = (ImageView) v.findViewById(R.id.buttonVibro);
        lockVibro = (ImageView) v.findViewById(R.id.lockVibro);
        lockFlashlight = (ImageView) v.findViewById(R.id.lockFlashlight);
        buttonSettings = (ImageView) v.findViewById(R.id.buttonSettings);
        ImageView buttonLetter = (ImageView) v.findViewById(R.id.buttonLetter);
        Button buttonHideApp = (Button) v.findViewById(R.id.buttonHideApp);


        buttonLetter.setOnClickListener(this);
        buttonTutorial.setOnClickListener(this);
        buttonOnOff.setOnClickListener(this);
        buttonMusic.setOnClickListener(this);
        buttonFlashlight.setOnClickListener(this);
        buttonVibro.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
        buttonHideApp.setOnClickListener(this);
    }

    /**
     * Each id is read from the current theme through an attribute, so the images follow the active
     * skin.
     */
    private void getResId() {
        resCheckOn = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkTrue});
        resCheckOff = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkFalse});
        resBtnOn = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.btnOn});
        resBtnOff = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.btnOff});
    }


    /**
     * Only hides locks and sets the music icon when a feature's open flag equals 1; it never shows
     * a lock again, so relocking is not reflected here.
     */
    public void updateUI() {
        //update button Music
        if (StaticVar.isOpenMusic == 1) {
            Context context = getContext();
            if (context != null) {
                // The drawable name is built from the track number, so currentMusic 3 gives
                // "icon_sound3"; getIdentifier returns 0 when no such drawable exists.
                iconMusic.setImageResource(getResources().getIdentifier("icon_sound" + StaticVar.currentMusic, "drawable", context.getPackageName()));
            } else {
                // Without a context the package name is unknown, so the first sound icon is used.
                iconMusic.setImageResource(R.drawable.icon_sound0);
            }
            lockMusic.setVisibility(TextView.GONE);
        }

        //update button Vibro
        if (StaticVar.isOpenVibro == 1) {
            lockVibro.setVisibility(ImageView.GONE);
        }

        //update button Flash
        if (StaticVar.isOpenFlash == 1) {
            lockFlashlight.setVisibility(ImageView.GONE);
        }

    }

    /**
     * Plays tutor_scale once on the settings button; it needs the view from onCreateView to exist.
     */
    public void startAnimButtonSettings() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_scale);
        buttonSettings.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unlock flags can change while another screen is in front, so the locks and music icon
        // are refreshed on every resume.
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).
                    unregisterReceiver(mActionReceiver);
        }
    }

    @SuppressWarnings("all")
    @Override
    public void onClick(View v) {
        // A detached fragment has no activity, so clicks are ignored; the Random is used only by
        // the letter button.
        ButtonsControl callbackButtons = (ButtonsControl) getActivity();
        Random random = new Random();

        if (callbackButtons == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.buttonInfo:
                Sound.getInstance().PlayClick();
                StaticVar.mTutorialMode = TutorialFragment.TutorialMode.GAME_TUTORIAL;
                callbackButtons.onTutorialFragment(ButtonsControl.TypeButtons.START);
                break;
            case R.id.buttonLetter:
                // countADS is incremented by the letter, on/off and flashlight buttons, but not by
                // music, vibration, info, settings or hide.
                MainActivity.countADS++;
                if (textLetter.getVisibility() == TextView.VISIBLE) {
                    Sound.getInstance().PlayClick();
                    // Hiding the badge uses up the letter; later clicks show the letter_no_have
                    // toast until the badge is shown again.
                    textLetter.setVisibility(TextView.GONE);

                    // nextInt(21) yields 0 to 20, so string resources letter0 through letter20
                    // must exist; a roll of 7 looks up "letter7".
                    int rand = random.nextInt(21);
                    String resGetLetter = "letter" + rand;
                    String letter = getString(getResources().getIdentifier(resGetLetter, "string", getActivity().getPackageName()));
                    callbackButtons.onInfoFragment(letter);
                } else {
                    Toast.makeText(getContext(), getText(R.string.letter_no_have), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.buttonOnOff:
                MainActivity.countADS++;
                Sound.getInstance().PlayClick();
                // The callback runs before isOn is flipped below, so the activity still sees the
                // old value while it handles OFF_SERVICE or ON_SERVICE.
                if (StaticVar.isOn) {
                    buttonOnOff.setImageResource(resBtnOff);
                    callbackButtons.onGameFragment(ButtonsControl.TypeButtons.OFF_SERVICE);
                } else {
                    buttonOnOff.setImageResource(resBtnOn);
                    callbackButtons.onGameFragment(ButtonsControl.TypeButtons.ON_SERVICE);
                }
                StaticVar.isOn = !StaticVar.isOn;
                // Saved under "isOn", the same flag onCreateView reads to restore the button and
                // service.
                StaticVar.getInstance().mPreferences.edit().putBoolean("isOn", StaticVar.isOn).apply();

                break;
            case R.id.buttonMusic:
                // A locked feature opens the ad dialog, and currentReward records which feature
                // the reward unlocks.
                if (StaticVar.isOpenMusic != 1) {
                    Sound.getInstance().PlayClick();
                    StaticVar.currentReward = MainActivity.TypeReward.OPEN_MUSIC;
                    callbackButtons.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                } else {
                    callbackButtons.onGameFragment(ButtonsControl.TypeButtons.MUSIC);
                }
                break;

            case R.id.buttonFlashlight:
                MainActivity.countADS++;
                Sound.getInstance().PlayClick();
                if (StaticVar.isOpenFlash != 1) {
                    StaticVar.currentReward = MainActivity.TypeReward.OPEN_FLASH;
                    callbackButtons.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                } else {

                    // The flash needs the CAMERA permission. Without it the activity handles
                    // FLASHLIGHT and the method returns early, so neither the flag nor the image
                    // changes.
                    int selfPermission = ContextCompat.checkSelfPermission(getActivity()
                            .getApplicationContext(), Manifest.permission.CAMERA);
                    //if not have permission, open dialog
                    if (selfPermission != PackageManager.PERMISSION_GRANTED) {
                        callbackButtons.onGameFragment(ButtonsControl.TypeButtons.FLASHLIGHT);
                        return;
                    }

                    if (StaticVar.isFlashlightOn) {
                        buttonFlashlight.setImageResource(resCheckOff);
                    } else {
                        buttonFlashlight.setImageResource(resCheckOn);
                    }
                    StaticVar.isFlashlightOn = !StaticVar.isFlashlightOn;
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isFlashlightOn", StaticVar.isFlashlightOn).apply();
                    // Sent after the new flag is saved, so the service sees the updated value when
                    // handling ACTION_UPDATE.
                    callbackButtons.onGameFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE,
                            MyService.ACTION_UPDATE);
                }
                break;
            case R.id.buttonVibro:
                Sound.getInstance().PlayClick();
                if (StaticVar.isOpenVibro != 1) {
                    StaticVar.currentReward = MainActivity.TypeReward.OPEN_VIBRO;
                    callbackButtons.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                } else {

                    // Unlike the flashlight, vibration needs no permission check before toggling.
                    if (StaticVar.isVibrationOn) {
                        buttonVibro.setImageResource(resCheckOff);
                    } else {
                        buttonVibro.setImageResource(resCheckOn);
                    }
                    StaticVar.isVibrationOn = !StaticVar.isVibrationOn;
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isVibrationOn", StaticVar.isVibrationOn).apply();
                    callbackButtons.onGameFragment(ButtonsControl.TypeButtons.UPDATE_SERVICE,
                            MyService.ACTION_UPDATE);
                }
                break;


            case R.id.buttonSettings:
                callbackButtons.onGameFragment(ButtonsControl.TypeButtons.SETTINGS);
                break;
            case R.id.buttonHideApp:
                callbackButtons.onGameFragment(ButtonsControl.TypeButtons.HIDE_APP);
                break;
        }
    }

    /**
     * Forces the flashlight on and saves it; unlike the toggle it sends no UPDATE_SERVICE request.
     */
    public void onFlash() {
        buttonFlashlight.setImageResource(resCheckOn);
        StaticVar.isFlashlightOn = true;
        StaticVar.getInstance().mPreferences.edit()
                .putBoolean("isFlashlightOn", StaticVar.isFlashlightOn).apply();
    }

    /**
     * Draws attention to the flashlight button with accent_scale; used for the "flash" argument.
     */
    public void accentFlash() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.accent_scale);
        buttonFlashlight.startAnimation(animation);
    }

    /**
     * Same accent for the vibration button, used for the "vibro" argument.
     */
    public void accentVibro() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.accent_scale);
        buttonVibro.startAnimation(animation);
    }


}
