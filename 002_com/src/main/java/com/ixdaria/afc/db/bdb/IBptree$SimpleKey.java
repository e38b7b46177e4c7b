package com.ixdaria.afc.db.bdb;

import java.io.UnsupportedEncodingException;

/**
 * The most simple key to be used containing one single String field.
 */
public class IBptree$SimpleKey<T extends IBptree$SimpleKey> implements IBptree$IKey<T>, Tagged
{
  /**
   * The string field.
   */
  private String f_key;

  /**
   * Create a key without a value; use setKey(String) to set it.
   */
  public IBptree$SimpleKey()
  {}

  public IBptree$SimpleKey(String k)
  {
    f_key = k;
  }

  public IBptree$SimpleKey(IBptree$SimpleKey k)
  {
    f_key = k.f_key;
  }

  public void setKey(String key)
  {
    f_key = key;
  }

  public String getKey()
  {
    return f_key;
  }

  /**
   * IKey.getBytes method
   * 
   * @return byte representative of this value
   */
  public byte[] getBytes()
  {
    try
    {
      // Every JVM supports UTF-8, so the catch below is not expected to run.
      return (f_key.getBytes("UTF8"));
    }
    catch (UnsupportedEncodingException ioe)
    {
      throw (new RuntimeException("[IBptree.SimpleKey.init] "
                                  + "UnsupportedEncodingException=" + ioe.getMessage()));
    }
  }
  
  public int getBytesSize()
  {
    // Encodes the string on every call. The result is the UTF-8 byte count, not the character
    // count; for example, "é" gives 2.
    return getBytes().length;
  }
  
  /**
   * IBptree.IKey method
   * 
   * @param bytes
   *          the bytes holding the UTF-8 encoded key
   * @param pos
   *          the offset where the key starts
   * @param len
   *          the number of bytes of the key
   */
  public int parseBytes(byte[] bytes, int pos, int len)
  {
    try
    {
      // Takes exactly len bytes, so the caller must know the stored key's length.
      f_key = new String(bytes, pos, len, "UTF8");
    }
    catch (UnsupportedEncodingException ioe)
    {
      throw (new RuntimeException("[IBptree.SimpleKey.parseBytes] "
                                  + "UnsupportedEncodingException=" + ioe.getMessage()));
    }
    return pos + len;
  }

  public boolean equals(Object other)
  {
    try
    {
      // Only SimpleKey instances can match. Any other type is caught as a ClassCastException and
      // gives false.
      IBptree$SimpleKey otherKey = (IBptree$SimpleKey) other;
      if (compareTo((T) otherKey) == 0) return true;
      else return false;
    }
    catch (ClassCastException cce)
    {
      return false;
    }
  }

  /**
   * Compare another string key to this key.
   * 
   * @param other
   *          The other object compared.
   * @return 0 if they are equal. -1 if this value is less than the other key, 1 if this value is larger
   *         than the other
   */
  public int compareTo(T other)
  {
    IBptree$SimpleKey actualOther = (IBptree$SimpleKey) other;
    // A null string sorts before any non-null string, and two nulls compare equal.
    if (f_key == null)
    {
      if (actualOther.f_key == null) return 0;
      else return -1;
    }

    if (actualOther.f_key == null) return (1);
    else return (f_key.compareTo(actualOther.f_key));
  }

  /**
   * Get copy clone of this object to be stored cache
   */
  public Object copy()
  {
    // Strings are immutable, so sharing f_key keeps the copy independent.
    return new IBptree$SimpleKey<T>(f_key);
  }

  @Override
  public int hashCode()
  {
    return f_key.hashCode();
  }

  /**
   * Print the objects
   * 
   * @return String format representative of this value
   */
  public String toString()
  {
    return ("[IBptree.SimpleKey] Key='" + f_key + "'");
  }
}
