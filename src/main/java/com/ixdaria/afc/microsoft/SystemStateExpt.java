/*
 * Checked failure of a Windows System State backup. Catching the base type covers every cause,
 * while the nested kind singles out a machine where the backup is unavailable.
 */
package com.ixdaria.afc.microsoft;

/**
 * A Windows System State backup cannot run; the nested kinds tell the causes apart.
 */
public class SystemStateExpt extends Exception
{
	public SystemStateExpt(String msg)
	{
		super(msg);
	}

	/** System State backup is not available on this machine. */
	public static class SystemStateNotAvailable extends SystemStateExpt
	{
		public SystemStateNotAvailable(String msg)
		{
			super(msg);
		}
	}
}
