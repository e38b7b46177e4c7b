package com.ixdaria.afc.vmware.attrib;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VDDK delta info of a VM disk backup, read from the attributes of its
 * VddkDelta element (see {@link VddkDeltaRecord}).
 */
public class VddkDeltaInfo
{
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Map<String, String> values = new HashMap<String, String>();

	/** @return null when the text holds no VddkDelta element */
	public static VddkDeltaInfo parse(String xml)
	{
		if (xml == null || !xml.contains("<VddkDelta")) return null;
		VddkDeltaInfo info = new VddkDeltaInfo();
		Matcher m = ATTRIBUTE.matcher(xml);
		while (m.find())
			info.values.put(m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
		return info;
	}

	static String escape(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private String get(String name)
	{
		String v = values.get(name);
		return v == null ? "" : v;
	}

	public String getDiskId() { return get("diskId"); }

	/** The disk's path; its disk id when the record names no path. */
	public String getPath() { return values.containsKey("path") ? get("path") : getDiskId(); }

	public String getDiskName() { return get("diskName"); }

	public long getTotalSize() { return Long.parseLong(values.getOrDefault("totalSize", "0")); }

	public String getRefId() { return get("refId"); }

	/** The reference of the first backup of the chain; a full read when missing. */
	public String getInitialRefId() { return values.getOrDefault("initialRefId", "INVALID_KEY"); }

	public String getChangeId() { return get("changeId"); }

	public String getNextChangeId() { return get("nextChangeId"); }

	public String getExtra() { return get("extra"); }
}
