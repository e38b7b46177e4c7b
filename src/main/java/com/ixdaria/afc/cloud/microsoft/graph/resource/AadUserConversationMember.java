/*
 * Holds one chat or channel member as plain fields that can be serialized. toJSONObject turns the
 * fields that are set back into Graph JSON. Identity rests on id and userId alone, so two records
 * with the same pair are equal even when names, email or roles differ.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Member of a Teams chat or channel (Graph aadUserConversationMember).
 */
public class AadUserConversationMember implements Serializable
{
	protected String id;
	protected String displayName;
	protected String userId;
	protected String email;
	protected java.util.List<String> roles;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public java.util.List<String> getRoles()
	{
		return roles;
	}

	public void setRoles(java.util.List<String> roles)
	{
		this.roles = roles;
	}

	/** The fields that are set, as Graph JSON. */
	public JSONObject toJSONObject()
	{
		JSONObject o = new JSONObject();
		o.putOpt("id", id);
		o.putOpt("displayName", displayName);
		o.putOpt("userId", userId);
		o.putOpt("email", email);
		o.putOpt("roles", roles);
		return o;
	}

	/**
	 * Compares only id and userId, matching hashCode, so equal members hash alike in sets and
	 * maps.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof AadUserConversationMember && java.util.Objects.equals(id, ((AadUserConversationMember) o).id)
			&& java.util.Objects.equals(userId, ((AadUserConversationMember) o).userId);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(id, userId);
	}
}
