package com.obnodor.online.obnodor24.core;

import android.content.Context;

import java.util.Calendar;

public class ObnodorUtils {
    /** A host name or IP, with an optional port, optional http/https scheme and optional "/". */
    private static final String HOST = "(?i)(https?://)?[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*(:\\d{1,5})?/?";

    public ObnodorUtils(Context ctx) {}

    public boolean isNetworkAvailable() { return MyNetworkManager.isNetworkAvailable(); }

    public boolean isHostValid(String host) { return host.matches(HOST); }

    /** Whether date (milliseconds) falls on the current local calendar day. */
    public static boolean wasMadeToday(long date) {
        Calendar now = Calendar.getInstance(), then = Calendar.getInstance();
        then.setTimeInMillis(date);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
