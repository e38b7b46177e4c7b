/*
 * Holds the root keys of a settings document and converts them to and from XML with JDOM. read
 * parses a stream: the reserved server key is rebuilt as ReservedServerSettings, and every other
 * Key element goes through the cxp Key factory. write turns each key back into an element under a
 * Settings root and prints it in UTF-8.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.cxp.SettingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * A settings document: a list of root keys written as one XML document
 * ({@code <Settings>} holding one {@code <Key>} element per root key).
 */
public class Settings
{
  private ArrayList keys = new ArrayList();

  public final Collection getKeys()
  {
    return keys;
  }

  public final void setKey(ArrayList keys)
  {
    // Null is replaced by an empty list, so read, write and getKeys never meet a null list.
    this.keys = keys != null ? keys : new ArrayList();
  }

  public final void addRootKey(Key key)
  {
    keys.add(key);
  }

  /** Replaces the root keys by those of the document read from the stream. */
  public void read(InputStream in) throws IOException
  {
    try
    {
      // The root element's name is not checked; only its Key children are read, and any other
      // element is skipped.
      Element root = new SAXBuilder().build(in).getRootElement();
      ArrayList list = new ArrayList();
      for (Iterator i = root.getChildren("Key").iterator(); i.hasNext();)
      {
        Element e = (Element) i.next();
        if (Key.RESERVED_SERVER_KEY.equals(e.getAttributeValue("name")))
        {
          Key k = new ReservedServerSettings();
          k.read(e);
          list.add(k);
        }
        else
        {
          list.add(com.ixdaria.afc.cxp.Key.fromElement(e));
        }
      }
      // Assigned only after every key has parsed, so a parse failure leaves the current keys
      // untouched.
      keys = list;
    }
    catch (JDOMException e)
    {
      // Parse and setting failures reach the caller as IOException, with the cause kept.
      throw new IOException("[Settings.read] Not a settings document: " + e.getMessage(), e);
    }
    catch (SettingException e)
    {
      throw new IOException("[Settings.read] " + e.getMessage(), e);
    }
  }

  /** Writes the root keys as one document; a write failure is printed, not thrown. */
  public void write(OutputStream out)
  {
    Element root = new Element("Settings");
    for (Iterator i = keys.iterator(); i.hasNext();)
    {
      // Every key must be a cxp Key; any other object in the list throws ClassCastException here.
      root.addContent(((com.ixdaria.afc.cxp.Key) i.next()).toElement());
    }
    try
    {
      // The stream is flushed but left open for the caller.
      new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8")).output(new Document(root), out);
      out.flush();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
}
