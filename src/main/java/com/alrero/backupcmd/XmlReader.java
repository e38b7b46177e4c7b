/*
 * Thin reader over a JDOM element; unlike XmlNode.getAttribute, which returns null, it never
 * returns null, so a missing and an empty attribute look alike.
 */
package com.alrero.backupcmd;

import org.jdom.Element;

/**
 * Reads one element of an XML document: its tag name and attributes.
 */
public class XmlReader
{
  private final Element element;

  public XmlReader(Element element)
  {
    this.element = element;
  }

  public String getTagName()
  {
    return element.getName();
  }

  /** The attribute's value, or "" when the element has no such attribute. */
  public String getAttribute(String name)
  {
    String v = element.getAttributeValue(name);
    return v != null ? v : "";
  }
}
