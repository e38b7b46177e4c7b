/*
 * Plain enum; its constants carry no data or behaviour beyond their identity and listed order.
 */
package com.alrero.backupcmd;

/**
 * The answer to "overwrite the existing item?" during a restore.
 */
public enum OverwriteChoice
{
	YES,
	NO,
	YES_TO_ALL,
	NO_TO_ALL,
	UNKNOWN
}
