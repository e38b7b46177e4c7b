/*
 * Keeps one source path of a backup set as a repeatable config key: preWrite stores the path under
 * "path" and postRead reads it back, empty when the value is missing. Equality and hash go by the
 * path alone, and cloneInto copies only the path, so subclasses add their own type checks around
 * it.
 */
package com.ixdaria.obx.cxp.cloud;

import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * A source path of a backup set (selected or deselected); a set holds many.
 */
public abstract class AbstractSource extends Key
{
    private static final String PATH = "path";

    protected String path;

    protected AbstractSource(String context, String path)
    {
        super(context);
        // Repeatable so one set can hold many sources of this kind.
        setAllowMultiple(true);
        this.path = path;
    }

    public final String getSource() { return path; }

    public final String getPath() { return path; }

    protected void preWrite()
    {
        updateValue(PATH, path);
    }

    protected void postRead() throws ConfigException
    {
        path = getStringValue(PATH, "");
    }

    public boolean equals(Object obj)
    {
        return obj instanceof AbstractSource && isEqual(path, ((AbstractSource) obj).path);
    }

    public int hashCode()
    {
        return path == null ? 0 : path.hashCode();
    }

    /** Copies the base values into the given source and returns it. */
    public AbstractSource cloneInto(AbstractSource src)
    {
        src.path = path;
        return src;
    }

    public abstract AbstractSource copy();
}
