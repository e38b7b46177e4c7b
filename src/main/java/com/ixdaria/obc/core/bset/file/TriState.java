/*
 * A three-valued state: Unknown alongside True and False.
 */
package com.ixdaria.obc.core.bset.file;

public enum TriState {
   Unknown, True, False;
}
