/*
 * Shows a three-page privacy settings dialog over the activity and stores the personal-ads choice.
 * onCreateView loads the stored Personal flag into the NonPersonal checkbox and ticks PolicyStatus
 * before initHandlers attaches listeners, so restoring state writes nothing and logs nothing. The
 * Policy button moves from Page0 to Page1, unticking PolicyStatus moves on to Page2, and any close
 * icon removes the fragment. Decline clears the stored acceptance and puts a new
 * PrivacyPoliceFragment in layoutDialog, sending the user back through acceptance.
 */
package find.my.phone.by.clapping.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import find.my.phone.by.clapping.MainActivity;
import find.my.phone.by.clapping.R;
import find.my.phone.by.clapping.StaticVar;

public class PrivacyLookPoliceFragment extends Fragment {

    /**
     * The hosting activity's private preferences, the same store PrivacyPoliceFragment writes
     * PrivacyPoliticsApplied to.
     */
    private SharedPreferences mSettings;

    ConstraintLayout Window;

    TextView policyText;

    CheckBox NonPersonal;
    CheckBox PolicyStatus;
    Button Policy;

    Button Decline;

    ConstraintLayout Page0;
    ConstraintLayout Page1;
    ConstraintLayout Page2;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.policy_layout2, container, false);
        mSettings = getActivity().getPreferences(Context.MODE_PRIVATE);
        initViews(view);
        // A missing key reads as true, so the box starts ticked until the user first changes it.
        if(mSettings.getBoolean("Personal", true))
            NonPersonal.setChecked(true);
        else NonPersonal.setChecked(false);
        PolicyStatus.setChecked(true);
        initHandlers();
        return view;
    }

    ImageView Close0;
    ImageView Close1;
    ImageView Close2;

    private void initViews(View view) {
        Window = view.findViewById(R.id.Window);
        // An empty listener still makes the backdrop clickable, so taps on it are consumed instead
        // of reaching views behind the dialog.
        Window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        policyText = view.findViewById(R.id.PrivacyPolicy);
        NonPersonal = view.findViewById(R.id.nonPersonal);
        PolicyStatus = view.findViewById(R.id.denied);
        Policy = view.findViewById(R.id.Policy);
        Policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Page0.setVisibility(View.GONE);
                Page1.setVisibility(View.VISIBLE);
            }
        });
        Decline = view.findViewById(R.id.Decline);
        Decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the key makes the acceptance flag absent again, as it was before the
                // first acceptance.
                mSettings.edit().remove("PrivacyPoliticsApplied").apply();
                getActivity().getSupportFragmentManager().beginTransaction().remove(GetCurrentFragment()).commit();
                PrivacyPoliceFragment fragment = new PrivacyPoliceFragment();
                // The new acceptance fragment is tagged privacy_fragment, so the fragment manager
                // can find it by that tag.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.layoutDialog, fragment, "privacy_fragment").commit();
            }
        });

        Page0 = view.findViewById(R.id.Page0);
        Page1 = view.findViewById(R.id.Page1);
        Page2 = view.findViewById(R.id.Page2);

        Close0 = view.findViewById(R.id.Close0);
        Close1 = view.findViewById(R.id.Close1);
        Close2 = view.findViewById(R.id.Close2);
    }

    private void initHandlers() {
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(GetCurrentFragment()).commit();
            }
        };

        Close0.setOnClickListener(close);
        Close1.setOnClickListener(close);
        Close2.setOnClickListener(close);

        PolicyStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking is undone at once: setChecked(true) re-enters this listener with
                // isChecked true, so the page switch and the log event run for that nested call
                // and again here.
                PolicyStatus.setChecked(true);
                Page1.setVisibility(View.GONE);
                Page2.setVisibility(View.VISIBLE);
                MainActivity.mFirebaseAnalytics.logEvent("BUTTON_Policy_OffPolicy", null);
            }
        });
        NonPersonal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change, in either direction, is saved at once with apply and logged.
                SharedPreferences.Editor e = mSettings.edit();
                e.putBoolean("Personal", isChecked);
                e.apply();
                StaticVar.getInstance().setOldNoAds();
                MainActivity.mFirebaseAnalytics.logEvent("BUTTON_Policy_OffPersonalAds", null);
            }
        });
    }

    // будет возвращать весь класс данного фрагмента (пиши this, когда ты внутри фрагмента)
    private Fragment GetCurrentFragment(){
        return this;
    }
}
