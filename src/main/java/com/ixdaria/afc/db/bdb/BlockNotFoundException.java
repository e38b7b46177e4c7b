/*
 * Unchecked exception extending RuntimeException, so methods may throw it undeclared; it carries a
 * message and optional cause.
 */
package com.ixdaria.afc.db.bdb;

/**
 * A block (row or node) that the tree does not hold.
 */
public class BlockNotFoundException extends RuntimeException
{
  public BlockNotFoundException(String message)
  {
    super(message);
  }

  public BlockNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
