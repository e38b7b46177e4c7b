/*
 * Holds one database's GUID, name, type and EDB path and converts them to and from a DATABASE XML
 * element. toXml URL-encodes every value and adds URL_ENCODE="TRUE". load reads that flag back and
 * decodes only when it is exactly TRUE, so elements written without the flag are read as plain
 * text. load overwrites all four fields from the reader's current element.
 */
package com.ixdaria.afc.vssdatabase;

import com.alrero.backupcmd.UrlCodec;
import com.alrero.backupcmd.XmlReader;

import java.io.IOException;

/**
 * Describes a database by GUID, name, type and EDB path, stored as a DATABASE element.
 */
public final class VssDatabaseInfo {
	/**
	 * All fields start empty, so a default-constructed instance serializes to empty attributes.
	 */
	private String guid = "";
	private String name = "";
	private String edbPath = "";
	private String type = "";
	
	public VssDatabaseInfo() {
	}
	
	/**
	 * Argument order differs from field order: the type comes third and the EDB path last.
	 */
	public VssDatabaseInfo(String strGuid, String strName, String strDbType, String strEdbPath) {
		guid = strGuid;
		name = strName;
		edbPath = strEdbPath;
		type = strDbType;
	}
	
	public final String getGuid() {
		return guid;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getEdbPath() {
		return edbPath;
	}
	
	public final String getType() {
		return type;
	}
	
	public final String toXml() {
		String tag = "DATABASE";
		
		String xml = "";
		xml += "<";
		xml += tag;
		xml += XmlUtil.getAttrib("GUID", UrlCodec.encode(guid));
		xml += XmlUtil.getAttrib("NAME", UrlCodec.encode(name));
		xml += XmlUtil.getAttrib("TYPE", UrlCodec.encode(type));
		xml += XmlUtil.getAttrib("EDB_PATH", UrlCodec.encode(edbPath));
		xml += XmlUtil.getAttrib("URL_ENCODE", "TRUE");
		xml += "/>";
		
		return xml;
	}
	
	public final void load(XmlReader xmlReader) throws IOException {
		String tag = xmlReader.getTagName();
		String urlEncode = "FALSE";
		boolean isUrlEncode = false;
		
		// Any other element is rejected with IOException before a field changes, so a reader on
		// the wrong tag does not half-load an object.
		if (!"DATABASE".equals(tag)) {
			throw new IOException("[Database.load] Tag='" + tag + "' encountered.");
		}
		
		urlEncode = xmlReader.getAttribute("URL_ENCODE");
		// A missing URL_ENCODE attribute, or any other value such as "true" in lower case, means
		// every attribute below is taken verbatim.
		isUrlEncode = ((urlEncode != null) ? "TRUE".equals(urlEncode) : false);
		
		guid = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("GUID"))) : xmlReader.getAttribute("GUID"));
		
		name = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("NAME"))) : xmlReader.getAttribute("NAME"));
		
		type = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("TYPE"))) : xmlReader.getAttribute("TYPE"));
		
		edbPath = (isUrlEncode ? new String(UrlCodec.decode(xmlReader.getAttribute("EDB_PATH"))) : xmlReader.getAttribute("EDB_PATH"));
	}
}
