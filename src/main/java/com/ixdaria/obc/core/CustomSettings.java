/*
 * Reads the XML properties once in the constructor and serves every lookup from memory; isLoaded
 * tells whether that read succeeded.
 */
package com.ixdaria.obc.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The customisation of an installation (CB_HOME/custom.xml, a properties file in XML form):
 * loaded when the file is there and readable.
 */
public final class CustomSettings
{
	private final Properties props = new Properties();
	private boolean loaded = false;

	/** No customisation. */
	public CustomSettings()
	{
	}

	public CustomSettings(File customXml)
	{
		// A null path, a missing file or a folder leaves the settings empty with loaded false.
		if (customXml != null && customXml.isFile())
		{
			try
			{
				InputStream in = new FileInputStream(customXml);
				try
				{
					props.loadFromXML(in);
					loaded = true;
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				// A failed read is swallowed: loaded stays false, and the trace is printed only in
				// debug mode.
				if (DebugLog.debugEnabled)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public String getProperty(String name)
	{
		return props.getProperty(name);
	}
}
