/*
 * main loads options from the CB_HOME folder, opens the user home's profile, finds the backup set
 * by ID and runs it. run builds one BackupSetEvent per destination, each carrying the given
 * listener, and hands them all to CloudBackupSetCommand. The exit code tells the scheduler the
 * outcome: 2 for too few arguments, 1 for an unknown set or a set without destinations, 0
 * otherwise.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.obc.core.OptionLoader;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.CloudBackupSetCommand;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The backup job of one backup set, as the scheduler starts it in its own process:
 * {@code RunBackupSetCmd <CB_HOME> <user home> <backup set ID> <job> [<backup type>]}. It runs the
 * set against every destination of its settings (CloudBackupSetCommand) and writes the job's log
 * messages to its output ("[info]"/"[warn]") and error ("[error]") streams, which the scheduler reads.
 */
public final class RunBackupSetCmd
{
    private final ProjectInfo core;
    private final BackupSetType backupSet;
    private final String jobName;
    private final String backupType;

    public RunBackupSetCmd(ProjectInfo core, BackupSetType backupSet, String jobName, String backupType)
    {
        this.core = core;
        this.backupSet = backupSet;
        this.jobName = jobName;
        // A missing backup type becomes an empty string, the same value main passes when the
        // argument is absent.
        this.backupType = backupType == null ? "" : backupType;
    }

    /** Writes a job's log messages to the process output. */
    public static final class OutputListener extends BackupSetEventAdapter
    {
        private final PrintStream out;
        private final PrintStream err;

        public OutputListener(PrintStream out, PrintStream err)
        {
            this.out = out;
            this.err = err;
        }

        /**
         * Null messages are dropped; info and warnings go to out, and only errors go to err.
         */
        public void onLogInfo(Object message) { if (message != null) out.println("[info] " + message); }

        public void onLogWarn(Object message) { if (message != null) out.println("[warn] " + message); }

        public void onLogError(Object message) { if (message != null) err.println("[error] " + message); }
    }

    /** Runs the job with one event per destination, each followed by the listener; true when the set had destinations. */
    public boolean run(java.util.EventListener listener)
    {
        ArrayList events = new ArrayList();
        // A set without destinations makes no events, and run then returns false.
        for (Iterator it = backupSet.getDestinationSettings().getDestinations().iterator(); it.hasNext(); )
        {
            BackupSetEvent event = new BackupSetEvent(((AbstractDestination) it.next()).getId());
            event.addListener(listener);
            events.add(event);
        }
        com.ixdaria.obc.core.bset.file.Callback handler;
        try
        {
            handler = backupSet.createHandler();  // the application's handler (null for a file set)
        }
        catch (Exception e)
        {
            // If the handler cannot be made, every destination gets the error and the job does not
            // run; the return value still tells only whether destinations exist.
            for (Iterator it = events.iterator(); it.hasNext(); ) ((BackupSetEvent) it.next()).fireLogErrorEvent(e.getMessage());
            return !events.isEmpty();
        }
        // run is called directly, not on a new thread, so this method returns after the command's
        // run returns.
        new CloudBackupSetCommand(handler, backupSet, jobName, backupType, events, "", false,
            System.currentTimeMillis(), null).run();
        return !events.isEmpty();
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("[error] Usage: RunBackupSetCmd <CB_HOME> <user home> <backup set ID> <job> [<backup type>]");
            System.exit(2);
        }
        OptionLoader.load(new File(args[0]));
        ProjectInfo core = new ProjectInfo(new File(args[0]).getCanonicalPath(), args[1], false, true);
        BackupSetType backupSet = core.getProfile().getBackupSet(args[2]);
        if (backupSet == null)
        {
            System.err.println("[error] " + LogHelper.getTimestamp() + "Backup set '" + args[2] + "' is not in the profile of " + args[1]);
            System.exit(1);
        }
        boolean ran = new RunBackupSetCmd(core, backupSet, args[3], args.length > 4 ? args[4] : "").run(new OutputListener(System.out, System.err));
        // Flushed before System.exit so the scheduler reads every buffered line.
        System.out.flush();
        // Exit 0 does not mean every destination succeeded; it only says the set had destinations.
        System.exit(ran ? 0 : 1);
    }
}
