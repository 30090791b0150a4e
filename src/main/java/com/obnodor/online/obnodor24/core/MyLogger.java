package com.obnodor.online.obnodor24.core;

import android.util.Log;

import com.obnodor.online.obnodor24.Main;

import dev.gardetia.lib.util.Logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Joins Logger to the app: the console goes to Logcat, the file output to getLogFile(). */
public class MyLogger {
    private static final String TAG = "obnodor24";

    public static void init() {
        Logger.setConsoleFactory((level, line) -> Log.println(level == 'E' ? Log.ERROR
                : level == 'W' ? Log.WARN : level == 'D' ? Log.DEBUG : Log.INFO, TAG, line));
        Logger.setOutputFactory(MyLogger::write);
    }

    /** The file the file output appends to, in the app's own storage; the debug upload sends it. */
    public static File getLogFile() {
        return new File(Main.ctx.getFilesDir(), "log.txt");
    }

    private static synchronized void write(char level, String line) {
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + "/ " + line + "\n");
        } catch (IOException ignore) {}
    }
}
