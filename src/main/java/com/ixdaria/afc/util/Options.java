/*
 * Holds string settings in a Properties table. set returns this, so calls can be chained. The
 * typed getters parse the stored text on every read and fall back to the caller's default.
 */
package com.ixdaria.afc.util;

import java.util.Properties;

/** Named settings handed to a storage manager; missing values give the caller's default. */
public class Options
{
    private final Properties values = new Properties();

    public Options set(String name, String value)
    {
        // Properties cannot hold null, so a null value removes the setting instead, and a later
        // get returns the default.
        if (value == null)
            values.remove(name);
        else
            values.setProperty(name, value);
        return this;
    }

    public String get(String name, String dflt)
    {
        return values.getProperty(name, dflt);
    }

    public int getInt(String name, int dflt)
    {
        String v = values.getProperty(name);
        try
        {
            // The value is trimmed before parsing, so " 8 " gives 8. Text such as "8k", or a
            // number outside the int range, gives the default.
            return v == null ? dflt : Integer.parseInt(v.trim());
        }
        catch (NumberFormatException e)
        {
            return dflt;
        }
    }

    public boolean getBoolean(String name, boolean dflt)
    {
        String v = values.getProperty(name);
        // Any stored text other than "true" in some case, such as "yes" or "1", reads as false
        // rather than as the default.
        return v == null ? dflt : "true".equalsIgnoreCase(v.trim());
    }
}
