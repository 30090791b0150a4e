/*
 * Drives the app's screens under Robolectric: the calls list with its menu and context actions,
 * the ignore list and its ways of adding numbers, and the settings screen. Before each test
 * PhoneStandIns.install() runs, every permission in PermissionManager.PERMISSIONS is granted and
 * drawing over other apps is allowed. Data goes into the providers through put, and the tests
 * follow started intents with ShadowActivity, build the target activity from that intent when its
 * result matters, and pass the result back with receiveResult. longPress and click pick a
 * context-menu entry by title or a preference row by identity, then idle the main looper so the
 * work they post has run.
 */
package com.obnodor.online.obnodor24.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnodor.online.obnodor24.AppTestCase;
import com.obnodor.online.obnodor24.PhoneStandIns;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.PermissionManager;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.ui.preferences.FolderChooser;
import com.obnodor.online.obnodor24.ui.preferences.SettingsActivity;


import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.CrmServer;

public class ScreensTest extends AppTestCase {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void phone() {
    PhoneStandIns.install();
    // Grants the whole set that PermissionManager lists, so screens built below find every one of
    // them held.
    shadowOf(app).grantPermissions(PermissionManager.PERMISSIONS);
    // Overlay drawing is allowed by default; callsScreenReachesTheOtherScreens turns it off to see
    // the request for it.
    ShadowSettings.setCanDrawOverlays(true);
  }

  @Test
  public void callsListShowsThePhoneCallsWithTheirRecording() throws Exception {
    long ann = putCall("380501112233", "Ann", 65);
    // An empty cached name is the case the list shows as NoName.
    putCall("380671234567", "", 5);
    File rec = new File(app.getFilesDir(), "ann.mp3");
    assertTrue(rec.createNewFile());
    // Only Ann's call gets a local row, pointing at a recording file that exists.
    new MyDatabaseHandler(app).callsTable.insertNewCallToDb(ann, 0, rec.getPath(), 0, "", "");

    ListView list = calls().findViewById(R.id.callsList);
    // Rows load in the background, so the count is polled rather than read right away.
    await(() -> list.getCount() == 2);
    // Position 0 holds the call inserted second, the one with no name.
    View newest = list.getAdapter().getView(0, null, list);
    View first = list.getAdapter().getView(1, null, list);
    assertEquals("NoName", text(newest, R.id.textName));
    assertEquals("Ann", text(first, R.id.textName));
    // The recording marker has zero width for a call with no file and a positive width when its
    // file exists.
    assertEquals(0, newest.findViewById(R.id.drawFileExists).getLayoutParams().width);
    assertTrue(first.findViewById(R.id.drawFileExists).getLayoutParams().width > 0);
  }

  @Test
  public void callsScreenReachesTheOtherScreens() throws Exception {
    // With overlays refused, the calls screen starts the system overlay-permission screen, and
    // that intent is taken off the queue before the menu checks.
    ShadowSettings.setCanDrawOverlays(false);
    putCall("380501112233", "Ann", 65);
    CallsActivity a = calls();
    ShadowActivity s = shadowOf(a);
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, s.getNextStartedActivity().getAction());

    CrmServer server = new CrmServer(Collections.singletonMap("380501112233", "secret"));
    server.start(0);
    try {
      MySettings.setString("obnodorDomain", "http://127.0.0.1:" + server.getPort());
      MySettings.setString("obnodorLogin", "380501112233");
      MySettings.setString("obnodorPass", "secret");
      // The server is given version 1.5.15, build 198 and a one-byte body to offer; the update
      // check then ends in an install intent.
      server.setApk("1.5.15", 198, new byte[] {1});
      pointStorageAtUpdaterPath();
      s.clickMenuItem(R.id.action_check_update);
      // The check runs in the background; the intent is only peeked until it appears, then
      // consumed on the next line.
      await(() -> s.peekNextStartedActivity() != null);
      assertEquals(Intent.ACTION_INSTALL_PACKAGE, s.getNextStartedActivity().getAction());
    } finally {
      server.stop();
    }
    s.clickMenuItem(R.id.action_settings);
    // next consumes the started intent, so each check sees only the intent its own click started.
    assertEquals(SettingsActivity.class, next(s));
    s.clickMenuItem(R.id.action_ignore_list);
    assertEquals(CallsIgnoreListActivity.class, next(s));

