// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (only on the test class path):
// Norratia finds its static UnitySendMessage by reflection, as in a Unity game. This one prints
// what it gets instead of calling into the engine.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
