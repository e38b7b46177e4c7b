/*
 * Holds a path and file specification and converts them to and from a FILE_DESCRIPTOR XML element,
 * using the same scheme as the database descriptor. toXml always encodes and sets
 * URL_ENCODE="TRUE", and load decodes only when that flag is exactly TRUE. There is no setter or
 * value constructor, so non-empty values come only from load.
 */
package com.ixdaria.afc.vssdatabase;

import com.alrero.backupcmd.UrlCodec;
import com.alrero.backupcmd.XmlReader;

import java.io.IOException;

/**
 * Describes a file by path and file specification, stored as a FILE_DESCRIPTOR element.
 */
public final class VssFileDescriptor {
	private String path = "";
	private String fileSpec = "";
	
	public final String getPath() {
		return path;
	}
	
	public final String getFileSpec() {
		return fileSpec;
	}
	
	public final String toXml() {
		String tag = "FILE_DESCRIPTOR";
		
		String xml = "";
		xml += "<";
		xml += tag;
		xml += XmlUtil.getAttrib("PATH", UrlCodec.encode(path));
		xml += XmlUtil.getAttrib("FILE_SPEC", UrlCodec.encode(fileSpec));
		xml += XmlUtil.getAttrib("URL_ENCODE", "TRUE");
		xml += "/>";
		
		return xml;
	}
	
	public final void load(XmlReader xmlReader) throws IOException {
		String tag = xmlReader.getTagName();
		String urlEncode = "FALSE";
		boolean isUrlEncode = false;
		
		// A tag other than FILE_DESCRIPTOR aborts with IOException before either field changes.
		if (!"FILE_DESCRIPTOR".equals(tag)) {
			throw new IOException("[ComponentNode.load] Tag='" + tag + "' encountered.");
		}
		
		urlEncode = xmlReader.getAttribute("URL_ENCODE");
		// An absent flag, or any value other than TRUE, leaves both attributes undecoded.
		isUrlEncode = ((urlEncode != null) ? "TRUE".equals(urlEncode) : false);
		
		path = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("PATH"))) : xmlReader.getAttribute("PATH"));
		
		fileSpec = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("FILE_SPEC"))) : xmlReader.getAttribute("FILE_SPEC"));
	}
}
