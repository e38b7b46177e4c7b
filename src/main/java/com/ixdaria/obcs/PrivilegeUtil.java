/*
 * Turns account policy into UI access. findPrivilege fetches the effective privilege for an ID
 * from the current context's policy list, isReadAllowed and isWriteAllowed derive permissions from
 * it, and applyAccessState hides a component or makes it read-only to match. The applyAccess
 * overloads add backup set rules on top, and the getPolicyValue family looks up other policy
 * values. For the permission checks, a missing policy list or privilege means full access.
 */
package com.ixdaria.obcs;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Node;
import com.ixdaria.afc.cxp.Property;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import com.ixdaria.obx.cxp.cpf.policy.Criterion;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege.CriteriaType;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings.ValueMode;
import com.ixdaria.obx.cxp.cpf.policy.values.AbstractValueSettings.ValueType;

import java.awt.Component;
import java.awt.Container;
import java.util.List;

public class PrivilegeUtil
	extends PolicyUtil
{
	/**
	 * Worked out once when the class loads, so later policy changes do not alter it.
	 */
	public static final boolean helpEnabled = isReadAllowed(PrivilegeConstant.Privilege.Help.getID());
	
	public static boolean isReadAllowed(String paramPrivilegeID)
	{
		Privilege lPrivilege = findPrivilege(paramPrivilegeID);
		// Denied only when the privilege exists, shows its read control and has read disabled; for
		// example, showRead true with enableRead false gives false.
		return lPrivilege == null || !lPrivilege.isShowRead() || lPrivilege.isEnableRead();
	}
	
	public static boolean isWriteAllowed(String paramPrivilegeID)
	{
		Privilege lPrivilege = findPrivilege(paramPrivilegeID);
		// Same rule as for reads, using the write flags.
		return lPrivilege == null || !lPrivilege.isShowWrite() || lPrivilege.isEnableWrite();
	}
	
	public static void setEnabledRecursively(Component paramComponent, boolean paramEnabled)
	{
		// An Editable component is switched as a whole and its children are not visited; other
		// containers are walked depth first, and plain leaf components are left as they are.
		if (paramComponent instanceof Editable)
		{
			((Editable) paramComponent).setEditable(paramEnabled);
		}
		else if (paramComponent instanceof Container)
		{
			Component[] lChildren = ((Container) paramComponent).getComponents();
			for (int i = 0; i < lChildren.length; i++)
			{
				setEnabledRecursively(lChildren[i], paramEnabled);
			}
		}
	}
	
	public static boolean applyReadAccess(Component paramComponent, String paramPrivilegeID)
	{
		return applyAccessState(paramComponent, isReadAllowed(paramPrivilegeID), isWriteAllowed(paramPrivilegeID));
	}
	
	public static boolean applyAccessState(Component paramComponent, boolean paramReadAccess, boolean paramWriteAccess)
	{
		// No read access hides the component, while read without write keeps it visible but not
		// editable; only full access returns true.
		if (!paramReadAccess)
		{
			paramComponent.setVisible(false);
			return false;
		}
		else if (!paramWriteAccess)
		{
			setEnabledRecursively(paramComponent, false);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public static boolean applyAccess(Component paramComponent, String paramPrivilegeID, BackupSet paramBackupSet)
	{
		return applyAccess(paramComponent, paramPrivilegeID, paramBackupSet, false);
	}
	
	public static boolean applyAccess(Component paramComponent, String paramPrivilegeID, BackupSet paramBackupSet, Key paramKey)
	{
		return applyAccess(paramComponent, paramPrivilegeID, paramBackupSet, isReadOnly(paramKey));
	}
	
	public static boolean applyAccess(Component paramComponent, String paramPrivilegeID, BackupSet paramBackupSet, Property paramItem)
	{
		return applyAccess(paramComponent, paramPrivilegeID, paramBackupSet, isReadOnly(paramItem));
	}
	
	public static boolean applyAccess(Component paramComponent, String paramPrivilegeID, BackupSet paramBackupSet, boolean paramReadOnly)
	{
		// An orphan backup set grants read and write whatever the privileges say, but a read-only
		// backup set or the caller's read-only flag still removes write.
		boolean lIsOrphanBackupSet = BackupSetUtil.isOrphanBackupSet(paramBackupSet);
		boolean lReadAccess = lIsOrphanBackupSet || isReadAllowed(paramPrivilegeID);
		boolean lWriteAccess = lIsOrphanBackupSet || isWriteAllowed(paramPrivilegeID);
		return applyAccessState(paramComponent, lReadAccess, (lWriteAccess && !isReadOnly(paramBackupSet) && !paramReadOnly));
	}
	
	public static boolean isReadOnly(Key paramKey)
	{
		// A null key counts as editable.
		return paramKey != null && paramKey.isReadOnly();
	}
	
	public static boolean isReadOnly(Property paramItem)
	{
		return paramItem != null && paramItem.isReadOnly();
	}
	
	public static int findAppendIndex(List<? extends Key> paramList, ValueMode paramMode)
	{
		// Only APPEND mode looks for a position, and any other or null mode gives -1; for example,
		// keys [editable, read-only, read-only] in APPEND mode give 1.
		if (paramMode != null && paramMode == ValueMode.APPEND)
		{
			return findReadOnlyIndex(paramList);
		}
		else
		{
			return -1;
		}
	}
	
	public static int findReadOnlyIndex(List<? extends Key> paramList)
	{
		if (paramList == null || paramList.isEmpty())
		{
			return -1;
		}
		// Returns the index of the first read-only key, or -1 when the list is null, empty or has
		// no read-only key.
		for (int i = 0; i < paramList.size(); i++)
		{
			if (isReadOnly(paramList.get(i)))
			{
				return i;
			}
		}
		return -1;
	}
	
	public static Privilege findPrivilege(String paramPrivilegeID)
	{
		if (paramPrivilegeID == null)
		{
			return null;
		}
		PolicyList lPolicyList = getPolicyList(AppContextHolder.getContext());
		if (lPolicyList == null)
		{
			return null;
		}
		// Asks for the effective Privilege node whose ID criterion matches; any result that is not
		// a Privilege counts as no privilege.
		Node lResult = lPolicyList.getEffective(Privilege.class.getName(),
				new Criterion(CriteriaType.ID.getName(), paramPrivilegeID));
		return lResult instanceof Privilege ? (Privilege) lResult : null;
	}
	
	public static Node getPolicyValue(String paramPolicyListItem, String paramKey, String paramID)
	{
		return getPolicyValue(paramPolicyListItem, paramKey, paramID, null);
	}
	
	public static Node getPolicyValue(String paramPolicyListItem, String paramKey, String paramID, String paramValueName)
	{
		// Without a value type the DEFAULT value is fetched; the preempted overloads ask for
		// PREEMPTED instead.
		return getPolicyValue(paramPolicyListItem, paramKey, paramID, paramValueName, ValueType.DEFAULT.getName());
	}
	
	public static Node getPreemptedValue(String paramPolicyListItem, String paramKey, String paramID)
	{
		return getPreemptedValue(paramPolicyListItem, paramKey, paramID, null);
	}
	
	public static Node getPreemptedValue(String paramPolicyListItem, String paramKey, String paramID, String paramValueName)
	{
		return getPolicyValue(paramPolicyListItem, paramKey, paramID, paramValueName, ValueType.PREEMPTED.getName());
	}
	
	public static Node getPolicyValue(String paramPolicyListItem, String paramKey,
			String paramID, String paramValueName, String paramValueType)
	{
		// Returns null before PolicyLookup is reached when the current context has no policy list.
		PolicyList lPolicyList = getPolicyList(AppContextHolder.getContext());
		if (lPolicyList == null)
		{
			return null;
		}
		return PolicyLookup.find(lPolicyList, paramPolicyListItem, paramKey, paramID, paramValueName, paramValueType);
	}

	/** The backup set types the account's policy enables, or null when no policy names them. */
	public static com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings getBackupSetTypeSettings(com.alrero.backupcmd.AppConfig paramContext)
	{
		// Unlike the other lookups, this reads the policy list of the given context and passes no
		// criterion to getEffective.
		PolicyList lPolicyList = getPolicyList(paramContext);
		Node lResult = lPolicyList == null ? null : lPolicyList.getEffective(com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings.class.getName(), null);
		return lResult instanceof com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings ? (com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings) lResult : null;
	}
}
