/*
 * Checks a server for a newer app build, downloads its APK to the public Downloads folder and
 * launches the installer. Network work never runs on the main thread: each synchronized entry
 * point, when called there, re-posts itself to an AsyncTask and returns at once. Static fields
 * carry state between calls: checkUpdates stores the APK URL that downloadApk later uses, and
 * hasUpdate reports the flag that either path sets.
 */
package dev.obnodor.online.obnodor24.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.obnodor.online.obnodor24.BuildConfig;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.ObnodorUtils;
import com.obnodor.online.obnodor24.core.network.ServerApi;

import dev.gardetia.lib.util.Logging.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class AppUpdater {
    /**
     * Set after each successful server check; only onScreenOn reads it, to check at most once a
     * day.
     */
    private static Date lastUpdateCheck;
    private static boolean bHasUpdate = false;
    /**
     * Computed once at class load; showUpdate rebuilds the same path.
     */
    private static final String DIR_UPDATE = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/ObnoDor24.apk";
    /**
     * Null until checkUpdates finds a new version, so downloadApk must follow it.
     */
    private static String URL_APK;

    public synchronized static void onScreenOn(){

        // On the main thread the lock is held only long enough to post the background copy, which
        // takes the lock again and does the work.
        if(checkIfMainThread()){
            runAsync(AppUpdater::onScreenOn);
            return;
        }

        if(lastUpdateCheck != null){
            if(ObnodorUtils.wasMadeToday(lastUpdateCheck.getTime())){
                return;
            }
        }

        HashMap<String, String> data = new HashMap<>();
        // A failed check returns before recording the time, so the next screen-on retries.
        if (!ServerApi.instance().checkUpdate(BuildConfig.VERSION_NAME, String.valueOf(BuildConfig.VERSION_CODE), data)) {

            return;
        }

        lastUpdateCheck = new Date();

        if (!data.get("isNewVersion").equals("true")) {
            Logger.i("New version not found");
            return;
        }

        Logger.i("New version is founded");
        // Unlike checkUpdates, this path downloads at once and leaves URL_APK untouched.
        String urlApk = data.get("url");
        HashMap<String, String> downloadData = new HashMap<>();
        if(!ServerApi.instance().downloadApk(urlApk, DIR_UPDATE, downloadData)){
            Logger.i("Error occurred while downloading file");
            return;
        }
        Logger.i("File was successfully downloaded\nDir: " + DIR_UPDATE);
        bHasUpdate = true;
    }

    /**
     * The callback runs on the background thread after every finished check, whether the check
     * failed, found nothing or found a version.
     */
    public synchronized static void checkUpdates(Runnable onSuccessCheckUpdate){
        if(checkIfMainThread()){
            runAsync(() -> checkUpdates(onSuccessCheckUpdate));
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        if (!ServerApi.instance().checkUpdate(BuildConfig.VERSION_NAME, String.valueOf(BuildConfig.VERSION_CODE), data)) {
            onSuccessCheckUpdate.run();
            return;
        }

        lastUpdateCheck = new Date();

        if (!data.get("isNewVersion").equals("true")) {
            Logger.i("New version not found");
            onSuccessCheckUpdate.run();
            return;
        }

        Logger.i("New version is founded");
        URL_APK = data.get("url");
        bHasUpdate = true;
        onSuccessCheckUpdate.run();
    }

    public synchronized static void downloadApk(Runnable onSuccessDownload){
        if(checkIfMainThread()){
            runAsync(() -> downloadApk(onSuccessDownload));
            return;
        }
        HashMap<String, String> downloadData = new HashMap<>();
        // On failure only a log line is written and the callback is not run.
        if(!ServerApi.instance().downloadApk(URL_APK, DIR_UPDATE, downloadData)){
            Logger.i("Error occurred while downloading file");
            return;
        }
        Logger.i("File was successfully downloaded\nDir: " + DIR_UPDATE);

        onSuccessDownload.run();
    }

    public static void onScreenOff(){
    }

    public static boolean hasUpdate(){
        return bHasUpdate;
    }

    public static void showUpdate(Context ctx){
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                + "/ObnoDor24.apk");
        // From API 24 the APK is shared through a FileProvider content URI with a read grant and
        // started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. Older versions
        // pass a file URI to ctx instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(MySettings.getContext(), "com.obnodor.online.obnodor24.provider", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MySettings.getContext().startActivity(intent);
        } else {
            Uri apkUri = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    private static boolean checkIfMainThread(){
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static void runAsync(Runnable runnable){
        new AsyncTask(runnable).execute();
    }

    /**
     * Runs the given Runnable on a background thread; the class name hides android.os.AsyncTask,
     * so the superclass has to be fully qualified.
     */
    static class AsyncTask extends android.os.AsyncTask<Void, Void, Void> {

        private Runnable runnable;

        AsyncTask(Runnable runnable){
            this.runnable = runnable;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            runnable.run();
            return null;
        }
    }
}
