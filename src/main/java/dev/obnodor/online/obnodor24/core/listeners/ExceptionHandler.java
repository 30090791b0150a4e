/*
 * Replaces the default uncaught-exception handler so that a crash is logged and reported through
 * ObnodorSync. The process then exits with status 2 after a ten-second wait.
 */
package dev.obnodor.online.obnodor24.core.listeners;

import android.widget.Toast;

import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.sync.obnodor.ObnodorSync;

import dev.gardetia.lib.util.Logging.Logger;

public class ExceptionHandler {

    public static void init(){
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            Logger.e("FATAL ERROR!");
            Logger.e(e, true);
            Logger.indent(3);
            Logger.printStackTrace();
            // The handler runs on the crashing thread, which may lack a Looper, and Toast throws
            // there; catching the exception lets the uploads still run.
            try{
                Toast.makeText(MySettings.getContext(), "THERE IS HAPPENED FATAL ERROR\nPLEASE WAIT 10 SECONDS TO COLLECT DATA", Toast.LENGTH_LONG).show();
            }catch (Exception ignore){}
            ObnodorSync.uploadDebugToObnodor(MySettings.getContext());
            ObnodorSync.uploadErrorsToObnodor(MySettings.getContext());
            try{
                Thread.sleep(10000L);
            }catch (InterruptedException ex){
                Logger.eocf(ex);
            }
            System.exit(2);
        });
    }
}
