/*
 * A single-constant enum, the type of IntegrityCheckManager's mode parameter.
 */
package com.ixdaria.obx.util.integritycheck;

/** How far an integrity check of the screens goes: FULL checks every version of every file. */
public enum IntegrityCheck$Mode
{
	FULL
}
