/*
 * Runs a periodic loop on whatever thread calls run: each round calls doAction, logs a
 * RuntimeException and carries on, then waits interval through the Sleeper, whose cancel and
 * wakeUp let other threads end or shorten the wait. The two volatile flags are the state shared
 * with those threads, and shutdown runs from the finally block, so the stop hooks fire once per
 * run call even when an Error ends the loop.
 */
package com.ixdaria.afc.util;

/**
 * A task that runs {@link #doAction()} once per period on the thread that runs it, until
 * {@link #stop()} is called. After the last round {@link #shutdown()} runs once (by default it calls
 * {@link #onStop()}, which calls {@link #afterStop()}: subclasses override the one they need).
 */
public abstract class AbstractTimedTask implements Runnable
{
    protected long interval;
    /**
     * Never reset: once set, a later run call skips doAction and goes straight to shutdown.
     */
    private volatile boolean stopped = false;
    private volatile boolean running = false;
    private final Sleeper sleeper = new Sleeper();

    protected AbstractTimedTask(long interval)
    {
        this.interval = interval;
    }

    /** The work of one period. */
    protected abstract void doAction();

    protected void shutdown()
    {
        onStop();
    }

    protected void onStop()
    {
        afterStop();
    }

    protected void afterStop()
    {
    }

    public void run()
    {
        running = true;
        try
        {
            while (!stopped)
            {
                try
                {
                    doAction();
                }
                catch (RuntimeException e)
                {
                    System.err.println(LogHelper.getLogPrefix() + "[" + getClass().getName() + "] " + e);
                }
                // Checked again after the action so a stop() during doAction ends the loop without
                // one more wait.
                if (stopped)
                    break;
                sleeper.sleep(interval);
            }
        }
        finally
        {
            // Cleared before shutdown so the stop hooks already see isRunning false.
            running = false;
            shutdown();
        }
    }

    /** Ends the loop: a sleeping task wakes at once and runs its shutdown. */
    public void stop()
    {
        stopped = true;
        sleeper.cancel();
    }

    /** Runs the next round now instead of at the end of the period. */
    public void wakeUp()
    {
        sleeper.wakeUp();
    }

    public boolean isStopped()
    {
        return stopped;
    }

    /** Whether stop() was called on the task. */
    public static boolean isStopped(AbstractTimedTask task)
    {
        return task.isStopped();
    }

    public boolean isRunning()
    {
        return running;
    }

    public long getInterval()
    {
        return interval;
    }

    public void setInterval(long interval)
    {
        this.interval = interval;
    }
}
