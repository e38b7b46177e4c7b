/*
 * Groups the policy enums; Module names the backup set types a policy can switch on or off.
 */
package com.ixdaria.obx.cxp.cpf;

/**
 * Constants of the policy model.
 */
public interface IConstant
{
	/** Backup set types (modules) a policy can enable or disable. */
	enum Module
	{
		FILE, OFFICE365_EXCHANGE_ONLINE;
	}
}
