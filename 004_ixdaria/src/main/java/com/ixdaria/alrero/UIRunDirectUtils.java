package com.ixdaria.alrero;

import com.ixdaria.alrero.uicomponent.ProgressListener;

/**
 * Run-direct: a VMware backup set's machine started from its backup before a restore. Before the
 * backup and restore screens open, the sets of the profile that run direct are made ready; a set
 * runs direct only on a VMware host (VDDK), which this client reaches through its stand-ins, so
 * there is none to prepare here and the listener only hears the start and the end.
 */
public class UIRunDirectUtils
{
	public static void prepareRunDirect(ProgressListener listener)
	{
		if (listener != null)
		{
			listener.onStart();
			listener.onFinish();
		}
	}
}
