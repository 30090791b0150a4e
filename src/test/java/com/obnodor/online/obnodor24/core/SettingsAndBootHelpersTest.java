/*
 * Tests how MySettings keeps values in the app's default SharedPreferences, how
 * doFixesWithOldVersions carries values from the old PREFERENCES table, how LoginActivity reports
 * a bad host or no network, the host and day checks in ObnodorUtils, and how the receiver set up
 * by Main reacts to screen broadcasts. The two fields hold the Robolectric application and its
 * default preferences, so each value written through MySettings can be read back directly.
 */
package com.obnodor.online.obnodor24.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.obnodor.online.obnodor24.AppTestCase;
import com.obnodor.online.obnodor24.Main;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SettingsAndBootHelpersTest extends AppTestCase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void settingsPersistInDefaultPreferencesWithDefaults() {
        // Before anything is written, the defaults passed in come back.
        assertEquals("none", MySettings.getString("obnodorLogin", "none"));
        assertTrue(MySettings.getBool("obnodorShowNotification", true));
        MySettings.setString("obnodorLogin", "380501112233");
        MySettings.setBool("obnodorShowNotification", false);
        MySettings.setInteger("configCloudItem", 1);
        assertEquals("380501112233", prefs.getString("obnodorLogin", null));
        assertFalse(prefs.getBoolean("obnodorShowNotification", true));
        assertEquals(1, prefs.getInt("configCloudItem", 0));
        // getContext gives the application object itself, which is why the prefs field reads the
        // same file MySettings writes.
        assertSame(app, MySettings.getContext());
    }

    @Test
    public void oldTableValuesCarriedOnceAndNeverOverNewer() {
        // Puts a row into the old PREFERENCES table through the app's own database handler, for
        // the fix-up to read.
        GlobalVariables.database.database.getWritableDatabase().execSQL("INSERT INTO PREFERENCES"
                + " (obnodorLogin, obnodorDomain, bObnodorSyncEnabled, configCloudItem) VALUES ('old', 'old.host', 1, 3)");
        // A value already in preferences must win over the table's 'old.host'.
        MySettings.setString("obnodorDomain", "new.host");
        // Set so the check below can see doFixesWithOldVersions move currentBuild on to 197.
        MySettings.setInteger("currentBuild", 196);
        MySettings.doFixesWithOldVersions();
        assertEquals("old", MySettings.getString("obnodorLogin", ""));
        assertEquals("new.host", MySettings.getString("obnodorDomain", ""));
        // The table's integer 1 comes back as the boolean true.
        assertTrue(MySettings.getBool("bObnodorSyncEnabled", false));
        assertEquals(3, prefs.getInt("configCloudItem", 0));
        assertEquals(197, prefs.getInt("currentBuild", 0));
        // After the key is removed, a second run leaves the login empty instead of bringing 'old'
        // back, so the table is carried over only once.
        prefs.edit().remove("obnodorLogin").commit();
        MySettings.doFixesWithOldVersions();
        assertEquals("", MySettings.getString("obnodorLogin", ""));
    }

    @Test
    public void loginReportsBadHostAndMissingNetwork() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextServerDomain)).setText("not a host");
        login.authorize(null);
        // An invalid host is reported as an error on the domain field itself, with no toast.
        assertNotNull(((EditText) login.findViewById(R.id.editTextServerDomain)).getError());
        assertNull(ShadowToast.getTextOfLatestToast());

        // The field still holds the bad host, yet with no active network the second attempt shows
        // the network toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        login.authorize(null);
        assertEquals(app.getString(R.string.pref_obnodor_unreachable_network_error), ShadowToast.getTextOfLatestToast());
        // isNetworkAvailable reads the same ConnectivityManager, so it turns false as well.
        assertFalse(MyNetworkManager.isNetworkAvailable());
    }

    @Test
    public void isHostValidOnGoodAndBadHosts() {
        ObnodorUtils utils = new ObnodorUtils(app);
        // Accepted: a bare host, localhost, an IPv4 address with a port, and http or https with an
        // optional trailing slash.
        for (String good : new String[]{"crm.example.com", "localhost", "127.0.0.1:8080", "http://127.0.0.1:8080", "https://crm.example.com/"})
            assertTrue(good, utils.isHostValid(good));
        // Rejected: a space, a scheme with no host, an empty label, a label starting with a
        // hyphen, a scheme other than http or https, and a port that is not a number.
        for (String bad : new String[]{"not a host", "http://", "crm..example.com", "-crm.com", "ftp://crm.com", "crm.com:port"})
            assertFalse(bad, utils.isHostValid(bad));
    }

    @Test
    public void wasMadeTodayAroundMidnight() {
        // Builds today's local midnight; wasMadeToday is true from that instant up to but not
        // including the next midnight.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long start = midnight.getTimeInMillis();
        // One day later is tomorrow's midnight, so one millisecond before it is 23:59:59.999 today
        // and still counts.
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        assertTrue(ObnodorUtils.wasMadeToday(start));
        assertFalse(ObnodorUtils.wasMadeToday(start - 1));
        assertTrue(ObnodorUtils.wasMadeToday(midnight.getTimeInMillis() - 1));
        assertFalse(ObnodorUtils.wasMadeToday(midnight.getTimeInMillis()));
    }

    @Test
    public void screenOnAfterBootReachesAppUpdaterOnce() {
        // Called twice so the test shows a second call does not add a second reaction: one
        // screen-on still gives exactly one task.
        Main.main(app);
        Main.main(app);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected into the list instead of being run, so the test counts what
        // was started.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Screen off starts nothing; only screen on reaches the updater.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tasks.size());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tasks.size());
    }
}
