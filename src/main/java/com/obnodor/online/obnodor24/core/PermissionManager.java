package com.obnodor.online.obnodor24.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import dev.gardetia.lib.util.Logging.Logger;

public class PermissionManager {
    public static final int REQUEST_CODE = 1234;
    public static String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only if every permission is granted, and logs each missing one instead of
     * stopping at the first. Below Android M, or with a null context or array, nothing is checked
     * and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean granted = true;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Logger.e("" + permission + " not granted!");
                    granted = false;
                }
            }
        }

        return granted;
    }

    public static boolean checkPermission(Context context, String... permissions) {
        return hasPermissions(context, permissions);
    }

    /**
     * On M and later, granting the PERMISSIONS list is not enough: the draw-over-other-apps
     * permission must also be granted. That one comes from a settings screen, not the runtime
     * dialog.
     */
    public static boolean checkPermission(Context context) {
        boolean granted = true;
        if (!hasPermissions(context, PERMISSIONS)) {
            granted = false;
        }
        else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                granted = false;
            }
        } // if below android marshmallow - just skip all the stuff
        return granted;
    }

    public static void requestPermissions(Activity activity, String... permission) {
        ActivityCompat.requestPermissions(activity, permission, REQUEST_CODE);
    }
    /**
     * The runtime dialog and the overlay settings screen both use REQUEST_CODE, so a result
     * handler cannot tell from the code which one answered.
     */
    public static void requestPermissions(Activity activity) {
        if (!hasPermissions(activity, PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(i, REQUEST_CODE);
            }
        }
    }
}
