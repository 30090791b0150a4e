package stubs;

import android.provider.CallLog.Calls;

/**
 * Stands in for the phone's call log provider (CallLog.AUTHORITY, Calls.CONTENT_URI) under
 * Robolectric. A query that gives no order gets the rows in the order they were stored.
 */
public class CallLogProvider extends SqliteProvider {
    @Override
    String[] schema() {
        return new String[]{"CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calls.NUMBER + " TEXT, " + Calls.CACHED_NAME + " TEXT, " + Calls.DATE + " INTEGER, "
                + Calls.DURATION + " INTEGER, " + Calls.TYPE + " INTEGER, " + Calls.PHONE_ACCOUNT_ID + " TEXT)"};
    }

    @Override
    String[] target(String path) {
        return path.equals("calls") ? new String[]{"calls"} : null;
    }
}
