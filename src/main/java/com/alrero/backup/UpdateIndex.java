/*
 * Holds the auto-update and update entries of an update index and moves them between XML and
 * memory. load parses a stream and rebuilds both lists from the root's AutoUpdate and Update
 * children, handing each element to the entry's own load. save writes a LiveUpdate document back
 * to a file. Checked exceptions from either method are rethrown unchecked through rethrow.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class UpdateIndex {
	private ArrayList<AutoUpdateEntry> autoUpdates;
	private ArrayList<UpdateEntry> updates;

	public UpdateIndex() {
		autoUpdates = new ArrayList<AutoUpdateEntry>();
		updates = new ArrayList<UpdateEntry>();
	}

	public final ArrayList<AutoUpdateEntry> getAutoUpdates() {
		return autoUpdates;
	}

	public final void load(InputStream i) {
		try {
			SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads only the given stream.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = builder.build(i);
			Element root = document.getRootElement();

			// get all AutoUpdate
			List al = root.getChildren("AutoUpdate");
			// Each list is replaced rather than appended to, so a second load discards earlier
			// entries; the root element's own name is not checked.
			autoUpdates = new ArrayList<AutoUpdateEntry>();
			for (Iterator j = al.iterator(); j.hasNext();) {
				Element e = (Element) j.next();
				AutoUpdateEntry au = new AutoUpdateEntry();
				au.load(e);
				autoUpdates.add(au);
			}

			// get all Update
			List ul = root.getChildren("Update");
			updates = new ArrayList<UpdateEntry>();
			for (Iterator j = ul.iterator(); j.hasNext();) {
				Element e = (Element) j.next();
				UpdateEntry uEntry = new UpdateEntry("", "");
				uEntry.load(e);
				updates.add(uEntry);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public final void save(String filename) {
		try {
			// A null filename falls back to index.xml, resolved against the working directory.
			if (filename == null)
				filename = "index.xml";
			File f = new File(filename);
			// Opening the stream creates or truncates the file before the document is built.
			FileOutputStream fos = new FileOutputStream(f);
			try {
				if (f.createNewFile())
					fos.flush();

				Element liveUpdate = new Element("LiveUpdate");
				for (AutoUpdateEntry au : autoUpdates) {
					liveUpdate.addContent(au.toElement(true));
				}

				// Update elements are built attribute by attribute here and written after all
				// AutoUpdate elements.
				for (UpdateEntry entry : updates) {
					Element updateElement = new Element("Update");
					updateElement.setAttribute("version", entry.getVersion(true));
					updateElement.setAttribute("compatible", entry.getCompatible());
					updateElement.setAttribute("url", entry.getUrl());
					updateElement.setAttribute("crc", entry.getCrc());
					updateElement.setAttribute("last-modified", entry.getLastModified());
					updateElement.setAttribute("size", entry.getSize());
					liveUpdate.addContent(updateElement);
				}

				Document doc = new Document(liveUpdate);// This is the root
														// element
				Format format = Format.getPrettyFormat();
				// Output is pretty-printed and declared as ISO-8859-1.
				format.setEncoding("ISO-8859-1");
				XMLOutputter outputter = new XMLOutputter(format);
				outputter.output(doc, fos);
			} catch (IOException ie) {
				// An IOException becomes a generic Exception naming the absolute path; the finally
				// block still closes the stream.
				throw new Exception(new StringBuffer()
						.append("Unable to open ").append(f.getAbsolutePath())
						.append("\nPlease check again the setting file").toString());
			} finally {
				fos.close();
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
