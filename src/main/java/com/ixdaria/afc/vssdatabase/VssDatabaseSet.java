/*
 * Rebuilds a backed-up VSS component from the fields of a download set and its descriptor XML. The
 * constructor parses the XML with JDOM, and collect walks every element depth first. It loads each
 * FILE_DESCRIPTOR into a VssFileDescriptor and each DATABASE into a VssDatabaseInfo through an
 * XmlReader. Both lists are filled once, in the constructor, and read afterwards through the
 * getters.
 */
package com.ixdaria.afc.vssdatabase;

import com.alrero.backupcmd.XmlReader;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A backed-up VSS component (a storage group or a database) as a download set gives it back: its
 * type, name and display name, and the FILE_DESCRIPTOR and DATABASE elements kept in the set's
 * descriptor XML (stored in the set's permission field).
 */
public final class VssDatabaseSet
{
	private final String type;
	private final String name;
	private final String displayName;
	/**
	 * Raw lists of VssFileDescriptor and VssDatabaseInfo; the getters return these live lists.
	 */
	private final ArrayList descriptors = new ArrayList();
	private final ArrayList databases = new ArrayList();

	/**
	 * @param xml the descriptor XML; null or empty gives no descriptors and no databases
	 * @throws IOException if the XML cannot be parsed
	 */
	public VssDatabaseSet(String type, String name, String displayName, String xml) throws IOException
	{
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		if (xml == null || xml.trim().length() == 0)
		{
			// Returning early leaves both lists empty.
			return;
		}
		Document doc;
		try
		{
			doc = new SAXBuilder().build(new StringReader(xml));
		}
		catch (JDOMException e)
		{
			// A parse error becomes an IOException that names the component; an IOException from
			// build itself passes on unchanged.
			throw new IOException("[VssDatabaseSet] Invalid descriptor XML of '" + name + "': " + e.getMessage(), e);
		}
		collect(doc.getRootElement());
	}

	private void collect(Element e) throws IOException
	{
		if ("FILE_DESCRIPTOR".equals(e.getName()))
		{
			VssFileDescriptor d = new VssFileDescriptor();
			d.load(new XmlReader(e));
			descriptors.add(d);
		}
		else if ("DATABASE".equals(e.getName()))
		{
			VssDatabaseInfo d = new VssDatabaseInfo();
			d.load(new XmlReader(e));
			databases.add(d);
		}
		// Children are visited even below a matched element, so a FILE_DESCRIPTOR nested in a
		// DATABASE is still collected. An IOException from load ends the constructor.
		for (Iterator i = e.getChildren().iterator(); i.hasNext(); )
		{
			collect((Element) i.next());
		}
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/** The VssFileDescriptor of each file of the component, in document order. */
	public ArrayList getDescriptors()
	{
		return descriptors;
	}

	/** The VssDatabaseInfo of each database of the component, in document order. */
	public ArrayList getDatabases()
	{
		return databases;
	}
}
