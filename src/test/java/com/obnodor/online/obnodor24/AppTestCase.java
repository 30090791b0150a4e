package com.obnodor.online.obnodor24;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.FileProvider;

import dev.obnodor.online.obnodor24.core.AppUpdater;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric builds a new MyApplication for each test, but the app's static state outlives it.
 * After each test this puts back what a fresh process starts with, so that the next test's
 * application boots for real.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  /** Class name, static field name and the value a fresh process has. */
  private static final Object[][] STATICS = {
      {"com.obnodor.online.obnodor24.Main", "bNormalBooted", false},
      {"com.obnodor.online.obnodor24.Main", "bFastBooted", false},
      {"com.obnodor.online.obnodor24.core.database.ObnodorDatabase", "sInstance", null},
      {"com.obnodor.online.obnodor24.core.database.CallsDatabaseSingleton", "instance", null},
      {"com.obnodor.online.obnodor24.core.RequestSingleton", "mInstance", null},
      {"com.obnodor.online.obnodor24.core.calls.service.PhoneStateReceiver", "call", null},
      {"com.obnodor.online.obnodor24.ui.DialogOnTop", "windowManager", null},
      {"com.obnodor.online.obnodor24.ui.DialogOnTop", "windowLayout", null},
      {"com.obnodor.online.obnodor24.core.HealthPrevention", "instance", null},
      {"org.acra.ACRA", "mApplication", null},
  };

  /** Runs the main looper until done holds, for up to 5 s, and fails if it never does. */
  protected static void await(BooleanSupplier done) {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /**
   * Robolectric gives each test new storage, but AppUpdater's download path and FileProvider's
   * roots are kept from the first test that read them: points the storage back at that path.
   */
  protected static void pointStorageAtUpdaterPath() throws Exception {
    Field path = AppUpdater.class.getDeclaredField("DIR_UPDATE");
    path.setAccessible(true);
    File downloads = new File((String) path.get(null)).getParentFile();
    downloads.mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    ShadowEnvironment.setExternalStoragePublicDirectory(downloads.getParentFile().toPath());
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  @After
  public void resetAppStatics() throws Exception {
    for (Object[] s : STATICS) {
      Field f = Class.forName((String) s[0]).getDeclaredField((String) s[1]);
      f.setAccessible(true);
      f.set(null, s[2]);
    }
  }
}
