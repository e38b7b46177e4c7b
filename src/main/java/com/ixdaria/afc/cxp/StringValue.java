/*
 * A KeyValue whose type is always string; Key.put and KeyValue.read build it for every
 * string-typed value and keep all other attributes as given.
 */
package com.ixdaria.afc.cxp;

import java.util.Map;

/** A text value of a key. */
public class StringValue extends KeyValue
{
    public StringValue(String name, String value)
    {
        super(name, STRING, value);
    }

    public StringValue(String name, boolean visible, Map<String, String> attributes, boolean inheritParentAttribs,
        boolean readOnly, String valueAlias, String comment, String value)
    {
        super(name, STRING, visible, attributes, inheritParentAttribs, readOnly, valueAlias, comment, value);
    }
}
