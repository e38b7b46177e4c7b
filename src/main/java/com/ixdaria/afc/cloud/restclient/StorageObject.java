/*
 * Plain mutable bean describing one stored file or folder: name, id, parent id, folder flag, size
 * and two dates. The storage service fills it, or callers use the setters.
 */
package com.ixdaria.afc.cloud.restclient;

import java.util.Date;

public class StorageObject
{
    private String sName; // name
    private String sId; // id
    private String sParentId; // parent id
    private boolean bFolder; // is folder or file
    private long lSize; //  size
    private Date dCreated; // created date
    private Date dModified; // modified date

    // Java Bean boilerplate
    public StorageObject()
    {
    }

    /**
     * Takes every field at once. The dates may be null, because the storage service passes null
     * when a reply has no time.
     */
    public StorageObject(String sName, String sId, String sParentId, boolean bFolder, long lSize, Date dCreated, Date dModified)
    {
        this.sName = sName;
        this.sId = sId;
        this.sParentId = sParentId;
        this.bFolder = bFolder;
        this.lSize = lSize;
        this.dCreated = dCreated;
        this.dModified = dModified;
    }

    public String getName()
    {
        return sName;
    }

    public void setName(String sName)
    {
        this.sName = sName;
    }

    public String getId()
    {
        return sId;
    }

    public void setId(String sId)
    {
        this.sId = sId;
    }

    public String getParentId()
    {
        return sParentId;
    }

    public void setParentId(String sParentId)
    {
        this.sParentId = sParentId;
    }

    public long getSize()
    {
        return lSize;
    }

    public void setSize(long lSize)
    {
        this.lSize = lSize;
    }

    /**
     * The storage service sets this flag from the reply type, so which types count as folders
     * depends on the method that built the object.
     */
    public boolean isFolder()
    {
        return bFolder;
    }

    public void setFolder(boolean bFolder)
    {
        this.bFolder = bFolder;
    }

    public Date getCreatedDate()
    {
        return dCreated;
    }

    public void setCreatedDate(Date dCreated)
    {
        this.dCreated = dCreated;
    }

    public Date getModifiedDate()
    {
        return dModified;
    }

    public void setModifiedDate(Date dModified)
    {
        this.dModified = dModified;
    }

    @Override
    public String toString()
    {
        // Joins the fields with ", " in constructor order, writing "folder" or "file" for the flag
        // and "null" for missing values. Example: report.txt, id1, id0, file, 2048, null, null.
        StringBuilder str = new StringBuilder();
        str.append(getName());
        str.append(", ").append(getId());
        str.append(", ").append(getParentId());
        str.append(", ").append(isFolder()? "folder" : "file");
        str.append(", ").append(getSize());
        str.append(", ").append(getCreatedDate());
        str.append(", ").append(getModifiedDate());
        return str.toString();
    }
}
