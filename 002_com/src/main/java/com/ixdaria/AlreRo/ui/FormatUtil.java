package com.ixdaria.AlreRo.ui;

import java.text.DecimalFormat;

/**
 * Formats values for the screens.
 */
public final class FormatUtil
{
	private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

	private FormatUtil()
	{
	}

	/** A size in bytes in the largest unit that keeps it at 1 or more (1024 to the unit), e.g. 1536 gives "1.5KB". */
	public static String formatSize(long size)
	{
		if (size < 1024)
		{
			return size + UNITS[0];
		}
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1)
		{
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#,##0.#").format(value) + UNITS[unit];
	}
}
