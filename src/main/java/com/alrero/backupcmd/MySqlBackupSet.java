/*
 * backup and execute run the same path: choose the spool folder, map the selected sources to
 * database names, then dump each database. Every external call goes through run, which takes an
 * argument list that connection starts from the program resolved by tool. listDatabases and dump
 * differ only in the program and the trailing arguments. Without init, spoolDir and event stay
 * null, so the set's own folder is used and the first failed database ends the run with its
 * exception.
 */
package com.alrero.backupcmd;

import com.alrero.backup.MySqlConnection;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handler of the MySQL set type: dumps the selected databases with mysqldump (path, host, port,
 * user and password from the set) into the set's spool folder, one "<database>.sql" each, from
 * where the file backup uploads them. Selecting the root "MySQL" dumps every database of the
 * server (the mysql client beside mysqldump lists them); the backup's MySqlDumpFilter then
 * skips the deselected ones. As a job's MySqlConnection it dumps into the job's spool folder, and a
 * database that fails is logged (hidden "DB_SPOOL_ERROR:<dump>") and left out.
 */
public final class MySqlBackupSet implements Callback, MySqlConnection
{
    /**
     * Queried for sources, tool path and connection settings each time a command is built; nothing
     * from it is cached here.
     */
    private final BackupSetType profile;
    /**
     * Null until init; execute then falls back to getSpoolDir.
     */
    private File spoolDir;
    /**
     * Null until init; while it is null, a failed dump's exception is rethrown instead of logged.
     */
    private BackupSetEvent event;

    public MySqlBackupSet(BackupSetType profile)
    {
        this.profile = profile;
    }

    public static ArrayUtil[] getBackupTypes()
    {
        return new ArrayUtil[0];
    }

    /** Folder the dumps are written to. */
    public final File getSpoolDir()
    {
        // Resolves to <home>/temp/<set id>/MySQL as a new File on each call. The folder is not
        // created here; execute creates it.
        return new File(new File(new File(profile.getContext().getHomeDir(), "temp"), profile.getId()), "MySQL");
    }

    public void init(String spoolDir, String backupJob, BackupSetEvent event)
    {
        // From now on every execute writes into this folder instead of the one from getSpoolDir.
        this.spoolDir = new File(spoolDir);
        this.event = event;
    }

    public void backup()
    {
        execute();
    }

