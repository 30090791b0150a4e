/*
 * Lists the device's contact groups and returns the one the user taps. fetchContactGroups reads
 * group id, title and member count from the contacts provider and tidies or drops titles.
 * getContactGroupsList turns the kept groups into maps for a SimpleAdapter. A tap sends the group
 * id back under "groupID" with RESULT_OK, and leaving without a tap returns no group.
 */
package com.obnodor.online.obnodor24.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.obnodor.online.obnodor24.R;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactGroupsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_groups_activity);
        getContactGroupsList();
    }

    /**
     * Binds the id, title and count of each group to the row views. The id is also shown in the
     * row, and the click handler reads it back from there.
     */
    public void getContactGroupsList() {
        try {
            ArrayList<ContactGroups> data = fetchContactGroups();
            ArrayList<Map<String, Object>> data2 = new ArrayList<>();

            for (ContactGroups group : data) {
                Map<String, Object> m;
                m = new HashMap<>();
                m.put("id", group.id);
                m.put("title", group.title);
                m.put("count", group.count);
                data2.add(m);
            }

            String[] from = { "id", "title", "count"};
            int[] to= { R.id.contactGroupID, R.id.contactGroupTitle, R.id.contactGroupCount};

            ListView lv = findViewById(R.id.contactGroupsList);
            SimpleAdapter sAdapter = new SimpleAdapter(this, data2, R.layout.contact_group_item, from, to);
            lv.setAdapter(sAdapter);

            // The group id is read from the tapped row's view, not from the list position, and is
            // returned as a string.
            lv.setOnItemClickListener((parent, view, position, id1) -> {
                final TextView groupIdView = view.findViewById(R.id.contactGroupID);
                String groupId = groupIdView.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("groupID", groupId);
                setResult(Activity.RESULT_OK, intent);
                finish();
            });
        } catch (RuntimeException e) {
            Logger.eocf(e);
        }


    }

    /**
     * Queries the groups summary URI so that each row carries its member count.
     */
    public ArrayList<ContactGroups> fetchContactGroups() {
        ArrayList<ContactGroups> groupList = new ArrayList<>();
        String[] projection = {  ContactsContract.Groups._ID, ContactsContract.Groups.TITLE, ContactsContract.Groups.SUMMARY_COUNT };
        Cursor groupsCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, null, null, null);
        while(groupsCursor.moveToNext()){

            String id = groupsCursor.getString(groupsCursor.getColumnIndex(ContactsContract.Groups._ID));
            String title = groupsCursor.getString(groupsCursor.getColumnIndex(ContactsContract.Groups.TITLE));
            String count = groupsCursor.getString(groupsCursor.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT));
            // A group without a title has nothing to show.
            if (title == null)
                continue;

            // Keeps only the text after the "Group:" marker, whose length is 6; for example
            // "System Group: Family" becomes "Family".
            if (title.contains("Group:")) {
                title = title.substring(title.indexOf("Group:") + 6).trim();
            }

            // Any title containing "Favorite_" is shown as "Favorites".
            if (title.contains("Favorite_")) {
                title = "Favorites";
            }

            // Groups whose title contains "Starred in Android" or "My Contacts" are left out of
            // the list.
            if (!(title.contains("Starred in Android") || title.contains("My Contacts"))) {
                groupList.add(new ContactGroups(id, title, count));
            }
        }
        groupsCursor.close();
        return groupList;
    }

    /**
     * Holds one group's id, title and member count as strings taken straight from the cursor.
     */
    public class ContactGroups {
        public String id;
        public String title;
        public String count;

        public ContactGroups(String id, String title, String count) {
            this.id = id;
            this.title = title;
            this.count = count;
        }
    }
}
