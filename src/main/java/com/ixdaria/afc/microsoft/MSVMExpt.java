/*
 * Checked exception raised when a virtual machine backup or restore cannot run, with an optional
 * cause.
 */
package com.ixdaria.afc.microsoft;

/**
 * A Microsoft Windows Virtualization (Hyper-V) backup or restore cannot run.
 */
public class MSVMExpt extends Exception
{
	public MSVMExpt(String msg)
	{
		super(msg);
	}

	public MSVMExpt(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
