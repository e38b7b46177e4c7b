/*
 * Static only; screens format sizes through here so all of them share ByteOrderUtils' format.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.util.ByteOrderUtils;

/**
 * Formats values for the screens.
 */
public final class FormatUtil
{
	private FormatUtil()
	{
	}

	/** A size in bytes as the program shows sizes (ByteOrderUtils.formatSize), e.g. 1536 gives "1.5KB". */
	public static String formatSize(long size)
	{
		return ByteOrderUtils.formatSize(size);
	}
}
