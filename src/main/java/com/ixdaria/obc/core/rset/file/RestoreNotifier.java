/*
 * Fans restore progress out to two sinks: message text goes to the RestoreLogger, and status
 * changes are written into every registered JobState2. begin() clears the warned and failed flags,
 * warn() and error() set them, and end() reads them to pick the final status. A run must therefore
 * call begin() before its messages and end() after them. Errors outrank warnings: once failed is
 * set, a later warn() no longer changes the status.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.JobState2;
import com.alrero.backupcmd.JobStatus;

import java.util.ArrayList;

/**
 * Tells the restore log and the job states listening to a run how it goes: begin, information,
 * warnings, errors, end (success, or with warnings or errors as they came), skip, finish.
 */
public class RestoreNotifier
{
    private final RestoreLogger logger;
    /**
     * JobState2 listeners, guarded by this object's monitor through the synchronized add, remove
     * and set methods.
     */
    private final ArrayList states = new ArrayList();
    /**
     * Collected since the last begin(); warn() and error() set them and end() reads them.
     */
    private boolean warned = false;
    private boolean failed = false;

    public RestoreNotifier(RestoreLogger logger)
    {
        this.logger = logger;
    }

    public synchronized void addListener(JobState2 state)
    {
        // Null listeners are dropped so that set() can cast and lock each element without a check.
        if (state != null) states.add(state);
    }

    public synchronized void removeListener(JobState2 state)
    {
        states.remove(state);
    }

    private synchronized void set(JobStatus status, String messageKey)
    {
        for (int i = 0; i < states.size(); i++)
        {
            JobState2 s = (JobState2) states.get(i);
            // Each state is locked on its own while both fields change, so a reader holding the
            // same lock sees status and message from one update.
            synchronized (s)
            {
                s.status = status;
                s.message = messageKey;
            }
        }
    }

    public void begin(String message)
    {
        // Clears the outcome of any earlier run so a reused notifier starts from success.
        warned = failed = false;
        set(JobStatus.RUNNING, "BS_RESTORE_RUNNING");
        if (message != null && message.length() > 0) logger.info(message);
    }

    public void info(String message)
    {
        logger.info(message);
    }

    /** A line of the per-file list: message, file ("" for none), percent (-1 = none). */
    public void progress(String message, String path, int percent)
    {
        logger.log(message, path, percent);
    }

    /** A warning; the job state is "with warnings" from now on unless an error came. */
    public void warn(String message)
    {
        warned = true;
        // Example: error() then warn() leaves the status ERROR, because failed is already true.
        if (!failed) set(JobStatus.WARNING, "BS_RESTORE_END_WITH_WARNING");
        logger.warn(message);
    }

    /** An error; the job state is "with errors" from now on. */
    public void error(String message)
    {
        failed = true;
        set(JobStatus.ERROR, "BS_RESTORE_END_WITH_ERROR");
        logger.error(message);
    }

    public void skip(String message)
    {
        set(JobStatus.SKIPPED, "BS_RESTORE_SKIPPED");
        logger.warn(message);
    }

    /** The run ended: success, or with warnings or errors as they were told. */
    public void end(String message)
    {
        // Error wins over warning, and warning over success, whatever order the calls came in.
        if (failed) set(JobStatus.ERROR, "BS_RESTORE_END_WITH_ERROR");
        else if (warned) set(JobStatus.WARNING, "BS_RESTORE_END_WITH_WARNING");
        else set(JobStatus.SUCCESS, "BS_RESTORE_END_SUCCESS");
        if (message != null && message.length() > 0) logger.info(message);
    }

    /** The job is over with the given state (told to the log). */
    public void finish(JobState2 state)
    {
        // Only logs the state's message; the listeners' status stays as end() or skip() left it.
        logger.info(state.getMessage());
    }
}
