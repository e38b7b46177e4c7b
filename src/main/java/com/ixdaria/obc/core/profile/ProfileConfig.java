/*
 * Loads an installation's product settings from a properties file, or builds them from a single
 * product code, and answers lookups by name. getProductCode trims its value, while getProperty
 * returns values exactly as stored.
 */
package com.ixdaria.obc.core.profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The product configuration of an installation (CB_HOME/config.ini): name=value lines, among
 * them the product code of the edition (app.system.conf.product, e.g. "cbp") and the default
 * language (app.system.conf.language).
 */
public class ProfileConfig
{
	public static final String PRODUCT_CODE = "app.system.conf.product";

	private final Properties props = new Properties();

	/** The configuration read from the given file; a missing file gives an empty one. */
	public ProfileConfig(File configIni) throws IOException
	{
		// A null or absent file leaves the properties empty, so getProductCode returns null
		// instead of the constructor failing.
		if (configIni != null && configIni.exists())
		{
			InputStream in = new FileInputStream(configIni);
			// The stream is closed in finally, so a file that fails to parse still releases its
			// handle before the IOException reaches the caller.
			try
			{
				// Properties.load parses the Java properties format, so ':' also works as a
				// separator and backslashes act as escapes.
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
	}

	/** A configuration naming only the given product code. */
	public ProfileConfig(String productCode)
	{
		props.setProperty(PRODUCT_CODE, productCode);
	}

	/** The product code, or null when none is named. */
	public String getProductCode()
	{
		String code = props.getProperty(PRODUCT_CODE);
		return code != null ? code.trim() : null;
	}

	public String getProperty(String name)
	{
		return props.getProperty(name);
	}
}
