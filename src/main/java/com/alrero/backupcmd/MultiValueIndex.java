/*
 * Keeps, for each long key, a list of long ids in the order they were added, and turns those ids
 * into journal blocks through a shared IdObjectMap. Links and blocks are stored apart, so removing
 * a link leaves its block in the map. setEntryMap must be called before getLinkedEntries meets any
 * link.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Maps a key to a list of ids that are resolved through an IdObjectMap.
 */
final class MultiValueIndex {

  private TreeMap links = new TreeMap();

  private IdObjectMap entryMap = null;

  /**
   * Constructor for MultiValueIndex.
   */
  public MultiValueIndex() {
  }

  /**
   * @param m IdObjectMap
   */
  public final void setEntryMap(IdObjectMap m) {

    entryMap = m;
  }

  /**
   * @param key   long
   * @param value long
   */
  public final void addLink(long key, long value) {

    ArrayList list = (ArrayList)links.get(key);
    if (list == null) {
      list = new ArrayList();
      links.put(key, list);
    }
    list.add(value);
  }

  /**
   * Returns the entries linked to the key.
   *
   * @param key long
   *
   * @return ArrayList
   */
  public final ArrayList getLinkedEntries(long key) {

    ArrayList list = new ArrayList();
    ArrayList links = getLinks(key);
    if (links != null) {
      for (int i = 0; i < links.size(); i++) {
        long link = ((Long)links.get(i)).longValue();
        // An id with no stored block adds null, so the result has one element per link. For
        // example, links [7, 9] with only block 7 stored give [block7, null].
        list.add(entryMap.get(link));
      }
    }
    return list;
  }

  /**
   * Returns the links.
   *
   * @param key long
   *
   * @return ArrayList
   */
  public final ArrayList getLinks(long key) {

    return (ArrayList)links.get(key);
  }

  /**
   * Removes one link and drops the key once it has none left.
   *
   * @param key   long
   * @param value long
   */
  public final void removeLink(long key, long value) {

    ArrayList list = (ArrayList)links.get(key);
    if (list != null) {
      // value is boxed to Long here, so the first equal id is removed, not the element at that
      // position.
      list.remove(value);
      if (list.size() <= 0) {
        links.remove(key);
      }
    }
  }
}
