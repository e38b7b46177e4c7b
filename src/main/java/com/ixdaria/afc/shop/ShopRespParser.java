/*
 * Reads one shop response with the given key and hands it back cast to the type the caller asks
 * for.
 */
package com.ixdaria.afc.shop;

import com.alrero.backupcmd.Key;
import java.io.IOException;
import java.io.InputStream;

/** Reads shop responses (see AbstractShopRespParser) as the response type the caller expects. */
public class ShopRespParser extends AbstractShopRespParser
{
	public <T extends Key> T parse(Class<T> type, InputStream is, byte[] key) throws IOException
	{
		Key k = parseResponse(is, key);
		// A null or differently typed response becomes an IOException naming what arrived ("none"
		// for null) and what was expected.
		if (!type.isInstance(k))
		{
			throw new IOException("Unexpected shop response: " + (k == null ? "none" : k.getID()) + ", expected " + type.getName());
		}
		return type.cast(k);
	}
}
