/*
 * Checks where Logger's call forms send a message: logcat at a given priority, the file from
 * MyLogger.getLogFile, or both. It also checks ANSI colouring of console lines and where stack
 * traces begin. Each test starts with an empty ShadowLog. The log file is not cleared between
 * tests, so file checks only use contains. Any test that changes Logger's shared static settings
 * restores them in a finally block.
 */
package dev.gardetia.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.obnodor.online.obnodor24.AppTestCase;
import com.obnodor.online.obnodor24.core.MyLogger;

import dev.gardetia.lib.util.Logging.ILogger;
import dev.gardetia.lib.util.Logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LoggerTest extends AppTestCase {

  /** Logcat lines of the app's tag at one priority. */
  private static List<String> logcat(int type) {
    List<String> lines = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("obnodor24")) if (item.type == type) lines.add(item.msg);
    return lines;
  }

  @Before
  public void clearBootLines() {
    // Without this, lines logged earlier, such as during app start-up, would shift the indexes
    // that tracesStartAtTheCaller reads, for example errors.get(0).
    ShadowLog.clear();
  }

  private static String logFile() throws Exception {
    // Reads the whole file on each call, so the result includes any lines from earlier tests.
    return new String(Files.readAllBytes(MyLogger.getLogFile().toPath()));
  }

  @Test
  public void eachFormReachesItsOutputsAtItsLevel() throws Exception {
    Logger.w("plain");
    Logger.iocf("both");
    Logger.dof("file only");
    assertTrue(logcat(Log.WARN).contains("plain"));
    assertTrue(logcat(Log.INFO).contains("both"));
    // dof must reach the file but not logcat, while w reaches logcat but not the file (checked on
    // the lines below).
    assertFalse(logcat(Log.DEBUG).contains("file only"));
    String file = logFile();
    assertTrue(file.contains(" I/ both\n"));
    assertTrue(file.contains(" D/ file only\n"));
    assertFalse(file.contains("plain"));
    try {
      Logger.setDefaultOutput(ILogger.FILE);
      Logger.e("to default");
      assertFalse(logcat(Log.ERROR).contains("to default"));
      assertTrue(logFile().contains(" E/ to default\n"));
    } finally {
      // The default output is static state, so it is restored even when an assertion fails;
      // otherwise later tests would lose their logcat lines.
      Logger.setDefaultOutput(ILogger.CONSOLE);
    }
  }

  @Test
  public void coloursGoToTheConsoleOnlyWhenOn() throws Exception {
    Logger.e("off");
    Logger.i(ILogger.EColors.CYAN.ordinal(), "T", "> ", "off");
    try {
      Logger.setOnOffColor(true);
      Logger.eocf("on");
      Logger.i(ILogger.EColors.CYAN.ordinal(), "T", "> ", "on");
    } finally {
      Logger.setOnOffColor(false);
    }
    // With colours off the text is plain. With them on it is wrapped in ANSI escapes, 31 for red
    // and 0 for reset. The file line for "on" carries no escapes.
    assertEquals(List.of("off", "\u001B[31mon\u001B[0m"), logcat(Log.ERROR));
    // In the coloured INFO line, the first argument sets the tag's colour (36, cyan) and the
    // message part gets 32 (green) before the reset.
    assertEquals(List.of("T: > off", "\u001B[36mT: \u001B[32m> on\u001B[0m"), logcat(Log.INFO));
    assertTrue(logFile().contains(" E/ on\n"));
  }

  @Test
  public void tracesStartAtTheCaller() {
    Logger.e(new IllegalStateException("boom", new RuntimeException("cause")), true);
    // Marks where the exception's lines end, so errors.get(exceptionLines) is the first line
    // printStackTrace writes.
    int exceptionLines = logcat(Log.ERROR).size();
    Logger.printStackTrace();
    Logger.indent(0, 1, 3);
    String at = "at " + LoggerTest.class.getName() + ".tracesStartAtTheCaller(";
    List<String> errors = logcat(Log.ERROR);
    assertEquals("java.lang.IllegalStateException: boom", errors.get(0));
    assertTrue(errors.get(1).startsWith("\t" + at));
    assertTrue(errors.contains("Caused by: java.lang.RuntimeException: cause"));
    // The current stack starts at the caller, past the logger's own frames.
    assertTrue(errors.get(exceptionLines).startsWith("\t" + at));
    // The indent line is cut to three spaces plus the "at Class.method(" prefix, so the file name
    // and line number that follow are not compared.
    assertEquals(List.of("   " + at), List.of(logcat(Log.DEBUG).get(0).substring(0, at.length() + 3)));
  }
}
