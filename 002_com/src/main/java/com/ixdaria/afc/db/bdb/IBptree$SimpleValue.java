package com.ixdaria.afc.db.bdb;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The most simple value to be used containing one single byte array field.
 */
public class IBptree$SimpleValue implements IBptree$IValue, Tagged
{
  /**
   * The value bytes.
   */
  private byte[] bytes;

  /**
   * The key and row id are attached during key-value operations and are not part of the written
   * bytes.
   */
  private IBptree$IKey key;

  private RowId rowID;

  /**
   * Create a value without content.
   */
  public IBptree$SimpleValue()
  {}

  public IBptree$SimpleValue(String v)
  {
    try
    {
      // A null string leaves bytes null. write, getBytesSize and getStringValue then fail until
      // bytes are set.
      if (v == null)
      {
        bytes = null;
        return;
      }
      bytes = (v.getBytes("UTF8"));
    }
    catch (UnsupportedEncodingException ioe)
    {
      throw (new RuntimeException("[IBptree.SimpleRow.init] UnsupportedEncodingException="
                                  + ioe.getMessage()));
    }
  }

  public IBptree$SimpleValue(IBptree$SimpleValue v)
  {
    // The private constructor copies the byte array, so the new value does not share bytes with v.
    this(new RowId(v.rowID), v.bytes, (IBptree$IKey) ((v.key == null) ? null : v.key.copy()));
  }

  public IBptree$SimpleValue(byte[] bytes)
  {
    this(null, bytes, null);
  }

  private IBptree$SimpleValue(RowId rowID, byte[] bytes, IBptree$IKey key)
  {
    this.rowID = rowID;
    this.key = key;
    if (bytes == null)
    {
      this.bytes = null;
      return;
    }
    // Keeps a private copy, so later changes to the caller's array do not reach this value.
    this.bytes = new byte[bytes.length];
    System.arraycopy(bytes, 0, this.bytes, 0, bytes.length);
  }

  public String getStringValue()
  {
    try
    {
      return new String(bytes, "UTF8");
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("[IBptree.SimpleValue.getStringValue] "
                                 + "Unexpected UnsupportedEncodingException", ex);
    }
  }

  /**
   * Get the raw bytes of this value
   * @return byte[] representation, null if no bytes 
   */
  public byte[] getValue() {
    return bytes;
  }
  
  public void setValue(byte[] bytes)
  {
    // Stores the caller's array itself without copying it. getValue likewise returns the live
    // array.
    this.bytes = bytes;
  }

  public RowId getRowID()
  {
    return rowID;
  }

  public void setRowID(RowId rowID)
  {
    this.rowID = rowID;
  }

  public IBptree$IKey getKey()
  {
    return key;
  }

  public void setKey(IBptree$IKey key)
  {
    this.key = key;
  }

  public int write(byte[] bytes, int pos, int maxLen)
  {
    // Ignores maxLen. A null destination only measures the value. For example, 5 bytes at pos 10
    // return 15.
    if (bytes != null) System.arraycopy(this.bytes, 0, bytes, pos, this.bytes.length);
    return pos + this.bytes.length;
  }

  public int getBytesSize()
  {
    return bytes.length;
  }

  public int parseBytes(byte[] bytes, int pos, int len) throws DatabaseException
  {
    // Takes exactly len bytes, because the value has no length of its own. Inside an
    // AbstractValueSet, which passes the rest of the array, it consumes everything up to the end.
    this.bytes = new byte[len];
    System.arraycopy(bytes, pos, this.bytes, 0, len);

    return pos + len;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof IBptree$SimpleValue))
    {
      throw new RuntimeException("[IBptree.SimpleValue.compareTo] " + "other is not of "
                                 + "SimpleRow type!");
    }
    IBptree$SimpleValue oR = (IBptree$SimpleValue) other;

    // Values without a row id are never equal, not even to themselves.
    if (rowID == null || oR.rowID == null)
    {
      return false;
    }
    else
    {
      if ((rowID.equals(oR.getRowID())) && (key.equals(oR.key))
          && (Arrays.equals(bytes, oR.bytes)))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
  }

  @Override
  public int hashCode()
  {
    // All values without a row id hash to -1, which agrees with equals because such values never
    // match.
    if (rowID == null) return -1;
    return rowID.hashCode();
  }

  /**
   * Print the objects
   * 
   * @return String format representative of this value
   */
  public String toString()
  {
    try
    {
      return MessageFormat.format("[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' "
                                  + "Content=''{2}''", (new String[]{(key == null) ? "null"
          : key.toString(), (rowID == null) ? "null" : rowID.toString(),
          (bytes == null) ? "null" : new String(bytes, "UTF8")}));
    }
    catch (UnsupportedEncodingException ioe)
    {
      throw (new RuntimeException("[IBptree.SimpleValue.toString] "
                                  + "UnsupportedEncodingException=" + ioe.getMessage()));
    }
  }

  /**
   * Clone object to be stored.
   */
  public Object clone()
  {
    return (copy());
  }

  public Object copy()
  {
    return new IBptree$SimpleValue(this);
  }
}
