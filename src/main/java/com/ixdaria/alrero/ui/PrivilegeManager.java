/*
 * A stateless instance wrapper around PrivilegeUtil's static checks. Each call reads whatever
 * policy PrivilegeUtil sees at that moment.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege;

import java.awt.Component;

/**
 * The main screen's view of the account's GUI privileges (the policy the server sent with the
 * profile), through PrivilegeUtil.
 */
public class PrivilegeManager
{
	public boolean isAllowed(String privilegeId)
	{
		return PrivilegeUtil.isReadAllowed(privilegeId);
	}

	/** The privilege as the policy defines it; null when the policy has none. */
	public Privilege getPrivilege(String privilegeId)
	{
		return PrivilegeUtil.findPrivilege(privilegeId);
	}

	/**
	 * The same read-access rule as isAllowed, applied to a component; PrivilegeUtil's result is
	 * returned as is.
	 */
	public boolean applyPrivilege(Component component, String privilegeId)
	{
		return PrivilegeUtil.applyReadAccess(component, privilegeId);
	}
}
