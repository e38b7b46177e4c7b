/*
 * A final subclass of ProfileBase that declares no members of its own.
 */
package com.ixdaria.obc.core.profile;

public final class DefaultProfile 
	extends ProfileBase
{
	
}
