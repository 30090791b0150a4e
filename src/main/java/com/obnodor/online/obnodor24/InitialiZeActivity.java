package com.obnodor.online.obnodor24;

import android.app.Application;
import android.content.Context;

/*
  Called BEFORE launch activities
 */
public class InitialiZeActivity extends Application {

  @Override
  public void onCreate() {
    // Boots before super.onCreate(), whereas MyApplication boots after it.
    Main.main(this, Main.BootType.NORMAL);
    super.onCreate();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }
}
