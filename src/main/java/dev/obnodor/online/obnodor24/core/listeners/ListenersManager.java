/*
 * Keeps a fixed list of intent filters paired with receivers, built once in the singleton's
 * constructor, and registers or unregisters all of them against a given Context.
 */
package dev.obnodor.online.obnodor24.core.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class ListenersManager {

    private final ArrayList<FilterData> filters;
    private static ListenersManager _instance = new ListenersManager();

    public static ListenersManager instance(){
        return _instance;
    }

    ListenersManager(){
        filters = new ArrayList<>();
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        filters.add(new FilterData(screen, new onPowerModeChanged()));
    }

    /**
     * Screen on and off broadcasts reach only receivers registered at runtime like this, not ones
     * declared in the manifest.
     */
    public void register(Context context){
        for(FilterData s : filters)
            context.registerReceiver(s.receiver, s.filter);
    }

    /**
     * Each receiver must already be registered with this context, or unregisterReceiver throws
     * IllegalArgumentException.
     */
    public void unregister(Context context){
        for(FilterData s : filters)
            context.unregisterReceiver(s.receiver);
    }

    private static class FilterData{
        private IntentFilter filter;
        private BroadcastReceiver receiver;

        FilterData(IntentFilter filter, BroadcastReceiver receiver){
            this.filter = filter;
            this.receiver = receiver;
        }
    }
}
