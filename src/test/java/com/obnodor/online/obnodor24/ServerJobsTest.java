package com.obnodor.online.obnodor24;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.obnodor.online.obnodor24.core.MyFileManager;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.RequestSingleton;
import com.obnodor.online.obnodor24.ui.CallsActivity;
import com.obnodor.online.obnodor24.ui.CreateContactCRMActivity;
import com.obnodor.online.obnodor24.ui.LoginActivity;

import dev.gardetia.lib.util.Logging.Logger;
import dev.obnodor.online.obnodor24.core.AppUpdater;
import dev.obnodor.online.obnodor24.core.listeners.ExceptionHandler;

import org.acra.sender.SenderService;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import stubs.CrmServer;

public class ServerJobsTest extends AppTestCase {
  private static final String LOGIN = "380501234567";
  private final Application app = RuntimeEnvironment.getApplication();
  private CrmServer server;
  private final AtomicReference<Integer> exitStatus = new AtomicReference<>();

  @Before
  public void startServer() throws Exception {
    server = new CrmServer(Collections.singletonMap(LOGIN, "secret"));
    server.start(0);
    MySettings.setString("obnodorDomain", "http://127.0.0.1:" + server.getPort());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static void signIn() {
    MySettings.setString("obnodorLogin", LOGIN);
    MySettings.setString("obnodorPass", "secret");
  }

  @Test
  public void loginRefusedWithServerMessageThenSignsIn() throws Exception {
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((EditText) activity.findViewById(R.id.editTextLogin)).setText("+38 050 123 45 67");
    ((EditText) activity.findViewById(R.id.editTextPassword)).setText("wrong");
    activity.findViewById(R.id.buttonAuthorize).performClick();
    await(() -> activity.findViewById(R.id.snackbar_text) != null);
    assertEquals("Wrong login or password", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    assertEquals("", MySettings.getString("obnodorLogin", ""));

    ((EditText) activity.findViewById(R.id.editTextPassword)).setText("secret");
    activity.findViewById(R.id.buttonAuthorize).performClick();
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    assertEquals(CallsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals(LOGIN, MySettings.getString("obnodorLogin", ""));
    assertEquals("secret", MySettings.getString("obnodorPass", ""));
    assertTrue(MySettings.getBool("bObnodorSyncEnabled", false));
  }

  @Test
  public void agreementFillsTheFormFromTheServersSms() {
    PhoneStandIns.install();
    shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG);
    ContentValues sms = new ContentValues();
    sms.put(Telephony.Sms.BODY, "Obnodor24:\nLOGIN: " + LOGIN + "\nPASSWORD: secret");
    sms.put(Telephony.Sms.DATE, System.currentTimeMillis());
    app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    activity.agreement(null);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, 0});
    assertEquals(LOGIN, ((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
    assertEquals("secret", ((EditText) activity.findViewById(R.id.editTextPassword)).getText().toString());
  }

  @Test
  public void settingsAreSyncedAtLaunch() throws Exception {
    signIn();
    server.settings(LOGIN).put("obnodorApikey", "key-1");
    server.settings(LOGIN).put("obnodorShowNotification", true);
    server.settings(LOGIN).put("configCloudItem", 3);
    Robolectric.buildActivity(LoginActivity.class).setup();
    await(() -> MySettings.getString("obnodorApikey", "").equals("key-1"));
    assertTrue(MySettings.getBool("obnodorShowNotification", false));
    assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("configCloudItem", 0));
  }

  /** Creates a contact of the spinner's type and returns the page its link opens. */
  private JSONObject createAndOpen(int type) throws Exception {
    Intent intent = new Intent(app, CreateContactCRMActivity.class).putExtra("Number", "+380501112233").putExtra("Name", "Ann");
    CreateContactCRMActivity activity = Robolectric.buildActivity(CreateContactCRMActivity.class, intent).setup().get();
    ((Spinner) activity.findViewById(R.id.spinner_type)).setSelection(type);
    shadowOf(Looper.getMainLooper()).idle();
    activity.findViewById(R.id.button_create_contact).performClick();
    activity.findViewById(R.id.button_open_in_browser).performClick();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertTrue(activity.isFinishing());
    return new JSONObject(new String(new URL(view.getDataString()).openStream().readAllBytes(), UTF_8));
  }

  @Test
  public void createsLeadWithRememberedProgramAndCompanyWithoutOne() throws Exception {
    signIn();
    server.addProgram(7, "Sales");
    server.addProgram(9, "Support");
    PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CreateContactProgramPosition", 1).commit();
    JSONObject lead = createAndOpen(0);
    assertEquals("lead", lead.getString("type"));
    assertEquals(9, lead.getInt("program_id"));
    assertEquals("Ann", lead.getString("name"));
    assertEquals("+380501112233", lead.getString("number"));
    JSONObject company = createAndOpen(2);
    assertEquals("company", company.getString("type"));
    assertEquals(0, company.getInt("program_id"));
  }

  /**
   * Starts body on a new thread. When that thread calls System.exit, its status goes into
   * exitStatus and the thread stops there for good, as it would with its process gone.
   */
  private Thread startUntilExit(Runnable body) {
    Thread thread = new Thread(body);
    thread.setDaemon(true);
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission permission) {}
      @Override public void checkExit(int status) {
        if (Thread.currentThread() != thread) throw new SecurityException("exit " + status);
        exitStatus.set(status);
        while (true) LockSupport.park();
      }
    });
    thread.start();
    return thread;
  }

  @After
  public void allowExit() {
    System.setSecurityManager(null);
  }

  @Test
  public void uncaughtCrashIsReportedThroughAcraThenExitsWith2() throws Exception {
    signIn();
    Thread crashed = startUntilExit(() -> { throw new IllegalStateException("boom"); });
    // Android starts the report sender that ACRA asks for (in its ":acra" process).
    await(() -> shadowOf(app).peekNextStartedService() != null);
    Robolectric.buildService(SenderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    File errors = new File(new MyFileManager().getErrorsPath());
    await(() -> errors.list() != null && errors.list().length == 1 && server.uploads(LOGIN).containsKey("errors/" + errors.list()[0])
        && server.uploads(LOGIN).containsKey("debug/tables"));
    File written = errors.listFiles()[0];
    assertTrue(written.getName().matches("ErrorLog_[0-9_]+\\.json"));
    assertEquals(new String(Files.readAllBytes(written.toPath()), UTF_8), server.uploads(LOGIN).get("errors/" + written.getName()));
    assertTrue(server.uploads(LOGIN).get("errors/" + written.getName()).contains("IllegalStateException: boom"));
    crashed.interrupt(); // cuts ExceptionHandler's 10 s wait short
    await(() -> exitStatus.get() != null);
    assertEquals(2, (int) exitStatus.get());
  }

  @Test
  public void exceptionHandlerUploadsDebugAndErrorsThenExitsWith2() throws Exception {
    signIn();
    Logger.iocf("call 1 stored");
    new File(new MyFileManager().getErrorsPath()).mkdirs();
    Files.write(new File(new MyFileManager().getErrorsPath(), "ErrorLog_1.json").toPath(), "{}".getBytes(UTF_8));
    ExceptionHandler.init();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread crashed = startUntilExit(() -> handler.uncaughtException(Thread.currentThread(), new IllegalStateException("boom")));
    await(() -> server.uploads(LOGIN).containsKey("debug/tables") && server.uploads(LOGIN).containsKey("errors/ErrorLog_1.json"));
    crashed.interrupt(); // cuts the 10 s wait short
    await(() -> exitStatus.get() != null);
    assertEquals(2, (int) exitStatus.get());
    assertTrue(server.uploads(LOGIN).get("debug/log").contains("call 1 stored"));
    assertTrue(server.uploads(LOGIN).get("debug/tables").contains("Table calls"));
  }

  @Test
  public void updateIsFoundDownloadedAndOfferedForInstall() throws Exception {
    signIn();
    byte[] apk = "new apk".getBytes(UTF_8);
    server.setApk("1.5.15", 198, apk);
    pointStorageAtUpdaterPath();
    CountDownLatch checked = new CountDownLatch(1), downloaded = new CountDownLatch(1);
    AppUpdater.checkUpdates(checked::countDown);
    await(() -> checked.getCount() == 0);
    assertTrue(AppUpdater.hasUpdate());
    AppUpdater.downloadApk(downloaded::countDown);
    await(() -> downloaded.getCount() == 0);
    AppUpdater.showUpdate(app);
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertArrayEquals(apk, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
  }

  @Test
  public void requestIsDroppedWithoutNetwork() {
    RequestQueue queue = RequestSingleton.getInstance().getRequestQueue();
    List<Request<?>> queued = new ArrayList<>();
    queue.addRequestEventListener((request, event) -> {
      if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request);
    });
    StringRequest request = new StringRequest("http://127.0.0.1:" + server.getPort() + "/apk", response -> {}, error -> {});
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    shadowOf(connectivity).setActiveNetworkInfo(null);
    RequestSingleton.getInstance().addToRequestQueue(request);
    assertTrue(queued.isEmpty());

    shadowOf(connectivity).setActiveNetworkInfo(network);
    RequestSingleton.getInstance().addToRequestQueue(request);
    assertEquals(Collections.singletonList(request), queued);
    RequestSingleton.getInstance().cancelPendingRequests("VolleyPatterns");
    assertTrue(request.isCanceled());
  }
}
