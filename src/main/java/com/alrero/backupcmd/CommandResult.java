/*
 * Collector whose methods all lock the object, so several threads can append output and error
 * lines while another reads; the line getters return copies.
 */
package com.alrero.backupcmd;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What an external command printed (output and error lines, in order) and its exit code.
 */
public final class CommandResult
{
	private final ArrayList output = new ArrayList();
	private final ArrayList errors = new ArrayList();
	/**
	 * -1 until setExitCode is called.
	 */
	private int exitCode = -1;

	public final synchronized void addOutput(String line)
	{
		output.add(line);
	}

	public final synchronized void addError(String line)
	{
		errors.add(line);
	}

	public final synchronized void setExitCode(int exitCode)
	{
		this.exitCode = exitCode;
	}

	public final synchronized int getExitCode()
	{
		return exitCode;
	}

	public final synchronized Collection getOutputLines()
	{
		return new ArrayList(output);
	}

	public final synchronized Collection getErrorLines()
	{
		return new ArrayList(errors);
	}
}
