/*
 * Declares a single cancel operation for work that can be stopped.
 */
package com.ixdaria.afc.util;

/** Work that can be cancelled. */
public interface Cancellable
{
    void cancel();
}
