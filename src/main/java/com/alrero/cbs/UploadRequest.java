/*
 * Bytes written by the caller go through a PipedOutputStream into a PipedInputStream of pipeSize
 * bytes, which the task reads. The error slot is volatile and the finished flag is guarded by this
 * object's monitor. The task should call setException before done, so that close sees the error.
 */
package com.alrero.cbs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * One pending upload: the caller writes into getOutputStream(), an upload task reads the same bytes
 * from getSource() on its own thread and reports a failure through setException. Closing the output
 * waits until the task has called done(), then throws the task's failure, if any.
 */
public class UploadRequest
{
	private final PipedInputStream source;
	private final PipedOutputStream sink;
	/**
	 * volatile so the writing thread sees an error set by the task thread without taking the lock.
	 */
	private volatile Exception exception;
	private boolean finished;

	public UploadRequest(int pipeSize) throws IOException
	{
		source = new PipedInputStream(pipeSize);
		sink = new PipedOutputStream(source);
	}

	public InputStream getSource()
	{
		return source;
	}

	public void setException(Exception e)
	{
		// A null is ignored, so a later setException(null) cannot erase an error already recorded.
		if (e != null) {
			exception = e;
		}
	}

	public Exception getException()
	{
		return exception;
	}

	/**
	 * Called once the upload task has ended, successfully or not.
	 */
	public synchronized void done()
	{
		finished = true;
		notifyAll();
	}

	public synchronized boolean isDone()
	{
		return finished;
	}

	private synchronized void waitDone() throws IOException
	{
		while (!finished) {
			try {
				// Waits at most one second per round, then loops and checks finished again.
				wait(1000);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and is reported as an IOException.
				throw new IOException("[UploadRequest.close] interrupted while the upload completes", e);
			}
		}
	}

	/**
	 * Prefers the task's recorded error over the pipe's own; if the pipe fails because the reader
	 * stopped after an upload error, the caller sees the upload error. A non-IOException is
	 * wrapped with its message kept.
	 */
	private IOException failure(IOException e)
	{
		Exception ex = exception;
		if (ex == null) {
			return e;
		}
		return ex instanceof IOException ? (IOException) ex : new IOException(ex.getMessage(), ex);
	}

	/**
	 * The write end of the pipe. A write after the task has failed throws the task's error.
	 */
	public OutputStream getOutputStream()
	{
		return new OutputStream() {
			private boolean closed;

			public void write(int b) throws IOException
			{
				try {
					sink.write(b);
				} catch (IOException e) {
					throw failure(e);
				}
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				try {
					sink.write(b, off, len);
				} catch (IOException e) {
					throw failure(e);
				}
			}

			public void flush() throws IOException
			{
				try {
					sink.flush();
				} catch (IOException e) {
					throw failure(e);
				}
			}

			public void close() throws IOException
			{
				// A second close is a no-op, so it neither waits nor throws again.
				if (closed) {
					return;
				}
				closed = true;
				try {
					// Closing the write end makes the reader's read return -1, which lets the task
					// finish and call done.
					sink.close();
				} catch (IOException e) {
					// the reader has gone; its error is reported below
				}
				// Waits only after the sink is closed; waiting first would block forever while the
				// task waits for end of stream.
				waitDone();
				if (exception != null) {
					throw failure(new IOException(exception.getMessage(), exception));
				}
			}
		};
	}
}
