/*
 * restore builds a mysql command for the restore location's server and feeds the dump file to its
 * standard input. Every line the client prints, from stdout and stderr merged, is copied into the
 * restore logger. A non-zero exit code becomes an IOException. Host, port and user go on the
 * command line, and the password goes through the environment.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.rset.file.MySQLRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Loads a restored MySQL dump into a database with the mysql client (found on the PATH), using
 * the server of the restore location.
 */
public class MySqlRestorer
{
    private final BackupSetType backupSet;
    private final MySQLRestoreLocation location;
    private final String restoreDir;
    private final RestoreLogger logger;

    public MySqlRestorer(BackupSetType backupSet, MySQLRestoreLocation location, String restoreDir, RestoreLogger logger)
    {
        this.backupSet = backupSet;
        this.location = location;
        this.restoreDir = restoreDir;
        this.logger = logger;
    }

    /**
     * Loads the dump of the backed-up file (its name under "MySQL" in the restore folder, where the
     * restore puts the set's "MySQL/<database>.sql" files) into database.
     */
    public void restore(String backedUpPath, String database) throws IOException, InterruptedException
    {
        // The dump is looked up directly under <restoreDir>/MySQL by the file name
        // NameDecoder.getFileName gives for the backed-up path.
        File dump = new File(new File(restoreDir, "MySQL"), NameDecoder.getFileName(backedUpPath));
        ArrayList<String> cmd = new ArrayList<String>();
        cmd.add("mysql");
        cmd.add("--host=" + location.getHost());
        cmd.add("--port=" + location.getPort());
        cmd.add("--user=" + location.getUserName());
        cmd.add(database);
        // The dump becomes mysql's input, so the client runs its statements. Merging stderr into
        // stdout leaves one pipe to drain, so reading it cannot stall on an unread error stream.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(dump);
        // The password travels in MYSQL_PWD, set to an empty string when the location has none.
        pb.environment().put("MYSQL_PWD", location.getPassword() == null ? "" : location.getPassword());
        Process p = pb.start();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The output is read to end of stream before waitFor, so the client never blocks on a full
        // output pipe.
        for (String line; (line = r.readLine()) != null; )
            logger.info("[MySqlRestorer] " + line);
        int rc = p.waitFor();
        // The exit code is the only failure signal. The client's error text has already gone to
        // the log above, not into the exception.
        if (rc != 0)
            throw new IOException("[MySqlRestorer.restore] mysql ended with " + rc + " loading " + dump + " into " + database);
    }
}
