package com.ixdaria.afc.adt;

import java.util.Properties;

/** Named settings of a backup user's profile handed to the request tasks. */
public class Profile
{
    private final Properties values = new Properties();

    public String get(String name)
    {
        return values.getProperty(name);
    }

    public void set(String name, String value)
    {
        if (value == null)
            values.remove(name);
        else
            values.setProperty(name, value);
    }
}
