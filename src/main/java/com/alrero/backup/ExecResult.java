/*
 * Holds a process's exit code and its output and error lines.
 */
package com.alrero.backup;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of a finished process: its exit code and, when captured, its output and error
 * lines.
 */
public final class ExecResult
{
	private final int exitCode;

	private final List<String> output;

	private final List<String> errorOutput;

	public ExecResult(int exitCode, List<String> output, List<String> errorOutput)
	{
		this.exitCode = exitCode;
		// Null lists become empty ones, so both getters never return null.
		this.output = output == null ? Collections.<String>emptyList() : output;
		this.errorOutput = errorOutput == null ? Collections.<String>emptyList() : errorOutput;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	/**
	 * Returns the given list itself, not a copy.
	 */
	public Collection getOutput()
	{
		return output;
	}

	public Collection getErrorOutput()
	{
		return errorOutput;
	}
}
