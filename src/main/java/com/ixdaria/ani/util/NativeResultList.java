/*
 * An untyped ArrayList; addResult is add under another name and drops its boolean result.
 */
package com.ixdaria.ani.util;

import java.util.ArrayList;

/** A list the native helpers fill with their results. */
public class NativeResultList extends ArrayList<Object>
{
    public void addResult(Object o)
    {
        add(o);
    }
}
