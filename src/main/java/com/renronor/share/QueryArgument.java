/*
 * Holds one typed argument as two immutable strings, its type name and its value text, both kept
 * exactly as given, null included.
 */
package com.renronor.share;

/**
 * A typed parameter of a ProcessQuery method (Type "String", "Int32", "Boolean", "Guid").
 */
public class QueryArgument
{
    private final String type;
    private final String value;

    public QueryArgument( String type, String value )
    {
        this.type = type;
        this.value = value;
    }

    public String getType()
    {
        return type;
    }

    public String getValue()
    {
        return value;
    }
}
