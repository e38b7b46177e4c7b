/*
 * Base node whose defaults describe a text leaf: no tag, no attributes, no children; XmlElement
 * overrides each of these.
 */
package com.alrero.backupcmd;

import java.util.Collections;
import java.util.Enumeration;

/**
 * A node of a parsed XML reply. A plain node holds text; elements (XmlElement) also have a tag,
 * attributes and children.
 */
public class XmlNode
{
	private final String text;

	XmlNode(String text)
	{
		// Text is kept as parsed, surrounding whitespace included; XmlElement passes null and
		// supplies text through its own getText.
		this.text = text;
	}

	/** The text of the node (of an element: all its text). */
	public String getText()
	{
		return text;
	}

	/** The tag, null for a text node. */
	public String getTagName()
	{
		return null;
	}

	/** The attribute's value, null when the node has none of that name. */
	public String getAttribute(String name)
	{
		return null;
	}

	/** The child nodes (elements and non-blank text), in document order. */
	public Enumeration children()
	{
		return Collections.emptyEnumeration();
	}

	public boolean isEmpty()
	{
		return true;
	}

	public String toString()
	{
		return text;
	}
}
