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
        String line = path == null || "".equals(path) ? message : message + " [" + path + "]";
        fire(line, "onLogMessage", "onInfoEvent");
    }
}
