/*
 * An in-memory Journal recording which sequence numbers touched which block offsets. insert links
 * a sequence to an offset in seqIndex, appends the sequence to that offset's list in seqsByOffset,
 * and stores the block in blockIndex. removeSeq undoes one such link and may drop the block.
 * getBlocks and removeBlock only forward to getSeqs and removeSeq, so every state change runs
 * under the instance lock.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.db.bdb2.Journal;
import com.ixdaria.afc.db.bdb2.JournalBlock;

import java.util.ArrayList;
import java.util.TreeMap;

public final class JournalMemory
  implements Journal
{
  /**
   * The system property only turns on console tracing of inserts, and it is read once when the
   * class loads.
   */
  private static final String journalMemoryProperty = System.getProperty("com.ixdaria.afc.adt.JournalMemory");
  private static final boolean journalMemoryEnabled = "true".equalsIgnoreCase(journalMemoryProperty);
  private IdObjectMap blockIndex = new IdObjectMap();

  private MultiValueIndex seqIndex = new MultiValueIndex();

  private TreeMap seqsByOffset = null;

  public JournalMemory()
  {
    this.seqIndex.setEntryMap(this.blockIndex);
    this.seqsByOffset = new TreeMap();
  }

  public final synchronized void insert(long seq, long lBdbOffset, JournalBlock journalBlock)
  {
    if (journalMemoryEnabled) System.out.println(new StringBuilder().append("[JournalMemory.insert] Seq: ").append(seq).append(", lBdbOffset: 0x").append(Long.toHexString(lBdbOffset)).append(", blk: ").append(journalBlock).toString());
    this.seqIndex.addLink(seq, lBdbOffset);
    // Inserting an offset again replaces its stored block but keeps every earlier sequence in the
    // offset's list, so one offset can collect several sequences.
    ArrayList al = (ArrayList)this.seqsByOffset.get(lBdbOffset);
    if (al == null)
    {
      al = new ArrayList();
      this.seqsByOffset.put(lBdbOffset, al);
    }
    al.add(Long.valueOf(seq));
    this.blockIndex.put(lBdbOffset, journalBlock);
  }

  public final synchronized JournalBlock getBlock(long offset)
  {
    return this.blockIndex.get(offset);
  }

  public final synchronized ArrayList getSeqs(long seq)
  {
    return this.seqIndex.getLinkedEntries(seq);
  }

  public final synchronized void removeSeq(long offset, long seqToBeRemoved, boolean isToBeStored)
  {
    // When the offset has no sequence list, no link is removed here, so an existing link in
    // seqIndex still keeps the block below.
    ArrayList al = (ArrayList)this.seqsByOffset.get(offset);
    if (al != null)
    {
      this.seqIndex.removeLink(seqToBeRemoved, offset);
      al.remove(Long.valueOf(seqToBeRemoved));
      if (al.size() == 0)
      {
        this.seqsByOffset.remove(Long.valueOf(offset));
      }
    }

    JournalBlock jb = this.blockIndex.get(offset);
    if (jb == null) return;
    // The block is dropped only when its first sequence is at or below the removed one and
    // seqIndex no longer links that sequence to this offset; otherwise it stays.
    long firstSeq = jb.getFirstSeq();
    if (firstSeq <= seqToBeRemoved)
    {
      ArrayList linkedOffet = this.seqIndex.getLinks(seqToBeRemoved);
      if ((linkedOffet == null) || (linkedOffet.indexOf(offset) < 0))
        this.blockIndex.remove(offset);
    }
  }

  /**
   * The blocks changed under a sequence number (the name the block files' journal uses).
   */
  public final ArrayList getBlocks(long seq)
  {
    return getSeqs(seq);
  }

  /**
   * The name the journal files use for removeSeq: drops a committed sequence's link to a block.
   */
  public final void removeBlock(long offset, long seq, boolean isToBeStored)
  {
    removeSeq(offset, seq, isToBeStored);
  }
}
