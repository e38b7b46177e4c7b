package com.alrero.backupcmd;

/**
 * A key of the client's configuration tree (profile, backup sets, shop and licence messages);
 * the tree itself is com.ixdaria.afc.cxp.Key. A missing sub-key is reported as
 * KeyNotFoundException.
 */
public class Key extends com.ixdaria.afc.cxp.Key
{
  public Key(String id)
  {
    super(id);
  }

  public Key(String id, boolean allowMultiple, boolean readOnly)
  {
    super(id, allowMultiple, readOnly);
  }

  protected RuntimeException subKeyNotFound(String keyName)
  {
    return new KeyNotFoundException("[" + getID() + "] sub-key not found: " + keyName);
  }
}
