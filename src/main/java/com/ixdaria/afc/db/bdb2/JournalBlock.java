package com.ixdaria.afc.db.bdb2;

/**
 * A block of a BlockFile as the journal keeps it (ABlock is the engine's one implementation).
 */
public interface JournalBlock
{
    /** The sequence number under which the block was last changed and not yet committed. */
    public long getFirstSeq();
}
