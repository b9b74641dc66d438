// Stand-in for the MobTech SDK's entry point (com.mob.MobSDK): the app reports the user's
// privacy-policy grant to it; nothing here depends on that report.
package com.mob;

public class MobSDK {
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
