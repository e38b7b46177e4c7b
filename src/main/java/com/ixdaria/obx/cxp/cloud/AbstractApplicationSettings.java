/*
 * Holds the application version that every application settings class shares, and moves it between
 * the field and the stored key values: preWrite() stores it, and postRead() loads it, giving ""
 * when it is absent. copyTo, cloneSettings, copyInto and cloneInto all copy the version into the
 * given object and return that object; copy() and createDefault() both go through clone().
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * Base of the application settings of a backup set (files, Exchange, SQL Server, MySQL, Oracle,
 * Lotus, VMware, Hyper-V, system state ...): the version of the application backed up.
 */
public abstract class AbstractApplicationSettings extends Key
{
    private static final String VERSION = "version";

    /**
     * Starts as "", so a new settings object never holds a null version before its first read.
     */
    protected String version = "";

    protected AbstractApplicationSettings(String context)
    {
        super(context);
        setAllowMultiple(false);
    }

    public final String getVersion() { return version; }

    public final void setVersion(String version) { this.version = version; }

    protected void preWrite()
    {
        updateValue(VERSION, version);
    }

    protected void postRead() throws ConfigException
    {
        version = getStringValue(VERSION, "");
    }

    public boolean equals(Object o)
    {
        // Compares only the version, so objects of two different settings classes with the same
        // version are equal at this level.
        return o instanceof AbstractApplicationSettings && isEqual(version, ((AbstractApplicationSettings) o).version);
    }

    public int hashCode()
    {
        // Null-safe and based on the same field as equals(), so equal objects hash alike.
        return version == null ? 0 : version.hashCode();
    }

    /** Copies the base values into the given settings and returns them. */
    public AbstractApplicationSettings copyTo(AbstractApplicationSettings s)
    {
        s.version = version;
        return s;
    }

    /** Same as copyTo: copies the base values into the given settings. */
    public AbstractApplicationSettings cloneSettings(AbstractApplicationSettings s)
    {
        s.version = version;
        return s;
    }

    /** Copies the base values (the version) into the given settings; subclasses call it first. */
    public AbstractApplicationSettings copyInto(AbstractApplicationSettings s)
    {
        s.version = version;
        return s;
    }

    /** Same as copyInto, under the name some subclasses call. */
    public AbstractApplicationSettings cloneInto(AbstractApplicationSettings s)
    {
        s.version = version;
        return s;
    }

    /** A new settings object holding this one's values. */
    public AbstractApplicationSettings copy()
    {
        // Goes through createDefault(), so both return a clone cast to this base type.
        return createDefault();
    }

    /** A new settings object holding this one's values. */
    public AbstractApplicationSettings createDefault()
    {
        return (AbstractApplicationSettings) clone();
    }
}
