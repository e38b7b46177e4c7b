/*
 * Element of the tree XmlTreeParser builds: tag, attributes in insertion order and child nodes,
 * filled through package-private setters.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * An element of a parsed XML reply (or the document itself, whose child is the root element).
 */
public class XmlElement extends XmlNode
{
	private final String tagName;
	private final LinkedHashMap attributes = new LinkedHashMap();
	private final ArrayList children = new ArrayList();

	XmlElement(String tagName)
	{
		super(null);
		this.tagName = tagName;
	}

	final void setAttribute(String name, String value)
	{
		attributes.put(name, value);
	}

	final void addChild(XmlNode child)
	{
		children.add(child);
	}

	public String getTagName()
	{
		return tagName;
	}

	public String getAttribute(String name)
	{
		return (String) attributes.get(name);
	}

	public Enumeration children()
	{
		return Collections.enumeration(children);
	}

	public boolean isEmpty()
	{
		return children.isEmpty();
	}

	/**
	 * Concatenates the children's text depth-first, so <a>x<b>y</b>z</a> gives "xyz"; an element
	 * without text children gives an empty string, never null.
	 */
	public String getText()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < children.size(); i++)
		{
			String t = ((XmlNode) children.get(i)).getText();
			if (t != null) sb.append(t);
		}
		return sb.toString();
	}

	public String toString()
	{
		// Prints the tag and the attribute map, such as "<a {x=1}>"; children are not shown.
		return "<" + tagName + " " + attributes + ">";
	}
}
