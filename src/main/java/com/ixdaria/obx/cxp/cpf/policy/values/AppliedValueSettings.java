/*
 * A policy values key that compares by content: equals and hashCode both turn the key into XML
 * text through toElement, so two instances agree exactly when that text matches.
 */
package com.ixdaria.obx.cxp.cpf.policy.values;

import com.ixdaria.afc.cxp.Key;

import org.jdom.output.XMLOutputter;

/**
 * The values a policy applies to a settings group, kept as a sub-key of that group. Two of them are
 * equal when they hold the same values and sub-keys.
 */
public class AppliedValueSettings extends Key
{
	public AppliedValueSettings()
	{
		super("com.ixdaria.obx.cxp.cpf.policy.values.AppliedValueSettings", false, false);
	}

	private String text()
	{
		return new XMLOutputter().outputString(toElement());
	}

	public boolean equals(Object obj)
	{
		return obj instanceof AppliedValueSettings && text().equals(((AppliedValueSettings) obj).text());
	}

	public int hashCode()
	{
		// Hashes the same text that equals compares, so equal keys always get equal hashes.
		return text().hashCode();
	}
}
