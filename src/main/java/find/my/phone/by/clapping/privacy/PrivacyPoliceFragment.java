/*
 * Shows the blocking privacy acceptance dialog and records acceptance in the activity's
 * preferences. The Accept button starts dimmed and disabled; the checkbox's touch handling toggles
 * the tick on finger release and enables or dims Accept to match. Accept stores
 * PrivacyPoliticsApplied as true and removes the fragment, and the privacy button swaps the
 * summary for the scrollable full policy.
 */
package find.my.phone.by.clapping.privacy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import find.my.phone.by.clapping.MainActivity;
import find.my.phone.by.clapping.R;

public class PrivacyPoliceFragment extends Fragment {

    ImageView applyButton;

    TextView policyButtonText;
    TextView rules;
    ScrollView privacyPolicyScroll;
    CheckBox box;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.policy_layout, container, false);
        initViews(view);
        // Sets MainActivity.countADS to 2 whenever this view is created.
        MainActivity.countADS = 2;
        return view;
    }

    private void SavePrivacyPoliticsApplied() {
        // Activity-scoped preferences, the same store where PrivacyLookPoliceFragment's Decline
        // removes this key.
        SharedPreferences mySettings = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mySettings.edit();
        e.putBoolean("PrivacyPoliticsApplied", true);
        e.apply();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(final View view) {
        policyButtonText = view.findViewById(R.id.PrivacyButtonText);
        rules = view.findViewById(R.id.Rules);
        privacyPolicyScroll = view.findViewById(R.id.PrivacyView);
        box = view.findViewById(R.id.CheckApplyPolicy);
        // A recreated view starts unticked like Accept, instead of restoring a tick Accept lacks.
        box.setSaveEnabled(false);
        ConstraintLayout Window = view.findViewById(R.id.Window);
        // Consuming every touch keeps taps on the dialog backdrop from reaching views underneath.
        Window.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ImageView privacyButton = view.findViewById(R.id.PrivacyButton);
        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicyScroll.setVisibility(View.VISIBLE);
                policyButtonText.setVisibility(View.GONE);
                // The privacy button hides itself, so the full policy can be opened only once per
                // view.
                v.setVisibility(View.GONE);
                rules.setVisibility(View.GONE);
            }
        });
        applyButton = view.findViewById(R.id.Accept);
        applyButton.setAlpha(0.5f);
        applyButton.setEnabled(false);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept is enabled only while the box is ticked, but the tick is tested again
                // before saving.
                if (box.isChecked()) {
                    SavePrivacyPoliticsApplied();
                    getActivity().getSupportFragmentManager().beginTransaction().remove(GetCurrentFragment()).commit();
                }
            }
        });


        box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer-index bits so multi-touch actions compare equal
                // to the plain constants.
                int event_action = event.getAction() & MotionEvent.ACTION_MASK;
                switch (event_action) {
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // The tick flips here, on release, and Accept's alpha and enabled state
                        // are set alongside it so the two stay in step.
                        if (box.isChecked()) {
                            box.setChecked(false);
                            applyButton.setAlpha(0.5f);
                            applyButton.setEnabled(false);
                        } else {
                            box.setChecked(true);
                            applyButton.setAlpha(1f);
                            applyButton.setEnabled(true);
                        }
                        break;
                }
                // Returning true for every event, DOWN included, keeps the gesture coming to this
                // listener and stops the CheckBox's own click toggle, which would otherwise flip
                // the tick a second time.
                return true;
            }
        });
    }

    // будет возвращать весь класс данного фрагмента (пиши this, когда ты внутри фрагмента)
    private Fragment GetCurrentFragment(){
        return this;
    }
}
