/*
 * Holds the single FrozenStreamReader that every read plan of one frozen file reads through.
 */
package com.ixdaria.afc.io.lfs;

/** What the read plans of one frozen file share: its reader with the temp file. */
final class ExecutionContext
{
    final FrozenStreamReader source;

    ExecutionContext(FrozenStreamReader source)
    {
        this.source = source;
    }
}
