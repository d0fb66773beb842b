/*
 * Shows the settings screen and applies the user's choice of vibration mode, flashlight signal
 * mode, skin, power saving and single or double clap. Each choice goes into static fields of
 * StaticVar and is saved at once to its shared preferences. A tap on a locked mode instead stores
 * the wanted mode in StaticVar and asks the host activity, cast to ButtonsControl, to open an ad
 * dialog. onCreateView resolves the themed images and finds the views before marking the current
 * choices, because marking needs both. onResume calls updateUI so that modes unlocked while the
 * screen was away lose their locks.
 */
package find.my.phone.by.clapping;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import find.my.phone.by.clapping.service.MyService;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Drawable ids for the on/off toggle and the checked/unchecked mode images, read from theme
     * attributes by getResId; they stay 0 until it runs.
     */
    private int resBtnOn;
    private int resBtnOff;
    private int resCheckOn;
    private int resCheckOff;

    // кнопки включения/выключения экономии энергии
    ImageView buttonSaveEnergy;
    // кнопки режиме приема хлопка
    ImageView buttonModeClap;
    // кнопки заблокированной вибрации
    ImageView[] lockVibro = new ImageView[2];
    // кнопки заблокированной сигнала фонарика
    ImageView[] lockFlash = new ImageView[2];
    // кнопки заблокированной скина
    ImageView[] lockSkins = new ImageView[5];
    // кнопки режимов вибрации
    ImageView[] buttonVibro = new ImageView[3];
    // кнопки режимов сигнала фонарика
    ImageView[] buttonFlash = new ImageView[3];
    // кнопки активности скина
    ImageView[] buttonSkin = new ImageView[6];
    //список скинов
    HorizontalScrollView scrollViewListSkins;
    /**
     * Static, so the horizontal offset of the skin list outlives this instance: it is saved when a
     * skin is picked and restored by the next onCreateView.
     */
    static int scrollPos = 0;

    // обучение
    ConstraintLayout tutorial;

    // клик по кнопкам режима вибрации
    View.OnClickListener onClickVibro = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Finds which of the three buttons was tapped by comparing view ids. The loop index is
            // also the mode number kept in StaticVar.currentVibration, and isOpenVibration[index]
            // equal to 1 marks that mode as unlocked.
            for (int i = 0; i < buttonVibro.length; i++) {
                if (buttonVibro[i].getId() == v.getId()) {

                    if (StaticVar.isOpenVibration[i] == 1) {

                        Sound.getInstance().PlayClick();
                        // Unchecks the old mode before the index changes; swapping these steps
                        // would uncheck the newly chosen button and leave the old one checked.
                        buttonVibro[StaticVar.currentVibration].setImageResource(resCheckOff);
                        StaticVar.currentVibration = i;
                        buttonVibro[StaticVar.currentVibration].setImageResource(resCheckOn);
                        StaticVar.getInstance().mPreferences.edit().putInt("currentVibration", StaticVar.currentVibration).apply();
                        MainActivity.mFirebaseAnalytics.logEvent("CONTENT_РежимВибро" + i, null);

                    } else {

                        // A locked mode is not selected here; the reward type and the wanted index
                        // are left in StaticVar before the host activity is asked for the ad
                        // dialog.
                        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_VIBRO;
                        StaticVar.indexForAdv = i;

                        // getActivity() returns null once the fragment is detached, so the dialog
                        // is requested only while attached; the cast expects the host to implement
                        // ButtonsControl.
                        ButtonsControl parent = (ButtonsControl) getActivity();
                        if (parent != null) {
                            parent.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                        }
                    }
                }
            }
        }
    };

    // клик по кнопкам режима сигнала фонарика
    View.OnClickListener onClickFlash = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Same flow as the vibration buttons, using isOpenFlashlight, currentFlashlight and
            // the CHANGE_FLASH reward.
            for (int i = 0; i < buttonFlash.length; i++) {
                if (buttonFlash[i].getId() == v.getId()) {

                    if (StaticVar.isOpenFlashlight[i] == 1) {

                        Sound.getInstance().PlayClick();
                        buttonFlash[StaticVar.currentFlashlight].setImageResource(resCheckOff);
                        StaticVar.currentFlashlight = i;
                        buttonFlash[StaticVar.currentFlashlight].setImageResource(resCheckOn);
                        StaticVar.getInstance().mPreferences.edit().putInt("currentFlashlight", StaticVar.currentFlashlight).apply();
                        MainActivity.mFirebaseAnalytics.logEvent("CONTENT_РежимВспышки" + i, null);

                    } else {

                        StaticVar.currentReward = MainActivity.TypeReward.CHANGE_FLASH;
                        StaticVar.indexForAdv = i;

                        ButtonsControl parent = (ButtonsControl) getActivity();
                        if (parent != null) {
                            parent.onDialogAdvFragment(ButtonsControl.TypeButtons.SIMPLE_ADV);
                        }
                    }
                }
            }
        }
    };

    // клик по кнопкам скина
    View.OnClickListener onClickSkin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Unlike the modes, skins have no per-item unlock check: only premium or VIP users can
            // pick any skin, index 0 included, and everyone else is sent to the store.
            for (int i = 0; i < buttonSkin.length; i++) {
                if (buttonSkin[i].getId() == v.getId()) {

                    if (StaticVar.isPremiumSubscription() || StaticVar.isVip()) {

                        StaticVar.currentSkin = i;
                        StaticVar.getInstance().mPreferences.edit().putInt("currentSkin", StaticVar.currentSkin).apply();

                        // Stores the list's scroll offset in the static field before the host is
                        // asked to apply the skin, so the next onCreateView can scroll back to it.
                        scrollPos = scrollViewListSkins.getScrollX();

                        ButtonsControl parent = (ButtonsControl) getActivity();
                        if (parent != null) {
                            parent.onSettingsFragment(ButtonsControl.TypeButtons.SKINS);
                        }

                    } else {

                        ButtonsControl parent = (ButtonsControl) getActivity();
                        if (parent != null) {
                            parent.onSettingsFragment(ButtonsControl.TypeButtons.STORE);
                        }

                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        getResId();
        setUI(rootView);

        // currentVibration and currentFlashlight index the three-element button arrays directly,
        // so each must be 0 to 2 here.
        buttonVibro[StaticVar.currentVibration].setImageResource(resCheckOn);
        buttonFlash[StaticVar.currentFlashlight].setImageResource(resCheckOn);
        // Posted, because before layout the list has no width and scrollTo would clamp to 0.
        scrollViewListSkins.post(new Runnable() {
            @Override
            public void run() {
                scrollViewListSkins.scrollTo(scrollPos,0);
            }
        });

        // Only the on image is set; when a flag is false, the toggle keeps the image it was
        // inflated with.
        if (StaticVar.isPowerSafeMode)
            buttonSaveEnergy.setImageResource(resBtnOn);

        if (StaticVar.isDoubleClap) {
            buttonModeClap.setImageResource(resBtnOn);
        }

        return rootView;
    }

    // найти элементы на экране
    private void setUI(View rootView){

        //режим экономии энергии
        buttonSaveEnergy = (ImageView) rootView.findViewById(R.id.buttonSaveEnergy);
        buttonSaveEnergy.setOnClickListener(this);

        ImageView buttonInfoPowerSafe = (ImageView) rootView.findViewById(R.id.buttonInfoSaveEnergy);
        buttonInfoPowerSafe.setOnClickListener(this);

        //скины
        scrollViewListSkins = (HorizontalScrollView) rootView.findViewById(R.id.scrollListSkin);

        buttonSkin[0] = (ImageView) rootView.findViewById(R.id.imageItem0);
        buttonSkin[1] = (ImageView) rootView.findViewById(R.id.imageItem1);
        buttonSkin[2] = (ImageView) rootView.findViewById(R.id.imageItem2);
        buttonSkin[3] = (ImageView) rootView.findViewById(R.id.imageItem3);
        buttonSkin[4] = (ImageView) rootView.findViewById(R.id.imageItem4);
        buttonSkin[5] = (ImageView) rootView.findViewById(R.id.imageItem5);

        // All six skin buttons share onClickSkin, which recovers the index from the tapped view's
        // id.
        for (ImageView button: buttonSkin)
            button.setOnClickListener(onClickSkin);

        lockSkins[0] = (ImageView) rootView.findViewById(R.id.lockSkin1);
        lockSkins[1] = (ImageView) rootView.findViewById(R.id.lockSkin2);
        lockSkins[2] = (ImageView) rootView.findViewById(R.id.lockSkin3);
        lockSkins[3] = (ImageView) rootView.findViewById(R.id.lockSkin4);
        lockSkins[4] = (ImageView) rootView.findViewById(R.id.lockSkin5);


        //режим вибрации (у режима 0 нет замка)

        lockVibro[0] = (ImageView) rootView.findViewById(R.id.lockVibro1);
        lockVibro[1] = (ImageView) rootView.findViewById(R.id.lockVibro2);

        lockFlash[0] = (ImageView) rootView.findViewById(R.id.lockFlash1);
        lockFlash[1] = (ImageView) rootView.findViewById(R.id.lockFlash2);

        // Button index equals mode number, and the lock for mode n sits at lockVibro[n - 1].
        buttonVibro[0] = (ImageView) rootView.findViewById(R.id.buttonVibro0);
        buttonVibro[1] = (ImageView) rootView.findViewById(R.id.buttonVibro1);
        buttonVibro[2] = (ImageView) rootView.findViewById(R.id.buttonVibro2);
        for (ImageView button: buttonVibro)
            button.setOnClickListener(onClickVibro);

        //режим сигнала фонарика

        buttonFlash[0] = (ImageView) rootView.findViewById(R.id.buttonFlash0);
        buttonFlash[1] = (ImageView) rootView.findViewById(R.id.buttonFlash1);
        buttonFlash[2] = (ImageView) rootView.findViewById(R.id.buttonFlash2);
        for (ImageView button: buttonFlash)
            button.setOnClickListener(onClickFlash);

        buttonModeClap = (ImageView) rootView.findViewById(R.id.buttonModeClap);
        buttonModeClap.setOnClickListener(this);

        ImageView buttonInfoMode = (ImageView) rootView.findViewById(R.id.buttonInfoModeClap);
        buttonInfoMode.setOnClickListener(this);

        tutorial = (ConstraintLayout) rootView.findViewById(R.id.tutorial);

        // The tutorial overlay appears only to users without premium or VIP while tutorialSettings
        // is still 0. Its tap handler sets the value to -1 in memory and in preferences, so the
        // overlay is shown once, then opens the premium sale screen.
        if (!StaticVar.isPremiumSubscription() && !StaticVar.isVip() && StaticVar.tutorialSettings == 0) {
            tutorial.setVisibility(View.VISIBLE);

            final TextView textStep = (TextView) rootView.findViewById(R.id.textStep);
            textStep.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.tutor_scale));

            tutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    StaticVar.tutorialSettings = -1;
                    StaticVar.getInstance().mPreferences.edit().putInt("tutorialSettings", -1).apply();

                    textStep.clearAnimation();
                    tutorial.setVisibility(View.GONE);

                    ButtonsControl parent = (ButtonsControl) getActivity();
                    if (parent != null) {
                        parent.onSalePremiumFragment(ButtonsControl.TypeButtons.YES);
                    }

                }
            });
        }
    }

    // найти id элементов для смены скина
    private void getResId(){

        // Each call looks up one attribute in the current theme, so the toggle and check images
        // match the active skin.
        resBtnOn = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.btnOn});
        resBtnOff = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.btnOff});
        resCheckOn = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkTrue});
        resCheckOff = MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.checkFalse});
    }

    // обновить состояние замков
    public void updateUI(){

        // Starts at 1 because mode 0 has no lock, and mode i maps to lockVibro[i - 1]. For
        // isOpenVibration {1, 0, 1}, only lockVibro[1] is hidden. Locks are only ever hidden here,
        // and the array must hold at most three entries.
        for (int i = 1; i < StaticVar.isOpenVibration.length; i++)
            if (StaticVar.isOpenVibration[i] == 1 && lockVibro[i - 1].getVisibility() == View.VISIBLE)
                lockVibro[i - 1].setVisibility(View.GONE);

        // Same mapping for flashlight modes and lockFlash.
        for (int i = 1; i < StaticVar.isOpenFlashlight.length; i++)
            if (StaticVar.isOpenFlashlight[i] == 1 && lockFlash[i - 1].getVisibility() == View.VISIBLE)
                lockFlash[i - 1].setVisibility(View.GONE);

        // Skin locks open all together, and only for premium or VIP users.
        if (StaticVar.isPremiumSubscription() || StaticVar.isVip()) {
            for (ImageView lock : lockSkins) {
                lock.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    @Override
    public void onClick(View thisView) {

        // With no host activity the whole switch is skipped, so the toggles neither change nor
        // save.
        ButtonsControl parent = (ButtonsControl) getActivity();

        if (parent != null) {

            switch (thisView.getId()){

                case R.id.buttonInfoModeClap:
                    Sound.getInstance().PlayClick();
                    // The tutorial fragment learns which tutorial to show from
                    // StaticVar.mTutorialMode, so it must be set before the fragment is opened.
                    StaticVar.mTutorialMode = TutorialFragment.TutorialMode.CLAP_TUTORIAL;
                    parent.onTutorialFragment(ButtonsControl.TypeButtons.START);
                    break;

                case R.id.buttonInfoSaveEnergy:
                    Sound.getInstance().PlayClick();
                    StaticVar.mTutorialMode = TutorialFragment.TutorialMode.SETTINGS_TUTORIAL;
                    parent.onTutorialFragment(ButtonsControl.TypeButtons.START);
                    break;

                case R.id.buttonModeClap:
                    Sound.getInstance().PlayClick();

                    // The image and MyService.DETECTOR_DELAY are set for the new state before the
                    // flag flips: turning double clap on sets 250, and turning it off sets 500.
                    // Only the flag is saved to preferences here, not the delay.
                    if (StaticVar.isDoubleClap) {

                        MainActivity.mFirebaseAnalytics.logEvent("BUTTON_ОдинарныйХлопок", null);
                        buttonModeClap.setImageResource(resBtnOff);
                        MyService.DETECTOR_DELAY = 500;

                    } else {

                        MainActivity.mFirebaseAnalytics.logEvent("BUTTON_ДвойнойХлопок", null);
                        buttonModeClap.setImageResource(resBtnOn);
                        MyService.DETECTOR_DELAY = 250;

                    }

                    StaticVar.isDoubleClap = !StaticVar.isDoubleClap;
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isDoubleClap", StaticVar.isDoubleClap).apply();

                    break;

                case R.id.buttonSaveEnergy:
                    Sound.getInstance().PlayClick();

                    // Same toggle pattern: the image and analytics event describe the new state,
                    // then the flag is inverted and saved.
                    if (StaticVar.isPowerSafeMode) {
                        buttonSaveEnergy.setImageResource(resBtnOff);
                        MainActivity.mFirebaseAnalytics.logEvent("AS_СохранениеЭнергииВЫКЛ", null);
                    } else {
                        buttonSaveEnergy.setImageResource(resBtnOn);
                        MainActivity.mFirebaseAnalytics.logEvent("AS_СохранениеЭнергииВКЛ", null);
                    }

                    StaticVar.isPowerSafeMode = !StaticVar.isPowerSafeMode;
                    StaticVar.getInstance().mPreferences.edit().putBoolean("isPowerSafeMode", StaticVar.isPowerSafeMode).apply();

                    break;

            }
        }
    }

}
