package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.OverwriteChoice;

/**
 * State shared by the steps of one restore run.
 */
public class RestoreContext
{
    public final RestoreEventDispatcher eventDispatcher = new RestoreEventDispatcher();

    /** The restore job id the server gave this run (sent as RJOB). */
    public String restoreJob = "";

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

    /** The answer to delete questions for this run; null = not decided (UNKNOWN). */
    public com.alrero.backupcmd.DeleteChoice deleteAnswerDefault = null;

    private RestoreSession session = new RestoreSession();
    private boolean appendByJob = false;
    private boolean restoreByJob = false;
    private volatile boolean stopped = false;

    /**
     * Asks whether a file may be deleted (sync restore). As with prompt(), the question goes to
     * the restore log and the answer is the one set for this run.
     */
    public com.alrero.backupcmd.DeleteChoice askUser(int type, String[] messages)
    {
        if (messages != null)
            for (int i = 0; i < messages.length; i++)
                eventDispatcher.fireLogMessage(messages[i], "", type);
        return deleteAnswerDefault == null ? com.alrero.backupcmd.DeleteChoice.UNKNOWN : deleteAnswerDefault;
    }

    /** Where this run restores to (original or alternate location, overwrite confirmation). */
    public RestoreSession getSession()
    {
        return session;
    }

    public RestoreSession getRestoreSession()
    {
        return session;
    }

    public void setSession(RestoreSession session)
    {
        this.session = session;
    }

    /** True when each restored file gets its backup job in its name (see DownloadFileSet.appendByJob2File). */
    public boolean isAppendByJob()
    {
        return appendByJob;
    }

    public void setAppendByJob(boolean appendByJob)
    {
        this.appendByJob = appendByJob;
    }

    /** True when the files of a chosen backup job are restored (not the latest versions). */
    public boolean isRestoreByJob()
    {
        return restoreByJob;
    }

    public void setRestoreByJob(boolean restoreByJob)
    {
        this.restoreByJob = restoreByJob;
    }

    /** Stops the run: the steps check isStopped()/isInterrupted()/isAborted() and end. */
    public void stop()
    {
        stopped = true;
    }

    public boolean isStopped()
    {
        return stopped;
    }

    public boolean isAborted()
    {
        return stopped;
    }

    /** Stopped, or the running thread was interrupted. */
    public boolean isInterrupted()
    {
        return stopped || Thread.currentThread().isInterrupted();
    }
}
