/*
 * Reads one item of a term's labels in a language. Term builds these from _Child_Items_ and uses
 * isDefault to separate the default label from the synonyms.
 */
package com.ixdaria.alrero;

import com.renronor.share.ResponseItem;

/**
 * A label of a term in one language: the default one names the term, the others are synonyms.
 */
public class TermLabel
{
    private final ResponseItem item;

    TermLabel( ResponseItem item )
    {
        this.item = item;
    }

    boolean isDefault()
    {
        // Only the exact string "true" marks the default; a missing flag counts as a synonym.
        return "true".equals( item.getString( "IsDefaultForLanguage" ) );
    }

    public String getValue()
    {
        return item.getString( "Value" );
    }

    /** The object identity the service gave the label. */
    public String getIdentity()
    {
        return item.getString( "_ObjectIdentity_" );
    }
}
