/*
 * Builds a JDOM document from the stream and returns the Key made from the root when the root is
 * named "Key", otherwise from the root's first "Key" child. Both parser errors and setting errors
 * are rethrown as IOException, with the cause kept.
 */
package com.ixdaria.obx.cxp;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/** Reads a settings document: its root key, or the first key under its root element. */
public final class CxpParser
{
	private CxpParser()
	{
	}

	/**
	 * @return the key read (as the class its ID names where there is one)
	 * @throws IOException when the stream is not a settings document or a key cannot be read
	 */
	public static Key parse(InputStream is) throws IOException
	{
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// Entity references stay as they are instead of being expanded into the tree.
			builder.setExpandEntities(false);
			Document doc = builder.build(is);
			Element root = doc.getRootElement();
			if ("Key".equals(root.getName()))
			{
				return Key.fromElement(root);
			}
			// The loop returns on its first pass, so any later Key children are not read.
			for (Iterator i = root.getChildren("Key").iterator(); i.hasNext();)
			{
				return Key.fromElement((Element) i.next());
			}
			// Reached when the root is not a Key and has no Key child.
			throw new IOException("No settings key in the document");
		}
		catch (JDOMException e)
		{
			throw new IOException("Invalid settings document: " + e.getMessage(), e);
		}
		catch (SettingException e)
		{
			throw new IOException("Invalid settings: " + e.getMessage(), e);
		}
	}
}
