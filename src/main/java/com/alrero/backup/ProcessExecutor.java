/*
 * Starts an external program with Runtime.exec and closes its input so that it sees end of input.
 * Its standard output and error are read on two daemon threads until both end. execute waits for
 * the exit code and then for both readers, so the returned ExecResult holds every line when
 * capture is on and null lists when it is off. The executeCommandLine variants build one shell
 * line and pass it through execute.
 */
package com.alrero.backup;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an external program and waits for it. Its output and error streams are always drained (on
 * their own threads, so neither can block the process); they are kept as lines when asked.
 */
public final class ProcessExecutor
{
	private ProcessExecutor()
	{
	}

	/**
	 * Runs cmd (program and arguments) with env (NAME=value entries, null = inherit) in dir (null =
	 * current folder).
	 */
	public static ExecResult execute(String[] cmd, String[] env, File dir, boolean captureOutput) throws IOException, InterruptedException
	{
		Process process = Runtime.getRuntime().exec(cmd, env, dir);
		// Closing stdin at once gives a program that reads input end-of-file, so it does not wait
		// forever.
		process.getOutputStream().close();
		Drain out = new Drain(process.getInputStream(), captureOutput);
		Drain err = new Drain(process.getErrorStream(), captureOutput);
		out.start();
		err.start();
		// Both drains run before waitFor because a program that fills an unread pipe blocks and
		// never exits.
		int exitCode = process.waitFor();
		// Joining after waitFor makes sure the last lines have been read before the lists are
		// handed out.
		out.join();
		err.join();
		return new ExecResult(exitCode, out.lines, err.lines);
	}

	/**
	 * Runs a command line through the system shell (cmd /c on Windows, /bin/sh -c elsewhere);
	 * the elements of cmd are joined with spaces into that line.
	 */
	public static ExecResult executeCommandLine(String[] cmd, String[] env, File dir, boolean captureOutput) throws IOException, InterruptedException
	{
		// Elements are joined with single spaces and not quoted, so the shell splits words and
		// interprets its special characters. For example, {"echo","a b"} becomes echo a b, which
		// has two arguments.
		String line = String.join(" ", cmd);
		String[] shell = BackupOptions.IS_WINDOWS ? new String[] { "cmd", "/c", line } : new String[] { "/bin/sh", "-c", line };
		return execute(shell, env, dir, captureOutput);
	}

	/**
	 * Runs one command line through the system shell.
	 */
	public static ExecResult executeCommandLine(String cmdLine, String[] env, File dir, boolean captureOutput) throws IOException, InterruptedException
	{
		return executeCommandLine(new String[] { cmdLine }, env, dir, captureOutput);
	}

	private static final class Drain extends Thread
	{
		private final InputStream in;

		private final List<String> lines;

		Drain(InputStream in, boolean keep)
		{
			this.in = in;
			// With keep false, lines stays null and the text is read and discarded, so ExecResult
			// gets null for that stream.
			this.lines = keep ? new ArrayList<String>() : null;
			// As a daemon thread, a reader stuck on a stream never keeps the JVM alive.
			setDaemon(true);
		}

		@Override
		public void run()
		{
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				for (String line; (line = reader.readLine()) != null; ) {
					if (lines != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				}
			} catch (IOException e) {
				// the process ended or closed its stream
			}
		}
	}
}