    ListView list = a.findViewById(R.id.callsList);
    // getChildCount counts rows that are laid out, and longPress needs a row on screen.
    await(() -> list.getChildCount() == 1);
    longPress(list, 0, R.string.ctx_action_create_crm);
    // Peeked before next consumes it, so its extras can still be read.
    Intent crm = s.peekNextStartedActivity();
    assertEquals(CreateContactCRMActivity.class, next(s));
    assertEquals("380501112233", crm.getStringExtra("Number"));
    assertEquals("Ann", crm.getStringExtra("Name"));
    longPress(list, 0, R.string.ctx_action_ignore);
    // The ignore action opens ContactAddCustomActivity filled in from the call; building it from
    // that intent shows the name and number it puts in the fields.
    View add = Robolectric.buildActivity(ContactAddCustomActivity.class, s.getNextStartedActivity()).setup().get().getWindow().getDecorView();
    assertEquals("Ann", text(add, R.id.contact_name));
    assertEquals("380501112233", text(add, R.id.phone_number));
  }

  @Test
  public void ignoreListAddsFromPickerGroupAllContactsAndByHand() {
    long ann = putContact("Ann", "380501112233");
    long bob = putContact("Bob", "380671234567");
    putContact("Carl", "380931111111");
    // A group title starting with 'System Group: ' is shown without that prefix, as the Coworkers
    // check below shows.
    long group = put(ContactsContract.Groups.CONTENT_URI, ContactsContract.Groups.TITLE, "System Group: Coworkers");
    // A data row of the group-membership type puts Bob in the group; DATA1 holds the group's id.
    put(ContactsContract.Data.CONTENT_URI, Phone.CONTACT_ID, bob, Phone.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE, Phone.DATA1, group);

    CallsIgnoreListActivity a = Robolectric.buildActivity(CallsIgnoreListActivity.class).setup().get();
    ShadowActivity s = shadowOf(a);
    s.clickMenuItem(R.id.action_add);
    Intent pick = s.getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // The picker's result is Ann's contact URI, and the list gains her number.
    s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann)));
    assertEquals(Arrays.asList("380501112233"), numbers(a));

    s.clickMenuItem(R.id.action_add_group);
    Intent groups = s.getNextStartedActivity();
    ContactGroupsActivity g = Robolectric.buildActivity(ContactGroupsActivity.class, groups).setup().get();
    ListView gl = g.findViewById(R.id.contactGroupsList);
    View coworkers = gl.getAdapter().getView(0, null, gl);
    assertEquals("Coworkers", text(coworkers, R.id.contactGroupTitle));
    gl.performItemClick(coworkers, 0, 0);
    // The group screen's own result code and intent are handed to the list screen, which adds the
    // members of the chosen group, here only Bob.
    s.receiveResult(groups, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
    assertEquals(Arrays.asList("380501112233", "380671234567"), numbers(a));

    s.clickMenuItem(R.id.action_add_custom);
    Intent custom = s.getNextStartedActivity();
    ContactAddCustomActivity c = Robolectric.buildActivity(ContactAddCustomActivity.class, custom).setup().get();
    EditText name = c.findViewById(R.id.contact_name);
    EditText phone = c.findViewById(R.id.phone_number);
    View add = c.findViewById(R.id.button_add_contact);
    // The name is checked before the phone; each empty field gets an error and the screen stays
    // open.
    add.performClick();
    assertEquals(c.getString(R.string.name_required), String.valueOf(name.getError()));
    name.setText("Dan");
    add.performClick();
    assertEquals(c.getString(R.string.phone_required), String.valueOf(phone.getError()));
    // Spaces and the '+' are dropped, so the list shows 380440000000.
    phone.setText("+380 44 000 00 00");
    add.performClick();
    assertTrue(c.isFinishing());
    // The add screen answers with RESULT_CANCELED and no data, yet Dan's number still shows in the
    // list.
    s.receiveResult(custom, Activity.RESULT_CANCELED, null);
    assertEquals(Arrays.asList("380501112233", "380671234567", "380440000000"), numbers(a));

    s.clickMenuItem(R.id.action_add_all);
    View progress = a.findViewById(R.id.progressBar);
    // The progress bar shows while all contacts are added in the background and is hidden with
    // GONE when they are done.
    assertEquals(View.VISIBLE, progress.getVisibility());
    await(() -> progress.getVisibility() == View.GONE);
    // Only Carl's number is new; numbers already listed are not added a second time.
    assertEquals(Arrays.asList("380501112233", "380671234567", "380440000000", "380931111111"), numbers(a));
  }

  @Test
  public void ignoreListFiltersDeletesOneAndClearsAll() {
    MyDatabaseHandler db = new MyDatabaseHandler(app);
    db.ignoresTable.insertNewIgnoreCall("Ann", "380501112233");
    db.ignoresTable.insertNewIgnoreCall("Bob", "380671234567");
    // visible() attaches the window, so the list lays out the rows longPress needs.
    CallsIgnoreListActivity a = Robolectric.buildActivity(CallsIgnoreListActivity.class).setup().visible().get();
    ListView list = a.findViewById(R.id.callsIgnoreList);
    SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
    // 'bo' matches Bob, so the filter ignores case.
    search.setQuery("bo", false);
    await(() -> list.getCount() == 1);
    search.setQuery("", false);
    // Waits for both the adapter count and the laid-out rows, since longPress needs a shown row.
    await(() -> list.getCount() == 2 && list.getChildCount() == 2);

    // The row is found by its number, so the test does not depend on the list order.
    longPress(list, numbers(a).indexOf("380501112233"), R.string.ctx_action_delete);
    assertEquals(Arrays.asList("380671234567"), numbers(a));
    // Clear all empties the list at once, with no confirmation step in between.
    shadowOf(a).clickMenuItem(R.id.action_clear_all);
    assertEquals(0, numbers(a).size());
  }

  @Test
  public void settingsStoreTheRemoveSwitchTheLoginAndTheRecordingsFolder() {
    SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    Preference remove = a.findPreference(SettingsActivity.KEY_PREF_CALLS_REMOVE);
    // The remove switch is written to two places: the status flag in the RemoveCalls preferences
    // file and MySettings under the same key.
    click(a, remove);
    assertEquals(a.getString(R.string.pref_rm_calls_on), remove.getSummary().toString());
    assertTrue(app.getSharedPreferences("RemoveCalls", Context.MODE_PRIVATE).getBoolean("status", false));
    assertTrue(MySettings.getBool(SettingsActivity.KEY_PREF_CALLS_REMOVE, false));

    EditTextPreference login = (EditTextPreference) a.findPreference(SettingsActivity.KEY_PREF_OBNODOR_LOGIN);
    click(a, login);
    // The login is typed into the dialog's field and confirmed with its positive button; the
    // summary then shows it too.
    login.getEditText().setText("380679998877");
    ((AlertDialog) login.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("380679998877", login.getSummary().toString());
    assertEquals("380679998877", MySettings.getString("obnodorLogin", ""));

    // A Recorder folder on external storage gives the chooser something to pick.
    File dir = new File(Environment.getExternalStorageDirectory(), "Recorder");
    assertTrue(dir.mkdirs());
    // The different-program switch is tapped before its path row.
    click(a, a.findPreference("recordUseDifferentProgram"));
    click(a, a.findPreference("recordDifferentProgramPath"));
    Intent choose = shadowOf(a).getNextStartedActivity();
    FolderChooser f = Robolectric.buildActivity(FolderChooser.class, choose).setup().get();
    ListView fl = f.getListView();
    int at = 0;
    while (!"Recorder".equals(fl.getAdapter().getItem(at))) at++;
    fl.performItemClick(null, at, at);
    f.findViewById(R.id.buttonSelect).performClick();
    // The chooser's result is passed back, and the setting then holds the folder's absolute path.
    shadowOf(a).receiveResult(choose, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
    assertEquals(dir.getAbsolutePath(), MySettings.getString("recordDifferentProgramPath", ""));
  }

  private CallsActivity calls() {
    return Robolectric.buildActivity(CallsActivity.class).setup().visible().get();
  }

  private long putCall(String number, String name, int duration) {
    // Each call is dated with the current time and typed as incoming.
    return put(Calls.CONTENT_URI, Calls.NUMBER, number, Calls.CACHED_NAME, name, Calls.DATE, System.currentTimeMillis(),
        Calls.DURATION, duration, Calls.TYPE, Calls.INCOMING_TYPE);
  }

  private long putContact(String name, String number) {
    // A contact row first, then a phone data row that points at it by CONTACT_ID.
    long id = put(ContactsContract.Contacts.CONTENT_URI, Phone.DISPLAY_NAME, name);
    put(Phone.CONTENT_URI, Phone.CONTACT_ID, id, Phone.DISPLAY_NAME, name, Phone.NUMBER, number);
    return id;
  }

  /** Inserts a row of column, value pairs into a stand-in provider; returns its id. */
  private long put(Uri uri, Object... row) {
    ContentValues v = new ContentValues();
    // Values go in as strings taken in column, value pairs; an odd-length array throws
    // ArrayIndexOutOfBoundsException on its last column.
    for (int i = 0; i < row.length; i += 2) v.put((String) row[i], String.valueOf(row[i + 1]));
    return ContentUris.parseId(app.getContentResolver().insert(uri, v));
  }

  private static Class<?> next(ShadowActivity s) throws ClassNotFoundException {
    // Consumes the next started intent; with none started, the null intent makes this throw
    // NullPointerException.
    return Class.forName(s.getNextStartedActivity().getComponent().getClassName());
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static List<Object> numbers(CallsIgnoreListActivity a) {
    ListAdapter ad = ((ListView) a.findViewById(R.id.callsIgnoreList)).getAdapter();
    List<Object> l = new ArrayList<>();
    // Each adapter item is a map, and its 'number' entry is read.
    for (int i = 0; i < ad.getCount(); i++) l.add(((Map<?, ?>) ad.getItem(i)).get("number"));
    return l;
  }

  /** Runs the main looper until the background work it waits for has posted its result. */
  /** A long press on a shown row, then the context menu's entry with that title. */
  private static void longPress(ListView list, int position, int title) {
    // getChildAt counts only laid-out rows, so the position is offset by the first visible one;
    // the row must be on screen.
    list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
    // The context menu shows as the latest AlertDialog, and its entry is found by comparing titles
    // with the string resource.
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListAdapter items = menu.getListView().getAdapter();
    int at = 0;
    while (!((MenuItem) items.getItem(at)).getTitle().toString().equals(list.getContext().getString(title))) at++;
    menu.getListView().performItemClick(null, at, at);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A tap on a preference's row of the settings list. */
  private static void click(PreferenceActivity a, Preference p) {
    ListView list = a.getListView();
    int at = 0;
    while (list.getAdapter().getItem(at) != p) at++;
    list.performItemClick(null, at, at);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
