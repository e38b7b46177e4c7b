/*
 * Builds the command line for one drive's image run. The caller calls prepare to create the folder
 * and remove an old image, then configure to choose the image kind and source and log the run. It
 * then calls getCommand for the arguments; calling getCommand before configure gives an empty
 * array.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.util.ArrayList;

/**
 * The ShadowProtect image run of one source drive: the command line of the ShadowProtect tool
 * (the command the setting {@code com.alrero.backupcmd.sbrun} names, "sbrun" by default) that
 * writes the drive's image of the given type (full, differential or incremental) into the image
 * file. The drive is read through its snapshot volume when the shadow copy made one.
 */
public final class ShadowOutputTask
{
    private final BackupSetType backupSet;
    private final String type;
    private final String srcDrive;
    private final File backupTempDir;
    private final File imageFile;
    private final BackupSetEvent backupEvent;
    private final ShadowCopy shadowCopy;
    private final int retStatus;
    private final ArrayList args = new ArrayList();

    public ShadowOutputTask(BackupSetType backupSet, String type, String srcDrive, File backupTempDir, File imageFile,
                            BackupSetEvent backupEvent, ShadowCopy shadowCopy, int retStatus)
    {
        this.backupSet = backupSet;
        this.type = type;
        this.srcDrive = srcDrive;
        this.backupTempDir = backupTempDir;
        this.imageFile = imageFile;
        this.backupEvent = backupEvent;
        this.shadowCopy = shadowCopy;
        this.retStatus = retStatus;
    }

    /** The image's folder exists and no older image of the drive is left in it. */
    public void prepare()
    {
        backupTempDir.mkdirs();
        if (imageFile.exists()) imageFile.delete();
    }

    /**
     * The tool's arguments: the image kind (DATABASE full, DIFFERENTIAL, LOG incremental; a
     * temporary folder on a source drive (status 3) makes it full), the source and the image file.
     */
    public void configure()
    {
        // For example, type "LOG" with status 3 gives full, and "DIFFERENTIAL" with status 0 gives
        // differential. Any other type, LOG included, gives incremental unless the status is 3.
        String kind = "DATABASE".equals(type) || retStatus == 3 ? "full" : "DIFFERENTIAL".equals(type) ? "differential" : "incremental";
        String source = srcDrive;
        // The snapshot path is used only when a shadow copy exists and actually made its snapshot;
        // otherwise the live drive is read.
        if (shadowCopy != null && shadowCopy.IsSnapShotCreated()) source = shadowCopy.VolumeToShadowPath(srcDrive);
        // Cleared so that calling configure again replaces the arguments instead of adding to
        // them.
        args.clear();
        // The command falls back to sbrun when the property is not set.
        args.add(System.getProperty("com.alrero.backupcmd.sbrun", "sbrun"));
        args.add("-" + kind);
        args.add(source);
        args.add(imageFile.getAbsolutePath());
        backupEvent.fireLogHideInfoEvent("[ShadowOutputTask] " + kind + " image of " + source + " -> " + imageFile + " (" + backupSet.getName() + ")");
    }

    public String[] getCommand()
    {
        // Returns a new array on every call.
        return (String[]) args.toArray(new String[args.size()]);
    }
}
