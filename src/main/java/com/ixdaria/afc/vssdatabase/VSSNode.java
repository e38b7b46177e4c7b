/*
 * A VSS writer component with an extra info text, written as a Component element that carries that
 * info and its owners.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * A component offered by a VSS writer: its type, name and path (as the writer reports them) and
 * extra information.
 */
public class VSSNode extends IVSSBasic.ComponentNode
{
	protected String expInfo;

	public VSSNode(String type, String name, String path, String expInfo)
	{
		// The constructor takes the name before the path; the superclass takes the path first.
		super(type, path, name);
		this.expInfo = expInfo;
	}

	public String getPath()
	{
		return path;
	}

	public String getDisplayName()
	{
		return name;
	}

	public String generateXML()
	{
		return "<Component type=\"" + xml(type) + "\" name=\"" + xml(name) + "\" path=\"" + xml(path) + "\" info=\"" + xml(expInfo) + "\""
			+ (ownerServers.length() == 0 ? "" : " owners=\"" + xml(ownerServers) + "\"") + "/>";
	}
}
