/*
 * Serialises one SurveyRequest to a Writer as XML in a fixed order: declaration, opening request
 * element with account attributes and survey time, the computer element, the backup-set and
 * destination counts, then the closing tag. attr handles escaping and null omission for every
 * attribute, and writeCounts emits both count sections the same way.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.ComputerInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a survey request as the XML document that is uploaded:
 * &lt;request action=".." account-id=".." account-key=".."&gt;&lt;compInfo ../&gt;&lt;backupSets&gt;&lt;count
 * type=".." value=".."/&gt;..&lt;/backupSets&gt;&lt;destinations&gt;..&lt;/destinations&gt;&lt;/request&gt;.
 */
public final class SurveyUploader
{
	private final SurveyRequest request;

	public SurveyUploader(SurveyRequest request)
	{
		this.request = request;
	}

	public final SurveyRequest getRequest()
	{
		return request;
	}

	public final void write(Writer out) throws IOException
	{
		SurveyReport report = request.getReport();
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.write("<" + request.getRequestName());
		attr(out, "action", request.getAction());
		attr(out, "account-id", request.getAccountId());
		attr(out, "account-key", request.getAccountKey());
		attr(out, "time", report.getSurveyTime());
		out.write(">\n");
		ComputerInfo ci = report.getComputerInfo();
		out.write("<" + request.getComputerName());
		// Without computer info the element is still written, but bare.
		if (ci != null)
		{
			attr(out, "id", ci.getID());
			attr(out, "os", ci.getOSNameWithArch());
			attr(out, "cpu", ci.getCpuModel());
			attr(out, "ram", Long.toString(ci.getRamSize()));
			attr(out, "timezone", ci.getTimezone());
			attr(out, "model", ci.getSystemModel());
		}
		out.write("/>\n");
		StatisticsCounts counts = report.getStatistics();
		// Missing statistics still produce both sections, each empty.
		writeCounts(out, "backupSets", counts == null ? null : counts.getBackupSetCounts());
		writeCounts(out, "destinations", counts == null ? null : counts.getDestinationCounts());
		out.write("</" + request.getRequestName() + ">\n");
	}

	private static void writeCounts(Writer out, String name, Map counts) throws IOException
	{
		out.write("<" + name + ">\n");
		if (counts != null)
		{
			// Copying into a TreeMap orders entries by key so the output is stable; keys must
			// therefore be mutually comparable and non-null.
			for (Iterator it = new TreeMap(counts).entrySet().iterator(); it.hasNext();)
			{
				Map.Entry e = (Map.Entry) it.next();
				out.write("<count");
				attr(out, "type", String.valueOf(e.getKey()));
				attr(out, "value", String.valueOf(e.getValue()));
				out.write("/>\n");
			}
		}
		out.write("</" + name + ">\n");
	}

	private static void attr(Writer out, String name, String value) throws IOException
	{
		// A null value omits the attribute entirely rather than writing an empty one.
		if (value == null) return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// Control characters below 0x20, including tab and newline, become spaces; e.g.
			// "a<b\n" is written as "a&lt;b ".
			default: sb.append(c < 0x20 ? ' ' : c);
			}
		}
		out.write(" " + name + "=\"" + sb + "\"");
	}
}
