package com.ixdaria.obc.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * <p>
 * Utility class for loading the common settings of this OBC installation
 * from an XML file.
 * </p>
 * <p>
 * Only the force-impersonation setting of the GUI element is kept.
 * </p>
 * 
 */
public final class ConfigLoader
{
	private File configFile;

	/**
	 * This stays false unless a GUI element in the file sets it.
	 */
	private boolean forceImpersonation = false;

	/**
	 * Creates a loader without a settings file.
	 */
	public ConfigLoader()
	{
	}

	/**
	 * Constructs the loader from a particular file.
	 * 
	 * @param f
	 *                file descriptor to the XML settings.
	 */
	public ConfigLoader(File f)
	{
		// A null or missing file skips parsing and leaves forceImpersonation false.
		this.configFile = f;
		// Any I/O or parse failure is swallowed. A value already set before the failure is kept.
		try
		{
			if (configFile != null && configFile.exists())
			{
				InputStream inStream = new BufferedInputStream(new FileInputStream(configFile));
				try
				{
					// A character stream is given to the parser, so the file is always decoded as
					// UTF-8, whatever its XML declaration says.
					InputStreamReader inputStreamReader = new InputStreamReader(inStream, "UTF8");
					InputSource inputSource = new InputSource(inputStreamReader);
					ConfigHandler handler = new ConfigHandler(this);
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// External entities are turned off, so parsing the file does not load other
					// files or URLs.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser = factory.newSAXParser();
					parser.parse(inputSource, handler);
				} //try
				finally
				{
					// Closing the buffered stream also closes the underlying FileInputStream.
					if (inStream != null)
					{
						inStream.close();
						inStream = null;
					} //if
				} //finally
			} //if
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * @return the force-impersonation setting read from the settings file.
	 */
	public final boolean isLoaded()
	{
		// Despite the name, this reports only the force-impersonation setting, not whether a file
		// was read.
		return forceImpersonation;
	}

	final void setForceImpersonation(boolean forceImpersonation)
	{
		this.forceImpersonation = forceImpersonation;
	}

}
