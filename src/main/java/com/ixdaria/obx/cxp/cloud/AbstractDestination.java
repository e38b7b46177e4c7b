package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.util.StringUtil;

/**
 * <b>Abstract Destination Class</b>
 */
public abstract class AbstractDestination extends Key
{
    private String id;
    private String name;
    private String topDir;
    /** What the destination keeps of the set's runs on it (its last uploaded index). */
    private final DestinationStatistics statistics = new DestinationStatistics();
    /**
     * Initialize the Destination object.
     * 
     * @param namespace the namespace
     * @param id the id of the destination
     * @param name the name of the destination
     * @param accessinfo the access info of the destination
     */
    protected AbstractDestination(String namespace, String id, String name, IAccessInfo accessinfo)
    {
        super(namespace);
        // Always true at this level. A subclass needing another value must reset it after this
        // constructor returns.
        setAllowMultiple(true);
        this.id = id;
        this.name = name;
        // Abstract call made before the subclass constructor body runs. Overrides must not depend
        // on the subclass's field initializers.
        setAccessInfo(accessinfo);
    }

    /** Gets the target destination Access Information */
    public abstract IAccessInfo createAccessInfo(String tempDir, ProxySettings proxy);

    /**
     * Sets the target destination access info.
     * 
     * @param accessInfo the access info
     */
    public abstract void setAccessInfo(IAccessInfo accessInfo);

    /**
     * Gets the name of the cloud type of this destination.
     * 
     * @return the cloud type name
     */
    public abstract String getServiceName();

    /** The destination ID (not the key name), as callers of the key interface ask for it. */
    @Override
    public String getID()
    {
        return id;
    }

    /**
     * @return the destination ID
     */
    public final String getId()
    {
        return id;
    }

    /**
     * @return the destination name
     */
    public final String getName()
    {
        return name;
    }
    /**
     * Sets the destination name
     * 
     * @param name The name to be set
     */
    public final void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * @return the top directory
     */
    public final String getTopDir()
    {
        return topDir;
    }
    
    /**
     * Sets the top directory
     * 
     * @param dir The top directory to be set
     */
    public final void setTopDir(String dir)
    {
        topDir = dir;
    }
    
    /**
     * @return the abstractDestination with default values.
     */
    public abstract AbstractDestination createDefault();

    /**
     * clone the abstractDestination object.
     * 
     * @param clone the clone object
     * @return the cloned of the abstractDestination.
     */
    public AbstractDestination copyTo(AbstractDestination clone)
    {
        if (clone == null)
        {
            // With a null argument a default comes from createDefault. The subclasses shown make
            // that a full copy of this object.
            return createDefault();
        }

        // Perform the cloning
        clone.setAllowMultiple(isAllowMultiple());
        // Copies only the fields kept at this level. Subclasses copy their own after calling this.
        clone.id = this.id;
        clone.name = this.name;
        clone.topDir = this.topDir;
        clone.statistics.setLastIndexUploadedBackupJobID(this.statistics.getLastIndexUploadedBackupJobID());
        
        return clone;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AbstractDestination))
        {
            return false;
        }

        AbstractDestination dest = (AbstractDestination)obj;

        // Only id, name and topDir are compared, and the class is not checked. Subclasses add
        // their own fields.
        if (!StringUtil.isEqual(id, dest.id))
        {
            return false;
        }
        else if (!StringUtil.isEqual(name, dest.name))
        {
            return false;
        }
        else if (!StringUtil.isEqual(topDir, dest.topDir))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        if (id == null)
        {
            // A null id hashes to -1. Otherwise the hash follows id alone, matching equals.
            return -1;
        }
        return id.hashCode();
    }

    @Override
    protected void postRead() throws InvalidValueTypeExpt
    {
        // The keys must match those written in preWrite: id, name, top-dir.
        id = getStringValue("id");
        name = getStringValue("name");
        topDir = getStringValue("top-dir");
        statistics.setLastIndexUploadedBackupJobID(getStringValue("last-index-uploaded-backup-job-id", ""));
    }

    @Override
    protected void preWrite()
    {
        // Cleared first so values from an earlier write do not remain. Subclasses must add their
        // values after calling this.
        clearValues();
        updateValue("id", id);
        updateValue("name", name);
        updateValue("top-dir", topDir);
        updateValue("last-index-uploaded-backup-job-id", statistics.getLastIndexUploadedBackupJobID());
    }
    /**
     * The name 001's destinations use for copyTo; they override it and call super for the base
     * fields, so it copies them itself (a subclass's own copyTo may call super.copyInto).
     */
    public AbstractDestination copyInto(AbstractDestination clone)
    {
        if (clone == null)
        {
            return createDefault();
        }
        clone.setAllowMultiple(isAllowMultiple());
        clone.id = this.id;
        clone.name = this.name;
        clone.topDir = this.topDir;
        return clone;
    }

    /** The name 001's destinations use for createDefault. */
    public AbstractDestination newInstance()
    {
        return createDefault();
    }

    /** The name 001's destinations use for createAccessInfo (the key is the encryption key). */
    public IAccessInfo getAccessInfo(String key, ProxySettings proxy)
    {
        return createAccessInfo(key, proxy);
    }

    /** The endpoint host its settings name; "" where they name none (a local or fixed-endpoint destination). */
    public String getDestinationHost()
    {
        return "";
    }

    /** The endpoint port its settings name; "" where they name none. */
    public String getDestinationPort()
    {
        return "";
    }

    /** The name 001's destinations use for getServiceName. */
    /** A destination the system (the backup server's policy) provides: its settings are read-only. */
    public boolean isSystemDestination()
    {
        return isReadOnly();
    }

    public final DestinationStatistics getStatistics()
    {
        return statistics;
    }

    public String getTypeName()
    {
        return getServiceName();
    }

    @Override
    public Object clone()
    {
        // Returns createDefault rather than Object.clone.
        return createDefault();
    }
}
