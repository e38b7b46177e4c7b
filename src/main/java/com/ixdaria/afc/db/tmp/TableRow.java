/*
 * Declares compareTo with an Object parameter, so rows compare without generic types.
 */
package com.ixdaria.afc.db.tmp;

/** A row of a {@link TemporaryTable}; its order comes from its {@link SortKey}, else from compareTo. */
@SuppressWarnings("rawtypes")
public interface TableRow extends Comparable
{
    int compareTo(Object o);
}
