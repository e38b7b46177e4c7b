/*
 * Stand-in for the Windows native helper under the name RegistryReader (the same helper as
 * WindowsUtil): registry, privileges, pipes, BackupRead handles. Unavailable on this platform.
 */
package com.ixdaria.afc.util;

public class RegistryReader extends WindowsUtil
{
}
