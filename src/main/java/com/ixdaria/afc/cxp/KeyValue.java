/*
 * Holds one named value of a key as its text form, plus its type and display attributes, and
 * converts it to and from a Value XML element. Key stores these objects and replaces them whole on
 * update, parsing the text by type in its getters. write and read are inverse, and write emits
 * only the attributes that differ from the defaults of the short constructor.
 */
package com.ixdaria.afc.cxp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jdom.Element;

/**
 * A named value of a key, of one type ("string", "boolean", "integer", "long" or "double"),
 * with its display attributes. Written as
 * {@code <Value name=".." type=".." data=".."/>}; a null value is written without data.
 */
public class KeyValue implements Node, Property, Cloneable, java.io.Serializable
{
    /**
     * Type tags written in the type attribute; Key's getters parse the text according to the
     * getter called, not according to this tag.
     */
    public static final String STRING = "string";
    public static final String BOOLEAN = "boolean";
    public static final String INTEGER = "integer";
    public static final String LONG = "long";
    public static final String DOUBLE = "double";

    private final String name;
    private final String type;
    private final String data;
    private final boolean visible;
    private final Map<String, String> attributes;
    private final boolean inheritParentAttribs;
    private final boolean readOnly;
    private final String valueAlias;
    private final String comment;

    public KeyValue(String name, String type, String data)
    {
        // The defaults are visible, no attributes, not inherited, not read-only, and no alias or
        // comment; write omits exactly these.
        this(name, type, true, null, false, false, null, null, data);
    }

    public KeyValue(String name, String type, boolean visible, Map<String, String> attributes,
        boolean inheritParentAttribs, boolean readOnly, String valueAlias, String comment, String data)
    {
        this.name = name;
        this.type = type;
        this.visible = visible;
        // The caller's map is copied, so later changes to it do not reach this value; a null map
        // becomes an empty one.
        this.attributes = attributes == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(attributes);
        this.inheritParentAttribs = inheritParentAttribs;
        this.readOnly = readOnly;
        this.valueAlias = valueAlias;
        this.comment = comment;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    /** The value in its written (text) form; null when the value is null. */
    public String getString()
    {
        return data;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public Map<String, String> getAttributes()
    {
        // Returns the value's own map, not a copy, so changes to it show up in the next write.
        return attributes;
    }

    public boolean isInheritParentAttribs()
    {
        return inheritParentAttribs;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public String getValueAlias()
    {
        return valueAlias;
    }

    public String getComment()
    {
        return comment;
    }

    /** Adds this value to the element of its key. */
    public void write(Element keyElement)
    {
        Element e = new Element("Value");
        e.setAttribute("name", name);
        e.setAttribute("type", type);
        // Omitting null data lets read return null again, which Key's getStringValue with a
        // default then treats as missing.
        if (data != null)
        {
            e.setAttribute("data", data);
        }
        if (!visible)
        {
            e.setAttribute("visible", "N");
        }
        if (inheritParentAttribs)
        {
            e.setAttribute("inherit-parent-attribs", "Y");
        }
        if (readOnly)
        {
            e.setAttribute("read-only", "Y");
        }
        if (valueAlias != null)
        {
            e.setAttribute("alias", valueAlias);
        }
        if (comment != null)
        {
            e.setAttribute("comment", comment);
        }
        for (Map.Entry<String, String> a : attributes.entrySet())
        {
            Element ae = new Element("Attribute");
            ae.setAttribute("name", a.getKey());
            // A null attribute value is written as an empty string, so it reads back as "" rather
            // than null.
            ae.setAttribute("value", a.getValue() == null ? "" : a.getValue());
            e.addContent(ae);
        }
        keyElement.addContent(e);
    }

    /** Reads a value written by write. */
    public static KeyValue read(Element e)
    {
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        for (Iterator i = e.getChildren("Attribute").iterator(); i.hasNext();)
        {
            Element ae = (Element) i.next();
            // An attribute name given twice keeps the last value, in the place of the first.
            attrs.put(ae.getAttributeValue("name"), ae.getAttributeValue("value"));
        }
        // A missing type reads as string, so a bare Value element becomes a StringValue.
        String type = e.getAttributeValue("type", STRING);
        // visible defaults to true unless written as N, matching write, which writes it only when
        // it is false.
        boolean visible = !"N".equals(e.getAttributeValue("visible"));
        boolean inherit = "Y".equals(e.getAttributeValue("inherit-parent-attribs"));
        boolean readOnly = "Y".equals(e.getAttributeValue("read-only"));
        String name = e.getAttributeValue("name");
        String alias = e.getAttributeValue("alias");
        String comment = e.getAttributeValue("comment");
        String data = e.getAttributeValue("data");
        // String values come back as StringValue, the same class Key.put builds, so a tree that
        // was read and a tree that was updated hold the same value classes.
        if (STRING.equals(type))
        {
            return new StringValue(name, visible, attrs, inherit, readOnly, alias, comment, data);
        }
        return new KeyValue(name, type, visible, attrs, inherit, readOnly, alias, comment, data);
    }

    public String toString()
    {
        // Example: a value port with data 8080 gives port=8080; null data gives port=null.
        return name + "=" + data;
    }
}
