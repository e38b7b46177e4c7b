package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.util.ByteOrderUtils;

/**
 * The key to be used containing a java wrapper integer value.
 */
public class IBptree$IntegerKey implements IBptree$IKey<IBptree$IntegerKey>
{
  /**
   * The integer field.
   */
  private int f_i = 0;

  /**
   * Create 0-value integer key.
   */
  public IBptree$IntegerKey()
  {
    this(0);
  }

  /**
   * Create new integer value.
   * 
   * @param i
   *          The integer value given
   */
  public IBptree$IntegerKey(int i)
  {
    f_i = i;
  }

  /**
   * IKey.getBytes method
   * 
   * @return byte representative of this value
   */
  public byte[] getBytes()
  {
    // Uses the same byte-order flag as parseBytes, so a key read back equals the key written.
    return ByteOrderUtils.toBytes(f_i, true);
  }

  @Override
  public int getBytesSize()
  {
    // Always 4, the width of the int written by getBytes.
    return 4;
  }

  /**
   * IKey.parseBytes method
   * 
   * @param val
   *          Bytes of which an integer key is embedded
   */
  public int parseBytes(byte[] val, int start, int len)
  {
    // Reads exactly 4 bytes from start and ignores len, so start + 4 must fit in val. For example,
    // start 10 returns 14.
    f_i = ByteOrderUtils.toInt(val, start, true);
    return start + 4;
  }

  /**
   * Get the integer value of this object
   * 
   * @return the int wrapped by this object
   */
  public int getValue()
  {
    return f_i;
  }

  public Object copy()
  {
    return new IBptree$IntegerKey(f_i);
  }

  /**
   * Compare another integer key to this key.
   * 
   * @param other
   *          The other object which should be of this integer instance
   * @return 0 if they are equal. -1 if this value is less than the other key, 1 if this value is larger
   *         than the other
   */
  public int compareTo(IBptree$IntegerKey other)
  {
    // A null key sorts below every integer key.
    if (other == null) return (1);
    else if (f_i < other.f_i) return (-1);
    else if (f_i > other.f_i) return (1);
    else return (0);
  }

  @Override
  public boolean equals(Object o)
  {
    try
    {
      // A non-IntegerKey argument ends in the ClassCastException branch and gives false. A null
      // argument compares as greater, which also gives false.
      if (compareTo((IBptree$IntegerKey) o) == 0) return true;
      else return false;
    }
    catch (ClassCastException cce)
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // Equal keys hold equal ints, so hashing the int agrees with equals.
    return f_i;
  }
}
