package stubs;

import android.provider.Telephony.Sms;

/**
 * Stands in for the phone's SMS provider (content://sms, and content://sms/inbox for the rows of
 * type 1) under Robolectric. Newest messages (date DESC) come first unless a query says otherwise.
 */
public class SmsProvider extends SqliteProvider {
    @Override
    String[] schema() {
        return new String[]{"CREATE TABLE sms (" + Sms._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Sms.ADDRESS + " TEXT, " + Sms.BODY + " TEXT, " + Sms.DATE + " INTEGER, " + Sms.TYPE + " INTEGER)"};
    }

    @Override
    String[] target(String path) {
        switch (path) {
            case "": return new String[]{"sms"};
            case "inbox": return new String[]{"sms", Sms.TYPE, String.valueOf(Sms.MESSAGE_TYPE_INBOX)};
            default: return null;
        }
    }

    @Override
    String defaultSortOrder() {
        return Sms.DATE + " DESC";
    }
}
