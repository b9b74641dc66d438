/*
 * Broadcast receiver that logs media-button key presses to standard output. For a media-button
 * intent with a key-down event, it prints the key code and one line for play/pause, headset hook,
 * previous, next or stop. Any other intent whose event is a key-up gets a single generic line.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        String intentAction = intent.getAction();
        // The event is read before the intent action is checked, so every intent delivered here
        // must carry EXTRA_KEY_EVENT.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        int action = event.getAction();

        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && action == KeyEvent.ACTION_DOWN) {

            // Received a media button keyboard command
            int keyCode = event.getKeyCode();

            System.out.println("Action ---->  KEYCODE_HEADSETHOOK66666  " + keyCode);

            // These are separate ifs, but each compares against a different key constant, so at
            // most one matches.
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keyCode) {
                System.out.println("Action ---->  KEYCODE_MEDIA_PLAY_PAUSE222222  耳机单按键的按键或三按键耳机的中间按键。");
            }
            if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
                System.out.println("Action ---->  KEYCODE_HEADSETHOOK3333333 机单按键的按键或三按键耳机的中间按键");
            }
            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keyCode) {
                System.out.println("Action ---->  KEYCODE_HEADSETHOOK44444耳机三个按键是的上键，与上面的按键可能是相同的，具体得看驱动定义。");
            }
            if (KeyEvent.KEYCODE_MEDIA_NEXT == keyCode) {
                System.out.println("Action ---->  KEYCODE_HEADSETHOOK与上面的按键可能是相同的，具体得看驱动定义。");
            }

            if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode) {
                System.out.println("Action ---->  KEYCODE_HEADSETHOOK55555555");
            }
        } else if (KeyEvent.ACTION_UP == action) {
            System.out.println("wangwuAction ---->aaa");
        }
    }
}
