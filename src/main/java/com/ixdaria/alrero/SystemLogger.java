/*
 * Formats each entry with the local time and level, opens the log file in append mode, writes the
 * line and closes the file. Every entry therefore reaches the file at once. When the file is null
 * or the write fails, the line goes to standard error instead.
 */
package com.ixdaria.alrero;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The client's system log: one line per entry, "time [LEVEL] [category] source: message",
 * appended to the log file (and to the error output when no file is given or it cannot be
 * written).
 */
public class SystemLogger
{
	private final File logFile;

	public SystemLogger(File logFile)
	{
		this.logFile = logFile;
	}

	public File getLogFile()
	{
		return logFile;
	}

	public void info(String source, String category, String message)
	{
		write("INFO", source, category, message);
	}

	public void log(String source, String category, String message)
	{
		write("INFO", source, category, message);
	}

	public void warn(String source, String category, String message)
	{
		write("WARN", source, category, message);
	}

	public void error(String source, String category, String message)
	{
		// Levels are four letters long: INFO, WARN and ERRO; info and log both write INFO.
		write("ERRO", source, category, message);
	}

	/**
	 * Synchronized so that the entries of one logger are written one after another.
	 */
	protected synchronized void write(String level, String source, String category, String message)
	{
		String line = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " [" + level + "] [" + category + "] " + source + ": " + message;
		if (logFile != null)
		{
			File dir = logFile.getParentFile();
			if (dir != null && !dir.isDirectory())
			{
				// A folder that cannot be made makes the open fail, which sends the line to
				// standard error.
				dir.mkdirs();
			}
			try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))
			{
				w.write(line);
				w.write(System.lineSeparator());
				return;
			}
			catch (IOException e)
			{
				// falls through to the error output
			}
		}
		System.err.println(line);
	}
}
