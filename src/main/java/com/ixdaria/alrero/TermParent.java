/*
 * Wraps the item whose getMethod and GUID TermStoreUtils puts first in a child path.
 */
package com.ixdaria.alrero;

/**
 * The group, term set or term whose children are listed.
 */
public class TermParent
{
    final TaxonomyItem item;

    public TermParent( TaxonomyItem item )
    {
        this.item = item;
    }
}
