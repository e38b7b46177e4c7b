package com.alrero.backupcmd;

/**
 * A key of the client's configuration tree (profile, backup sets, shop and licence messages);
 * the tree itself is com.ixdaria.afc.cxp.Key. A missing sub-key is reported as
 * KeyNotFoundException, a missing or malformed value as ConfigException.
 */
public class Key extends com.ixdaria.afc.cxp.Key
{
  static final String RESERVED_SERVER_KEY = "com.ixdaria.obx.cxp.RdrObc";

  public Key(String id)
  {
    super(id);
  }

  public Key(String id, boolean allowMultiple, boolean readOnly)
  {
    super(id, allowMultiple, readOnly);
  }

  /** A sub-key stored under the reserved server key name is read as ReservedServerSettings. */
  protected com.ixdaria.afc.cxp.Key createKey(String keyName)
  {
    return RESERVED_SERVER_KEY.equals(keyName) ? new ReservedServerSettings() : super.createKey(keyName);
  }

  protected RuntimeException valueNotFound(String name)
  {
    return new ConfigException("[" + getID() + "] value not found: " + name);
  }

  protected RuntimeException invalidValue(String name, String type, String data)
  {
    return new ConfigException("[" + getID() + "] value " + name + " is not a " + type + ": " + data);
  }

  protected RuntimeException subKeyNotFound(String keyName)
  {
    return new KeyNotFoundException("[" + getID() + "] sub-key not found: " + keyName);
  }
}
