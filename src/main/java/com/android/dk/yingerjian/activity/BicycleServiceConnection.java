/*
 * Implements ServiceConnection with both callbacks left empty, so binding through it reacts to
 * neither connection nor disconnection.
 */
package com.android.dk.yingerjian.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class BicycleServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }
}
