package com.ixdaria.afc.db.bdb;

/**
 * The i-value interface of B+tree. A container which hold values.
 */
public interface IBptree$IValue
{
  /**
   * Parse the bytes to get its content.
   * 
   * @param bytes
   *          the byte array given
   * @param offset
   *          the offset where the parsing started
   * @param len
   *          the amount of bytes to be checked
   * @return offset right after the segment of bytes belonged to the value
   */
  public int parseBytes(byte[] bytes, int offset, int len) throws DatabaseException;

  /**
   * Write this object into the bytes array.
   * 
   * @param destBytes
   *          the destination byte array where this object is to be written
   * @param offset
   *          the offset position where this object is to be appended into the destBytes
   * @param len
   *          the number of bytes the object is allowed to write onto the destBytes from the offset
   * @return offset right after the segment of bytes belonged to the object
   */
  public int write(byte[] destBytes, int offset, int len);

  /**
   * Get this object size that is expected to be used by write method.
   * 
   * @return estimated or exact size needed by the write method
   */
  public int getBytesSize();

  /**
   * Each i-value object requires to be associated with an row-id. This method is to be called during
   * key-value retrieval.
   * 
   * @param rowID
   *          Row-id of the i-value within the database
   */
  public void setRowID(RowId rowID);

  /**
   * Get the associated row-id of this i-value object.
   * 
   * @return i-value associated row of the i-value
   */
  public RowId getRowID();

  /**
   * Each i-value object contains an associated key object which from which the i-value is associated.
   * 
   * @param key i-key associated during key-value operation
   */
  public void setKey(IBptree$IKey key);

  /**
   * Get the associated key
   * 
   * @return the associated i-key
   */
  public IBptree$IKey getKey();

  /**
   * Get copy clone of this object to be stored cache
   */
  public Object copy();
}
