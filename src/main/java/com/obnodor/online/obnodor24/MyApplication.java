package com.obnodor.online.obnodor24;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(reportSenderFactoryClasses = CustomACRASenderFactory.class, alsoReportToAndroidFramework = true)
public class MyApplication extends Application {

  private static MyApplication instance;

  /**
   * Set in the constructor so that instance() returns this object even before onCreate runs.
   */
  public MyApplication() {
    instance = this;
  }

  public static MyApplication instance(){
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    Main.main(this, Main.BootType.NORMAL);
    // After the boot: ACRA's handler wraps ExceptionHandler's and hands each crash on to it.
    ACRA.init(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }
}
