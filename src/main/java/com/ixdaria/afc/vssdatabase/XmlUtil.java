/*
 * Builds XML attribute text for the saved VSS descriptors.
 */
package com.ixdaria.afc.vssdatabase;

/**
 * Helpers for the XML the VSS descriptors are saved as.
 */
public class XmlUtil
{
	/** One attribute with its leading space: {@code  NAME="value"}, the value XML-escaped. */
	public static String getAttrib(String name, String value)
	{
		// & is replaced first so the entities added after it are not escaped twice; a null value
		// gives an empty attribute.
		String v = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		return " " + name + "=\"" + v + "\"";
	}
}
