/*
 * Shows a sale button with a scale animation 500 ms after the view is built, and swaps it for a
 * sale dialog when tapped. The delayed show is runnableSale on handlerSale; onStop removes it and
 * onStart posts it again if neither the button nor the dialog is visible. Close swaps the dialog
 * back for the button, and Buy asks the activity for STORE.
 */
package find.my.phone.by.clapping;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

public class SalePremiumFragment extends Fragment implements View.OnClickListener {
    /**
     * The click handlers swap these two, showing one and hiding the other.
     */
    private ConstraintLayout buttonSale, dialogSale;

    private Handler handlerSale;
    private Runnable runnableSale;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sale_premium, container, false);

        setUIbannerSale(view);
        saleInitialize();

        return view;
    }

    private void setUIbannerSale(View view) {
        buttonSale = view.findViewById(R.id.buttonSale);
        buttonSale.setOnClickListener(this);

        dialogSale = view.findViewById(R.id.dialogSale);
        ImageView buttonClose = view.findViewById(R.id.buttonClose);
        Button buttonBuy = view.findViewById(R.id.buttonBuy);

        // The dialog root takes clicks with no case in onClick, so taps on its background are
        // consumed and do not reach views beneath.
        dialogSale.setOnClickListener(this);
        buttonClose.setOnClickListener(this);
        buttonBuy.setOnClickListener(this);
    }

    private void saleInitialize() {

        runnableSale = new Runnable() {
            @Override
            public void run() {

                // getContext is read when the task runs; onStop removes the task, so it does not
                // fire while the fragment is stopped.
                Animation animation = AnimationUtils.loadAnimation(getContext(),R.anim.sale_scale);
                buttonSale.setVisibility(View.VISIBLE);
                buttonSale.startAnimation(animation);

            }
        };

        try {
            handlerSale = new Handler();
            // Same 500 ms delay that onStart uses.
            handlerSale.postDelayed(runnableSale,500);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A show that onStop cancelled is posted again, unless the button or dialog is already up.
        if (handlerSale != null && buttonSale.getVisibility() == View.GONE && dialogSale.getVisibility() == View.GONE) {
            // Removing first leaves a single pending show if onStart runs again without onStop.
            handlerSale.removeCallbacks(runnableSale);
            handlerSale.postDelayed(runnableSale,500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(handlerSale != null)
            handlerSale.removeCallbacks(runnableSale);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSale:
                Sound.getInstance().PlayClick();
                OpenDial();
                break;

            case R.id.buttonClose:
                Sound.getInstance().PlayClick();

                dialogSale.setVisibility(View.GONE);
                buttonSale.setVisibility(View.VISIBLE);

                break;

            case R.id.buttonBuy:
                Sound.getInstance().PlayClick();

                ButtonsControl listener = (ButtonsControl) getActivity();
                if(listener != null)
                    listener.onSalePremiumFragment(ButtonsControl.TypeButtons.STORE);

                break;
        }
    }

    /**
     * Hides the sale button and shows the dialog; onStart then sees the dialog visible and does
     * not post the button again.
     */
    public void OpenDial() {
        buttonSale.clearAnimation();
        buttonSale.setVisibility(View.GONE);

        dialogSale.setVisibility(View.VISIBLE);
    }

}
