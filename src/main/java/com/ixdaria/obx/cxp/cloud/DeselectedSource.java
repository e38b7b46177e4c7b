/*
 * Marks one path as deselected from a set's sources; it relies on AbstractSource for storage and
 * equality and narrows both to its own type.
 */
package com.ixdaria.obx.cxp.cloud;

/**
 * Specifies the path of a deselected source (left out of the selected folders).
 */
public class DeselectedSource extends AbstractSource
{
    public DeselectedSource()
    {
        this("");
    }

    public DeselectedSource(String path)
    {
        super("com.ixdaria.obx.cxp.cloud.DeselectedSource", path);
    }

    public boolean equals(Object obj)
    {
        return super.equals(obj) && obj instanceof DeselectedSource;
    }

    public String toString()
    {
        return new StringBuffer("Deselected Source: Path = ").append(path).toString();
    }

    public final AbstractSource cloneInto(AbstractSource src)
    {
        if (src == null)
        {
            return copy();
        }
        // Copying into another kind of source is refused; a null target yields a fresh copy.
        if (!(src instanceof DeselectedSource))
        {
            throw new RuntimeException("Incompatible type for cloning, DeselectedSource object is required.");
        }
        return super.cloneInto(src);
    }

    public final AbstractSource copy()
    {
        // The new target is known to fit, so the type checks of cloneInto are skipped.
        return super.cloneInto(new DeselectedSource());
    }

    public Object clone()
    {
        return copy();
    }
}
