/*
 * Static name checks on restore targets and temporary files, plus a small object holding the spool
 * folder from which the data folder path is derived. needsRename and rename work as a pair: a
 * target whose name is a restore temporary name gets a leading underscore, and after that the
 * check no longer matches it.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;

/**
 * Recognises the client's temporary files: the spool and restore files it writes end with ".tmp";
 * a restore writes "_restore_&lt;crc&gt;[_&lt;job&gt;].tmp" beside each target, so a target that
 * has such a name itself is restored under another name. As an object it describes the spool of a
 * ShadowProtect image run: the spool folder (root) with its data folder, and
 * the name ending of the image the run writes (its "home" ending); a full image is a ".spf" file,
 * an incremental one ".spi".
 */
public class TempFileChecker
{
    private final String rootPath;

    public TempFileChecker(String workingDir, String spoolPath, AbstractDestination destination, BackupSetType set)
    {
        this.rootPath = spoolPath;
    }

    /** The name ending of the image file the run writes (the tool makes it full or incremental by the backup type). */
    public String getHomeDir()
    {
        return ".spf";
    }

    public String getRootPath()
    {
        return rootPath;
    }

    /** The folder the image data of each set goes in (ends with a separator; the set id follows). */
    public String getDataPath()
    {
        // With root "/spool" and "/" as separator this gives "/spool/data/"; a root that already
        // ends with a separator yields a doubled one.
        return rootPath + File.separator + "data" + File.separator;
    }

    /** A full image file (".spf") of the set, not an incremental one. */
    public static boolean isFullBackup(File imageFile, BackupSetType set)
    {
        // Compares in lower case under the US locale, so "IMG.SPF" counts too and the result does
        // not change with the default locale.
        return imageFile.getName().toLowerCase(java.util.Locale.US).endsWith(".spf");
    }

    /** A temporary file of the client (name ends with ".tmp", any case). */
    public static boolean isTempFile(File f)
    {
        // A null file counts as no temporary file.
        return f != null && f.getName().toLowerCase(java.util.Locale.US).endsWith(".tmp");
    }

    /** The restore target has the name of a restore temporary file (its restore would clash with one). */
    public static boolean needsRename(AbstractDestination destination, File target)
    {
        // The prefix test is case-sensitive while the ".tmp" test is not: "_restore_x.TMP"
        // matches, "_RESTORE_x.tmp" does not.
        return isTempFile(target) && target.getName().startsWith("_restore_");
    }

    /** The target under a name that is no restore temporary name ("_" in front). */
    public static File rename(File target)
    {
        // Example: "dir/_restore_x.tmp" becomes "dir/__restore_x.tmp", which no longer starts with
        // "_restore_"; a target without a parent gets just the new name.
        return new File(target.getParentFile(), "_" + target.getName());
    }
}
