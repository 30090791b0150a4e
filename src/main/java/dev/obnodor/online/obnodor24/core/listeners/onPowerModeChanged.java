/*
 * Forwards screen-on and screen-off broadcasts to AppUpdater and ignores any other action. It runs
 * on the main thread, so onScreenOn moves its work to the background.
 */
package dev.obnodor.online.obnodor24.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.obnodor.online.obnodor24.core.AppUpdater;

class onPowerModeChanged extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) AppUpdater.onScreenOn();
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) AppUpdater.onScreenOff();
    }
}
