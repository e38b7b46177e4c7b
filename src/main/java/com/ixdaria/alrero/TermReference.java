/*
 * Holds the two GUIDs by which TermStoreUtils.getTermByReference reads the term through GetTermSet
 * and then GetTerm.
 */
package com.ixdaria.alrero;

/**
 * A managed metadata value as a list item stores it: the term set and the term it names.
 */
public class TermReference
{
    final String termSetId;
    final String termId;

    public TermReference( String termSetId, String termId )
    {
        this.termSetId = termSetId;
        this.termId = termId;
    }
}
