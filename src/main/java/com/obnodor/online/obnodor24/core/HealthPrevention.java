/*
 * A lazily created singleton whose flag makes listener registration happen at most once per
 * process. It uses the context from MySettings, so it relies on MySettings.init having run.
 */
package com.obnodor.online.obnodor24.core;

import dev.obnodor.online.obnodor24.core.listeners.ListenersManager;

/**
 * Run on every normal boot; keeps the app's broadcast listeners registered, once.
 */
public class HealthPrevention {
    private static HealthPrevention instance;
    private boolean bListenersRegistered = false;

    public static HealthPrevention instance() {
        if (instance == null) {
            instance = new HealthPrevention();
        }
        return instance;
    }

    public void doPrevention() {
        // The flag is set only after register returns, so if register throws, the next call tries
        // again.
        if (bListenersRegistered) return;
        ListenersManager.instance().register(MySettings.getContext());
        bListenersRegistered = true;
    }
}
