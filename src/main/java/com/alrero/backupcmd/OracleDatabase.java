/*
 * Every access to the database goes through rman. It starts the tool on a new worker thread,
 * writes a connect line plus the commands to the tool's input, waits up to timeout, and returns
 * the merged output or throws. loadSchema calls it lazily to fill dbName and tablespaces for
 * getDbName and getPrimaryChildTags. doExecute calls it for the copy that setBackup chose, so
 * setBackup must come first. The static accessors let another object set stopped and reach the
 * current worker thread and process, and rman then reports the stop as the user's.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Oracle database of a backup set and the backup of it through Oracle's RMAN tool
 * (<home>/bin/rman, the home being the set's, else the setting
 * "com.alrero.backupcmd.OracleDatabase.home" or ORACLE_HOME, else rman on the PATH): its schema
 * (database name, tablespaces) from REPORT SCHEMA, and copies of the datafiles and control file
 * (DATABASE) or of the archived logs (LOG) into a folder. The tool runs on a worker thread that a
 * ProcessStopListener stops with its process.
 */
public class OracleDatabase
{
    /** Prints the Oracle backup's messages (OracleDBUtils). */
    public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.alrero.backupcmd.OracleBackupSet.debug"));

    /**
     * Takes the first non-space token after db_unique_name as the name; if several lines match,
     * the last one wins.
     */
    private static final Pattern DB_NAME = Pattern.compile("db_unique_name\\s+(\\S+)");
    /**
     * Tested against a trimmed line: exactly five whitespace-separated tokens, the first two all
     * digits, and the third is taken as a tablespace. For example, "1 700 SYSTEM YES /u01/sys.dbf"
     * gives SYSTEM, once per matching line.
     */
    private static final Pattern DATAFILE = Pattern.compile("^\\d+\\s+\\d+\\s+(\\S+)\\s+\\S+\\s+\\S+$");

    private final String host;
    private final String port;
    private final String sid;
    private final String user;
    private final String password;
    private final String home;
    /**
     * Milliseconds to wait for one rman run; zero or a negative value waits without limit.
     */
    private final long timeout;
    /**
     * volatile because another thread sets it through setStopped while rman is waiting.
     */
    private volatile boolean stopped = false;
    /**
     * Starts as an unstarted thread, so getWorkerThread never returns null; each rman call
     * replaces it.
     */
    private Thread workerThread = new Thread();
    /**
     * Assigned on the worker thread when the tool starts; null before the first run.
     */
    private Process process = null;
    /**
     * Filled by loadSchema; once it is set, later calls answer from memory without running rman.
     */
    private String dbName = null;
    /**
     * Filled alongside dbName; getPrimaryChildTags hands out copies, never this list itself.
     */
    private final ArrayList tablespaces = new ArrayList();
    private File target = null;
    /**
     * Any value other than "LOG", including this default, makes doExecute copy the whole database.
     */
    private String mode = "DATABASE";

    protected OracleDatabase(String host, String port, String sid, String user, String password, String home, long timeout)
    {
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.user = user;
        this.password = password;
        this.home = home;
        this.timeout = timeout;
    }

    static ObcRes getRes()
    {
        return ProjectInfo.getResources();
    }

    static void setStopped(OracleDatabase db, boolean stopped)
    {
        db.stopped = stopped;
    }

    static Thread getWorkerThread(OracleDatabase db)
    {
        return db.workerThread;
    }

    static Process getProcess(OracleDatabase db)
    {
        return db.process;
    }

    public final String getInstanceName()
    {
        return sid;
    }

    /** The listener port, or -1 when the set names none. */
    public final int getPort()
    {
        // A null port (NullPointerException) and a non-numeric one (NumberFormatException) are
        // both RuntimeExceptions, so both give -1. Surrounding blanks are trimmed first, so " 1521
        // " gives 1521.
        try
        {
            return Integer.parseInt(port.trim());
        }
        catch (RuntimeException e)
        {
            return -1;
        }
    }

    public final String getUserName()
    {
        return user;
    }

    public final String getServerName()
    {
        return host;
    }

    public final String getDbName()
    {
        loadSchema();
        return dbName;
    }

    /** Whether a database name read back from a backup is this database's. */
    public final boolean matches(String dbName, String value)
    {
        // Compares its two arguments, ignoring case; false when the first argument is null.
        return dbName != null && dbName.equalsIgnoreCase(value);
    }

    /** The tablespaces, whose datafiles the backup copies. */
    public final ArrayList getPrimaryChildTags()
    {
        // The first call runs rman REPORT SCHEMA. The copy returned keeps callers from changing
        // the cached list.
        loadSchema();
        return new ArrayList(tablespaces);
    }

