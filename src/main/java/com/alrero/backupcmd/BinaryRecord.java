/*
 * Contract for records that read and write themselves in a byte array, starting at an offset.
 */
package com.alrero.backupcmd;

/**
 * A fixed-size record that is stored in a byte array at a given offset.
 */
public interface BinaryRecord
{
  void readFrom(byte[] data, int offset);

  void writeTo(byte[] data, int offset);

  /** The size of the record in bytes. */
  int getSize();

  BinaryRecord copy();
}
