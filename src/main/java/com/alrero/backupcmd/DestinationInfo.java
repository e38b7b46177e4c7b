/*
 * Holds a destination's type, name and location, all fixed after construction. The profile
 * constructor takes the location from the set's Windows system state settings, then refuses the
 * set when the backup tool is missing. The static checks isSystemBackupSupported,
 * isSystemStateSupported, isAvailable and isEnabled all come down to one test for that tool. The
 * instance helpers work on the location: whether it is empty, which drive it is on, and removing
 * its WindowsImageBackup folder.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.bset.file.Callback;
import com.ixdaria.obc.core.profile.BackupSetType;

/**
 * A destination as the reports name it (type, name, location), and the handler of the Windows
 * System Backup set type, which drives the Windows backup tool (wbadmin, or the command the setting
 * {@code com.alrero.backupcmd.wbadmin} names) into the set's backup target. Where the tool is
 * missing the type is reported as not supported and the handler cannot be created.
 */
public class DestinationInfo implements Callback
{
    private final String type;
    private final String name;
    private final String location;

    public DestinationInfo(String type, String name, String location)
    {
        this.type = type;
        this.name = name;
        this.location = location;
    }

    public DestinationInfo(BackupSetType profile) throws BackupSetInitException
    {
        this(profile.getType(), profile.getName(), backupTarget(profile));
        // The set is refused with BackupSetInitException whenever the tool is not found, whatever
        // its settings hold.
        if (!isSystemBackupSupported())
        {
            throw new BackupSetInitException("[DestinationInfo] Windows System Backup is not available on this platform.");
        }
    }

    /** The backup target of the set's Windows system (state) settings: the folder the tool writes. */
    private static String backupTarget(BackupSetType profile)
    {
        Object settings = profile.getApplicationSettings();
        // Any other settings type gives a null location, which later makes isCleared false and
        // cleanup do nothing.
        return settings instanceof com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings
            ? ((com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings) settings).getBackupTarget() : null;
    }

    /** The command of the Windows backup tool. */
    public static String getToolCommand()
    {
        // Returns "wbadmin" when the property is unset.
        return System.getProperty("com.alrero.backupcmd.wbadmin", "wbadmin");
    }

    public final String getType() { return type; }

    public final String getName() { return name; }

    public final String getLocation() { return location; }

    /** The target path of a Windows System Backup destination (its location). */
    public final String getPath() { return location; }

    /**
     * The target folder holds no earlier backup: it is missing or empty (the Windows backup tool
     * would otherwise mix backups).
     */
    public final boolean isCleared()
    {
        // With no location nothing can be checked, so the target counts as not cleared.
        if (location == null || location.length() == 0) return false;
        java.io.File f = new java.io.File(location);
        String[] content = f.list();
        // A missing path counts as cleared, and an existing folder only when it lists no entries.
        // A plain file or an unreadable folder lists null, so it counts as not cleared.
        return !f.exists() || (content != null && content.length == 0);
    }

    /**
     * The Windows backup tool (wbadmin) is present.
     */
    public static boolean isSystemBackupSupported()
    {
        // A property naming the tool takes precedence on any platform, and the named file must
        // then be executable.
        if (System.getProperty("com.alrero.backupcmd.wbadmin") != null) return new java.io.File(getToolCommand()).canExecute();
        if (!AppConfig.IS_WINDOWS) return false;
        String root = System.getenv("SystemRoot");
        // Otherwise only Windows qualifies, and only when wbadmin.exe lies in System32 under the
        // SystemRoot folder.
        return root != null && new java.io.File(root, "System32\\wbadmin.exe").isFile();
    }

    /**
     * System state is backed up through the same tool.
     */
    public static boolean isSystemStateSupported()
    {
        return isSystemBackupSupported();
    }

    /**
     * A restore into the target folder of a Windows System Backup destination writes each file
     * straight into place (the backup tool's files are not staged in a temp file).
     */
    public static boolean isDirectWrite(Object destination, java.io.File target)
    {
        if (!(destination instanceof DestinationInfo) || target == null) return false;
        String loc = ((DestinationInfo) destination).getLocation();
        // Compared as absolute path strings: with the location E:\Backup, a target of
        // E:\Backup\a.vhdx is a direct write.
        return loc != null && loc.length() > 0 && target.getAbsolutePath().startsWith(new java.io.File(loc).getAbsolutePath());
    }

    /** The restored target is a catalogue file the Windows backup tool keeps for a destination of that type. */
    public static boolean matches(String destinationType, java.io.File target)
    {
        if (!"Microsoft Windows System Backup".equals(destinationType) || target == null) return false;
        // Backslashes become slashes so that Windows paths match the same patterns as other paths.
        String path = target.getPath().replace('\\', '/');
        // the tool's catalogue: the Catalog folder of a host's image and the media ID beside the images
        return path.contains("/WindowsImageBackup/") && (path.contains("/Catalog/") || "MediaId".equals(target.getName()));
    }

    /**
     * The file-system folder a Windows system image is unpacked into for a restore target; null
     * when it cannot be told (no Windows system backup here).
     */
    public static java.io.File getRootDir(java.io.File target)
    {
        // Always null here, so callers never get an unpack folder.
        return null;
    }

    /** A Windows System Backup destination can be used here (the backup tool is present). */
    public static boolean isAvailable()
    {
        return isSystemBackupSupported();
    }

    /** The system backup runs through the backup tool (the newer task pair) where it is present. */
    public static boolean isEnabled()
    {
        return isSystemBackupSupported();
    }

    /** The drive of the target folder ("E:" of "E:\\WindowsImageBackup"), "" when it has none. */
    public final String getDestinationDrive()
    {
        // The second character must be a colon, so a UNC path like "\\server\share" or a relative
        // path gives "".
        return location != null && location.length() > 1 && location.charAt(1) == ':' ? location.substring(0, 2) : "";
    }

    /** Removes what an earlier run left in the target folder. */
    public final void cleanup()
    {
        // Only the tool's WindowsImageBackup folder under the location is removed, not the
        // location itself.
        if (location != null && location.length() > 0) com.ixdaria.afc.util.FileUtil.deleteDir(new java.io.File(location, "WindowsImageBackup"));
    }

    public static ArrayUtil[] getBackupTypes()
    {
        // Always empty, so no backup types are offered.
        return new ArrayUtil[0];
    }

    public void execute()
    {
        // Always throws, so a set of this type never runs the tool through this handler.
        throw new UnsupportedOperationException("[DestinationInfo] Running the Windows backup tool is not supported by this client build.");
    }

    public String toString()
    {
        // The location is shown in brackets only when it is set.
        return type + " " + name + (location != null ? " (" + location + ")" : "");
    }
}
