package com.obnodor.online.obnodor24.core.network;

import com.obnodor.online.obnodor24.core.MySettings;

import dev.gardetia.lib.util.Logging.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP client of the server that "obnodorDomain" names. Every request is a form POST
 * carrying the account's login and password; the answers are JSON (the APK is raw bytes).
 */
public class ServerApi {
    private static final ServerApi INSTANCE = new ServerApi();

    public static ServerApi instance() { return INSTANCE; }

    /** The domain may carry its scheme (http on this machine); without one it is https. */
    public static String url(String path) {
        String domain = MySettings.getString("obnodorDomain", "");
        return (domain.contains("://") ? domain : "https://" + domain) + path;
    }

    /** Adds the saved login and password unless the caller gave its own. */
    public static Map<String, String> withAccount(Map<String, String> params) {
        if (!params.containsKey("login")) params.put("login", MySettings.getString("obnodorLogin", ""));
        if (!params.containsKey("password")) params.put("password", MySettings.getString("obnodorPass", ""));
        return params;
    }

    /** The server's JSON answer (a refusal included), or {"status":"error"} when none can be had. */
    public JSONObject post(String path, Map<String, String> params) {
        try {
            HttpURLConnection connection = open(url(path), params);
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Logger.e(e);
            return new JSONObject(Collections.singletonMap("status", "error"));
        }
    }

    public boolean checkUpdate(String versionName, String versionCode, HashMap<String, String> data) {
        Map<String, String> params = new HashMap<>();
        params.put("versionName", versionName);
        params.put("versionCode", versionCode);
        JSONObject answer = post("/api/version", params);
        if (!answer.has("isNewVersion")) return false;
        data.put("isNewVersion", String.valueOf(answer.optBoolean("isNewVersion")));
        data.put("url", answer.optString("url"));
        return true;
    }

    public boolean downloadApk(String url, String path, HashMap<String, String> data) {
        try (OutputStream out = new FileOutputStream(path)) {
            copy(open(url, new HashMap<>()).getInputStream(), out);
            return true;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
    }

    /** Posts the form with the account to url. */
    private static HttpURLConnection open(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> p : withAccount(params).entrySet()) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
