/*
 * Maps each VMware product constant to the name shown to users, and turns a stored name back into
 * a constant.
 */
package com.alrero.backupcmd;

/**
 * The VMware products a VMware backup set can back up.
 */
public enum BackupSetContext
{
  VM_ESX("ESX/ESXi"),
  VM_SERVER1("VMware Server 1"),
  VM_SERVER2("VMware Server 2"),
  VM_WORKSTATION("VMware Workstation"),
  VM_WORKSTATION8("VMware Workstation 8"),
  VM_PLAYER("VMware Player"),
  VM_FUSION("VMware Fusion"),
  VM_FUSION5("VMware Fusion 5");

  private final String displayName;

  private BackupSetContext(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  /** The product of the given constant name or display name. */
  public static BackupSetContext fromName(String name) throws SerializationException
  {
    // Matches either the constant name or the display name, exactly and case-sensitively; for
    // example, "VMware Player" and "VM_PLAYER" both give VM_PLAYER.
    for (BackupSetContext c : values())
    {
      if (c.name().equals(name) || c.displayName.equals(name))
      {
        return c;
      }
    }
    // Null and unknown names both end here as SerializationException.
    throw new SerializationException("[BackupSetContext.fromName] Unknown VMware product: " + name);
  }
}
