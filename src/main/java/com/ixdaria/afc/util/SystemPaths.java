/*
 * Collects the folders a restore must leave alone into a fresh array on each call: every
 * file-system root, then fixed Unix and macOS system folders when the separator is '/', else
 * Windows folders read from environment variables, and last the user's home and Java's home.
 */
package com.ixdaria.afc.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The system's own folders, which a restore must not remove or replace. */
public class SystemPaths
{
    private SystemPaths()
    {
    }

    public static String[] getAll()
    {
        List<String> out = new ArrayList<String>();
        for (File r : File.listRoots())
            out.add(r.getPath());
        if (File.separatorChar == '/')
        {
            for (String p : new String[] { "/bin", "/boot", "/dev", "/etc", "/lib", "/lib64", "/proc", "/sbin", "/sys", "/usr",
                "/var", "/tmp", "/home", "/root", "/opt", "/System", "/Library", "/Applications", "/Users" })
                out.add(p);
        }
        else
        {
            String win = System.getenv("SystemRoot");
            if (win != null)
                out.add(win);
            // Variables that are unset are skipped, so the array's length differs between
            // machines.
            for (String env : new String[] { "ProgramFiles", "ProgramFiles(x86)", "ProgramData" })
                if (System.getenv(env) != null)
                    out.add(System.getenv(env));
        }
        out.add(System.getProperty("user.home"));
        out.add(System.getProperty("java.home"));
        return out.toArray(new String[0]);
    }
}
