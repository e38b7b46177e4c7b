/*
 * Stand-in for the Windows native helper under the name WindowsUtil (the same helper as
 * RegistryReader): COM initialisation, registry, privileges. Unavailable on this platform.
 */
package com.ixdaria.afc.util;

public class WindowsUtil extends RegistryReader
{
}
