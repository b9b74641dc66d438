// Stand-in for the Unity engine's player (unity-classes.jar), which can't be had. Minimal: only
// the message call BicycleForLineActivity makes; the 3-D scenes issue brings the full stand-in.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
    }
}
