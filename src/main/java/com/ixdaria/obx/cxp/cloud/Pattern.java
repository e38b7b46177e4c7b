/*
 * Holds one user pattern string as a configuration key that may appear more than once; preWrite
 * stores the string under "pattern" and postRead reads it back, while copy and clone build a fresh
 * instance carrying the same string and multiple flag.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.util.StringSplitter;
import com.alrero.backupcmd.ConfigException;
import com.alrero.backupcmd.Key;

/**
 * This class stores a user defined pattern.
 */
public class Pattern extends Key
{
    private String pattern;

    public Pattern()
    {
        this("");
    }

    public Pattern(String pattern)
    {
        super("com.ixdaria.obx.cxp.cloud.Pattern");
        // Several keys of this kind may sit side by side, one per pattern.
        setAllowMultiple(true);
        this.pattern = pattern;
    }

    public final String getPattern()
    {
        return this.pattern;
    }

    protected void preWrite()
    {
        // Values are cleared first so that only the single "pattern" entry is written, with
        // nothing left from an earlier write.
        clearValues();
        updateValue("pattern", this.pattern);
    }

    protected void postRead() throws ConfigException
    {
        this.pattern = getStringValue("pattern");
    }

    public boolean equals(Object obj)
    {
        if (obj == null || obj instanceof Pattern == false)
        {
            return false;
        }
        Pattern p = (Pattern)obj;
        // Equality rests on the pattern string alone; the multiple flag is not compared.
        if (!StringSplitter.isEqual(this.pattern, p.pattern))
        {
            return false;
        }
        return true;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Pattern: ");
        sb.append("Pattern = ");
        sb.append(this.pattern);
        return sb.toString();
    }

    public final Pattern copy()
    {
        Pattern p = new Pattern();
        if (p == null)
        {
            return copy();
        }
        // The flag is taken from this instance rather than left at the constructor's true.
        p.setAllowMultiple(this.isAllowMultiple());
        p.pattern = this.pattern;
        return p;
    }

    /**
     * Creates a copy of this instance. Use the
     * {@link #copy()} method for a more type-safe way to call this method.
     *
     * @return A copy of this instance.
     */
    public Object clone()
    {
        return copy();
    }
}
