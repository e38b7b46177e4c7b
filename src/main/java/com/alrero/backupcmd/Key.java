/*
 * A configuration-tree key that creates its sub-keys as this class, or as ReservedServerSettings
 * for one reserved name. It raises lookup failures as ConfigException or KeyNotFoundException,
 * with the key's ID in the message.
 */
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
    if (RESERVED_SERVER_KEY.equals(keyName))
    {
      return new ReservedServerSettings();
    }
    // a sub-key of no known class is read as a key of this family, so that it can be cast to Key
    com.ixdaria.afc.cxp.Key k = super.createKey(keyName);
    // Only a plain base Key is replaced; any subclass the base creates is kept as it is.
    return k.getClass() == com.ixdaria.afc.cxp.Key.class ? new Key(keyName) : k;
  }

  protected RuntimeException valueNotFound(String name)
  {
    // Messages start with the key's ID in brackets, for example "[X] value not found: name".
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
