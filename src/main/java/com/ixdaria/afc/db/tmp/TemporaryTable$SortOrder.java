/*
 * DESCEND makes comparatorOf negate every comparison of the key field.
 */
package com.ixdaria.afc.db.tmp;

/** Order of the rows of a {@link TemporaryTable}. */
public enum TemporaryTable$SortOrder
{
    ASCEND, DESCEND
}
