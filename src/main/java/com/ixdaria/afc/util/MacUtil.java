/*
 * Copies the inherited supported flag into two constants, isMac and available, which are fixed
 * when the class loads.
 */
package com.ixdaria.afc.util;

/** {@link com.ixdaria.ani.util.MacUtil} under the name these callers use. */
public class MacUtil extends com.ixdaria.ani.util.MacUtil
{
    public static final boolean isMac = supported;
    public static final boolean available = supported;
}
