/*
 * Base for statistics logs stored as daily tab-separated text files. A subclass turns each line's
 * fields into a record through parseRecord, readRecords filters a file's lines by position and
 * creation time, and writeRecord appends one record as one line. The two methods agree on the
 * format: writeRecord flattens tabs and line breaks so that readRecords can split each line on
 * tabs.
 */
package com.alrero.backupcmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * A log of records kept as text files, one file per day ("yyyy-MM-dd.log" in the record's
 * folder), one record per line with its fields separated by tabs (tabs and line breaks inside a
 * field are written as spaces).
 */
public abstract class RecordLogFile
{
	private final long flushInterval;
	private final int bufferSize;
	private final String encoding;

	/**
	 * @param flushInterval how long records may wait in memory before they are written (ms)
	 * @param bufferSize    read buffer size
	 * @param encoding      character set of the files
	 * @param unused        kept for the callers' form
	 */
	protected RecordLogFile(long flushInterval, int bufferSize, String encoding, Object unused)
	{
		this.flushInterval = flushInterval;
		this.bufferSize = bufferSize;
		this.encoding = encoding;
	}

	public final long getFlushInterval()
	{
		return flushInterval;
	}

	/**
	 * Builds the record of one line of the file.
	 */
	protected abstract StatisticsRecord parseRecord(File file, String[] fields) throws RecordParseException;

	/**
	 * Reads the records of the file created in [start, end] (ms), skipping the first
	 * <code>skip + 1</code> lines when skip &gt;= 0 and taking at most max; lines that do not
	 * parse are skipped. Returns the number of records taken; a missing file gives 0.
	 */
	protected final int readRecords(File file, Vector out, int skip, int max, long start, long end) throws IOException
	{
		if (!file.isFile()) return 0;
		int taken = 0;
		int line = -1;
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding), bufferSize);
		try
		{
			String s;
			// A max of 0 or less reads nothing and returns 0.
			while (taken < max && (s = in.readLine()) != null)
			{
				line++;
				// Empty lines are never parsed but still count toward skip.
				if (line <= skip || s.length() == 0) continue;
				StatisticsRecord r;
				try
				{
					// The limit -1 keeps trailing empty fields, so a line ending in a tab still
					// yields its last, empty field.
					r = parseRecord(file, s.split("\t", -1));
				}
				catch (RecordParseException e)
				{
					continue;
				}
				// A record without a creation time counts as time 0, so it is taken only when
				// start is 0 or less.
				long t = r.getCreateTime() == null ? 0L : r.getCreateTime().getTime();
				if (t < start || t > end) continue;
				out.add(r);
				taken++;
			}
		}
		finally
		{
			in.close();
		}
		return taken;
	}

	/**
	 * Appends the record to the day file its key names, in the record's folder.
	 */
	protected final void writeRecord(AbstractReportRecord record)
	{
		File file = AbstractReportRecord.logFileFor(record.getFile(), record.getKey());
		String[] fields = record.toFields();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0) sb.append('\t');
			sb.append(fields[i] == null ? "" : fields[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
		}
		sb.append(System.lineSeparator());
		try
		{
			File dir = file.getParentFile();
			// Missing folders are created first so that the first record of a day can open its
			// file.
			if (dir != null && !dir.isDirectory()) dir.mkdirs();
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), encoding);
			try
			{
				w.write(sb.toString());
			}
			finally
			{
				w.close();
			}
		}
		catch (IOException e)
		{
			// The failure is only printed; the record is dropped and the caller is not told.
			System.err.println("[RecordLogFile.writeRecord] Cannot write " + file + ": " + e.getMessage());
		}
	}
}
