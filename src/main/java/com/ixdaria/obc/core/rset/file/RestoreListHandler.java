/*
 * Base SAX handler for server reply documents: parse runs a new parser over the stream with this
 * object as the handler, and start tags are counted as they arrive.
 */
package com.ixdaria.obc.core.rset.file;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's reply to a restore request (an XML document) with SAX; subclasses take the
 * elements they need through the DefaultHandler callbacks. reset() prepares it for a request that
 * is sent again after a dropped connection.
 */
public class RestoreListHandler extends DefaultHandler
{
    private int elements = 0;

    public void parse(InputStream in) throws IOException, ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // External general and parameter entities and external DTD loading are switched off; a
        // factory that does not support one of these features throws before anything is parsed.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.newSAXParser().parse(in, this);
    }

    public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes) throws SAXException
    {
        // Subclasses that override startElement must call super for getElementCount to stay right.
        elements++;
    }

    /** Number of elements read since the last reset. */
    public final int getElementCount()
    {
        return elements;
    }

    public void reset()
    {
        // parse does not clear the count, so without reset the counts of several parses add up.
        elements = 0;
    }
}
