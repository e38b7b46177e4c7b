/*
 * Implementations answer whether the profile's data is locked right now.
 */
package com.ixdaria.obcs;

/** The lock that keeps a profile's backed-up data private (see alrero.core.CorePrivacyLock). */
public interface PrivacyLock
{
	boolean isLocked();
}
