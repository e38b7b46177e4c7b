/*
 * Static check of a tested access against a set's existing destinations, plus the message shown
 * for a clash. Hosts are read only for S3-compatible, FTP and SFTP accesses, and account IDs only
 * for AuthAccessInfo.
 */
package com.ixdaria.alrero.ui;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.util.List;
import java.util.Objects;

/** Checks a tested access against the destinations a backup set already has. */
public class AccessErrorChecker
{
	/**
	 * DUPLICATE_DESTINATION when a destination of the list other than saveToDestinationId is of the
	 * same type and stores to the same host and top folder, or to the same account; else null.
	 */
	public static AccessError check(List<?> destinations, IAccessInfo ai, String saveToDestinationId, String accountId)
	{
		// A missing list or access is treated as no conflict.
		if (destinations == null || ai == null)
		{
			return null;
		}
		for (Object o : destinations)
		{
			// Every element must be an AbstractDestination, or ClassCastException is thrown.
			AbstractDestination d = (AbstractDestination) o;
			// The destination being saved to is skipped, so re-testing its own access is not a
			// clash; a null saveToDestinationId skips nothing.
			if (d.getId().equals(saveToDestinationId))
			{
				continue;
			}
			// An access the destination cannot produce (null) is never a duplicate.
			IAccessInfo other = d.getAccessInfo("", null);
			// For example, two FTP accesses with the same cloud name and host "h" clash if both
			// top folders are "/a", or if accountId matches the other's user ID even with
			// different folders; types without a host compare their hosts as null, so only cloud
			// name and folder or account decide.
			if (other != null && other.getCloudName().equals(ai.getCloudName()) && Objects.equals(host(other), host(ai))
				&& (Objects.equals(other.getTopDir(), ai.getTopDir()) || accountId != null && accountId.equals(account(other))))
			{
				return AccessError.DUPLICATE_DESTINATION;
			}
		}
		return null;
	}

	public static String getMessage(AccessError error)
	{
		// The same message is returned for every error value.
		return UiMessages.messages.getMessage("DESTINATION_ALREADY_EXISTS_MSG");
	}

	private static String host(IAccessInfo ai)
	{
		// Null for access types other than the three listed.
		return ai instanceof com.ixdaria.afc.cloud.S3CompatibleAccessInfo ? ((com.ixdaria.afc.cloud.S3CompatibleAccessInfo) ai).getHost()
			: ai instanceof com.ixdaria.afc.cloud.FtpAccessInfo ? ((com.ixdaria.afc.cloud.FtpAccessInfo) ai).getHost()
			: ai instanceof com.ixdaria.afc.cloud.SftpAccessInfo ? ((com.ixdaria.afc.cloud.SftpAccessInfo) ai).getHost() : null;
	}

	private static String account(IAccessInfo ai)
	{
		// Null when the access carries no user ID type, so the account test never matches it.
		return ai instanceof AuthAccessInfo ? ((AuthAccessInfo) ai).getUserId() : null;
	}
}
