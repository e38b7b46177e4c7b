/*
 * Stand-in for Oracle's RMAN command-line tool, which the Oracle backup (OracleDatabase) runs:
 * "rman" with its commands on standard input, the first being
 * CONNECT TARGET "<user>/<password>@<host>:<port>/<sid>";. The
 * database is the folder <ORACLE_HOME>/oradata/<SID> (ORACLE_HOME: the first argument this
 * class gets from its launcher, <ORACLE_HOME>/bin/rman): "control01.ctl" (its first line is the
 * database name), "datafile/<TABLESPACE>.dbf" and "archivelog/*.arc". It answers REPORT SCHEMA and
 * copies the datafiles, the control file or the archived logs for BACKUP AS COPY.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleRman
{
    private static final Pattern CONNECT = Pattern.compile("\\s*CONNECT\\s+TARGET\\s+\"?([^\";]*)\"?;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern FORMAT = Pattern.compile("FORMAT\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);

    public static void main(String[] args) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String first = in.readLine();
        Matcher c = CONNECT.matcher(first == null ? "" : first);
        if (!c.matches() || c.group(1).lastIndexOf('/') < 0)
        {
            System.out.println("RMAN-00558: error encountered while parsing input commands");
            System.exit(1);
        }
        String sid = c.group(1).substring(c.group(1).lastIndexOf('/') + 1);
        File db = new File(new File(args[0], "oradata"), sid);
        File control = new File(db, "control01.ctl");
        if (!control.isFile())
        {
            System.out.println("ORA-12514: TNS:listener does not currently know of service requested in connect descriptor (" + sid + ")");
            System.exit(1);
        }
        String name = Files.readAllLines(control.toPath()).get(0).trim();
        // Each input line is taken as one whole command, whereas RMAN ends a command at its
        // semicolon, so a command split over several lines (a BACKUP with its FORMAT on the next
        // line, say) fails here with RMAN-00558.
        for (String line; (line = in.readLine()) != null; )
        {
            String cmd = line.trim().toUpperCase();
            Matcher m = FORMAT.matcher(line);
            // The FORMAT text is used as a folder into which each file is copied under its own
            // name, whereas RMAN reads it as a file-name template with substitution variables such
            // as %U.
            File target = m.find() ? new File(m.group(1)) : null;
            if (cmd.startsWith("REPORT SCHEMA"))
            {
                System.out.println("Report of database schema for database with db_unique_name " + name);
                File[] files = list(new File(db, "datafile"), ".dbf");
                for (int i = 0; i < files.length; i++)
                    System.out.println((i + 1) + " " + (files[i].length() >> 20) + " " + files[i].getName().replaceAll("\\.dbf$", "").toUpperCase() + " *** " + files[i].getPath());
            }
            else if (cmd.startsWith("BACKUP AS COPY DATABASE") && target != null)
                copy(list(new File(db, "datafile"), ".dbf"), target);
            else if (cmd.startsWith("BACKUP AS COPY CURRENT CONTROLFILE") && target != null)
                copy(new File[] { control }, target);
            else if (cmd.startsWith("BACKUP AS COPY ARCHIVELOG ALL") && target != null)
                copy(list(new File(db, "archivelog"), ".arc"), target);
            else if (cmd.length() > 0 && !cmd.startsWith("EXIT"))
            {
                System.out.println("RMAN-00558: error encountered while parsing input commands: " + line);
                System.exit(1);
            }
        }
        System.out.println("Recovery Manager complete.");
    }

    private static File[] list(File dir, String ext)
    {
        File[] files = dir.listFiles((d, n) -> n.endsWith(ext));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static void copy(File[] files, File dir) throws IOException
    {
        dir.mkdirs();
        for (File f : files)
        {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            System.out.println("output file name=" + new File(dir, f.getName()));
        }
    }
}
