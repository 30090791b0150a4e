/*
 * Builds form parameters for each CRM endpoint and sends them one of two ways. call runs
 * ServerApi.post on a new thread and waits for it. send queues a Volley request through
 * RequestSingleton, with a success listener that runs later. Both ways add the saved login and
 * password through ServerApi.withAccount unless the caller supplied them, and build the URL from
 * the saved domain. The upload methods read whole files into UTF-8 strings before sending.
 */
package com.obnodor.online.obnodor24.core.sync.obnodor;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.obnodor.online.obnodor24.core.GlobalVariables;
import com.obnodor.online.obnodor24.core.MyFileManager;
import com.obnodor.online.obnodor24.core.MyLogger;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.RequestSingleton;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase;
import com.obnodor.online.obnodor24.core.network.ServerApi;

import dev.gardetia.lib.util.Logging.Logger;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * The app's calls to the CRM server. Those that return a value block on a worker thread (so the
 * main thread may call them); the others go through RequestSingleton.
 */
public class ObnodorSync {

    /** "OK", or the server's message ("" when it gives none). */
    public static String checkAuth(Context ctx, String login, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("login", login);
        params.put("password", password);
        JSONObject answer = call("/api/auth", params);
        // Example: {"status":"OK"} gives "OK", and {"status":"error","message":"Bad login"} gives
        // "Bad login". A failed post's {"status":"error"} or the {} from a failed wait gives "".
        return "OK".equals(answer.optString("status")) ? "OK" : answer.optString("message", "");
    }

    /** Stores each of the server's settings under its own name and type. */
    public static void getSettings(Context ctx) {
        // Returns at once; settings are written only when the listener runs, so they can't be read
        // right after this returns.
        send("/api/settings", new HashMap<>(), response -> {
            try {
                JSONObject settings = new JSONObject(response).getJSONObject("settings");
                for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = settings.get(key);
                    // org.json parses whole numbers that fit an int as Integer, and these are
                    // stored as ints. Other values fall through to String.valueOf: 5 is stored as
                    // int 5, 2.5 as the string "2.5".
                    if (value instanceof Boolean) MySettings.setBool(key, (Boolean) value);
                    else if (value instanceof Integer) MySettings.setInteger(key, (Integer) value);
                    else MySettings.setString(key, String.valueOf(value));
                }
            } catch (Exception e) {
                // A malformed answer or a missing settings object lands here; keys stored before
                // the failure stay stored.
                Logger.e(e);
            }
        });
    }

    public static JSONObject getProgramList(Context ctx) {
        // Returns the raw answer: {"status":"error"} when post fails, or {} when the wait fails.
        return call("/api/programs", new HashMap<>());
    }

    /**
     * A null argument makes the form encoding throw inside post, which turns it into
     * {"status":"error"}.
     */
    public static JSONObject createContact(Context ctx, String type, int programId, String name, String number, String comment) {
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("program_id", String.valueOf(programId));
        params.put("name", name);
        params.put("number", number);
        params.put("comment", comment);
        return call("/api/contacts", params);
    }

    /** Sends each ErrorLog_*.json file of the errors folder. */
    public static void uploadErrorsToObnodor(Context ctx) {
        // listFiles gives null when the folder is missing or unreadable, and then nothing is sent.
        File[] files = new File(new MyFileManager().getErrorsPath()).listFiles();
        if (files == null) return;
        for (File file : files) {
            // Example: ErrorLog_1.json is sent, while ErrorLog_1.txt and notes.json are skipped.
            if (!file.getName().startsWith("ErrorLog_") || !file.getName().endsWith(".json")) continue;
            try {
                Map<String, String> params = new HashMap<>();
                params.put("name", file.getName());
                // Loads the whole file into memory. A read failure skips only this file, and the
                // loop goes on.
                params.put("content", read(file));
                // Each file gets its own queued request; the file is left in place after upload.
                send("/api/errors", params, response -> Logger.i("Uploaded " + file.getName()));
            } catch (IOException e) {
                Logger.e(e);
            }
        }
    }

    /** Sends the log and the app's tables. */
    public static void uploadDebugToObnodor(Context ctx) {
        Map<String, String> params = new HashMap<>();
        try {
            // If the log can't be read, the request still goes, just without a log parameter.
            params.put("log", read(MyLogger.getLogFile()));
        } catch (IOException e) {
            Logger.e(e);
        }
        // The three tables are joined into one string in the order calls, comments, ignores.
        params.put("tables", GlobalVariables.database.getTableAsString(ObnodorDatabase.CALLS.TABLE_NAME)
                + GlobalVariables.database.getTableAsString(ObnodorDatabase.COMMENTS.TABLE_NAME)
                + GlobalVariables.database.getTableAsString(ObnodorDatabase.IGNORES.TABLE_NAME));
        send("/api/debug", params, response -> Logger.i("Uploaded debug"));
    }

    /** Runs the request on a worker thread and waits for its answer. */
    private static JSONObject call(String path, Map<String, String> params) {
        // A new thread for each call. get blocks the caller with no timeout until post finishes,
        // and post catches its own errors.
        FutureTask<JSONObject> task = new FutureTask<>(() -> ServerApi.instance().post(path, params));
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            Logger.e(e);
            // Reached only if the wait is interrupted or the task throws. The empty object makes
            // later optString calls return their defaults.
            return new JSONObject();
        }
    }

    private static void send(String path, Map<String, String> params, Response.Listener<String> listener) {
        // Adds the account into the same map that getParams returns, so login and password go out
        // with the form.
        ServerApi.withAccount(params);
        RequestSingleton.getInstance().addToRequestQueue(new StringRequest(Request.Method.POST, ServerApi.url(path),
                listener, error -> Logger.e("Request to " + path + " failed: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        });
    }

    private static String read(File file) throws IOException {
        // Sized from file.length() so readFully fills the array exactly. A file that shrinks while
        // being read makes readFully throw EOFException.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return new String(bytes, "UTF-8");
    }
}
