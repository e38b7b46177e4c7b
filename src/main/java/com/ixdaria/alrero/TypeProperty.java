/*
 * Holds one name and value pair of an external content type, both fixed at construction; the value
 * is readable anywhere, the name only inside the package.
 */
package com.ixdaria.alrero;

/**
 * A named property of an external content type.
 */
public class TypeProperty
{
    private final String name;
    private final String value;

    TypeProperty( String name, String value )
    {
        this.name = name;
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    String getName()
    {
        return name;
    }
}
