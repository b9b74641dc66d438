/*
 * Headset plug events (Intent.ACTION_HEADSET_PLUG, extra "state": 1 plugged, 0 unplugged) handed
 * to the screen's listener.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EarphoneBroadcastReceiver extends BroadcastReceiver {

    /**
     * Receives one of two calls per plug event, chosen by the broadcast's "state" extra.
     */
    public interface EarphoneListener {
        void connectEarphopne();

        void disconnectEarphone();
    }

    private EarphoneListener listener;

    public void setEarphoneListener(EarphoneListener listener) {
        this.listener = listener;
    }

    /**
     * Same as setEarphoneListener; a later call replaces the earlier listener.
     */
    public void setListener(EarphoneListener listener) {
        setEarphoneListener(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with other actions are ignored, and events that arrive before a listener is
        // set are dropped.
        if (listener == null || !Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        // A broadcast without a "state" extra reads as 0 and is reported as a disconnect.
        if (intent.getIntExtra("state", 0) == 1) {
            listener.connectEarphopne();
        } else {
            listener.disconnectEarphone();
        }
    }
}
