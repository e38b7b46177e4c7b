package com.alrero.backupcmd;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/**
 * Recognises the client's temporary files: the spool and restore files it writes end with ".tmp";
 * a restore writes "_restore_&lt;crc&gt;[_&lt;job&gt;].tmp" beside each target, so a target that
 * has such a name itself is restored under another name.
 */
public class TempFileChecker
{
    /** A temporary file of the client (name ends with ".tmp", any case). */
    public static boolean isTempFile(File f)
    {
        return f != null && f.getName().toLowerCase(java.util.Locale.US).endsWith(".tmp");
    }

    /** The restore target has the name of a restore temporary file (its restore would clash with one). */
    public static boolean needsRename(AbstractDestination destination, File target)
    {
        return isTempFile(target) && target.getName().startsWith("_restore_");
    }

    /** The target under a name that is no restore temporary name ("_" in front). */
    public static File rename(File target)
    {
        return new File(target.getParentFile(), "_" + target.getName());
    }
}
