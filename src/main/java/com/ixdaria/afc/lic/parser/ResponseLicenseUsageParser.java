/*
 * Handles license usage responses: parseLicenseUsage parses a keyed stream through the parent
 * parser, while readLicenseUsage and writeLicenseUsage work directly on the parent's key list,
 * buffering content in memory.
 */
package com.ixdaria.afc.lic.parser;

import com.ixdaria.afc.lic.bean.ResponseLicenseUsage;
import com.ixdaria.afc.shop.AbstractShopRespParser;
import com.alrero.backupcmd.Key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

public class ResponseLicenseUsageParser extends AbstractShopRespParser
{
	/**
	 * Constructs a <code>ResponseLicenseUsageParser</code> instance.
	 */
	public ResponseLicenseUsageParser() {}
	
	public final ResponseLicenseUsage parseLicenseUsage(InputStream input, final byte[] key) throws IOException
	{
		return (ResponseLicenseUsage)super.parseResponse(input, key);
	}
	
	public final ResponseLicenseUsage readLicenseUsage(InputStream input) throws IOException
	{
		// Replaces the key list so keys from an earlier read are not returned.
		setKey(new ArrayList());
		
		byte[] bfr = new byte[8192];
		int bytesRead;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Buffers the whole stream so the second read attempt gets a fresh stream of the same
		// bytes.
		while ((bytesRead = input.read(bfr)) > 0)
		{
			bos.write(bfr, 0, bytesRead);
		}
		
		try
		{
			super.read(new ByteArrayInputStream(bos.toByteArray()));
		} catch (Exception ex)
		{
			super.read(new ByteArrayInputStream(bos.toByteArray()));
		}
		
		// Returns the first non-null key, or null if none was read.
		for (ResponseLicenseUsage usage : (Collection<ResponseLicenseUsage>)getKeys())
		{
			if (usage != null)
			{
				return usage;
			}
		}
		
		return null;
	}
	
	public final void writeLicenseUsage(OutputStream output, ResponseLicenseUsage usage)
	{
		// Fresh list holding only this usage, so nothing else is written.
		setKey(new ArrayList());
		addRootKey(usage);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		super.write(bos);
		
		// Write failures are printed, not thrown, so callers see no error.
		try
		{
			output.write(bos.toByteArray());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public final Key parseResponse(InputStream input, final byte[] key) throws IOException
	{
		return parseLicenseUsage(input, key);
	}
}
