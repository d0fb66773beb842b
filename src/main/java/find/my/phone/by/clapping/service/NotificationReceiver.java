package find.my.phone.by.clapping.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Turns the service's own notification actions and screen on/off broadcasts into calls on a single
 * listener.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private OnActionListener onActionForListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts arriving before a listener is set, or without an action, are dropped.
        if (action != null && onActionForListener != null) {

            switch (action){
                case "find.my.phone.by.clapping.service.search.on.off":
                    onActionForListener.onActionSearchOnOff();
                    break;
                case "find.my.phone.by.clapping.service.close":
                    onActionForListener.onActionClose();
                    break;
                case "find.my.phone.by.clapping.service.flash":
                    onActionForListener.onActionFlash();
                    break;
                case "find.my.phone.by.clapping.service.vibro":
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
     * Every action here must match a case in onReceive, or it is received and ignored. Screen
     * on/off broadcasts only reach a receiver registered at runtime, so this filter is meant for
     * registerReceiver.
     */
    public IntentFilter getFilterForService(){
        IntentFilter mNotificationReceiverFilter = new IntentFilter();
        mNotificationReceiverFilter.addAction("find.my.phone.by.clapping.service.search.on.off");
        mNotificationReceiverFilter.addAction("find.my.phone.by.clapping.service.close");
        mNotificationReceiverFilter.addAction("find.my.phone.by.clapping.service.flash");
        mNotificationReceiverFilter.addAction("find.my.phone.by.clapping.service.vibro");
        mNotificationReceiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mNotificationReceiverFilter.addAction(Intent.ACTION_SCREEN_ON);

        return mNotificationReceiverFilter;
    }

    /**
     * A single listener; a later call replaces it.
     */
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
