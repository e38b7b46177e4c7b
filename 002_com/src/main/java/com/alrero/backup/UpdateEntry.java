package com.alrero.backup;

import org.jdom.Element;

/** An Update element of the update index: a full installer of a version, with its download, CRC, time and size. */
public final class UpdateEntry extends VersionedItem
{
	private String url;
	private String crc = "";
	private String lastModified = "";
	private String size = "";

	public UpdateEntry(String version, String url)
	{
		setVersion(version);
		this.url = url;
	}

	public void load(Element e)
	{
		setVersion(e.getAttributeValue("version"));
		setCompatible(e.getAttributeValue("compatible"));
		url = value(e, "url");
		crc = value(e, "crc");
		lastModified = value(e, "last-modified");
		size = value(e, "size");
	}

	private static String value(Element e, String name)
	{
		String v = e.getAttributeValue(name);
		return v == null ? "" : v;
	}

	public String getUrl()
	{
		return url;
	}

	public String getCrc()
	{
		return crc;
	}

	public String getLastModified()
	{
		return lastModified;
	}

	public String getSize()
	{
		return size;
	}
}
