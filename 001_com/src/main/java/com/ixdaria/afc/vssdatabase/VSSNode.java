package com.ixdaria.afc.vssdatabase;

/**
 * A component offered by a VSS writer: its type, name and path (as the writer reports them) and
 * extra information.
 */
public class VSSNode implements IVSSBasic.Node
{
	protected String type;
	protected String name;
	protected String path;
	protected String expInfo;

	public VSSNode(String type, String name, String path, String expInfo)
	{
		this.type = type;
		this.name = name;
		this.path = path;
		this.expInfo = expInfo;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public String getDisplayName()
	{
		return name;
	}

	public String getDisplayPath()
	{
		return path;
	}

	public String getSelectionPath()
	{
		return path;
	}

	public String generateXML()
	{
		return "<Component type=\"" + xml(type) + "\" name=\"" + xml(name) + "\" path=\"" + xml(path) + "\" info=\"" + xml(expInfo) + "\"/>";
	}

	private static String xml(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
