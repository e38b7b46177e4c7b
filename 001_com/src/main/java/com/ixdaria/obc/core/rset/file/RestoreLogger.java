package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OracleEventDispatcher;

/**
 * The restore log of a run, written through the run's event dispatcher: information and warnings
 * as progress lines, errors, and named entries (message, file, level) for the per-file list.
 * The restore steps reach it as RestoreContext.logger or RestoreContext.listener (older names:
 * logInfo, updateStatus, updateProgress).
 */
public class RestoreLogger
{
    private final OracleEventDispatcher dispatcher;

    public RestoreLogger(OracleEventDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public void info(String message)
    {
        dispatcher.fireProgress(message);
    }

    public void logInfo(String message)
    {
        info(message);
    }

    public void warn(String message)
    {
        dispatcher.fireWarning(message);
    }

    public void error(String message)
    {
        dispatcher.fireError(message);
    }

    public void logError(String message)
    {
        error(message);
    }

    /** A named entry: the message, the file it is about ("" for none) and its level (-1 = none). */
    public void log(String message, String path, int level)
    {
        dispatcher.fireNamed(message, path, level);
    }

    public void updateStatus(String message, String path, int level)
    {
        log(message, path, level);
    }

    /** Progress counters (-1 = unknown). */
    public void updateProgress(Long done, Long total, Long current)
    {
        dispatcher.fireTriple(done, total, current);
    }
}
