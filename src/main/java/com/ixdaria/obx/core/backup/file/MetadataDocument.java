/*
 * Converts a job's index metadata between JSON and a map from folder key to lists of
 * IndexFileInfo. Two static operations work across jobs: merge adds files the target lacks, and
 * findOutdated picks files of an earlier map that the current one dropped. A document built from a
 * map takes the current VERSION, while a parsed one keeps the version its text states (1 when
 * absent). The layout is {version, files: {folder: [info...]}}, each info with its attribute and
 * chain; null attributes are written as JSON null and read back as null.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The index metadata of a backup job ("index.metadata.json" in the job's folder): for each folder
 * below the job folder ("" for the job folder, "subindex/<key>" for a sub-index) the index files
 * there, each with the chain of uploads it is restored from. Version 2 records the checksum file
 * of each upload (an in-file delta of the index needs it).
 */
public class MetadataDocument
{
	/**
	 * Used only by the map constructor. A parsed document keeps its own version.
	 */
	static final int VERSION = 2;

	private final int version;
	/**
	 * Held by reference: the map constructor does not copy its argument, and getEntries returns
	 * this map itself.
	 */
	private final HashMap<String, ArrayList<IndexFileInfo>> entries;

	public MetadataDocument(HashMap<String, ArrayList<IndexFileInfo>> entries)
	{
		this.version = VERSION;
		this.entries = entries;
	}

	public MetadataDocument(String json)
	{
		JSONObject doc = new JSONObject(json);
		// A document with no "version" key is taken as version 1.
		this.version = doc.optInt("version", 1);
		this.entries = new HashMap<String, ArrayList<IndexFileInfo>>();
		// A missing "files" object gives an empty map. A folder whose value is not an array makes
		// getJSONArray throw JSONException.
		JSONObject folders = doc.optJSONObject("files");
		if (folders != null)
		{
			for (String key : folders.keySet())
			{
				ArrayList<IndexFileInfo> infos = new ArrayList<IndexFileInfo>();
				JSONArray list = folders.getJSONArray(key);
				for (int i = 0; i < list.length(); i++)
				{
					// Files keep their listed order within each folder.
					infos.add(toInfo(list.getJSONObject(i)));
				}
				entries.put(key, infos);
			}
		}
	}

	public int getVersion()
	{
		return version;
	}

	public HashMap<String, ArrayList<IndexFileInfo>> getEntries()
	{
		return entries;
	}

	public String toJson()
	{
		JSONObject folders = new JSONObject();
		for (Map.Entry<String, ArrayList<IndexFileInfo>> e : entries.entrySet())
		{
			JSONArray list = new JSONArray();
			for (IndexFileInfo info : e.getValue())
			{
				list.put(toJson(info));
			}
			folders.put(e.getKey(), list);
		}
		// The version written is the one this document holds, so a parsed version 1 document stays
		// version 1 when written out again.
		return new JSONObject().put("version", version).put("files", folders).toString();
	}

	/** Adds to the map the files of the entries it does not hold yet (by folder, name and destination). */
	public static void merge(HashMap<String, ArrayList<IndexFileInfo>> target, HashMap<String, ArrayList<IndexFileInfo>> entries)
	{
		// Existing lists in target are extended in place. A new folder gets a fresh list, so later
		// merges into target do not change the lists of the entries map.
		for (Map.Entry<String, ArrayList<IndexFileInfo>> e : entries.entrySet())
		{
			ArrayList<IndexFileInfo> infos = target.get(e.getKey());
			if (infos == null)
			{
				target.put(e.getKey(), new ArrayList<IndexFileInfo>(e.getValue()));
				continue;
			}
			for (IndexFileInfo info : e.getValue())
			{
				boolean held = false;
				for (IndexFileInfo have : infos)
				{
					// A file counts as held when both name and destination match. For example, idx
					// on destination 1 is added beside idx on destination 2. Added files join
					// infos, so two equal files in one source list are added only once; the same
					// IndexFileInfo object is shared, not copied.
					held |= have.getFileName().equals(info.getFileName()) && have.getDestinationId() == info.getDestinationId();
				}
				if (!held)
				{
					infos.add(info);
				}
			}
		}
	}

