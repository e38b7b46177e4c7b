/*
 * Reads an Update element of the update index into a version, a compatible list, a download URL, a
 * CRC, a last-modified text and a size, all kept as strings.
 */
package com.alrero.backup;

import org.jdom.Element;

/** An Update element of the update index: a full installer of a version, with its download, CRC, time and size. */
public final class UpdateEntry extends VersionedItem
{
	private String url;
	private String crc = "";
	private String lastModified = "";
	private String size = "";

	/**
	 * Compatible, CRC, time and size start empty until load fills them.
	 */
	public UpdateEntry(String version, String url)
	{
		setVersion(version);
		this.url = url;
	}

	public void load(Element e)
	{
		// setVersion splits off any '!' exclusion list, and a missing attribute becomes "".
		setVersion(e.getAttributeValue("version"));
		setCompatible(e.getAttributeValue("compatible"));
		// load replaces every field it reads, including the url given to the constructor; product
		// is not read here.
		url = e.getAttributeValue("url", "");
		crc = e.getAttributeValue("crc", "");
		lastModified = e.getAttributeValue("last-modified", "");
		size = e.getAttributeValue("size", "");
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
