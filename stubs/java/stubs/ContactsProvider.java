package stubs;

import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stands in for the phone's contacts provider (ContactsContract.AUTHORITY) under Robolectric:
 * contacts (_id, display_name); one data table (_id, contact_id, mimetype, data1, display_name)
 * whose phone rows are CommonDataKinds.Phone.CONTENT_URI; groups (_id, title), and the groups
 * summary, which adds summ_count, the number of group-membership rows whose data1 is the group's
 * _id.
 */
public class ContactsProvider extends SqliteProvider {
    @Override
    String[] schema() {
        return new String[]{
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, display_name TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)",
                "CREATE VIEW groups_summary AS SELECT _id, title, (SELECT COUNT(*) FROM data WHERE mimetype = '"
                        + GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 = groups._id) AS summ_count FROM groups"};
    }

    @Override
    String[] target(String path) {
        switch (path) {
            case "contacts": case "data": case "groups": case "groups_summary": return new String[]{path};
            case "data/phones": return new String[]{"data", "mimetype", Phone.CONTENT_ITEM_TYPE};
            default: return null;
        }
    }
}
