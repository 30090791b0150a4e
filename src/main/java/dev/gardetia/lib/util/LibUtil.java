package dev.gardetia.lib.util;

import android.os.Handler;
import android.os.Looper;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.concurrent.Callable;

public class LibUtil {
    private static Handler mainHandler;

    /** Binds to the main thread, where onDone callbacks are delivered. */
    public static void init() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static AsyncTask<Object> createAsyncTask() { return new AsyncTask<>(); }

    /**
     * Runs its work on a new thread, then hands the result to onDone on the main thread. Work
     * that throws is logged with its trace and gets no onDone.
     */
    public static class AsyncTask<T> {
        private Callable<T> work;
        private OnDone<T> callback;

        public AsyncTask<T> runnable(Callable<T> work) { this.work = work; return this; }
        public AsyncTask<T> onDone(OnDone<T> callback) { this.callback = callback; return this; }

        public void start() {
            new Thread(() -> {
                try {
                    T result = work.call();
                    if (callback != null) mainHandler.post(() -> callback.run(result));
                } catch (Exception e) {
                    Logger.e(e, true);
                }
            }).start();
        }
    }

    public interface OnDone<T> { void run(T result); }
}
