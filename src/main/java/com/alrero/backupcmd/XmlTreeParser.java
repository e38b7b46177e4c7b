/*
 * Parses a whole stream with the JDK DOM parser, then copies the DOM into XmlElement and XmlNode
 * objects so callers work only with that tree. parse wraps the root in a tag-less element, convert
 * recurses over child elements, and checkTag tests a node's tag before a caller reads it. Every
 * parser or read failure leaves as XmlParseException with its cause attached.
 */
package com.alrero.backupcmd;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a reply of the backup server into a tree of XmlElement/XmlNode; the returned node stands
 * for the document, its first child is the root element. External entities are not loaded; a reply
 * that can't be read or parsed gives XmlParseException.
 */
public final class XmlTreeParser
{
	public XmlTreeParser()
	{
	}

	public static XmlElement parse(InputStream in) throws XmlParseException
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			// A document with a DOCTYPE declaration is rejected with a SAXException, reported
			// below as XmlParseException; a parser without this feature fails at configuration
			// instead.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(in);
			XmlElement top = new XmlElement(null);
			top.addChild(convert(doc.getDocumentElement()));
			return top;
		}
		catch (ParserConfigurationException e)
		{
			throw new XmlParseException("[XmlTreeParser.parse] " + e.getMessage(), e);
		}
		catch (SAXException e)
		{
			throw new XmlParseException("[XmlTreeParser.parse] " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new XmlParseException("[XmlTreeParser.parse] Reply not read: " + e.getMessage(), e);
		}
	}

	private static XmlElement convert(Element e)
	{
		XmlElement x = new XmlElement(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			x.setAttribute(a.getName(), a.getValue());
		}
		NodeList nodes = e.getChildNodes();
		// Keeps child elements, and text or CDATA that is not whitespace-only, untrimmed; comments
		// and processing instructions are dropped, so <a> hi <b/></a> gives the children " hi "
		// and <b>.
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				x.addChild(convert((Element) n));
			}
			else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				&& n.getNodeValue().trim().length() > 0)
			{
				x.addChild(new XmlNode(n.getNodeValue()));
			}
		}
		return x;
	}

	/**
	 * The node must be an element with the given tag.
	 */
	public static void checkTag(XmlNode node, String tag) throws XmlParseException
	{
		// The tag must not be null. The node parse returns has a null tag, so it fails here and is
		// reported as text; check its first child instead.
		if (node == null || !tag.equals(node.getTagName()))
		{
			throw new XmlParseException("[XmlTreeParser.checkTag] Expected <" + tag + ">, found "
				+ (node == null ? "nothing" : node.getTagName() == null ? "text" : "<" + node.getTagName() + ">"));
		}
	}
}
