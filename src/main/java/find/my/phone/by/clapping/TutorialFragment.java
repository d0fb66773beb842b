/*
 * Shows a frameless full-screen dialog that walks the user through one of six tutorials. The
 * tutorial is chosen by the shared StaticVar.mTutorialMode. onCreateView inflates that mode's
 * layout, and setUI collects its step panels into parts and sets max_step; onResume then shows the
 * current step. A tap on the background or Next moves forward, Prev moves back and Skip dismisses.
 * Every move first hides the old step, stopping its animations and collapsing its panel, then
 * shows the new one. For the game and music modes, endTutorial records completion in shared
 * preferences, called from the last game step and from onDismiss.
 */
package find.my.phone.by.clapping;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The fragment is its own click listener, so one onClick routes all four navigation views by their
 * view id.
 */
public class TutorialFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Decides which layout, step count, panels and animations the dialog uses. The value is read
     * from StaticVar.mTutorialMode, not from fragment arguments, so the caller must set it before
     * the dialog is created.
     */
    enum TutorialMode {
        GAME_TUTORIAL,
        MUSIC_TUTORIAL,
        SETTINGS_TUTORIAL,
        GALLERY_TUTORIAL,
        RECORD_TUTORIAL,
        CLAP_TUTORIAL
    }

    /**
     * Number of steps for the current mode and the length of parts, set in setUI: 4 for the game,
     * 2 for music and 1 for every other mode.
     */
    private int max_step;
    /**
     * One-based index of the step on screen, so parts[step - 1] is its panel. It stays between 1
     * and max_step because onClickPrev and onClickNext only change it inside that range.
     */
    private int step = 1;

    /**
     * Step panels indexed from 0, looked up by setUI from ids such as part0 to part3 in the
     * inflated layout.
     */
    private ConstraintLayout[] parts;

    private View mRootView;
    /**
     * Progress label rewritten on every showGameStep call as step/max_step.
     */
    private TextView textViewPage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless style using the theme that matches the current skin, picked from
        // StaticVar.resTheme by StaticVar.currentSkin.
        setStyle(STYLE_NO_FRAME, StaticVar.resTheme[StaticVar.currentSkin]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each enum constant has its own case here, so mRootView is always set before setUI
        // searches it.
        switch (StaticVar.mTutorialMode) {
            case GAME_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_game, container, false);
                break;
            case MUSIC_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_music, container, false);
                break;
            case SETTINGS_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_settings, container, false);
                break;
            case GALLERY_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_gallery, container, false);
                break;

            case RECORD_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_record, container, false);
                break;

            case CLAP_TUTORIAL:
                mRootView = inflater.inflate(R.layout.fragment_tutorial_clap, container, false);
                break;
        }

        Window window = getDialog().getWindow();
        if (window != null) {
            // Both bar colours come from the theme's colorStatusBar attribute. Their setters exist
            // only from Lollipop on, hence the version check; older devices keep the default bar
            // colours.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.colorStatusBar})));
                window.setStatusBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.colorStatusBar})));
            }
            // The fade style animates the dialog window when it opens and when it closes.
            window.setWindowAnimations(R.style.dialog_animation_fade);
        }

        // Must run after inflation because it searches mRootView. The first step is not shown
        // here; onResume shows it.
        setUI();

        return mRootView;
    }

    /**
     * Sets this fragment as the click listener of the root and the three text buttons, then sizes
     * parts for the mode and fills it with that layout's panels. The same id names are reused
     * across the six layouts, so one id can mean a different panel in each mode.
     */
    private void setUI() {
        ConstraintLayout layout = mRootView.findViewById(R.id.tutor_root);

        TextView skip_button = mRootView.findViewById(R.id.textViewSkip);
        TextView prev_button = mRootView.findViewById(R.id.textViewPrev);
        TextView next_button = mRootView.findViewById(R.id.textViewNext);

        // A tap anywhere on the root counts as Next, so the user can step through without aiming
        // for the button.
        layout.setOnClickListener(this);
        prev_button.setOnClickListener(this);
        next_button.setOnClickListener(this);
        skip_button.setOnClickListener(this);

        textViewPage = mRootView.findViewById(R.id.textViewPage);

        switch (StaticVar.mTutorialMode) {
            case GAME_TUTORIAL:
                max_step = 4;
                parts = new ConstraintLayout[max_step];

                parts[0] = mRootView.findViewById(R.id.part0);
                parts[1] = mRootView.findViewById(R.id.part1);
                parts[2] = mRootView.findViewById(R.id.part2);
                parts[3] = mRootView.findViewById(R.id.part3);
                break;
            case MUSIC_TUTORIAL:
                max_step = 2;
                parts = new ConstraintLayout[max_step];

                parts[0] = mRootView.findViewById(R.id.part0);
                parts[1] = mRootView.findViewById(R.id.part1);
                break;
            case SETTINGS_TUTORIAL:
                max_step = 1;
                parts = new ConstraintLayout[max_step];

                parts[0] = mRootView.findViewById(R.id.part0);
                break;
            case GALLERY_TUTORIAL:
                max_step = 1;
                parts = new ConstraintLayout[max_step];

                parts[0] = mRootView.findViewById(R.id.part0);
                break;
            case RECORD_TUTORIAL:
                max_step = 1;
                parts = new ConstraintLayout[max_step];

                // The record mode's only step is the panel with id part1, not part0; showGameStep
                // and hideGameStep use matching image ids such as melody1 and finger1_0.
                parts[0] = mRootView.findViewById(R.id.part1);
                break;
            case CLAP_TUTORIAL:
                max_step = 1;
                parts = new ConstraintLayout[max_step];

                // The clap mode's only step is the panel with id part3, whose images carry the
                // same ids as game step 4.
                parts[0] = mRootView.findViewById(R.id.part3);
                break;
        }
    }

    /**
     * Goes back one step. On step 1 it does nothing, so Prev never dismisses the dialog.
     */
    private void onClickPrev() {
        if (step > 1) {
            hideGameStep();
            step--;
            showGameStep();
        }
    }

    /**
     * Goes forward one step, or dismisses the dialog on the last step, which then runs onDismiss
     * and endTutorial. Example: in game mode at 2/4 it hides step 2 and shows step 3; at 4/4 it
     * dismisses.
     */
    private void onClickNext() {
        if (step < max_step) {
            // Hiding has to come before the increment, because hideGameStep uses the current step
            // to find the panel and the images to stop.
            hideGameStep();
            step++;
            showGameStep();
        } else {
            dismiss();
        }
    }

    /**
     * Updates the page counter, makes parts[step - 1] visible and starts the animations loaded for
     * that step's images. Views are looked up again on each call rather than kept in fields, so
     * these names only have to exist in the current mode's layout.
     */
    private void showGameStep() {
        // Locale.ENGLISH keeps the digits ASCII whatever the device language, giving for example
        // "3/4".
        textViewPage.setText(String.format(Locale.ENGLISH, "%d/%d", step, max_step));
        switch (StaticVar.mTutorialMode) {
            case GAME_TUTORIAL:
                switch (step) {
                    case 1:
                        parts[0].setVisibility(View.VISIBLE);

                        ImageView melody0 = mRootView.findViewById(R.id.melody0);
                        ImageView vibro_left0 = mRootView.findViewById(R.id.vibro_left0);
                        ImageView vibro_right0 = mRootView.findViewById(R.id.vibro_right0);

                        Animation tutor_part0_melody = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);
                        Animation tutor_part0_vibro_left = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_left);
                        Animation tutor_part0_vibro_right = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_right);

                        melody0.startAnimation(tutor_part0_melody);
                        vibro_left0.startAnimation(tutor_part0_vibro_left);
                        vibro_right0.startAnimation(tutor_part0_vibro_right);
                        break;
                    case 2:
                        parts[1].setVisibility(View.VISIBLE);

                        ImageView melody1_left = mRootView.findViewById(R.id.melody1_left);
                        ImageView melody1_right = mRootView.findViewById(R.id.melody1_right);

                        // A single Animation object is started on both melody images, so the two
                        // share one timeline.
                        Animation tutor_part0_melody2 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                        melody1_left.startAnimation(tutor_part0_melody2);
                        melody1_right.startAnimation(tutor_part0_melody2);

                        ImageView finger1 = mRootView.findViewById(R.id.finger1);
                        Animation tutor_finger_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                        finger1.startAnimation(tutor_finger_1);

                        break;
                    case 3:
                        parts[2].setVisibility(View.VISIBLE);

                        ImageView finger2 = mRootView.findViewById(R.id.finger2);
                        Animation tutor_finger_2 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_2);
                        finger2.startAnimation(tutor_finger_2);
                        break;
                    case 4:
                        parts[3].setVisibility(View.VISIBLE);

                        ImageView melody3 = mRootView.findViewById(R.id.melody3);
                        ImageView vibro_left3 = mRootView.findViewById(R.id.vibro_left3);
                        ImageView vibro_right3 = mRootView.findViewById(R.id.vibro_right3);

                        Animation melody3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);
                        Animation vibro_left3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_left);
                        Animation vibro_right3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_right);

                        melody3.startAnimation(melody3_anim);
                        vibro_left3.startAnimation(vibro_left3_anim);
                        vibro_right3.startAnimation(vibro_right3_anim);


                        // Showing the last game step already counts as finishing it, so completion
                        // is stored as soon as step 4 appears, before the user closes the dialog.
                        endTutorial();
                        break;
                }
                break;
            case MUSIC_TUTORIAL:
                switch (step) {
                    case 1:
                        parts[0].setVisibility(View.VISIBLE);

                        ImageView melody0 = mRootView.findViewById(R.id.melody0);

                        Animation tutor_part0_melody0 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                        melody0.startAnimation(tutor_part0_melody0);

                        ImageView finger0 = mRootView.findViewById(R.id.finger0);
                        Animation tutor_finger_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                        finger0.startAnimation(tutor_finger_1);
                        break;
                    case 2:
                        parts[1].setVisibility(View.VISIBLE);

                        ImageView melody1 = mRootView.findViewById(R.id.melody1);

                        Animation tutor_part0_melody1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                        melody1.startAnimation(tutor_part0_melody1);

                        ImageView finger1_0 = mRootView.findViewById(R.id.finger1_0);
                        Animation tutor_finger_1_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                        finger1_0.startAnimation(tutor_finger_1_1);

                        ImageView finger1_1 = mRootView.findViewById(R.id.finger1_1);
                        Animation tutor_finger_2 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_2);
                        finger1_1.startAnimation(tutor_finger_2);
                        break;
                }
                break;
            case SETTINGS_TUTORIAL:
                // Single-step modes only check step == 1; no other value can occur because
                // max_step is 1.
                if (this.step == 1) {
                    parts[0].setVisibility(View.VISIBLE);

                    ImageView melody0 = mRootView.findViewById(R.id.melody0);

                    Animation tutor_part0_melody0 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                    melody0.startAnimation(tutor_part0_melody0);

                    ImageView finger0 = mRootView.findViewById(R.id.finger0);
                    Animation tutor_finger_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                    finger0.startAnimation(tutor_finger_1);

                    ImageView finger1 = mRootView.findViewById(R.id.finger1);
                    Animation tutor_finger_8 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_8);
                    finger1.startAnimation(tutor_finger_8);
                }
                break;
            case GALLERY_TUTORIAL:
                if (this.step == 1) {
                    parts[0].setVisibility(View.VISIBLE);

                    ImageView melody0 = mRootView.findViewById(R.id.melody0);

                    Animation tutor_part0_melody0 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                    melody0.startAnimation(tutor_part0_melody0);

                    ImageView finger0 = mRootView.findViewById(R.id.finger0);
                    Animation tutor_finger_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                    finger0.startAnimation(tutor_finger_1);
                }
                break;

            case RECORD_TUTORIAL:
                // Uses the same image ids as music step 2, inside the panel looked up as part1.
                if (this.step == 1) {
                    parts[0].setVisibility(View.VISIBLE);

                    ImageView melody1 = mRootView.findViewById(R.id.melody1);

                    Animation tutor_part0_melody1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);

                    melody1.startAnimation(tutor_part0_melody1);

                    ImageView finger1_0 = mRootView.findViewById(R.id.finger1_0);
                    Animation tutor_finger_1_1 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_1);
                    finger1_0.startAnimation(tutor_finger_1_1);

                    ImageView finger1_1 = mRootView.findViewById(R.id.finger1_1);
                    Animation tutor_finger_2 = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_finger_2);
                    finger1_1.startAnimation(tutor_finger_2);
                }
                break;

            case CLAP_TUTORIAL:
                if (this.step == 1) {
                    // Same melody and vibration images and animations as game step 4.
                    parts[0].setVisibility(View.VISIBLE);

                    ImageView melody3 = mRootView.findViewById(R.id.melody3);
                    ImageView vibro_left3 = mRootView.findViewById(R.id.vibro_left3);
                    ImageView vibro_right3 = mRootView.findViewById(R.id.vibro_right3);

                    Animation melody3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_melody);
                    Animation vibro_left3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_left);
                    Animation vibro_right3_anim = AnimationUtils.loadAnimation(getContext(), R.anim.tutor_part0_vibro_right);

                    melody3.startAnimation(melody3_anim);
                    vibro_left3.startAnimation(vibro_left3_anim);
                    vibro_right3.startAnimation(vibro_right3_anim);
                }
                break;
        }
    }

    /**
     * Undoes showGameStep for the step on screen. It clears each animation that was started and
     * sets the panel to GONE so it no longer takes layout space. Callers must call it while step
     * still names the outgoing step.
     */
    private void hideGameStep() {
        switch (StaticVar.mTutorialMode) {
            case GAME_TUTORIAL:
                // The images cleared in each case are the ones showGameStep animated for that
                // step. An animation left running here would keep going on a hidden view.
                switch (step) {
                    case 1:
                        ImageView melody0 = mRootView.findViewById(R.id.melody0);
                        ImageView vibro_left0 = mRootView.findViewById(R.id.vibro_left0);
                        ImageView vibro_right0 = mRootView.findViewById(R.id.vibro_right0);

                        melody0.clearAnimation();
                        vibro_left0.clearAnimation();
                        vibro_right0.clearAnimation();

                        parts[0].setVisibility(View.GONE);
                        break;
                    case 2:
                        ImageView melody1_right = mRootView.findViewById(R.id.melody1_right);
                        ImageView melody1_left = mRootView.findViewById(R.id.melody1_left);

                        melody1_right.clearAnimation();
                        melody1_left.clearAnimation();

                        ImageView finger1 = mRootView.findViewById(R.id.finger1);
                        finger1.clearAnimation();

                        parts[1].setVisibility(View.GONE);
                        break;
                    case 3:
                        ImageView finger2 = mRootView.findViewById(R.id.finger2);
                        finger2.clearAnimation();

                        parts[2].setVisibility(View.GONE);
                        break;
                    case 4:
                        ImageView melody3 = mRootView.findViewById(R.id.melody3);
                        ImageView vibro_left3 = mRootView.findViewById(R.id.vibro_left3);
                        ImageView vibro_right3 = mRootView.findViewById(R.id.vibro_right3);

                        melody3.clearAnimation();
                        vibro_left3.clearAnimation();
                        vibro_right3.clearAnimation();

                        parts[3].setVisibility(View.GONE);
                        break;
                }
                break;
            case MUSIC_TUTORIAL:
                switch (step) {
                    case 1:
                        ImageView melody0 = mRootView.findViewById(R.id.melody0);
                        melody0.clearAnimation();

                        ImageView finger0 = mRootView.findViewById(R.id.finger0);
                        finger0.clearAnimation();

                        parts[0].setVisibility(View.GONE);
                        break;
                    case 2:
                        ImageView melody1 = mRootView.findViewById(R.id.melody1);
                        melody1.clearAnimation();

                        ImageView finger1_0 = mRootView.findViewById(R.id.finger1_0);
                        finger1_0.clearAnimation();

                        ImageView finger1_1 = mRootView.findViewById(R.id.finger1_1);
                        finger1_1.clearAnimation();

                        parts[1].setVisibility(View.GONE);
                        break;
                }
                break;
            case SETTINGS_TUTORIAL:
                if (this.step == 1) {
                    ImageView finger0 = mRootView.findViewById(R.id.finger0);
                    finger0.clearAnimation();

                    ImageView finger1 = mRootView.findViewById(R.id.finger1);
                    finger1.clearAnimation();

                    ImageView melody0 = mRootView.findViewById(R.id.melody0);
                    melody0.clearAnimation();

                    parts[0].setVisibility(View.GONE);
                }
                break;
            case GALLERY_TUTORIAL:
                if (this.step == 1) {
                    ImageView melody0 = mRootView.findViewById(R.id.melody0);
                    melody0.clearAnimation();

                    ImageView finger0 = mRootView.findViewById(R.id.finger0);
                    finger0.clearAnimation();

                    parts[0].setVisibility(View.GONE);
                }
                break;

            case RECORD_TUTORIAL:
                if (this.step == 1) {
                    ImageView finger1_0 = mRootView.findViewById(R.id.finger1_0);
                    finger1_0.clearAnimation();

                    ImageView finger1_1 = mRootView.findViewById(R.id.finger1_1);
                    finger1_1.clearAnimation();

                    ImageView melody1 = mRootView.findViewById(R.id.melody1);
                    melody1.clearAnimation();

                    parts[0].setVisibility(View.GONE);
                }
                break;

            case CLAP_TUTORIAL:
                if (this.step == 1) {
                    ImageView melody3 = mRootView.findViewById(R.id.melody3);
                    ImageView vibro_left3 = mRootView.findViewById(R.id.vibro_left3);
                    ImageView vibro_right3 = mRootView.findViewById(R.id.vibro_right3);

                    melody3.clearAnimation();
                    vibro_left3.clearAnimation();
                    vibro_right3.clearAnimation();

                    parts[0].setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Root and Next share one branch. Each branch plays the click sound before it acts, and
        // views with any other id are ignored.
        switch (v.getId()) {
            case R.id.textViewNext:
            case R.id.tutor_root:
                Sound.getInstance().PlayClick();
                onClickNext();
                break;
            case R.id.textViewPrev:
                Sound.getInstance().PlayClick();
                onClickPrev();
                break;
            case R.id.textViewSkip:
                Sound.getInstance().PlayClick();
                dismiss();
                break;
        }
    }

    /**
     * Records the game or music tutorial as finished. A value of 0 or more means not yet done, so
     * both the static field and the matching preference key are set to -1. The game branch also
     * notifies the host activity, which must implement ButtonsControl because getActivity() is
     * cast to it. Other modes do nothing here. Game mode reaches this from step 4 and again from
     * onDismiss, and the >= 0 check stops the second call from repeating the work.
     */
    private void endTutorial(){
        switch (StaticVar.mTutorialMode) {
            case GAME_TUTORIAL:
                if (StaticVar.tutorialGame >= 0) {
                    StaticVar.tutorialGame = -1;
                    StaticVar.getInstance().mPreferences.edit().putInt("tutorialGame", -1).apply();
                    ButtonsControl activity = (ButtonsControl)getActivity();
                    // Without an attached activity the notification is skipped, but the flag has
                    // already been saved.
                    if(activity != null) {
                        activity.onTutorialFragment(ButtonsControl.TypeButtons.TUTORIAL_GAME);
                    }
                }
                break;
            case MUSIC_TUTORIAL:
                if (StaticVar.tutorialMusic >= 0) {
                    StaticVar.tutorialMusic = -1;
                    StaticVar.getInstance().mPreferences.edit().putInt("tutorialMusic", -1).apply();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Also runs the first time the dialog is shown, right after onCreateView. step keeps its
        // value across pauses, so the same step is shown again and its animations restart.
        super.onResume();
        showGameStep();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        endTutorial();
    }
}
