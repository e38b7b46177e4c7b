/*
 * Holds a row's position in its table as a long, compared and hashed by that value and printed in
 * hex, with -1 marking an unassigned id.
 */
package com.ixdaria.afc.db.bdb;

/**
 * Position of a row inside its table. Copying a null row id gives an unassigned one (-1).
 */
public class RowId
{
  private final long position;

  public RowId(long position)
  {
    this.position = position;
  }

  public RowId(RowId other)
  {
    // A null source maps to -1 instead of failing.
    this(other == null ? -1L : other.position);
  }

  public long getPosition()
  {
    return position;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof RowId) && ((RowId) o).position == position;
  }

  @Override
  public int hashCode()
  {
    // Folds the high 32 bits into the low ones so both halves of the position feed the hash.
    return (int) (position ^ (position >>> 32));
  }

  @Override
  public String toString()
  {
    return Long.toHexString(position);
  }
}
