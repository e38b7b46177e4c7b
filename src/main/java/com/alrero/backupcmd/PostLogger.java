/*
 * start schedules a task on one shared timer that prints a progress line after 60 s and every 60 s
 * after that. stop cancels the task; until then it keeps printing. Elapsed time counts from
 * construction. timeout is taken as milliseconds and printed in whole seconds.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.LogHelper;

import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches one POST while it is being written: a request still writing after a minute is logged,
 * and again every minute, with the socket timeout it runs under.
 */
final class PostLogger extends TimerTask
{
    /**
     * Created as a daemon timer, so pending tasks never keep the JVM alive.
     */
    private static final Timer timer = new Timer("PostLogger", true);
    private final String tag;
    private final int timeout;
    private final long started = System.currentTimeMillis();

    private PostLogger(String tag, int timeout)
    {
        this.tag = tag;
        this.timeout = timeout;
    }

    public static PostLogger start(OutputStream out, String tag, int timeout)
    {
        PostLogger logger = new PostLogger(tag, timeout);
        timer.schedule(logger, 60000L, 60000L);
        return logger;
    }

    public final void run()
    {
        System.out.println(LogHelper.getLogPrefix() + "[" + tag + ".doPost] Still posting after "
                + ((System.currentTimeMillis() - started) / 1000) + " s (timeout " + (timeout / 1000) + " s)");
    }

    public final void stop(OutputStream out)
    {
        cancel();
    }
}