	/**
	 * The files of the earlier metadata that the new one no longer refers to (by folder and stored
	 * name); null when there is no earlier metadata or nothing is outdated.
	 */
	public static HashMap<String, ArrayList<IndexFileInfo>> findOutdated(HashMap<String, ArrayList<IndexFileInfo>> current,
		HashMap<String, ArrayList<IndexFileInfo>> previous)
	{
		if (previous == null)
		{
			// Without earlier metadata there is nothing to report.
			return null;
		}
		HashMap<String, ArrayList<IndexFileInfo>> outdated = new HashMap<String, ArrayList<IndexFileInfo>>();
		for (Map.Entry<String, ArrayList<IndexFileInfo>> e : previous.entrySet())
		{
			Set<String> kept = new HashSet<String>();
			// A folder missing from current keeps nothing, so each of its earlier files that has
			// an attribute counts as outdated.
			ArrayList<IndexFileInfo> now = current == null ? null : current.get(e.getKey());
			for (int i = 0; now != null && i < now.size(); i++)
			{
				// Matching uses the stored name only, not the destination, and files without an
				// attribute are skipped on both sides. For example, if previous "" holds a.gz and
				// b.gz and current "" holds b.gz, the result is {"": [a.gz]}.
				if (now.get(i).getFileAttribute() != null)
				{
					kept.add(now.get(i).getFileAttribute().getName());
				}
			}
			for (IndexFileInfo info : e.getValue())
			{
				if (info.getFileAttribute() != null && !kept.contains(info.getFileAttribute().getName()))
				{
					ArrayList<IndexFileInfo> list = outdated.get(e.getKey());
					if (list == null)
					{
						outdated.put(e.getKey(), list = new ArrayList<IndexFileInfo>());
					}
					list.add(info);
				}
			}
		}
		// An empty result becomes null, so callers test for null alone.
		return outdated.isEmpty() ? null : outdated;
	}

	private static JSONObject toJson(IndexFileInfo info)
	{
		JSONArray chain = new JSONArray();
		for (IndexFileEntry entry : info.getEntries())
		{
			chain.put(new JSONObject().put("jobId", entry.getJobId()).put("type", entry.getType()).put("size", entry.getSize())
				.put("lastModified", entry.getLastModified()).put("crc", entry.getCrc()).put("destinationId", entry.getDestinationId())
				.put("checksum", toJson(entry.getChecksumAttribute())));
		}
		// JSONObject.put drops a key whose value is null, so a null subPath is left out. toInfo
		// then reads it back as "" through its default.
		return new JSONObject().put("subPath", info.getSubPath()).put("fileName", info.getFileName()).put("destinationId", info.getDestinationId())
			.put("fileSize", info.getFileSize()).put("lastModified", info.getLastModified()).put("crcMode", info.getCrcMode())
			.put("attribute", toJson(info.getFileAttribute())).put("entries", chain);
	}

	private static Object toJson(FileAttribute fa)
	{
		if (fa == null)
		{
			// JSONObject.NULL rather than null keeps the key present. toAttribute sees a
			// non-object there and returns null.
			return JSONObject.NULL;
		}
		// Only the name, size, time, CRC and the gzip and encrypt flags are kept; toAttribute
		// rebuilds the attribute from exactly these.
		return new JSONObject().put("name", fa.getName()).put("size", fa.getSize()).put("lastModified", fa.getLastModified()).put("crc", fa.getCRC())
			.put("gzip", fa.isGzip()).put("encrypt", fa.isEncrypt());
	}

	private static IndexFileInfo toInfo(JSONObject o)
	{
		ArrayList<IndexFileEntry> chain = new ArrayList<IndexFileEntry>();
		JSONArray list = o.optJSONArray("entries");
		// Missing entries give an empty chain. Required fields are read with get methods, which
		// throw JSONException when a field is absent.
		for (int i = 0; list != null && i < list.length(); i++)
		{
			JSONObject e = list.getJSONObject(i);
			chain.add(new IndexFileEntry(e.getString("jobId"), e.getString("type"), e.getLong("size"), e.getLong("lastModified"), e.getInt("crc"),
				e.getLong("destinationId"), toAttribute(e.opt("checksum"))));
		}
		// The full constructor is used, so the recorded size, time and crcMode come back as stored
		// rather than from the attribute.
		return new IndexFileInfo(o.optString("subPath", ""), o.getString("fileName"), toAttribute(o.opt("attribute")), o.getLong("destinationId"),
			o.getLong("fileSize"), o.getLong("lastModified"), o.getInt("crcMode"), chain);
	}

	private static FileAttribute toAttribute(Object o)
	{
		// Both a missing key and JSONObject.NULL fail this test and give null.
		if (!(o instanceof JSONObject))
		{
			return null;
		}
		JSONObject a = (JSONObject) o;
		// The type is always FILE, since no type is written.
		return new FileAttribute(a.getString("name"), FileSystemObjectType.FILE, a.getLong("lastModified"), a.getLong("size"), a.getInt("crc"),
			a.getBoolean("gzip"), a.getBoolean("encrypt"));
	}
}
