package com.obnodor.online.obnodor24.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obnodor.online.obnodor24.Main;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.PermissionManager;
import com.obnodor.online.obnodor24.core.callslog.CallInfo;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.ui.preferences.SettingsActivity;

import dev.obnodor.online.obnodor24.core.AppUpdater;

/**
 * The calls list: the phone's call log merged with the app's calls table, one MyListItemView per
 * call. Its menu opens the settings and the ignore list and checks for updates; a long press on a
 * call adds its number to the ignore list or creates a CRM contact from it.
 */
public class CallsActivity extends AppCompatActivity {

    /** How many of the latest calls the list shows. */
    private static final int CALLS_COUNT = 100;

    private MyDatabaseHandler mDatabase;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.main(this, Main.BootType.NORMAL);
        Main.onLaunchActivity(this);
        setContentView(R.layout.calls_activity);
        mDatabase = new MyDatabaseHandler(this);
        lv = findViewById(R.id.callsList);
        registerForContextMenu(lv);
        PermissionManager.requestPermissions(this);
    }

    /**
     * Reloads the list each time the screen shows, so calls read after a permission is granted
     * and badges changed on other screens appear.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A date of 0 means no date filter: the latest CALLS_COUNT calls.
        mDatabase.callsTable.getCallsAsynchronouslyWithQuery(0L, CALLS_COUNT, calls ->
                lv.setAdapter(new ArrayAdapter<CallInfo>(this, R.layout.calls_list_item, calls) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = getLayoutInflater().inflate(R.layout.calls_list_item, parent, false);
                        return ((MyListItemView) row).setCall(getItem(position));
                    }
                }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Main.onCloseActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_calls, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_ignore_list:
                startActivity(new Intent(this, CallsIgnoreListActivity.class));
                return true;
            case R.id.action_check_update:
                // The check and the download run in the background; the install screen opens
                // only when a new version was found and downloaded.
                AppUpdater.checkUpdates(() -> {
                    if (AppUpdater.hasUpdate())
                        AppUpdater.downloadApk(() -> AppUpdater.showUpdate(this));
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.ctx_menu_calls, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        CallInfo call = (CallInfo) lv.getItemAtPosition(info.position);
        switch (item.getItemId()) {
            case R.id.ctx_action_ignore:
                ContactAddCustomActivity.setName(call.name);
                ContactAddCustomActivity.setPhone(call.number);
                startActivity(new Intent(this, ContactAddCustomActivity.class));
                return true;
            case R.id.ctx_action_create_crm:
                Intent i = new Intent(this, CreateContactCRMActivity.class);
                i.putExtra("Number", call.number);
                i.putExtra("Name", call.name);
                startActivity(i);
                return true;
        }
        return super.onContextItemSelected(item);
    }
}
