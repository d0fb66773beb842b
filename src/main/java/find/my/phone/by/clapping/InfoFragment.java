/*
 * Shows a frameless dialog with a text taken from its arguments and an OK button. The style comes
 * from the current skin, and the window colors come from theme attributes. A gold flag switches
 * the text to the premium sale background, and every dismissal plays a click.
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
import android.widget.Button;
import android.widget.TextView;

public class InfoFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys: a String for the text and a boolean for the gold style.
     */
    public static String KEY_TEXT = "text";
    public static String KEY_TYPE_GOLD = "gold";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen by indexing resTheme with currentSkin, so currentSkin must be a
        // valid index.
        setStyle(DialogFragment.STYLE_NO_FRAME, StaticVar.resTheme[StaticVar.currentSkin]);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        //set color for navigation bar[21]
        Window window = getDialog().getWindow();
        // The dialog window can be null, in which case all window coloring is skipped.
        if (window != null) {
            window.setBackgroundDrawableResource(MainActivity.getResIdFromAttribute(getContext(),
                    new int[]{R.attr.colorBackgroundDialog}));
            // setNavigationBarColor and setStatusBarColor exist only from API 21, hence the
            // version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.colorStatusBar})));
                window.setStatusBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[]{R.attr.colorStatusBar})));
            }
        }


        String text = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, or without the key, the dialog shows empty text.
            text = bundle.getString(KEY_TEXT, "");
        }
        TextView textInfo = (TextView) v.findViewById(R.id.textInfo);
        textInfo.setText(text);

        // Gold styling needs both an argument bundle and the flag set to true; otherwise the
        // layout's own look stays.
        if (bundle != null && bundle.getBoolean(KEY_TYPE_GOLD, false)) {
            textInfo.setBackgroundResource(R.drawable.dial_bg_sale_premium);
            textInfo.setTextColor(getResources().getColor(R.color.white));
        }

        Button buttonOk = (Button) v.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonOk:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // onDismiss runs for every way of closing, OK, back or outside touch, so the click sound
        // is played here rather than in onClick.
        Sound.getInstance().PlayClick();
    }

}
