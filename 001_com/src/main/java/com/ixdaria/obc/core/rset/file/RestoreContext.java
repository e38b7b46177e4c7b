package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OverwriteChoice;

/**
 * State shared by the steps of one restore run.
 */
public class RestoreContext
{
    public final RestoreEventDispatcher eventDispatcher = new RestoreEventDispatcher();

    /** The answer to overwrite questions for this run; null = not decided (UNKNOWN). */
    public OverwriteChoice overwriteAnswer = null;

    /**
     * Asks whether an existing target may be overwritten. The service has no user to ask: the
     * question goes to the restore log and the answer is the one set for this run.
     */
    public OverwriteChoice prompt(int type, String[] messages)
    {
        if (messages != null)
            for (int i = 0; i < messages.length; i++)
                eventDispatcher.fireLogMessage(messages[i], "", type);
        return overwriteAnswer == null ? OverwriteChoice.UNKNOWN : overwriteAnswer;
    }
}
