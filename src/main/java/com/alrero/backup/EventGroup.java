/*
 * Opens the log file lazily in append mode on the first message and keeps the writer until
 * stopProgress. Writing and closing share the instance lock, so lines from several threads do not
 * interleave. A message after stopProgress reopens the file and appends to it.
 */
package com.alrero.backup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one run of a job (integrity check, space free-up): each message is appended to the
 * log file as a time-stamped line. The file is opened on the first message and closed by
 * stopProgress, at the end of the run.
 */
public class EventGroup
{
	private final File logFile;

	/**
	 * Null before the first message, after stopProgress, and when opening the file failed.
	 */
	private Writer writer;

	public EventGroup(File logFile)
	{
		this.logFile = logFile;
	}

	public final File getLogFile()
	{
		return logFile;
	}

	/**
	 * Appends "[time] [level] message"; a failure to write is reported on the console only.
	 */
	public synchronized void log(String level, String message)
	{
		try {
			if (writer == null) {
				File dir = logFile.getParentFile();
				if (dir != null) {
					// Missing parent folders are created; a bare file name has no parent and needs
					// none.
					dir.mkdirs();
				}
				// Append mode keeps the lines of earlier runs in the same file.
				writer = new FileWriter(logFile, true);
			}
			// The format is created per call, since SimpleDateFormat is not thread-safe. Lines
			// read "[yyyy/MM/dd HH:mm:ss] [WARN] text".
			writer.write("[" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + "] [" + level + "] " + message + System.lineSeparator());
			// Flushed after every line, so the file is complete up to the last message written.
			writer.flush();
		} catch (IOException e) {
			// When opening failed the writer stays null, so the next message tries again.
			System.out.println("[EventGroup.log] Cannot write " + logFile + ": " + e.getMessage());
		}
	}

	/**
	 * Ends the run: closes the log file.
	 */
	public synchronized void stopProgress()
	{
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				System.out.println("[EventGroup.stopProgress] Cannot close " + logFile + ": " + e.getMessage());
			}
			// Reset so that a later log call opens the file again.
			writer = null;
		}
	}
}
