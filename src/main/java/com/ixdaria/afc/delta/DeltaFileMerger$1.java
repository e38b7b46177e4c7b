package com.ixdaria.afc.delta;

import com.ixdaria.obcs.InterruptEvent;

/**
 * Flags the merger so process stops before opening its next delta file.
 */
class DeltaFileMerger$1 extends TaskListenerAdapter
{
    final DeltaFileMerger merger;

    DeltaFileMerger$1( DeltaFileMerger merger )
    {
        this.merger = merger;
    }

    @Override
    public void doInterruptedByUser( InterruptEvent e )
    {
        merger.interrupted = true;
    }
}
