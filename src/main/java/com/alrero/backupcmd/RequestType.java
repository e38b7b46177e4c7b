/*
 * Declaration order fixes the ordinals: DIRECT is 0, IMPERSONATED is 1.
 */
package com.alrero.backupcmd;

/**
 * How a job talks to the backup server: in its own name, or impersonating the backup set's
 * Windows user.
 */
public enum RequestType
{
	DIRECT,
	IMPERSONATED
}
