/*
 * Follows the same load-and-show flow as AdsDialog, but against the startscreen endpoint. LoadAd
 * fetches url, caption and image, Picasso delivers the bitmap through target, and the listener
 * hears onAdLoaded, onFailed or onAdClosed. Unlike AdsDialog, an IllegalStateException raised
 * while handling the response is also caught. The loaded bitmap, link and caption are exposed
 * through getters, so they can be read without showing the dialog. Both classes share
 * AdsDialog.stopWhenFinished, so each Volley queue ends after its single request.
 */
package com.solritia.appacheads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsIcon extends DialogFragment {

    /**
     * These fields stay null until LoadAd's response and the image callback set them.
     */
    private String textCapt;
    private String url;
    private Bitmap bmp;
    private String key;

    private static final String TAG = "AdsIcon";
    private SolriTiaAdsListener listener;
    /**
     * True only after a bitmap arrives. It is cleared on load start and on any JSON, state,
     * network or image failure.
     */
    private boolean isLoaded = false;

    public boolean isLoaded(){
        return isLoaded;
    }

    public void setListener(SolriTiaAdsListener listener){
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads bmp and textCapt at show time, so a successful LoadAd must come first.
        View view = inflater.inflate(R.layout.appacheadsicon, container,false);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.backText);
        }
        ImageView imageView = view.findViewById(R.id.adImg);
        imageView.setImageBitmap(bmp);

        TextView textCaption = view.findViewById(R.id.adCaption);
        textCaption.setText(textCapt);

        Button buttonYes = view.findViewById(R.id.adOpen);
        // The click-report address needs key from LoadAd and carries no language segment.
        final String _url = "http://www.ads.example/api/startscreen/".concat(key).concat("/");
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the click report and link; only the close icon calls
                // the listener.
                dismiss();
                // Reports the click to the ad server; the response is ignored.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, _url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                RequestQueue clickQueue = Volley.newRequestQueue(getActivity());
                // The queue is stopped once this single click request finishes, whatever its
                // outcome.
                AdsDialog.stopWhenFinished(clickQueue);
                clickQueue.add(stringRequest);

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(i);

            }
        });
        ImageView buttonNo = view.findViewById(R.id.adClose);
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null)
                    listener.onAdClosed();
            }
        });
        return view;
    }





    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_DayNight_NoActionBar);
    }


    /**
     * Kept as a field so the same instance receives the callbacks for the load started in LoadAd.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            bmp = bitmap;
            isLoaded = true;
            if (listener != null)
                listener.onAdLoaded();
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            isLoaded = false;
            if (listener != null)
                listener.onFailed();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            isLoaded = false;
        }
    };

    /**
     * When offline, it reports onFailed and keeps any earlier data. Otherwise, for key abc on an
     * English locale, the URL ends in startscreen/abc/eng/.
     */
    public void LoadAd(String Key, Context c){

        if (isOnline(c)){
            key = Key;
            String lang = Locale.getDefault().getISO3Language();
            String _url = "http://www.ads.example/api/startscreen/".concat(Key).concat("/").concat(lang).concat("/");
            final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, _url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d(TAG, response.toString());

                    try {
                        // A missing image field still leaves url and caption overwritten before
                        // failure is reported.
                        url = response.getString("url");
                        textCapt = response.getString("caption");
                        String b64str = response.getString("image");
                        // onAdLoaded comes later from target, not from this handler.
                        Picasso.get().load(b64str).into(target);


                    } catch (JSONException e) {
                        e.printStackTrace();
                        isLoaded = false;
                        Log.i("3201", "Error: " + e.getMessage());
                        if (listener != null)
                            listener.onFailed();
                    } catch (IllegalStateException e){
                        e.printStackTrace();
                        isLoaded = false;
                        Log.i("3201", "Error: " + e.getMessage());
                        if (listener != null)
                            listener.onFailed();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    isLoaded = false;
                    if (listener != null)
                        listener.onFailed();
                }
            });
            // A fresh queue per call, shut down by stopWhenFinished after its one request.
            RequestQueue mRequestQueue = Volley.newRequestQueue(c);
            AdsDialog.stopWhenFinished(mRequestQueue);
            mRequestQueue.add(jsObjRequest);

        } else {
            if (listener != null)
                listener.onFailed();
        }
    }

    /**
     * Connecting networks count as online; a missing service or active network gives false.
     */
    public boolean isOnline(Context context ) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null &&
                cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }

    /**
     * On a first load, all three getters return null until the response arrives. getImage stays
     * null if that image fails, even though url and caption are set.
     */
    public Bitmap getImage(){
        return bmp;
    }
    public String getURL(){
        return url;
    }
    public String getAdsText(){
        return textCapt;
    }
}
