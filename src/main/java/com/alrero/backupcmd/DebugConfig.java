/*
 * Builds three tables when the class loads, each indexed by BackupSetContext ordinal, so one
 * ordinal looks up matching entries in all of them.
 */
package com.alrero.backupcmd;

/**
 * Tables and switches of the VMware support: product names by BackupSetContext ordinal, the
 * version names a VMware backup set may hold, and whether a product needs VSS.
 */
public final class DebugConfig
{
  /** VMware tracing, on with -Dcom.alrero.backupcmd.DebugConfig.enabled=true. */
  public static boolean enabled = "true".equalsIgnoreCase(System.getProperty("com.alrero.backupcmd.DebugConfig.enabled"));

  /** Display names, by BackupSetContext ordinal. */
  public static final String[] VM_VERSION_NAMES;

  /** The version names of VMwareSettings, each with the BackupSetContext name it stands for. */
  public static final ArrayUtil[] vmwareVersions;

  /** Whether the product needs a VSS snapshot, by BackupSetContext ordinal (the hosted products on Windows do). */
  public static final boolean[] vssRequired;

  static
  {
    // All arrays are sized from values(), so a new constant extends every table without further
    // changes.
    BackupSetContext[] all = BackupSetContext.values();
    VM_VERSION_NAMES = new String[all.length];
    vmwareVersions = new ArrayUtil[all.length];
    vssRequired = new boolean[all.length];
    for (int i = 0; i < all.length; i++)
    {
      VM_VERSION_NAMES[i] = all[i].getDisplayName();
      // Each entry pairs the constant's name with its display name.
      vmwareVersions[i] = new ArrayUtil(all[i].name(), all[i].getDisplayName());
      // Five products get true; every other ordinal stays false.
      vssRequired[i] = all[i] == BackupSetContext.VM_SERVER1 || all[i] == BackupSetContext.VM_SERVER2
        || all[i] == BackupSetContext.VM_WORKSTATION || all[i] == BackupSetContext.VM_WORKSTATION8
        || all[i] == BackupSetContext.VM_PLAYER;
    }
  }

  /**
   * Private constructor, since the class holds only static tables.
   */
  private DebugConfig()
  {
  }
}
