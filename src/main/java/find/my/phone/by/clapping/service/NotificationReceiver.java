/*
 * Turns broadcast intents into callbacks on one registered listener. getFilterForService builds a
 * filter that lists the four MyService actions plus screen on and screen off, and onReceive maps
 * each of these actions to the matching OnActionListener method. The listener must be set with
 * setOnActionListener before broadcasts arrive, because anything received while it is null is
 * dropped.
 */
package find.my.phone.by.clapping.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Holds a single listener, so a later setOnActionListener call replaces the earlier one and
     * passing null silences the receiver.
     */
    private OnActionListener onActionForListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Actions with no case below are ignored, so a new action needs both a case here and an
        // addAction in getFilterForService.
        if (action != null && onActionForListener != null) {

            switch (action){
                case MyService.ACTION_SEARCH_ON_OFF:
                    onActionForListener.onActionSearchOnOff();
                    break;
                case MyService.ACTION_CLOSE:
                    onActionForListener.onActionClose();
                    break;
                case MyService.ACTION_FLASH:
                    onActionForListener.onActionFlash();
                    break;
                case MyService.ACTION_VIBRO:
                    onActionForListener.onActionVibro();
                    break;
                case Intent.ACTION_SCREEN_ON:
                    onActionForListener.onActionScreenOn();
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    onActionForListener.onActionScreenOff();
                    break;

            }
        }
    }

    /**
     * Builds a new filter on each call, listing exactly the six actions that onReceive handles.
     */
    public IntentFilter getFilterForService(){
        IntentFilter mNotificationReceiverFilter = new IntentFilter();
        mNotificationReceiverFilter.addAction(MyService.ACTION_SEARCH_ON_OFF);
        mNotificationReceiverFilter.addAction(MyService.ACTION_CLOSE);
        mNotificationReceiverFilter.addAction(MyService.ACTION_FLASH);
        mNotificationReceiverFilter.addAction(MyService.ACTION_VIBRO);
        mNotificationReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mNotificationReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);

        return mNotificationReceiverFilter;
    }

    public void setOnActionListener(OnActionListener onActionListener){
        onActionForListener = onActionListener;
    }

    public interface OnActionListener {

        void onActionSearchOnOff();

        void onActionClose();

        void onActionFlash();

        void onActionVibro();

        void onActionScreenOn();

        void onActionScreenOff();
    }

}
