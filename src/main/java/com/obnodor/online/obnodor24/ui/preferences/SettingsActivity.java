package com.obnodor.online.obnodor24.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obnodor.online.obnodor24.Main;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.CallListenerManager;

/**
 * The settings screen over res/xml/preferences.xml. Preferences write the default
 * SharedPreferences, the store MySettings reads.
 */
public class SettingsActivity extends PreferenceActivity {
    public static final String KEY_PREF_CALLS_REMOVE = "removeCalls";
    public static final String KEY_PREF_OBNODOR_LOGIN = "obnodorLogin";
    private static final String KEY_PREF_RECORD_PATH = "recordDifferentProgramPath";
    private static final int CHOOSE_FOLDER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Main.main(this, Main.BootType.NORMAL);
        Main.onLaunchActivity(this);
        addPreferencesFromResource(R.xml.preferences);

        MyOnPreferencesChangeListener listener = new MyOnPreferencesChangeListener(this);
        // The listener sets the summaries on a change; these show the stored values until then.
        CheckBoxPreference remove = (CheckBoxPreference) findPreference(KEY_PREF_CALLS_REMOVE);
        remove.setOnPreferenceChangeListener(listener);
        remove.setSummary(remove.isChecked() ? R.string.pref_rm_calls_on : R.string.pref_rm_calls_off);
        Preference login = findPreference(KEY_PREF_OBNODOR_LOGIN);
        login.setOnPreferenceChangeListener(listener);
        login.setSummary(MySettings.getString(KEY_PREF_OBNODOR_LOGIN, ""));

        Preference path = findPreference(KEY_PREF_RECORD_PATH);
        path.setSummary(MySettings.getString(KEY_PREF_RECORD_PATH, ""));
        path.setOnPreferenceClickListener(p -> {
            startActivityForResult(new Intent(this, FolderChooser.class), CHOOSE_FOLDER);
            return true;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Main.onCloseActivity(this);
    }

    /**
     * Stores the folder FolderChooser returns, then lets CallListenerManager reread it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CHOOSE_FOLDER || resultCode != RESULT_OK) return;
        String dir = data.getData().getPath();
        MySettings.setString(KEY_PREF_RECORD_PATH, dir);
        findPreference(KEY_PREF_RECORD_PATH).setSummary(dir);
        CallListenerManager.onChangePath();
    }
}
