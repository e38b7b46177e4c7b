/*
 * Turns database events raised while an ExchangeRestoreTask runs into messages on that task's job
 * dispatcher, reaching the job through the task's job field. Info and warning events are forwarded
 * as their text; for error events, the event text is used as a resource key for getMessage. Every
 * lifecycle handler follows one pattern: look up a resource message, wrap it with
 * BS_GENERAL_MSG_WITH_SYMBOL, join that label and the quoted event text through BS_GENERAL_MSG,
 * fire the result as progress, then fire a named event that carries the label and the raw event
 * text. The task creates one logger for itself and attaches it to the event source only while run
 * works.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.event.EventMessage;
import com.ixdaria.afc.vssdatabase.VssEventAdapter;

final class RestoreEventLogger
    extends VssEventAdapter
{
    /**
     * Owning task; every handler reaches job.res and job.dispatcher through it.
     */
    private final ExchangeRestoreTask task;


    RestoreEventLogger( ExchangeRestoreTask task)
    {
        this.task = task;
    }


    /**
     * The event text goes out as progress and as a named event with an empty name and -1.
     */
    public final void onInfo( EventMessage e)
    {
        task.job.dispatcher.fireProgress( e.toString());
        task.job.dispatcher.fireNamed( e.toString(), "", -1);
    }


    /**
     * Same as onInfo, but on the warning channel.
     */
    public final void onWarning( EventMessage e)
    {
        task.job.dispatcher.fireWarning( e.toString());
        task.job.dispatcher.fireNamed( e.toString(), "", -1);
    }


    /**
     * Unlike the other handlers, the event text is passed to getMessage, so the text shown is
     * whatever the resources return for that key.
     */
    public final void onError( EventMessage e)
    {
        String msg = task.job.res.getMessage( e.toString());
        task.job.dispatcher.fireError( msg);
        task.job.dispatcher.fireNamed( msg, "", -1);
    }


    /**
     * Template for every handler below: only the resource key of the first lookup differs between
     * them.
     */
    public final void onStartRestoreDatabase( EventMessage e)
    {
        //  Start restore exchange database
        String logMsg0 = task.job.res.getMessage( "BS_START_RESTORE_EXCHANGE_DATABASE");
        String logMsg1 = logMsg0;
        // Quotes the event text, for example a name db1 becomes "db1", so it stands apart in the
        // combined message.
        String logMsg2 = "\"" + e.toString() + "\"";
        // Wraps the looked-up label with the symbol format; this label is reused by both
        // dispatcher calls.
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        // Joins the label and the quoted event text into the single progress line.
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        // The named event carries the label and the unquoted event text, not the combined line.
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern as onStartRestoreDatabase, with the end-of-restore key.
     */
    public final void onEndRestoreDatabase( EventMessage e)
    {
        //  End restore exchange database
        String logMsg0 = task.job.res.getMessage( "BS_END_RESTORE_EXCHANGE_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the dismount key.
     */
    public final void onDismountDatabase( EventMessage e)
    {
        //  Dismount exchange database
        String logMsg0 = task.job.res.getMessage( "BS_DISMOUNT_EXCHANGE_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the mount key.
     */
    public final void onMountDatabase( EventMessage e)
    {
        //  Mount exchange database
        String logMsg0 = task.job.res.getMessage( "BS_MOUNT_EXCHANGE_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the restore-to-database key.
     */
    public final void onRestoreToDatabase( EventMessage e)
    {
        //  Restore to database
        String logMsg0 = task.job.res.getMessage( "BS_RESTORE_TO_EXCHANGE_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern; this key has no BS_ prefix, as do the resume and update keys.
     */
    public final void onSuspendDatabase( EventMessage e)
    {
        //  Suspend database
        String logMsg0 = task.job.res.getMessage( "SUSPEND_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the resume key.
     */
    public final void onResumeDatabase( EventMessage e)
    {
        //  Resume database
        String logMsg0 = task.job.res.getMessage( "RESUME_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the update key.
     */
    public final void onUpdateDatabase( EventMessage e)
    {
        //  Update database
        String logMsg0 = task.job.res.getMessage( "UPDATE_DATABASE");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the storage-group start key.
     */
    public final void onStartRestoreStorageGroup( EventMessage e)
    {
        //  Start restore exchange storage group
        String logMsg0 = task.job.res.getMessage( "BS_START_RESTORE_MSEXCHANGE_STORAGE_GROUP");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the storage-group end key.
     */
    public final void onEndRestoreStorageGroup( EventMessage e)
    {
        //  End restore exchange storage group
        String logMsg0 = task.job.res.getMessage( "BS_END_RESTORE_MSEXCHANGE_STORAGE_GROUP");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }


    /**
     * Same pattern, with the key for one file restored to a storage group.
     */
    public final void onRestoreFileToStorageGroup( EventMessage e)
    {
        //  Restore file to storage group
        String logMsg0 = task.job.res.getMessage( "BS_RESTORE_FILE_TO_STORAGE_GROUP");
        String logMsg1 = logMsg0;
        String logMsg2 = "\"" + e.toString() + "\"";
        String logMsg3 = task.job.res.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", logMsg1);
        String logMsg4 = task.job.res.getMessage( "BS_GENERAL_MSG", logMsg3, logMsg2);
        task.job.dispatcher.fireProgress( logMsg4);
        task.job.dispatcher.fireNamed( logMsg3, e.toString(), -1);
    }
}
