package com.ixdaria.afc.lic.parser;

import com.ixdaria.afc.lic.bean.ResponseLicenseInfo;
import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.alrero.backupcmd.Key;

import java.io.IOException;
import java.io.InputStream;

public class ResponseLicenseInfoParser extends AbstractShopRespParser
{
	/**
	 * Constructs a <code>ResponseLicenseInfoParser</code> instance.
	 */
	public ResponseLicenseInfoParser() {}
	
	/**
	 * Parses a license info response.
	 * @param input the response stream
	 * @param key decryption key
	 * @return the parsed license info
	 * @throws IOException If an error occurred during the parsing
	 */
	public final ResponseLicenseInfo parseLicenseInfo(InputStream input, final byte[] key) throws IOException
	{
		// The cast throws ClassCastException when the parsed key is not a ResponseLicenseInfo.
		return (ResponseLicenseInfo)super.parseResponse(input, key);
	}
	
	@Override
	public final Key parseResponse(InputStream input, final byte[] key) throws IOException
	{
		// Delegates so both entry points return the same typed result.
		return parseLicenseInfo(input, key);
	}
}
