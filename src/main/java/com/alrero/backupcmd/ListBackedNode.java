/*
 * An exception that carries, besides its message and the licence node passed to the superclass, a
 * list of reasons. The accessors all return that one node, cast to LicenseInfo and handed out as a
 * License or a LicenseStatus.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;

/**
 * A licence check that did not pass but still yields the licence the server confirmed (e.g. it
 * is used beyond its limits); the reasons are kept in a list.
 */
public class ListBackedNode extends ScheduleException
{
	private final ArrayList reasons;

	public ListBackedNode(String message, TreeNode license, ArrayList reasons)
	{
		super(message, license);
		// A null list becomes an empty one, so getReasons never returns null.
		this.reasons = reasons == null ? new ArrayList() : reasons;
	}

	public final ArrayList getReasons()
	{
		return reasons;
	}

	public final LicenseInfo getLicenseInfo()
	{
		// Throws ClassCastException when the node given to the constructor is not a LicenseInfo.
		return (LicenseInfo) getLicenseNode();
	}

	public final License getLicense()
	{
		return getLicenseInfo();
	}

	public final LicenseStatus getStatus()
	{
		return getLicenseInfo();
	}
}
