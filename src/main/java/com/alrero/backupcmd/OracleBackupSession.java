/*
 * Holds a backup session's current selections for several threads. There are four list-and-name
 * pairs (root, child, file, extra) and three entry-and-value groups (root, child, extra), and the
 * root group also carries a flag. Every setter replaces its whole group under the session's lock
 * and every getter reads under the same lock, so a group is never seen half-written. Separate
 * getter calls are separate lock holds, though, so a caller needing a matching list and name must
 * synchronize on the session across both calls.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.profile.BackupFileLocal;

import java.util.ArrayList;

public final class OracleBackupSession extends OracleBackupTagBuilder
{
    /**
     * Every field starts null, and each getter returns null until its group's setter has run.
     */
    private volatile ArrayList rootList = null;
    private volatile ArrayList childList = null;
    private volatile ArrayList fileList = null;
    private volatile ArrayList extraList = null;
    private volatile BackupFileLocal rootFile = null;
    private volatile BackupFileLocal childFile = null;
    private volatile BackupFileLocal extraFile = null;
    private volatile String rootName = null;
    private volatile String childName = null;
    private volatile String fileName = null;
    private volatile String extraName = null;
    private volatile String rootValue = null;
    private volatile String childValue = null;
    private volatile String extraValue = null;
    /**
     * Null means the root group was never set, or was set with no flag.
     */
    private volatile Boolean rootFlag = null;

    public OracleBackupSession()
    {
        // The byte value is ignored by the base constructor; it only selects the package-visible
        // constructor.
        super((byte) 0);
    } // end constructor

    public final synchronized ArrayList getRootList()
    {
        return this.rootList;
    } // end method getRootList

    public final synchronized String getRootName()
    {
        return this.rootName;
    } // end method getRootName

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show
     * through getRootList; the other list setters behave the same way.
     */
    public final synchronized void setRoot(ArrayList rootList, String rootName)
    {
        this.rootList = rootList;
        this.rootName = rootName;
        return;
    } // end method setRoot

    public final synchronized ArrayList getChildList()
    {
        return this.childList;
    } // end method getChildList

    public final synchronized String getChildName()
    {
        return this.childName;
    } // end method getChildName

    public final synchronized void setChild(ArrayList childList, String childName)
    {
        this.childList = childList;
        this.childName = childName;
        return;
    } // end method setChild

    public final synchronized ArrayList getFileList()
    {
        return this.fileList;
    } // end method getFileList

    public final synchronized String getFileName()
    {
        return this.fileName;
    } // end method getFileName

    public final synchronized void setFile(ArrayList fileList, String fileName)
    {
        this.fileList = fileList;
        this.fileName = fileName;
        return;
    } // end method setFile

    public final synchronized ArrayList getExtraList()
    {
        return this.extraList;
    } // end method getExtraList

    public final synchronized String getExtraName()
    {
        return this.extraName;
    } // end method getExtraName

    public final synchronized void setExtra(ArrayList extraList, String extraName)
    {
        this.extraList = extraList;
        this.extraName = extraName;
        return;
    } // end method setExtra

    public final synchronized BackupFileLocal getRootFile()
    {
        return this.rootFile;
    } // end method getRootFile

    public final synchronized String getRootValue()
    {
        return this.rootValue;
    } // end method getRootValue

    public final synchronized Boolean getRootFlag()
    {
        return this.rootFlag;
    } // end method getRootFlag

    /**
     * The three root values are replaced together, and passing null for any one clears it.
     */
    public final synchronized void setRootFile(BackupFileLocal rootFile, String rootValue, Boolean rootFlag)
    {
        this.rootFile = rootFile;
        this.rootValue = rootValue;
        this.rootFlag = rootFlag;
        return;
    } // end method setRootFile

    public final synchronized BackupFileLocal getChildFile()
    {
        return this.childFile;
    } // end method getChildFile

    public final synchronized String getChildValue()
    {
        return this.childValue;
    } // end method getChildValue

    public final synchronized void setChildFile(BackupFileLocal childFile, String childValue)
    {
        this.childFile = childFile;
        this.childValue = childValue;
        return;
    } // end method setChildFile

    public final synchronized BackupFileLocal getExtraFile()
    {
        return this.extraFile;
    } // end method getExtraFile

    public final synchronized String getExtraValue()
    {
        return this.extraValue;
    } // end method getExtraValue

    public final synchronized void setExtraFile(BackupFileLocal extraFile, String extraValue)
    {
        this.extraFile = extraFile;
        this.extraValue = extraValue;
        return;
    } // end method setExtraFile
} // end class OracleBackupSession
