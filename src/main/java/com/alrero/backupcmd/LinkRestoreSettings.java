/*
 * Holds one process-wide switch, read once when the class loads, that makes a restore leave out
 * every link entry. Boolean.getBoolean yields true only when the property's value is "true" in any
 * letter case. The field is not final, so code may change it while the process runs.
 */
package com.alrero.backupcmd;

/**
 * How a restore handles links: skipLinks leaves every link entry out (set from the system property
 * com.alrero.backupcmd.LinkRestoreSettings.skipLinks).
 */
public final class LinkRestoreSettings
{
    public static boolean skipLinks = Boolean.getBoolean("com.alrero.backupcmd.LinkRestoreSettings.skipLinks");

    private LinkRestoreSettings()
    {
    }
}
