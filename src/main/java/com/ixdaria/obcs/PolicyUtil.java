/*
 * Gives the policy helpers the user's policy list from an AppConfig, passing a null context
 * straight through as null.
 */
package com.ixdaria.obcs;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obx.cxp.cpf.PolicyList;

/**
 * Base of the policy helpers: reaches the policies that apply to the user through the client's
 * application context.
 */
public class PolicyUtil
{
	/**
	 * The user's policy list without the default policies, or null when there is no context (no
	 * profile loaded) or the profile holds no policies.
	 */
	public static PolicyList getPolicyList(AppConfig paramContext)
	{
		return paramContext == null ? null : paramContext.getPolicyList(false);
	}
}
