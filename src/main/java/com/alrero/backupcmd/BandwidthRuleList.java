/*
 * A list of BandwidthRule elements, scanned in list order to find the rate in force now.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The bandwidth rules of a backup set.
 */
public final class BandwidthRuleList extends ArrayList
{
	/**
	 * The rate of the first rule of the kind whose window holds the current time; -1 when none
	 * applies (no limit).
	 */
	public final long getRateFor(byte kind)
	{
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < size(); i++)
		{
			BandwidthRule r = (BandwidthRule) get(i);
			// The first matching rule wins, so earlier rules take precedence over later rules that
			// overlap them.
			if (r.getKind() == kind && r.appliesAt(now)) return r.getRate();
		}
		return -1L;
	}
}
