/*
 * Opens the app's launcher screen once under Robolectric against a local CRM server and reports
 * what it shows. The test starts the server, runs PhoneStandIns.install(), points the
 * obnodorDomain setting at the server's port, then builds LoginActivity through its lifecycle and
 * drains the main looper. It walks the decor view to print each visible non-empty text, then
 * renders the same view into a bitmap written out as a PNG. The qualifiers fix the screen at 360
 * by 640 dp at mdpi density, which sets the size the picture is drawn at.
 */
package com.obnodor.online.obnodor24;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import stubs.CrmServer;

/**
 * The start example (README): does the host's part — the phone's providers and the CRM server
 * stand-ins — lets Robolectric create MyApplication and open the launcher screen, prints the
 * screen's visible texts and saves a picture of it as target/login-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    CrmServer server = new CrmServer(Collections.singletonMap("380501234567", "secret"));
    // The server is started with port 0, so the URLs below are built from getPort only after start
    // has run.
    server.start(0);
    PhoneStandIns.install();
    // This is written before the activity is built, so anything the login screen reads from
    // settings during setup already sees this server's address.
    MySettings.setString("obnodorDomain", "http://127.0.0.1:" + server.getPort());
    System.out.println("CRM server stand-in: http://127.0.0.1:" + server.getPort() + " (380501234567 / secret)");

    LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    // setup() runs create, start, resume and visible; idling the paused main looper then runs
    // whatever those steps posted, so texts and layout are settled before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
    printTexts(root);

    // The decor view has its laid-out size only after the steps above; a zero width or height
    // would make createBitmap throw IllegalArgumentException.
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    File file = new File("target/login-screen.png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value 100 does not change the output.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + file.getAbsolutePath());
    server.stop();
  }

  private static void printTexts(View view) {
    // An INVISIBLE or GONE view is skipped along with all its children, so only texts a user could
    // see are printed.
    if (view.getVisibility() != View.VISIBLE) return;
    // Buttons and edit fields are TextViews too, so their labels and entered text print as well;
    // empty texts are left out.
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("  " + ((TextView) view).getText());
    }
    // Depth-first with children in index order, so texts print in the order of the view tree.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
  }
}
