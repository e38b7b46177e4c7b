/*
 * Stores journal blocks in a TreeMap keyed by id, with the id boxed to Long. put replaces any
 * block already stored at that id, and get returns null when none is stored.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.db.bdb2.JournalBlock;

import java.util.TreeMap;

/**
 * Maps ids to journal blocks.
 */
final class IdObjectMap {

  private TreeMap entries = new TreeMap();

  public IdObjectMap() {

  }

  /**
   * @param id
   * @param entry
   */
  public final void put(long id, JournalBlock entry) {

    entries.put(id, entry);
  }

  /**
   * @param id
   *
   * @return JournalBlock
   */
  public final JournalBlock get(long id) {

    return  (JournalBlock)entries.get(id);
  }

  /**
   * @param id
   */
  public final void remove(long id) {

    entries.remove(id);
  }
}
