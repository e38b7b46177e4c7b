/*
 * Carries the result of one upload. It is built with both values, and the setters can change them
 * afterwards; hasError and isSuccess judge the current pair.
 */
package com.ixdaria.obx.core.backup.file;

import com.ixdaria.afc.cloud.FileAttribute;

/**
 * What an upload of index files to a destination gave: the attribute the index file got there,
 * or the failure.
 */
public class UploadOutcome
{
	private FileAttribute fileAttribute;
	private Throwable error;

	public UploadOutcome(FileAttribute fileAttribute, Throwable error)
	{
		this.fileAttribute = fileAttribute;
		this.error = error;
	}

	public boolean hasError()
	{
		// With both values null an outcome is neither an error nor a success, so callers must not
		// read !isSuccess as hasError.
		return error != null;
	}

	/** The index file arrived (an attribute and no failure). */
	public boolean isSuccess()
	{
		return error == null && fileAttribute != null;
	}

	public void setError(Throwable error)
	{
		this.error = error;
	}

	public void setFileAttribute(FileAttribute fileAttribute)
	{
		this.fileAttribute = fileAttribute;
	}

	public Throwable getError()
	{
		return error;
	}
}
