/*
 * Holds the Name and Description that TermStoreUtils.getTermInfo reads with one working language
 * set.
 */
package com.ixdaria.alrero;

/**
 * A term's name and description in one language.
 */
public class TermInfo
{
    public final String name;
    public final String description;

    TermInfo( String name, String description )
    {
        this.name = name;
        this.description = description;
    }
}
