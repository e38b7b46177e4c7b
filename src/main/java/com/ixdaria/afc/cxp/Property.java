/*
 * Read-only flag shared by Key and KeyValue, both written as read-only Y.
 */
package com.ixdaria.afc.cxp;

/** A setting that the user may be barred from changing. */
public interface Property
{
    boolean isReadOnly();
}
