/*
 * Declared in the order NONE, FULL, so their ordinals are 0 and 1.
 */
package com.ixdaria.obx.core.backup.file;

/**
 * How much of an opened index is checked: nothing, or the whole database.
 */
public enum RemoteBDB$Cloud$ValidationLevel
{
	NONE, FULL
}
