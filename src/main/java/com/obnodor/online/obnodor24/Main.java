package com.obnodor.online.obnodor24;

import android.content.Context;

import com.obnodor.online.obnodor24.core.GlobalVariables;
import com.obnodor.online.obnodor24.core.HealthPrevention;
import com.obnodor.online.obnodor24.core.MyLogger;
import com.obnodor.online.obnodor24.core.MyNetworkManager;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.PermissionManager;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.CallListenerManager;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.core.sync.obnodor.ObnodorSync;

import dev.gardetia.lib.util.LibUtil;
import dev.obnodor.online.obnodor24.core.listeners.ExceptionHandler;

public class Main {
    public static Context ctx;
    public static synchronized void onMain(){
	
	}
    public static void main(Context ctx){
        main(ctx, BootType.NORMAL);
    }
    /**
     * Keeps the application context rather than ctx, so a passed activity is not held by the
     * static field.
     */
    public static void main(Context ctx, BootType bootType){
        Main.ctx = ctx.getApplicationContext();
        if(bootType == BootType.NORMAL){
            normalBoot();
        }else{
            fastBoot();
        }
    }

    private static boolean bNormalBooted = false;

    /**
     * Synchronized and guarded by bNormalBooted. A repeat call only reruns HealthPrevention and
     * skips every other setup step.
     */
    private static synchronized void normalBoot() {
        if(bNormalBooted == true){
            HealthPrevention.instance().doPrevention();
            return;
        }

        // [SETTINGS]
        MySettings.init(Main.ctx);
        MyNetworkManager.init();

        // [DATABASE]
        GlobalVariables.database = new MyDatabaseHandler(Main.ctx);

        // [ANDROID]
        LibUtil.init();



        // [LOGGER]
        MyLogger.init();

        // [EXCEPTIONS/ACRA]
        ExceptionHandler.init();

        // [PRINT/TEST AREA]
        Main.print();

        PermissionManager.checkPermission(Main.ctx);

        MySettings.doFixesWithOldVersions();


        CallListenerManager.init();

        HealthPrevention.instance().doPrevention();

        // Set only after all steps have run. An exception midway leaves it false, and the next
        // call repeats the whole sequence.
        bNormalBooted = true;
    }

    private static boolean bFastBooted = false;
    /**
     * Runs a subset of normalBoot with its own flag. It skips print, doFixesWithOldVersions and
     * HealthPrevention, and a later NORMAL boot still repeats every step.
     */
    private static void fastBoot(){
        if(bFastBooted == true) return;
        // Only required items

        // [SETTINGS]
        MySettings.init(Main.ctx);
        MyNetworkManager.init();

        // [DATABASE]
        GlobalVariables.database = new MyDatabaseHandler(Main.ctx);

        // [ANDROID]
        LibUtil.init();



        // [LOGGER]
        MyLogger.init();

        // [EXCEPTIONS/ACRA]
        ExceptionHandler.init();

        PermissionManager.checkPermission(Main.ctx);

        CallListenerManager.init();
        bFastBooted = true;
    }


    /**
     * Fetches settings again each time an activity launches.
     */
    public static void onLaunchActivity(Context ctx){ ObnodorSync.getSettings(ctx); }
    public static void onCloseActivity(Context ctx){ }

    public static void print() {
    }

    public enum BootType{
        NORMAL,
        FAST,
    }
}
