// Stand-in for the Unity engine's player (unity-classes.jar), which can't be had: a plain view in
// the host activity. It keeps every message the app sends the engine (UnitySendMessage) in
// MESSAGES, where the start command prints them; the engine's calls into the activity are made by
// the start command's `unity` verb. There is no engine to pause, resume or stop.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every message sent, as "gameObject.method(message)", oldest first. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        MESSAGES.add(gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void quit() {
    }
}
