package com.ixdaria.afc.db.bdb;

/**
 * The implementor must implement compareTo(IKey) method.
 */
public interface IBptree$IKey<T> extends Comparable<T>
{
  /**
   * Get the suggested byte array based on this object.
   * 
   * @return byte array representative of this object
   */
  public byte[] getBytes();

  /**
   * Get the memory size needed to cache this value inside memory.
   * 
   * @return byte size needed to cache this object
   */
  public int getBytesSize();

  /**
   * Parse the provided bytes into this object.
   * 
   * @param val
   *          bytes of which to be interpreted under this class type
   */
  public int parseBytes(byte[] val, int pos, int len);

  /**
   * Get the copy of this object to be stored in Java container object like HashTable
   */
  public Object copy();
}
