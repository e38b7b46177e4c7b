/*
 * Holds one file name constant for change detection; the private constructor blocks instances.
 */
package com.alrero.backupcmd;

/** Names of files the change detection meets specially: the folder settings file the Windows shell keeps in folders. */
public final class SpecialFiles
{
    public static final String NAME = "desktop.ini";

    private SpecialFiles()
    {
    }
}
