package dev.obnodor.online.obnodor24.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class onPowerModeChanged extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
