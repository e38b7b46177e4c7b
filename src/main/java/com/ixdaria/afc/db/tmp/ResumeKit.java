/*
 * A plain name-to-object map: get returns null for a name never put, and putting a name again
 * replaces its value.
 */
package com.ixdaria.afc.db.tmp;

import java.util.HashMap;
import java.util.Map;

/** What a resumed backup takes over from the interrupted run, by name. */
public class ResumeKit
{
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object get(String name)
    {
        return values.get(name);
    }

    public void put(String name, Object value)
    {
        values.put(name, value);
    }
}
