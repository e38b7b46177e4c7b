/*
 * A configuration key describing a reserved server: id, version, protocol, host, port and license
 * details. preWrite copies the fields into the key's values before writing, and postRead loads
 * them back after reading, using the same rsv-* names. Equality, ordering and hashing depend only
 * on id.
 */
package com.alrero.backupcmd;

public final class ReservedServerSettings extends Key
  implements Comparable
{
  private String id = null;
  private String version = null;
  private String protocol = null;
  private String hostname = null;
  private long port = 0L;
  private long licenseType = 0L;
  private String licenseKey = null;
  private String licenseeName = null;

  private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obx.cxp.RdrObc.debug"));

  public ReservedServerSettings()
  {
    // The no-argument constructor uses a fixed key name, while subclasses can pass their own
    // through the protected constructor.
    this("com.ixdaria.obx.cxp.RdrObc");
  }

  protected ReservedServerSettings(String name)
  {
    super(name);
  }

  /** The reserved server's ID (rsv-id), not the key name. */
  public final String getID()
  {
    return this.id;
  }

  public final String getHostname()
  {
    return this.hostname;
  }

  public final long getPort()
  {
    return this.port;
  }

  public final String getProtocol()
  {
    return this.protocol;
  }

  protected final void preWrite()
  {
    // clearValues runs before the eight updates. Each value name here must match the one postRead
    // reads, or that field comes back empty.
    clearValues();
    updateValue("rsv-id", this.id);
    updateValue("rsv-version", this.version);
    updateValue("rsv-hostname", this.hostname);
    updateValue("rsv-port", this.port);
    updateValue("rsv-protocol", this.protocol);
    updateValue("rsv-licensee-name", this.licenseeName);
    updateValue("rsv-license-key", this.licenseKey);
    updateValue("rsv-license-type", this.licenseType);
  }

  protected final void postRead()
    throws ConfigException
  {
    // A ConfigException from any read propagates, and the fields assigned before it keep their new
    // values.
    this.id = getStringValue("rsv-id");
    this.version = getStringValue("rsv-version");
    this.hostname = getStringValue("rsv-hostname");
    this.port = getLongValue("rsv-port");
    this.protocol = getStringValue("rsv-protocol");
    this.licenseeName = getStringValue("rsv-licensee-name");
    this.licenseKey = getStringValue("rsv-license-key");
    this.licenseType = getLongValue("rsv-license-type");
  }

  public final boolean equals(Object obj)
  {
    if (compareTo(obj) == 0)
      return true;

    return false;
  }

  public final int hashCode()
  {
    // A null id hashes to -1, and two null-id settings compare equal, so hashCode agrees with
    // equals.
    if (this.id == null)
    {
      return -1;
    }

    return this.id.hashCode();
  }

  public final int compareTo(Object obj)
  {
    // obj must be a ReservedServerSettings or the cast throws ClassCastException, and a null obj
    // throws NullPointerException. A null id sorts before any non-null id, so id "a" against a
    // null id returns 1.
    ReservedServerSettings key = (ReservedServerSettings)obj;
    if (this.id == null)
    {
      if (key.id == null)
        return 0;
      return -1;
    }

    if (key.id == null)
      return 1;
    return this.id.compareTo(key.id);
  }
}
