/*
 * Checks that Threading.safeSleep waits at least a Timer's seconds, milliseconds and nanoseconds.
 * Timer(1, 250, 0) must take at least 1250 ms, and Timer(250, 1_500_000) at least 251 ms. The 5000
 * ms bound only catches a sleep that runs far too long.
 */
package dev.gardetia.lib.util.Threading;

import static org.junit.Assert.assertTrue;

import dev.gardetia.lib.util.Timers.Timer;

import org.junit.Test;

public class ThreadingTest {

  @Test
  public void sleepsTheTimersSecondsMillisecondsAndNanoseconds() {
    long start = System.nanoTime();
    Threading.safeSleep(new Timer(1, 250, 0));
    long slept = (System.nanoTime() - start) / 1_000_000;
    assertTrue("slept " + slept + " ms", slept >= 1250 && slept < 5000);
    // Nanoseconds past a millisecond carry over into the milliseconds.
    start = System.nanoTime();
    Threading.safeSleep(new Timer(250, 1_500_000));
    slept = (System.nanoTime() - start) / 1_000_000;
    // 1_500_000 ns is 1.5 ms, so the whole millisecond makes 250 + 1 = 251 ms. The assertion does
    // not test the remaining half millisecond.
    assertTrue("slept " + slept + " ms", slept >= 251 && slept < 5000);
  }
}
