/*
 * Shows the phone numbers stored in the ignore table and lets the user add entries from several
 * sources, remove one entry or clear them all. Adding a single contact or a contact group opens a
 * picker screen, and onActivityResult copies the returned contact's phone rows into the table,
 * skipping numbers that are already stored. Adding every contact runs on a background thread
 * through MyAsyncTask. Every change ends with getListCalls, which rebuilds the list adapter from
 * the table. The search box filters whichever adapter that rebuild last installed.
 */
package com.obnodor.online.obnodor24.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;

import dev.gardetia.lib.util.Logging.Logger;

import java.util.ArrayList;
import java.util.Map;

public class CallsIgnoreListActivity extends AppCompatActivity {

    /**
     * Looked up again on each getListCalls call, then reused by the context-menu registration.
     */
    ListView lv;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell which picker a
     * result came from.
     */
    public static final int ADD_CONTACT = 1;
    public static final int ADD_CONTACT_GROUP = 2;
    public static final int ADD_CONTACT_CUSTOM = 3;

    private MyDatabaseHandler mDatabase;
    SharedPreferences pref;

    ActionBar myActionBar;
    /**
     * Replaced by a new adapter on every getListCalls call; the search listener reads this field
     * at each keystroke, so it always filters the current adapter.
     */
    SimpleAdapter sAdapter;
    final String PREF_ACTIVITY = "IGNORE_CALL";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calls_ignore_activity);
        mDatabase = new MyDatabaseHandler(this);
        getListCalls();
        // getSupportActionBar returns null when the theme has no action bar; the catch logs that
        // case and the list still shows.
        try {
            myActionBar = getSupportActionBar();
            myActionBar.setHomeButtonEnabled(true);
            myActionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Logger.eocf(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled results skip all imports, but the list is still reloaded at the end of the
        // method.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ADD_CONTACT) {
                // The contact picker returns a contact URI whose last path segment is the contact
                // id; phone rows are then selected by that CONTACT_ID.
                Uri contactData = data.getData();
                String id = contactData.getLastPathSegment();
                Cursor contactData2 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                int contactNumberColumn = contactData2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactNameColumn = contactData2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                boolean isExists = false;
                if(contactData2.moveToFirst()){
                    // only the first number of the picked contact is added
                    if (!contactData2.isAfterLast()) {
                        String currentName = contactData2.getString(contactNameColumn);
                        String currentNumber = contactData2.getString(contactNumberColumn);
                        // Entries are deduplicated by number only, so the same number under
                        // another name is not added a second time.
                        isExists = mDatabase.ignoresTable.isExistIgnoreCall(currentNumber);
                        if (!isExists) {
                            mDatabase.ignoresTable.insertNewIgnoreCall(currentName, currentNumber);
                        }
                        contactData2.moveToNext();
                    }
                } else {
                    Logger.e("cursor.moveToFirst() = false | id = " + id);
                }
                contactData2.close();
            }

            if (requestCode == ADD_CONTACT_GROUP) {
                // ContactGroupsActivity puts the chosen group's row id under this same key; no
                // import happens when the extra is absent.
                String groupId = data.getStringExtra("groupID");
                if (groupId != null) {
                    Uri contactList = ContactsContract.Data.CONTENT_URI;
                    String[] projection =  new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.CONTACT_ID};
                    // Group-membership data rows hold the group row id in DATA1, so matching both
                    // yields the group's members.
                    String selection = ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "=?";
                    Cursor contactData = getContentResolver().query(contactList, projection, selection, new String[]{groupId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
                    if (contactData != null) {
                        if (contactData.moveToFirst()) {
                            // Each membership row yields one contact id, and every phone row of
                            // that contact is imported.
                            while (!contactData.isAfterLast()) {
                                String id = contactData.getString(contactData.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                                Cursor contactData2 = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                if (contactData2 != null) {
                                    int contactNumberColumn = contactData2.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                    int contactNameColumn = contactData2.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                    // The cursor starts before the first row, so moveToNext visits
                                    // every phone row; a contact with no phone rows adds nothing.
                                    while (contactData2.moveToNext()) {
                                        String currentName = contactData2.getString(contactNameColumn);
                                        String currentNumber = contactData2.getString(contactNumberColumn);
                                        boolean isExists = mDatabase.ignoresTable.isExistIgnoreCall(currentNumber);
                                        if (!isExists) {
                                            mDatabase.ignoresTable.insertNewIgnoreCall(currentName, currentNumber);
                                        }
                                    }
                                    contactData2.close();
                                }
                                contactData.moveToNext();
                            }
                        }
                        contactData.close();
                    }
                }
            }

            if (requestCode == ADD_CONTACT_CUSTOM) {
                getListCalls();
            }
        }
        // Runs for every result, including canceled ones; ContactAddCustomActivity finishes
        // without setting a result, so this call is what shows its newly saved row.
        getListCalls();
    }

    /**
     * Builds a new SimpleAdapter from the rows of getIgnoreCalls; the "name" and "number" keys
     * must match the map keys of those rows. A RuntimeException is logged and leaves the previous
     * adapter in place.
     */
    private void getListCalls() {
        try {
            ArrayList<Map<String, Object>> data = mDatabase.ignoresTable.getIgnoreCalls();
            String[] from = { "name", "number"};
            int[] to= { R.id.textName, R.id.textNumber};
            lv= findViewById(R.id.callsIgnoreList);
            sAdapter = new SimpleAdapter(this, data, R.layout.calls_ignore_list, from, to);
            lv.setAdapter(sAdapter);
            registerForContextMenu(lv);
        } catch (RuntimeException e) {
            Logger.eocf(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_calls_ignore, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                sAdapter.getFilter().filter(newText);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up button only closes this screen.
            case android.R.id.home:
                finish();
                break;

            case R.id.action_add: {
                // The contact picker's result arrives in onActivityResult under ADD_CONTACT.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, ADD_CONTACT);
                break;
            }

            case R.id.action_add_all: {
                addAllContactsToIgnore();
                break;
            }

            case R.id.action_add_group: {
                Intent i = new Intent(this, ContactGroupsActivity.class);
                startActivityForResult(i, ADD_CONTACT_GROUP);
                break;
            }

            case R.id.action_add_custom: {
                startActivityForResult(new Intent(this, ContactAddCustomActivity.class), ADD_CONTACT_CUSTOM);
                break;
            }

            // Deletes every entry at once and reloads right away, with no confirmation step.
            case R.id.action_clear_all: {
                mDatabase.ignoresTable.deleteAllIgnoreCalls();
                getListCalls();
            }
            break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ctx_menu_calls_ignore_activity, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Deletes the long-pressed row. The number is read back from that row's textNumber view, so
     * the delete is keyed by the displayed number rather than by the list position.
     */
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {
            case R.id.ctx_action_delete: {
                View innerListView = info.targetView;
                TextView textNumber = innerListView.findViewById(R.id.textNumber);
                String number = textNumber.getText().toString();
                mDatabase.ignoresTable.deleteIgnoreCall(number);
                Toast.makeText(getApplicationContext(), R.string.toast_message_del, Toast.LENGTH_SHORT).show();
                getListCalls();
            } break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Imports every phone number on the device without blocking the UI thread; the lambda hands
     * the task this activity.
     */
    public void addAllContactsToIgnore() {
        MyAsyncTask task = new MyAsyncTask(() -> CallsIgnoreListActivity.this);
        task.execute();
    }

    /**
     * Imports all device phone numbers. The framework runs onPreExecute and onPostExecute on the
     * UI thread and doInBackground on a worker thread, so only the first and last touch views. The
     * activity is reached through callback at each step rather than being stored.
     */
    static class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        ICallback callback;

        MyAsyncTask(ICallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the progress bar before the worker starts; onPostExecute hides it again.
            callback.get().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Returns one row per phone number, sorted by display name with localized collation,
            // so a contact with two numbers produces two entries.
            Cursor contactData3 = callback.get().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, new String[] {}, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

            int contactNumberColumn = contactData3.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int contactNameColumn = contactData3.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            boolean isExists = false;

            if (contactData3.moveToFirst()) {
                while (!contactData3.isAfterLast()) {
                    String currentName = contactData3.getString(contactNameColumn);
                    String currentNumber = contactData3.getString(contactNumberColumn);
                    MyDatabaseHandler mDatabase = new MyDatabaseHandler(callback.get());
                    // The existence check keeps numbers that are already stored from being
                    // inserted twice, also across repeated runs.
                    isExists = mDatabase.ignoresTable.isExistIgnoreCall(currentNumber);
                    if (!isExists) {
                        mDatabase.ignoresTable.insertNewIgnoreCall(currentName, currentNumber);
                    }
                    contactData3.moveToNext();
                }
            }
            contactData3.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Hides the progress bar and reloads the list so that the imported rows appear.
            callback.get().findViewById(R.id.progressBar).setVisibility(View.GONE);
            callback.get().getListCalls();
        }
    }

    /**
     * Gives MyAsyncTask the activity through a single get method.
     */
    interface ICallback {
        CallsIgnoreListActivity get();
    }
}
