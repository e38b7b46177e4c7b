/*
 * Holds the staging root and run start set by initialize, and maps each host path below that root
 * by a fixed text rewrite.
 */
package com.alrero.backupcmd;

import java.io.File;

/**
 * Where the files of a host system backup are staged: under the spool root, each host path keeps
 * its own folder ("C:\x" becomes &lt;root&gt;/C/x), marked with PATH_SUFFIX when it is a folder of host paths.
 */
public class HostPathHandler
{
    public static final String PATH_SUFFIX = ".hostpath";

    private String root = "";
    private long startTime;

    /** Stages under root for the run started at startTime. */
    public void initialize(String root, long startTime)
    {
        this.root = root;
        this.startTime = startTime;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /** The staged path of a host path. */
    public String resolvePath(String hostPath)
    {
        // "C:\x\y" becomes "C:/x/y", then "C/x/y" once the colon after the drive letter is
        // dropped. "\\srv\share" loses its leading slashes and gives "srv/share".
        String p = hostPath.replace('\\', '/');
        if (p.length() > 1 && p.charAt(1) == ':') p = p.charAt(0) + p.substring(2);
        while (p.startsWith("/")) p = p.substring(1);
        return new File(root, p).getPath();
    }
}
