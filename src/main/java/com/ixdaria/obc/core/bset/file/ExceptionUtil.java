/*
 * Two static helpers turn a Throwable into log text; both return "" for null, so callers can pass
 * an absent cause.
 */
package com.ixdaria.obc.core.bset.file;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns errors into log text (the bset.file formatter; ErrorUtil, ExceptionFormatter,
 * ExceptionHelper, StackTraceFormatter and StackTraces are second names of it).
 */
public final class ExceptionUtil
{
    private ExceptionUtil()
    {
    }

    /** The error's message, or its class name when it has none. */
    public static String getMessage(Throwable t)
    {
        if (t == null) return "";
        String m = t.getMessage();
        // Example: new IOException() has a null message and gives "java.io.IOException"; an empty
        // message is treated the same way.
        return m == null || m.length() == 0 ? t.getClass().getName() : m;
    }

    /** The error with its stack trace, as log text. */
    public static String format(Throwable t)
    {
        return getStackTrace(t);
    }

    public static String getStackTrace(Throwable t)
    {
        if (t == null) return "";
        StringWriter sw = new StringWriter();
        // printStackTrace writes the trace and its causes into the in-memory writer.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
