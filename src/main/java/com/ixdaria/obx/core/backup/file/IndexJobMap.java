/*
 * Maps index keys to backup job IDs, keeping the main index's job apart from the sub-index map. It
 * converts to and from the text stored in statistics. parse accepts a bare job ID or a JSON object
 * with "main" and "subIndexes"; toText always writes the JSON form.
 */
package com.ixdaria.obx.core.backup.file;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backup job whose folder holds the last uploaded copy of each index of a destination: the
 * main index (key null) and each sub-index by its key, as the destination's statistics record it
 * (a JSON object; a plain job ID is the main index's job alone). A job ID marked deleted
 * ("deleted:" before it) names a job whose index was removed.
 */
public class IndexJobMap
{
	static final String DELETED_MARK = "deleted:";

	/** The jobs of the sub-indexes, by key. */
	public final Map<String, String> jobIds = new LinkedHashMap<String, String>();
	private String mainJobId;

	public void put(String key, String jobId)
	{
		// A null key always selects the main index, so no sub-index can be stored under null.
		if (key == null)
		{
			mainJobId = jobId;
		}
		else
		{
			jobIds.put(key, jobId);
		}
	}

	public String getJobId(String key)
	{
		return key == null ? mainJobId : jobIds.get(key);
	}

	/** The map the text records, null for no text. */
	public static IndexJobMap parse(String text)
	{
		// Null, empty or blank text yields null, not an empty map.
		if (text == null || "".equals(text.trim()))
		{
			return null;
		}
		IndexJobMap map = new IndexJobMap();
		if (!text.trim().startsWith("{"))
		{
			// Any text not starting with '{' is one main job ID, trimmed. For example, " job42 "
			// gives main job "job42" and no sub-indexes.
			map.mainJobId = text.trim();
			return map;
		}
		try
		{
			// The untrimmed text is parsed; JSON allows whitespace around the object.
			JSONObject o = new JSONObject(text);
			map.mainJobId = o.has("main") ? o.getString("main") : null;
			JSONObject subs = o.optJSONObject("subIndexes");
			if (subs != null)
			{
				for (String key : subs.keySet())
				{
					map.jobIds.put(key, subs.getString(key));
				}
			}
			return map;
		}
		catch (JSONException e)
		{
			// Any JSONException, whether from bad syntax or from a value getString rejects, makes
			// the whole parse return null rather than a partial map.
			return null;
		}
	}

	public String toText()
	{
		JSONObject o = new JSONObject();
		if (mainJobId != null)
		{
			o.put("main", mainJobId);
		}
		if (!jobIds.isEmpty())
		{
			o.put("subIndexes", new JSONObject(jobIds));
		}
		// With nothing set this gives "{}", which parse reads back as an empty map, not null.
		return o.toString();
	}

	public static boolean isDeletedJob(String jobId)
	{
		// This is only a prefix test: "deleted:job1" is deleted, while null and "job1" are not.
		return jobId != null && jobId.startsWith(DELETED_MARK);
	}
}
