/*
 * Gives each restore step one set of log calls that all end in the run's event dispatcher; several
 * method names map to the same few dispatcher calls. It also holds a cancelled flag that any
 * worker can set and RestoreContext.isCancelled reads.
 */
package com.ixdaria.obc.core.rset.file;


/**
 * The restore log of a run, written through the run's event dispatcher: information and warnings
 * as progress lines, errors, and named entries (message, file, level) for the per-file list.
 * The restore steps reach it as RestoreContext.logger or RestoreContext.listener (older names:
 * logInfo, updateStatus, updateProgress).
 */
public class RestoreLogger
{
    private final RestoreEventDispatcher dispatcher;

    public RestoreLogger(RestoreEventDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public void info(String message)
    {
        // Information, logInfo and debug lines all become progress events handled by onInfoEvent.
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

    /** The name the CDC restore (004) uses for warn. */
    public void warning(String message)
    {
        warn(message);
    }

    /** Debug lines of the CDC restore go to the log as information. */
    public void debug(String message)
    {
        info(message);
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
        // Named entries go to fireNamed, which adds the file in brackets when one is given.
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

    /**
     * Volatile, so a cancel marked by one worker is seen by steps on other threads; nothing in
     * this class clears it once set.
     */
    private volatile boolean cancelled = false;

    /** Marks the run cancelled (reason may be null). */
    public void setCancelled(Object reason)
    {
        cancelled = true;
        // The reason is also logged as a warning through String.valueOf, so any object works.
        if (reason != null) warn(String.valueOf(reason));
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    public void logWarning(String message)
    {
        warn(message);
    }

    /** A named entry (see log). */
    public void logInfo(String message, String path, int level)
    {
        log(message, path, level);
    }

    /** A restored file is in place. */
    public void onFileReady(String path)
    {
        // The path serves as both message and file, with level 100, giving a line like "a.txt
        // [a.txt]".
        log(path, path, 100);
    }

    public void logProgress(Long done, Long total, Long current)
    {
        updateProgress(done, total, current);
    }
}