    public void execute()
    {
        File dir = spoolDir != null ? spoolDir : getSpoolDir();
        // An existing folder is used as is. Otherwise mkdirs must succeed, or the run ends before
        // any dump is taken.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new RuntimeException("[MySqlBackupSet] Cannot create " + dir);
        }
        ArrayList names = new ArrayList();
        // A null source list counts as empty, which leads to dumping every database below.
        ArrayList sources = profile.getSelectedSources();
        for (int i = 0; sources != null && i < sources.size(); i++)
        {
            // Backslashes become slashes and trailing slashes are dropped, then only the last
            // element is kept. For example, MySQL\shop\ becomes MySQL/shop and then the name shop.
            String s = String.valueOf(sources.get(i)).replace('\\', '/');
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            int p = s.lastIndexOf('/');
            names.add(p < 0 ? s : s.substring(p + 1));
        }
        // If nothing is selected, or the root MySQL is among the names, the whole list is replaced
        // by every database on the server.
        if (names.isEmpty() || names.contains("MySQL"))
        {
            names = listDatabases();
        }
        for (int i = 0; i < names.size(); i++)
        {
            String db = (String) names.get(i);
            // Each database writes <spool>/<db>.sql. An existing file of that name is overwritten,
            // because redirectOutput truncates it.
            File dump = new File(dir, db + ".sql");
            try
            {
                dump(db, dump);
            }
            catch (RuntimeException e)
            {
                // With an event, the error and the hidden marker are logged and the loop goes on
                // to the next database. Without one, the first failure stops the loop.
                if (event == null) throw e;
                event.fireLogErrorEvent(e.getMessage());
                event.fireLogHideInfoEvent("DB_SPOOL_ERROR:" + dump.getPath());
            }
        }
    }

    /** The mysqldump named by the set (the tool, or the folder holding it), or the client tool beside it. */
    private String tool(String name)
    {
        // A blank setting returns the bare name, so the program is looked up on the PATH. With a
        // folder /opt/m, mysql becomes /opt/m/mysql. With the file /opt/m/mysqldump, mysqldump
        // returns that path unchanged and mysql becomes /opt/m/mysql. On Windows, .exe is added
        // only to built names.
        String tool = profile.getMysqldumpPath();
        String exe = AppConfig.IS_WINDOWS ? name + ".exe" : name;
        if (tool == null || "".equals(tool.trim())) return name;
        if (new File(tool).isDirectory()) return new File(tool, exe).getPath();
        return "mysqldump".equals(name) ? tool : new File(new File(tool).getParentFile(), exe).getPath();
    }

    /** The server's databases, less its own schemas. */
    private ArrayList listDatabases()
    {
        // -N drops the column header and -B gives plain batch output, so every output line is one
        // database name.
        ArrayList cmd = connection(tool("mysql"));
        cmd.add("-N");
        cmd.add("-B");
        cmd.add("-e");
        cmd.add("SHOW DATABASES");
        ArrayList names = new ArrayList();
        // The output is decoded with the platform charset and split on LF or CRLF; blank lines and
        // the server's own schemas are skipped below.
        String[] lines = new String(run(cmd, null, "SHOW DATABASES")).split("\\r?\\n");
        for (int i = 0; i < lines.length; i++)
        {
            String db = lines[i].trim();
            if (!"".equals(db) && !"information_schema".equals(db) && !"performance_schema".equals(db) && !"sys".equals(db)) names.add(db);
        }
        return names;
    }

    /**
     * Host, port and user are each added only when set and non-empty, leaving the client's own
     * defaults for the rest. The password never goes on the command line; run passes it in
     * MYSQL_PWD.
     */
    private ArrayList connection(String tool)
    {
        ArrayList cmd = new ArrayList();
        cmd.add(tool);
        String host = profile.getMySQLHost();
        if (host != null && !"".equals(host)) { cmd.add("-h"); cmd.add(host); }
        String port = profile.getMySQLPort();
        if (port != null && !"".equals(port)) { cmd.add("-P"); cmd.add(port); }
        String user = profile.getMySQLUsername();
        if (user != null && !"".equals(user)) { cmd.add("-u"); cmd.add(user); }
        return cmd;
    }

    private void dump(String database, File out)
    {
        ArrayList cmd = connection(tool("mysqldump"));
        // --single-transaction dumps from one consistent snapshot of transactional tables;
        // --routines adds stored procedures and functions to the dump.
        cmd.add("--single-transaction");
        cmd.add("--routines");
        cmd.add(database);
        run(cmd, out, "mysqldump of " + database);
    }

    /** Runs the tool (its output into out, or returned); a failure ends the job's dump with the tool's error. */
    private byte[] run(ArrayList cmd, File out, String what)
    {
        // The process inherits this JVM's environment; MYSQL_PWD is added only when the set has a
        // password.
        ProcessBuilder pb = new ProcessBuilder(cmd);
        String pwd = profile.getMySQLPassword();
        if (pwd != null) pb.environment().put("MYSQL_PWD", pwd);
        if (out != null) pb.redirectOutput(out);
        try
        {
            Process p = pb.start();
            // When output goes to a file, stdout is not read and an empty array is returned.
            // Otherwise stdout is read to its end, and only then stderr.
            byte[] result = out == null ? p.getInputStream().readAllBytes() : new byte[0];
            byte[] err = p.getErrorStream().readAllBytes();
            int rc = p.waitFor();
            // A non-zero exit deletes the partial dump, so no truncated .sql stays in the spool
            // folder. The tool's stderr becomes the error message.
            if (rc != 0)
            {
                if (out != null) out.delete();
                throw new RuntimeException("[MySqlBackupSet] " + what + " failed (" + rc + "): " + new String(err).trim());
            }
            return result;
        }
        catch (IOException e)
        {
            // A program that cannot be started, for example one not found on the PATH, becomes a
            // RuntimeException, which execute handles like a failed dump.
            throw new RuntimeException("[MySqlBackupSet] Cannot run " + cmd.get(0) + ": " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so code further up the stack still sees it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("[MySqlBackupSet] Interrupted", e);
        }
    }
}
