/*
 * Runs a five-star rating dialog: touching a star lights it and every star before it, and
 * releasing chooses the next step from the touched position. One to three stars swap the stars for
 * a comment box and send button. Four or five show the thank-you panel and open the app's store
 * page. The shared index field carries the touched position from ACTION_DOWN to ACTION_UP. Any
 * dismissal sets StaticVar.mCountRating to -1 and saves it to preferences.
 */
package find.my.phone.by.clapping;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DialogRatingFragment extends DialogFragment implements View.OnClickListener{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, StaticVar.resTheme[StaticVar.currentSkin]);
        // The star-on icon is resolved once from the current theme. A non-positive id leaves the
        // star images unchanged on touch.
        resIdStarOn = MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.iconStarOn});
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_rating, container,false);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorBackgroundDialog}));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setNavigationBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorStatusBar})));
                window.setStatusBarColor(getResources().getColor(MainActivity.getResIdFromAttribute(getContext(), new int[] {R.attr.colorStatusBar})));
            }
        }
        // Views are cached in fields because the click and touch handlers change their visibility
        // later.
        dial = view.findViewById(R.id.dial);
        thanks = view.findViewById(R.id.thanks);
        linearLayoutStars = view.findViewById(R.id.linearLayoutStars);
        editTextComment = view.findViewById(R.id.editTextComment);
        textViewRate0 = view.findViewById(R.id.textViewRate0);
        textViewRate1 = view.findViewById(R.id.textViewRate1);
        buttonClose = view.findViewById(R.id.buttonClose);
        buttonSend = view.findViewById(R.id.buttonSend);
        buttonClose.setOnClickListener(this);
        buttonSend.setOnClickListener(this);

        // Filled in order, so array position plus one equals the star count that the touch handler
        // works out.
        imageViewStar[0] = view.findViewById(R.id.imageViewStar0);
        imageViewStar[1] = view.findViewById(R.id.imageViewStar1);
        imageViewStar[2] = view.findViewById(R.id.imageViewStar2);
        imageViewStar[3] = view.findViewById(R.id.imageViewStar3);
        imageViewStar[4] = view.findViewById(R.id.imageViewStar4);
        for (ImageView star : imageViewStar){
            star.setOnTouchListener(touchListenerStar);
        }

        return view;
    }

    /**
     * dial holds the rating controls and thanks the thank-you panel; both ending paths hide dial
     * and show thanks.
     */
    ConstraintLayout dial, thanks;
    LinearLayout linearLayoutStars;
    EditText editTextComment;
    TextView textViewRate0, textViewRate1;
    Button buttonSend;
    ImageView buttonClose;

    ImageView imageViewStar[] = new ImageView[5];
    /**
     * index is zero-based and written on ACTION_DOWN, then read on ACTION_UP; 2 means three stars.
     */
    int index, resIdStarOn;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonClose:
                dismiss();
                break;
            case R.id.buttonSend:
                // Send swaps straight to the thanks panel with a click sound.
                Sound.getInstance().PlayClick();
                dial.setVisibility(View.GONE);
                thanks.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    View.OnTouchListener touchListenerStar = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking drops the pointer-index bits, so the action compares against the plain
            // constants.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    Sound.getInstance().PlayClick();
                    // Light up every star up to the touched one; index keeps the touched position.
                    for (index = 0; index < imageViewStar.length; index++){
                        if (v == imageViewStar[index]){
                            // Stars are only switched on here; none are turned off.
                            for (int i = 0; i <= index; i++){
                                if (resIdStarOn > 0)
                                    imageViewStar[i].setImageResource(resIdStarOn);
                            }
                            break;
                        }
                    }
                }
                break;
                case MotionEvent.ACTION_UP: {
                    // Low ratings ask for a comment, high ones open the store page.
                    if (index < 3){
                        linearLayoutStars.setVisibility(View.INVISIBLE);
                        textViewRate0.setVisibility(View.INVISIBLE);
                        textViewRate1.setVisibility(View.INVISIBLE);
                        editTextComment.setVisibility(View.VISIBLE);
                        buttonSend.setVisibility(View.VISIBLE);
                    }
                    else{
                        dial.setVisibility(View.GONE);
                        thanks.setVisibility(View.VISIBLE);
                        // The store link is built from the package name, which needs an attached
                        // activity; without one, only the thanks panel is shown.
                        if (getActivity() != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                            startActivity(intent);
                        }
                    }
                }
                break;

                default:
                    break;
            }
            // Consuming ACTION_DOWN keeps the rest of the gesture, including ACTION_UP, on this
            // star.
            return true;
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Sound.getInstance().PlayClick();
        // Runs on any dismissal, including Close. apply writes the preference in the background.
        StaticVar.mCountRating = -1;
        StaticVar.getInstance().mPreferences.edit().putInt("mCountRating", StaticVar.mCountRating).apply();
    }
}
