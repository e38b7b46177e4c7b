/*
 * Renames UploadRequest's methods for the upload task. getPipe casts getSource, which always holds
 * a PipedInputStream, and setError calls setException, so a null error is still ignored.
 */
package com.alrero.cbs;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * The handle of one pipe upload as the Office 365 upload task sees it: the read end of the pipe and
 * an error slot.
 */
public class UploadStreamHandle extends UploadRequest
{
	public UploadStreamHandle(int pipeSize) throws IOException
	{
		super(pipeSize);
	}

	public PipedInputStream getPipe()
	{
		return (PipedInputStream) getSource();
	}

	public void setError(Exception e)
	{
		setException(e);
	}
}
