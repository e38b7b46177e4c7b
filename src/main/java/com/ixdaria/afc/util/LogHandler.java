/*
 * Supplies default handlers for a job's log messages. Info and warning lines go to standard
 * output, while errors and permission errors go to standard error. Each line starts with
 * LogHelper's log prefix and a bracketed level tag. A subclass overrides only the handlers it
 * wants to send elsewhere.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.LogMessage;

/**
 * Receives the log messages of a job (info, warning, error) and the permission errors met on
 * files; the defaults print them with a time stamp.
 */
public abstract class LogHandler
{
    public void onLogInfo(LogMessage event)
    {
        System.out.println(LogHelper.getLogPrefix() + "[info] " + event);
    }

    public void onLogWarning(LogMessage event)
    {
        System.out.println(LogHelper.getLogPrefix() + "[warn] " + event);
    }

    public void onLogError(LogMessage event)
    {
        System.err.println(LogHelper.getLogPrefix() + "[error] " + event);
    }

    public void onPermissionError(String fileName, String errMessage)
    {
        System.err.println(LogHelper.getLogPrefix() + "[permission] " + fileName + ": " + errMessage);
    }
}
