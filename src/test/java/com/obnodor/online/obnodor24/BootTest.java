package com.obnodor.online.obnodor24;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnodor.online.obnodor24.core.GlobalVariables;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.calls.CallListenerManager.CallListenerManager;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.core.database.ObnodorDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

public class BootTest extends AppTestCase {

  @Test
  public void applicationBootsOnceThroughEveryStep() throws Exception {
    // Robolectric created MyApplication from the manifest; its onCreate ran the normal boot.
    assertSame(RuntimeEnvironment.getApplication(), Main.ctx);
    assertSame(RuntimeEnvironment.getApplication(), MySettings.getContext());
    assertTrue(new File(ObnodorDatabase.getDBPath()).exists());
    MySettings.setString("obnodorLogin", "380501112233");
    assertEquals("380501112233", MySettings.getString("obnodorLogin", ""));
    Field instance = CallListenerManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    assertNotNull(instance.get(null));

    MyDatabaseHandler database = GlobalVariables.database;
    Main.main(RuntimeEnvironment.getApplication(), Main.BootType.NORMAL);
    assertSame(database, GlobalVariables.database);

    // The fast boot runs its own steps once, whatever the normal boot did.
    Main.main(RuntimeEnvironment.getApplication(), Main.BootType.FAST);
    MyDatabaseHandler fast = GlobalVariables.database;
    assertTrue(fast != database);
    Main.main(RuntimeEnvironment.getApplication(), Main.BootType.FAST);
    assertSame(fast, GlobalVariables.database);
  }
}
