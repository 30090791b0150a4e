package dev.gardetia.lib.util.Threading;

import static org.junit.Assert.assertTrue;

import dev.gardetia.lib.util.Timers.Timer;

import org.junit.Test;

public class ThreadingTest {

  @Test
  public void sleepsTheTimersSecondsAndMilliseconds() {
    long start = System.nanoTime();
    Threading.safeSleep(new Timer(1, 250, 0));
    long slept = (System.nanoTime() - start) / 1_000_000;
    assertTrue("slept " + slept + " ms", slept >= 1250 && slept < 5000);
  }
}
