/*
 * Empty base class whose protected constructor leaves creation to subclasses and package code.
 */
package com.ixdaria.afc.cloud;

/**
 * Base of the per-service connection holders of the drive managers.
 */
public class CloudBase
{
	protected CloudBase()
	{
	}
}
