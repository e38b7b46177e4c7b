/*
 * Turns a failure into the text a VM backup shows.
 */
package com.ixdaria.afc.vmware.attrib;

/** The text a VM backup shows for a failure. */
public final class VmErrorUtil
{
	private VmErrorUtil()
	{
	}

	/** The failure's message, else its cause's, else the name of its class. */
	public static String getMessage(Throwable e)
	{
		// Walks the cause chain from the outside in. An IOException without a message that wraps
		// one with "disk locked" gives "disk locked"; a null failure gives "".
		for (Throwable t = e; t != null; t = t.getCause())
		{
			if (t.getMessage() != null && !"".equals(t.getMessage()))
				return t.getMessage();
		}
		return e == null ? "" : e.getClass().getSimpleName();
	}
}
