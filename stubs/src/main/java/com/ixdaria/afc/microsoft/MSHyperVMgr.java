package com.ixdaria.afc.microsoft;

/**
 * Stand-in for the Hyper-V manager (WMI on a Windows Hyper-V host); only its debug switch is
 * used here.
 */
public class MSHyperVMgr
{
	public static boolean debug = Boolean.getBoolean("com.ixdaria.afc.microsoft.debug");
}
