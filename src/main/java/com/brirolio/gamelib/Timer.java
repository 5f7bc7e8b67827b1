/*
 * Keeps a seconds counter that can count up or down and be paused. start holds the seconds banked
 * so far and init holds the clock reading in milliseconds at the last resume. The live value adds
 * or subtracts the whole seconds elapsed since init. A new timer is paused at zero and counts up;
 * set, pause and setstart change the mode and bank the time.
 */
package com.brirolio.gamelib;

// objet timer
public class Timer
{
    private long start, init;
    private boolean paused, inc;

    private void init()
    {
        start = 0; init = System.currentTimeMillis(); paused = true; inc = true;
    }

    public Timer()
    {
        init();
    }

    public void pause(boolean value)
    {
        // pause true/false
        if (value)
        {
            if (paused) return;
            paused = value;
            // Elapsed time is banked in whole seconds by integer division, so 2999 ms adds 2;
            // counting down floors the bank at 0.
            if (inc)
                start += (System.currentTimeMillis() - init) / 1000;
            else
            {
                start -= (System.currentTimeMillis() - init) / 1000;
                if (start < 0) start = 0;
            }
        }
        else
        {
            paused = value;
            init = System.currentTimeMillis();
        }
    }

    public boolean ispaused()
    {
        return paused;
    }

    public void inc(boolean value)
    {
        // true = increment / false = decrement
        inc = value;
    }

    /**
     * 0 pauses; 1 and -1 resume counting up or down from the current bank; any other negative n
     * counts down from -n; any other positive n counts up from n-1, so set(5) restarts at 4.
     */
    public void set(long value)
    {
        if (value == 0)
        {
            pause(true); return;
        }
        if (value == 1)
        {
            inc = true;
            if (paused) pause(false);
            return;
        }
        if (value == -1)
        {
            inc = false;
            if (paused) pause(false);
            return;
        }
        if (value < 0)
        {
            inc = false;
            start = -value; pause(false); return;
        }
        if (value > 0)
        {
            inc = true;
            start = value - 1; pause(false); return;
        }
        pause(true); return;
    }

    public long get()
    {
        if (paused)
            return start;
        if (inc)
            return start + (System.currentTimeMillis() - init) / 1000;
        // Counting down is reported floored at 0, while getstart returns the raw value, which may
        // be negative.
        long s = start - (System.currentTimeMillis() - init) / 1000;
        if (s < 0) s = 0;
        return s;
    }

    public long getstart()
    {
        if (inc)
            return start + (System.currentTimeMillis() - init) / 1000;
        return start - (System.currentTimeMillis() - init) / 1000;
    }

    public void setstart(long value)
    {
        // Resets the timer to paused and counting up, then loads the value as its bank.
        init();
        start = value;
    }
}