    /** The other parts of a database backup: its control file and archived logs. */
    public final ArrayList getSecondaryChildTags()
    {
        // Builds a new list with the same two fixed tags on every call and never runs rman.
        ArrayList tags = new ArrayList();
        tags.add("CONTROLFILE");
        tags.add("ARCHIVELOG");
        return tags;
    }

    /** Where the next run copies to, and what: "DATABASE" or "LOG". */
    public final void setBackup(File target, String mode)
    {
        this.target = target;
        this.mode = mode;
    }

    private synchronized void loadSchema()
    {
        // Returns at once when a database name has already been read.
        if (dbName != null) return;
        // The output is split on LF or CRLF, and every line is tested against both patterns.
        String[] lines = rman("REPORT SCHEMA;").split("\\r?\\n");
        for (int i = 0; i < lines.length; i++)
        {
            Matcher m = DB_NAME.matcher(lines[i]);
            if (m.find()) dbName = m.group(1);
            m = DATAFILE.matcher(lines[i].trim());
            if (m.matches()) tablespaces.add(m.group(1));
        }
    }

    protected final void doExecute()
    {
        // target must already have been set by setBackup; otherwise this line throws
        // NullPointerException.
        String dir = target.getAbsolutePath();
        // LOG copies all archived logs under the name archivelog in the target folder. Any other
        // mode copies every datafile under the name datafile and the current control file into the
        // folder itself, both in one rman session.
        if ("LOG".equals(mode))
            rman("BACKUP AS COPY ARCHIVELOG ALL FORMAT '" + new File(dir, "archivelog") + "';");
        else
            rman("BACKUP AS COPY DATABASE FORMAT '" + new File(dir, "datafile") + "';\nBACKUP AS COPY CURRENT CONTROLFILE FORMAT '" + dir + "';");
    }

    /** Runs rman with the commands on the worker thread; its output, or its failure as the error. */
    private String rman(final String commands)
    {
        // For example, with home /u01/ora on Linux the tool is /u01/ora/bin/rman; on Windows the
        // file name is rman.exe.
        String folder = home != null && !"".equals(home) ? home : System.getProperty("com.alrero.backupcmd.OracleDatabase.home", System.getenv("ORACLE_HOME"));
        String tool = folder == null ? "rman" : new File(new File(folder, "bin"), AppConfig.IS_WINDOWS ? "rman.exe" : "rman").getPath();
        // stderr is merged into stdout, so one read drains both, and any error text ends up in
        // result[0].
        final ProcessBuilder pb = new ProcessBuilder(tool).redirectErrorStream(true);
        // result[0] holds the output and result[1] the failure text. An array is used because the
        // anonymous thread cannot assign the method's locals, but it can set array elements.
        final String[] result = new String[2];
        workerThread = new Thread("OracleDatabase-" + sid)
        {
            public void run()
            {
                try
                {
                    process = pb.start();
                    OutputStream in = process.getOutputStream();
                    // The connect line and the commands go to rman's standard input, and EXIT ends
                    // the session. Closing the stream signals end of input, so rman does not wait
                    // for more.
                    in.write(("CONNECT TARGET \"" + user + "/" + password + "@" + host + ":" + port + "/" + sid + "\";\n" + commands + "\nEXIT;\n").getBytes());
                    in.close();
                    result[0] = new String(process.getInputStream().readAllBytes());
                    // A non-zero exit makes the whole trimmed output the error text.
                    if (process.waitFor() != 0) result[1] = result[0].trim();
                }
                catch (IOException | InterruptedException e)
                {
                    // Start or read failures, and an interrupt of the worker, leave their message
                    // as the error text.
                    result[1] = e.getMessage();
                }
            }
        };
        workerThread.start();
        try
        {
            // join(0) waits until the worker ends, so a zero or negative timeout never gives up.
            workerThread.join(timeout > 0 ? timeout : 0);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        // After a timeout the process is destroyed first, which ends the worker's pending read of
        // its output; then the worker is interrupted.
        if (workerThread.isAlive())
        {
            // Copied into a local, since the worker thread may still be assigning the field.
            Process p = process;
            if (p != null) p.destroy();
            workerThread.interrupt();
        }
        OracleDBUtils.logRunning(tool + " " + commands.replace('\n', ' '));
        // A stop from another thread takes precedence over any result, even a successful run.
        if (stopped) throw new RuntimeException(getRes().getMessage("BS_STOP_BY_USER"));
        // A null result[0] means the worker produced no output, for example after a timeout; the
        // error text may then read null.
        if (result[1] != null || result[0] == null)
            throw new RuntimeException("[OracleDatabase] rman " + sid + "@" + host + ":" + port + ": " + result[1]);
        return result[0];
    }
}
