/*
 * Writes a shop request to a stream through the inherited writeRequest.
 */
package com.ixdaria.afc.shop;

import com.alrero.backupcmd.Key;
import java.io.OutputStream;

/** Writes shop requests in the encoded form the shop reads (see AbstractShopReqParser). */
public class ShopReqParser extends AbstractShopReqParser
{
	private final Key request;

	/**
	 * @param request the request that write sends when it is given none (may be null)
	 */
	public ShopReqParser(Key request)
	{
		this.request = request;
	}

	public void write(OutputStream os, Key req)
	{
		// A null argument falls back to the request given at construction, which may itself be
		// null.
		writeRequest(os, req != null ? req : request);
	}
}
