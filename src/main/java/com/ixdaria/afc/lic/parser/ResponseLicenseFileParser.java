/*
 * Parses a shop response stream with the given key through the parent parser and returns the
 * result cast to a license file response.
 */
package com.ixdaria.afc.lic.parser;

import com.ixdaria.afc.lic.bean.ResponseLicenseFile;
import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.alrero.backupcmd.Key;

import java.io.IOException;
import java.io.InputStream;

public class ResponseLicenseFileParser extends AbstractShopRespParser
{
	/**
	 * Constructs a <code>ResponseLicenseFileParser</code> instance.
	 */
	public ResponseLicenseFileParser() {}
	
	@Override
	public final Key parseResponse(InputStream input, final byte[] key) throws IOException
	{
		// If the parsed key is another type, this cast throws ClassCastException.
		return (ResponseLicenseFile)super.parseResponse(input, key);
	}
}
