/*
 * Read at runtime by TemporaryTable.comparatorOf, which finds the named field in the class
 * hierarchy and orders rows by it, ascending unless DESCEND is given.
 */
package com.ixdaria.afc.db.tmp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field a {@link TemporaryTable} orders and finds its rows by. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortKey
{
    String field();

    TemporaryTable$SortOrder order() default TemporaryTable$SortOrder.ASCEND;
}
