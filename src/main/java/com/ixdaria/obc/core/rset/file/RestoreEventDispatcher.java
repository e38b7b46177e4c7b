/*
 * Turns restore log calls into events of the base GeneralEvent, each sent to listener handlers
 * chosen by method name. Log and named entries are first flattened into one line with the file
 * appended in brackets.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.GeneralEvent;

/**
 * Events of a restore run: log lines go to each listener's onLogMessage(String) (or
 * onInfoEvent(String)) handler.
 */
public class RestoreEventDispatcher extends GeneralEvent
{
    /**
     * @param path the file the message is about ("" for none)
     * @param level the message's level (-1 = plain information)
     */
    public void fireLogMessage(String message, String path, int level)
    {
        // For example, message "Restored" with path "a.txt" gives "Restored [a.txt]"; a null or
        // empty path leaves the message alone.
        String line = path == null || "".equals(path) ? message : message + " [" + path + "]";
        fire(line, "onLogMessage", "onInfoEvent");
    }

    /** A progress line of the run (information). */
    public void fireProgress(Object message)
    {
        fire(message, "onInfoEvent");
    }

    public void fireWarning(Object message)
    {
        fire(message, "onWarnEvent");
    }

    public void fireError(Object message)
    {
        fire(message, "onErrorEvent");
    }

    /** An entry of the per-file list: message, file ("" for none), level or percent (-1 = none). */
    public void fireNamed(String message, String path, int level)
    {
        String line = path == null || "".equals(path) ? message : message + " [" + path + "]";
        // Unlike fireLogMessage, only onLogMessage is named here.
        fire(line, "onLogMessage");
    }

    /** Progress counters (done, total, current; -1 = unknown). */
    public void fireTriple(Object done, Object total, Object current)
    {
        // The three counters travel as one Object array in the order done, total, current.
        fire(new Object[] { done, total, current }, "onProgressCounts");
    }

    /** The size of the next download (bytes). */
    public void fireRetry(Object size)
    {
        fire(size, "onDownloadSize");
    }
}
