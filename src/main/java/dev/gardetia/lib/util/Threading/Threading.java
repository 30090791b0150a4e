/*
 * Sleeps the current thread for a plain duration or for a Timer. The safeSleep variants swallow an
 * interruption and simply return early.
 */
package dev.gardetia.lib.util.Threading;

import dev.gardetia.lib.util.Timers.Timer;

public class Threading {
    public static void safeSleep(Timer time)
    {
        try {
            sleep(time);
        }
        catch (InterruptedException ignore){}
    }
    public static void safeSleep(long milli)
    {
        try {
            sleep(milli);
        }
        catch (InterruptedException ignore){}
    }
    public static void safeSleep(long milli, int nano)
    {
        try {
            sleep(milli, nano);
        }
        catch (InterruptedException ignore){}
    }

    /**
     * Sleeps whole minutes, then the leftover seconds, then the millisecond part with the
     * nanoseconds folded in. For example, sec 130, ms 500 and ns 2500000 give two 60000 ms sleeps,
     * one 10000 ms sleep, then sleep(502, 500000). The modulo keeps the nano argument below
     * 1000000, as Thread.sleep requires.
     */
    public static void sleep(Timer timer) throws InterruptedException
    {
        long minuts = timer.getSeconds() / 60;
        long sec = timer.getSeconds() - minuts * 60;

        for (int i = 0; i < minuts; i++)
            sleep(60 * 1000);
        if (sec > 0)
            sleep(sec * 1000);

        sleep(timer.getMilliSeconds() + timer.getNanoSeconds() / 1000000, (int)(timer.getNanoSeconds() % 1000000));
    }

    public static void sleep(long milli) throws InterruptedException
    {
        Thread.sleep(milli);
    }

    public static void sleep(long milli, int nano) throws InterruptedException
    {
        Thread.sleep(milli, nano);
    }
}
