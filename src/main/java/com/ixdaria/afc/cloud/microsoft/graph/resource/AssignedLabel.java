/*
 * A serializable pair of a sensitivity label's id and display name. The accessors only read and
 * replace the fields, which stay null until they are set.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Sensitivity label assigned to a group.
 */
public class AssignedLabel implements Serializable
{
	protected String labelId;
	protected String displayName;

	public String getLabelId()
	{
		return labelId;
	}

	public void setLabelId(String labelId)
	{
		this.labelId = labelId;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
}
