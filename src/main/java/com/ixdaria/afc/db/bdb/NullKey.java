/*
 * An empty key that holds no bytes, reports a size of zero, reads nothing when parsed and compares
 * equal to any other key.
 */
package com.ixdaria.afc.db.bdb;

final class NullKey implements IBptree.IKey<IBptree.IKey>
{
  // IBptree.IKey method
  public byte[] getBytes()
  {
    return null;
  }

  // IBptree.IKey method
  public int getBytesSize()
  {
    return 0;
  }

  // IBptree.IKey method
  public int parseBytes(byte[] val, int pos, int len)
  {
    return 0;
  }

  public Object copy()
  {
    return null;
  }

  // IBptree.IKey.compareTo
  public int compareTo(IBptree.IKey other)
  {
    // Zero means every comparison is a tie, whatever the other key holds.
    return 0;
  }
}
