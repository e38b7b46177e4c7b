package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handler of the MySQL set type: dumps the selected databases with mysqldump (path, host, port,
 * user and password from the set) into the set's spool folder, one "<database>.sql" each, from
 * where the file backup uploads them. Selecting the root "MySQL" dumps every database.
 */
public final class MySqlBackupSet implements Callback
{
    private final BackupSetType profile;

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
        return new File(new File(new File(profile.getContext().getHomeDir(), "temp"), profile.getId()), "MySQL");
    }

    public void execute()
    {
        File dir = getSpoolDir();
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new RuntimeException("[MySqlBackupSet] Cannot create " + dir);
        }
        ArrayList names = new ArrayList();
        ArrayList sources = profile.getSelectedSources();
        for (int i = 0; sources != null && i < sources.size(); i++)
        {
            String s = String.valueOf(sources.get(i)).replace('\\', '/');
            while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
            int p = s.lastIndexOf('/');
            names.add(p < 0 ? s : s.substring(p + 1));
        }
        if (names.isEmpty() || names.contains("MySQL"))
        {
            dump(null, new File(dir, "all-databases.sql"));
            return;
        }
        for (int i = 0; i < names.size(); i++)
        {
            String db = (String) names.get(i);
            dump(db, new File(dir, db + ".sql"));
        }
    }

    private void dump(String database, File out)
    {
        String tool = profile.getMysqldumpPath();
        if (tool == null || "".equals(tool.trim())) tool = "mysqldump";
        else if (new File(tool).isDirectory()) tool = new File(tool, AppConfig.IS_WINDOWS ? "mysqldump.exe" : "mysqldump").getPath();
        ArrayList cmd = new ArrayList();
        cmd.add(tool);
        String host = profile.getMySQLHost();
        if (host != null && !"".equals(host)) { cmd.add("-h"); cmd.add(host); }
        String port = profile.getMySQLPort();
        if (port != null && !"".equals(port)) { cmd.add("-P"); cmd.add(port); }
        String user = profile.getMySQLUsername();
        if (user != null && !"".equals(user)) { cmd.add("-u"); cmd.add(user); }
        cmd.add("--single-transaction");
        cmd.add("--routines");
        if (database == null) cmd.add("--all-databases");
        else { cmd.add("--databases"); cmd.add(database); }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        String pwd = profile.getMySQLPassword();
        if (pwd != null) pb.environment().put("MYSQL_PWD", pwd);
        pb.redirectOutput(out);
        pb.redirectErrorStream(false);
        try
        {
            Process p = pb.start();
            byte[] err = p.getErrorStream().readAllBytes();
            int rc = p.waitFor();
            if (rc != 0)
            {
                out.delete();
                throw new RuntimeException("[MySqlBackupSet] mysqldump of " + (database == null ? "all databases" : database)
                        + " failed (" + rc + "): " + new String(err).trim());
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("[MySqlBackupSet] Cannot run " + tool + ": " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new RuntimeException("[MySqlBackupSet] Interrupted", e);
        }
    }
}
