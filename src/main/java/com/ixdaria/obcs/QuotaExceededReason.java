/*
 * Pairs the reason text with the end code. toString gives only the reason, so lists and string
 * concatenation show the user-facing text.
 */
package com.ixdaria.obcs;

/**
 * Why a backup stopped for quota: the reason shown to the user and the job's end code.
 */
public class QuotaExceededReason
{
	private final String reason;
	private final String endCode;

	public QuotaExceededReason(String reason, String endCode)
	{
		this.reason = reason;
		this.endCode = endCode;
	}

	public String getReason()
	{
		return reason;
	}

	public String getEndCode()
	{
		return endCode;
	}

	public String toString()
	{
		return reason;
	}
}
