package com.obnodor.online.obnodor24;

import android.content.Context;

import com.obnodor.online.obnodor24.core.MyFileManager;
import com.obnodor.online.obnodor24.core.sync.obnodor.ObnodorSync;

import dev.gardetia.lib.util.Logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

/**
 * Stores crash reports as JSON ErrorLog_<date>.json files
 * and then uploads the errors to the Obnodor backend.
 */
class CustomACRASender implements ReportSender {

  @Override
  public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
    MyFileManager myFileManager = new MyFileManager();
    // One file per report, named by local time to the second. Two reports in the same second share
    // a name, and FileWriter truncates, so the later report replaces the earlier one.
    String nameLog = "ErrorLog_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Calendar.getInstance().getTimeInMillis()) + ".json";
    String destPath = myFileManager.getErrorsPath();

    try {
      // If the errors folder can't be found or created, nothing is written or uploaded.
      if (myFileManager.findFolderOrCreateIfNull(destPath)){
        File file = new File(destPath + nameLog);
        try (Writer output = new BufferedWriter(new FileWriter(file))) {
          output.write(errorContent.toJSON().toString());
        }

        ObnodorSync.uploadErrorsToObnodor(context);
      }
    } catch (Exception e) {
      // Failures are only logged and never rethrown as ReportSenderException, so ACRA never sees
      // this sender fail.
      Logger.e(e);
    }
  }
}
