/*
 * Shows a themed, frameless dialog with a message taken from its arguments, plus yes and no
 * buttons. No just dismisses. Yes hands the choice to the host activity through
 * ButtonsControl.onDialogAdvFragment and does not dismiss the dialog itself. Every dismissal plays
 * a click sound.
 */
package find.my.phone.by.clapping;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogAdvFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Argument key for the message; a missing arguments bundle or key shows empty text.
     */
    public static String KEY_TEXT = "text";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // StaticVar.currentSkin must be a valid index into resTheme.
        setStyle(DialogFragment.STYLE_NO_FRAME, StaticVar.resTheme[StaticVar.currentSkin]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_adv, container,false);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorBackgroundDialog}));
            // Bar colours are set only on API 21 and up, where these Window setters exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorStatusBar})));
                window.setStatusBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorStatusBar})));
            }
        }
        String text = "";
        Bundle args = getArguments();
        if (args != null) {
            text = args.getString(KEY_TEXT, "");
        }
        TextView textInfo = view.findViewById(R.id.textInfo);
        textInfo.setText(text);

        ImageView buttonYes = view.findViewById(R.id.buttonYes);
        ImageView buttonNo = view.findViewById(R.id.buttonNo);
        buttonYes.setOnClickListener(this);
        buttonNo.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.buttonNo:
                dismiss();
                break;

            case R.id.buttonYes: {
                // The host activity must implement ButtonsControl or this cast throws. A detached
                // fragment gets null here and nothing happens.
                ButtonsControl buttonsControl = (ButtonsControl) getActivity();
                if (buttonsControl != null)
                    buttonsControl.onDialogAdvFragment(ButtonsControl.TypeButtons.YES);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs whenever the dialog closes, by No or any other way, so each close plays one click.
        Sound.getInstance().PlayClick();
    }
}
