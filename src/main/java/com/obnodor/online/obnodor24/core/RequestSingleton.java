package com.obnodor.online.obnodor24.core;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.common.android.AndroidResources;

import dev.gardetia.lib.util.Logging.Logger;

public class RequestSingleton {
    private static final String TAG = "VolleyPatterns";
    private static RequestSingleton mInstance = null;
    private RequestQueue mRequestQueue;

    private RequestSingleton() {
        mRequestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RequestSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new RequestSingleton();
        }

        return mInstance;
    }

    /**
     * Built lazily from the application context in GlobalVariables.context. The queue therefore does
     * not hold on to whichever Activity was current.
     */
    public RequestQueue getRequestQueue() {
        Context context = GlobalVariables.context.get();
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Without a network the request is dropped, not queued, and only a log line records it. Every
     * queued request is tagged TAG, so cancelPendingRequests(TAG) cancels all of them.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        final Context context = GlobalVariables.context.get();
        if (MyNetworkManager.isNetworkAvailable()) {
            req.setTag(TAG);
            Logger.i("RequestSingleton: requestUrl: " + req.getUrl());
            getRequestQueue().add(req);
        }
        else {
            Logger.i(AndroidResources.getString(context, R.string.pref_obnodor_unreachable_network_error));
        }
    }

    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
