/*
 * Reacts to settings changes and always returns true, so the framework stores every new value. The
 * calls-remove checkbox also copies its value to "status" in the private "RemoveCalls" preferences
 * file and switches its summary between the on and off texts. The login text field shows the
 * entered value as its summary.
 */
package com.obnodor.online.obnodor24.ui.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.obnodor.online.obnodor24.R;

public class MyOnPreferencesChangeListener implements Preference.OnPreferenceChangeListener {

    private static final String RECORD_SERVICE = "com.obnodor.recorder.core.callslog.telephony.MyCallsInterceptorService";
    private Context mContext;

    public MyOnPreferencesChangeListener(Context context){
        mContext = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if(preference instanceof CheckBoxPreference){
            boolean value = (boolean) newValue;
            String key = preference.getKey();
            // Any other checkbox key is accepted with no further action.
            if (key.equals(SettingsActivity.KEY_PREF_CALLS_REMOVE)) {
                // apply writes asynchronously, so the value may not yet be on disk when this
                // returns.
                mContext.getSharedPreferences("RemoveCalls", Context.MODE_PRIVATE).edit().putBoolean("status", value).apply();
                if (value) {
                    preference.setSummary(R.string.pref_rm_calls_on);
                } else {
                    preference.setSummary(R.string.pref_rm_calls_off);
                }
            }
        }

        if(preference instanceof ListPreference){
            String value = (String) newValue;
        }

        if(preference instanceof EditTextPreference) {
            String value = (String) newValue;
            String key = preference.getKey();
            if (key.equals(SettingsActivity.KEY_PREF_OBNODOR_LOGIN)) {
                preference.setSummary(value);
            }
        }
        return true;
    }
}
