/*
 * A serializable bean for one licence assignment: the SKU id and the list of plan ids that are
 * turned off under it. The setters store the references they are given as they are, with no
 * checks.
 */
package com.ixdaria.afc.cloud.microsoft.graph.resource;

import java.io.Serializable;

/**
 * Licence assigned to a group.
 */
public class AssignedLicense implements Serializable
{
	protected String skuId;
	protected java.util.List<String> disabledPlans;

	public String getSkuId()
	{
		return skuId;
	}

	public void setSkuId(String skuId)
	{
		this.skuId = skuId;
	}

	public java.util.List<String> getDisabledPlans()
	{
		return disabledPlans;
	}

	public void setDisabledPlans(java.util.List<String> disabledPlans)
	{
		this.disabledPlans = disabledPlans;
	}
}
