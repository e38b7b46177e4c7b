/*
 * UNKNOWN, or yes or no for one item or for all.
 */
package com.alrero.backupcmd;

public enum DeleteChoice {
	UNKNOWN, YES, YES_TO_ALL, NO, NO_TO_ALL;
}
