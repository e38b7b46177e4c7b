/*
 * SAX callback handler that ConfigLoader's constructor builds around itself and hands to the
 * parser, so the parser drives it. For each opening tag, startElement works out the element name
 * and checks the attributes of three elements: init, backup-server and GUI. Of those attributes,
 * only force-impersonation on a GUI element reaches the loader, as a boolean, through the loader
 * reference shared with ConfigLoader. Closing tags change nothing.
 */
package com.ixdaria.obc.core;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link org.xml.sax.ContentHandler} implementation for parsing the settings
 * file read by {@link ConfigLoader}.
 * 
 */
final class ConfigHandler extends DefaultHandler
{
	/**
	 * The loader that receives parsed values. It is set once and kept for as long as the parse
	 * runs.
	 */
	private final ConfigLoader loader;

	/**
	 * ConfigLoader passes itself here before calling parse, so the setter on it is reachable while
	 * callbacks arrive.
	 */
	public ConfigHandler(ConfigLoader confloader)
	{
		loader = confloader;
	}

	/**
	 * Called once per opening tag, in document order. Nested or repeated elements are each handled
	 * independently, with no memory of earlier tags.
	 */
	public final void startElement(	String uri,
									String localName,
									String qname,
									Attributes attribs)
	{
		// A parser that is not namespace-aware (the SAXParserFactory default) reports an empty
		// localName. The qualified name is then used instead, so a plain <GUI> still matches.
		String _qName = localName;
		if ("".equals(_qName))
		{
			_qName = qname;
		} //if

		// Element names compare case-sensitively, so <gui> or <Init> fall through every branch and
		// are ignored.
		if ("init".equals(_qName))
		{
			// the value is read but not kept
			for (int i = 0; attribs != null
					&& i < attribs.getLength(); i++)
			{
				// Attributes are matched by qualified name and case-sensitively. A missing or
				// misspelled attribute simply produces no action.
				if ("default-language".equals(attribs.getQName(i)))
				{
					attribs.getValue(i);
				} //if
			} //for
		}
		else if ("backup-server".equals(_qName))
		{
			// the values are read but not kept
			for (int i = 0; attribs != null
					&& i < attribs.getLength(); i++)
			{
				// The attribute name is fetched once per index and then compared against each
				// expected name in turn.
				String attr = attribs.getQName(i);
				if ("protocol".equals(attr))
				{
					attribs.getValue(i);
				} //if
				else if ("hostname".equals(attr))
				{
					attribs.getValue(i);
				} //if
				else if ("port".equals(attr))
				{
					attribs.getValue(i);
				} //if
			} //for
		}
		else if ("GUI".equals(_qName))
		{
			// only force-impersonation is kept; the other flags are read but not kept
			for (int i = 0; attribs != null
					&& i < attribs.getLength(); i++)
			{
				// The GUI loop checks every attribute of the element. Attributes not named in the
				// checks below reach the end of the loop body untouched.
				String attr = attribs.getQName(i);
				if ("force-impersonation".equals(attr))
				{
					// Only the exact string "true" gives true. For example,
					// force-impersonation="TRUE" or "yes" stores false. If GUI appears more than
					// once, the last occurrence carrying this attribute wins. Without the
					// attribute, the loader keeps whatever it held, false by default.
					loader.setForceImpersonation(
						"true".equals(attribs.getValue(i)));
					// Each matched name ends the iteration at once, so the later comparisons are
					// skipped for that attribute.
					continue;
				} //if

				// Each check from here down follows the same compare-then-continue pattern for one
				// attribute name, in a fixed order.
				if ("enable-logon-domain".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-server-url".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("display-in-uncompressed-size".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-select-language-list".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-en".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ar".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-bg".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ca".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-cs".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-da".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-de".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-el".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-es".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-eu".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-fi".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-fr".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-he".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-hi".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-hu".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-nl".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-id".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-is".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-it".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-iw".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ja".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ko".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-lt".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ms".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-no".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-pl".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-pt_PT".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-pt_BR".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ro".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-ru".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-sl".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-sv".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-th".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-th_th".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-tr".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-uk".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-vi".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-zh_tw".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

				if ("hide-language-zh_cn".equals(attr))
				{
					"true".equals(attribs.getValue(i));
					continue;
				} //if

			} //for
		} //else if
	}

	/**
	 * No per-element state is opened in startElement, so there is nothing to close when a tag
	 * ends.
	 */
	public final void endElement(	String uri,
									String localName,
									String qname)
	{
	}
}
