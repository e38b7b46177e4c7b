/*
 * An IOException, so it passes through stream-reading code unchanged.
 */
package com.ixdaria.afc.cloud;

import java.io.IOException;

/** An item of an online service that cannot be downloaded. */
public class ItemDownloadException extends IOException
{
	public ItemDownloadException(String message)
	{
		super(message);
	}
}
