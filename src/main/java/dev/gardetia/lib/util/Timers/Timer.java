/*
 * Holds a duration as three separate parts, seconds, milliseconds and nanoseconds, which are never
 * normalized, so ms may exceed 999. The constructors take the larger units first, and any part
 * left out stays 0.
 */
package dev.gardetia.lib.util.Timers;

public class Timer {
    private long ns = 0;
    private long ms = 0;
    private long sec = 0;

    public Timer()
    {}
    public Timer(long ns)
    {this.ns = ns;}

    public Timer(long ms, long ns)
    {
        this.ns = ns;
        this.ms = ms;
    }

    public Timer(long sec, long ms, long ns)
    {
        this.ns = ns;
        this.ms = ms;
        this.sec = sec;
    }

    public long getSeconds(){return this.sec;}
    public long getMilliSeconds(){return this.ms;}
    public long getNanoSeconds(){return this.ns;}
}
