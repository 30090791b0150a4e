/*
 * Checks LibUtil.createAsyncTask: the runnable runs off the test thread and its result reaches
 * onDone on the test thread. A task whose runnable throws only logs the exception under the
 * "obnodor24" tag. AppTestCase.await blocks until onDone has stored the result.
 */
package dev.gardetia.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.obnodor.online.obnodor24.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

public class LibUtilTest extends AppTestCase {

  @Test
  public void workRunsInTheBackgroundAndOnDoneGetsItsResultOnTheMainThread() throws Exception {
    Thread main = Thread.currentThread();
    AtomicReference<Object> done = new AtomicReference<>();
    AtomicReference<Thread> doneOn = new AtomicReference<>();
    LibUtil.createAsyncTask()
        .runnable(() -> Thread.currentThread())
        .onDone(result -> { doneOn.set(Thread.currentThread()); done.set(result); })
        .start();
    // This task has no onDone. The exception it throws should show up in logcat as the exception's
    // toString, which the loop below looks for.
    LibUtil.createAsyncTask().runnable(() -> { throw new IllegalStateException("work failed"); }).start();
    await(() -> done.get() != null);
    // The runnable returns the thread it ran on, so its result must not be the test thread.
    assertNotEquals(main, done.get());
    assertEquals(main, doneOn.get());
    boolean logged = false;
    // The failing task logs from its own thread at no fixed time. The loop therefore polls up to
    // 500 times, sleeping 10 ms after each pass, which gives about 5 seconds before the assertion
    // fails.
    for (int i = 0; i < 500 && !logged; i++, Thread.sleep(10))
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("obnodor24"))
        logged |= item.msg.equals("java.lang.IllegalStateException: work failed");
    assertTrue(logged);
  }
}
