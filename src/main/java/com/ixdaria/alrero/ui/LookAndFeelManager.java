/*
 * Finds and parses the look-and-feel file and keeps the last result in static fields, together
 * with the file and its modification time. getLookAndFeelXml returns the cached settings while
 * both still match and parses again otherwise. It also holds an AppConfig through setContext and
 * getContext, which the parsing does not use.
 */
package com.ixdaria.alrero.ui;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.obx.cxp.CxpParser;
import com.ixdaria.obx.ui.lookandfeel.LookAndFeelXml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the client's look-and-feel settings: the file named by the system property
 * "alrero.lookandfeel.file", else conf/lookandfeel.xml under the client home (system property
 * "alrero.home", else the working folder). The file is read again only when it changed.
 */
public final class LookAndFeelManager
{
	private static volatile AppConfig context;
	private static LookAndFeelXml cached;
	private static File cachedFile;
	/**
	 * The modification time cachedFile had when it was parsed; a different time on a later call
	 * forces a new parse.
	 */
	private static long cachedTime;

	private LookAndFeelManager()
	{
	}

	public static void setContext(AppConfig appConfig)
	{
		context = appConfig;
	}

	public static AppConfig getContext()
	{
		return context;
	}

	static File getLookAndFeelFile()
	{
		String name = System.getProperty("alrero.lookandfeel.file");
		if (name != null && !name.isEmpty())
		{
			return new File(name);
		}
		// Example: with neither property set and the working folder /opt/app, the file is
		// /opt/app/conf/lookandfeel.xml.
		return new File(new File(System.getProperty("alrero.home", System.getProperty("user.dir")), "conf"), "lookandfeel.xml");
	}

	/**
	 * @return the settings, or null when there is no look-and-feel file or it cannot be read
	 */
	public static synchronized LookAndFeelXml getLookAndFeelXml()
	{
		// Synchronized so the three cache fields change together under one thread. The path is
		// resolved on every call, so a changed system property takes effect at once.
		File f = getLookAndFeelFile();
		if (!f.isFile())
		{
			// The cache is dropped when the file is missing, so a file that comes back later is
			// parsed fresh.
			cached = null;
			return null;
		}
		// Same path and same lastModified: the earlier result is returned, and callers share that
		// one object.
		if (cached != null && f.equals(cachedFile) && f.lastModified() == cachedTime)
		{
			return cached;
		}
		try (InputStream in = new FileInputStream(f))
		{
			Key k = CxpParser.parse(in);
			LookAndFeelXml xml;
			if (k instanceof LookAndFeelXml)
			{
				xml = (LookAndFeelXml) k;
			}
			else
			{
				// a document whose key has another name: take its values and sub-keys
				xml = new LookAndFeelXml();
				// Values are copied first, then sub-keys, so the new root holds the parsed content
				// under the LookAndFeelXml type.
				for (com.ixdaria.afc.cxp.KeyValue v : k.getValues())
				{
					xml.setValue(v);
				}
				for (com.ixdaria.afc.cxp.IKey sub : k.getSubKeys())
				{
					xml.addSubKey((Key) sub);
				}
			}
			cached = xml;
			cachedFile = f;
			cachedTime = f.lastModified();
			return xml;
		}
		catch (IOException e)
		{
			// A read error returns null but leaves the old cache fields as they were; the next
			// call tries again.
			System.err.println("[LookAndFeelManager.getLookAndFeelXml] " + f + ": " + e.getMessage());
			return null;
		}
	}
}
