package com.ixdaria.afc.db.bdb2;

/**
 * A store of the journal blocks of a table: the journal file on disk and its in-memory part
 * (com.alrero.backupcmd.JournalMemory, the blocks changed under each sequence number and not yet
 * committed).
 */
public interface Journal
{
    /** The latest block recorded at a BlockFile offset, or null. */
    public JournalBlock getBlock(long offset);
}
