/*
 * Runs transfer on its thread, keeps any Throwable and passes it to failed, and marks the task
 * done whether it succeeded or not.
 */
package com.ixdaria.afc.cloud;

/**
 * One object transfer of a RestCloudManager running on its own thread; the manager keeps at most
 * ten of each direction and drops the finished ones.
 */
abstract class TransferTask implements Runnable
{
	protected final RestCloudManager manager;
	protected final String bucketName;
	private volatile boolean done = false;
	private volatile Throwable error;

	protected TransferTask(RestCloudManager manager, String bucketName)
	{
		this.manager = manager;
		this.bucketName = bucketName;
	}

	public final void run()
	{
		try {
			transfer();
		} catch (Throwable t) {
			// error is written before done, and both are volatile, so a thread that sees isDone
			// true also sees the error.
			error = t;
			failed(t);
		} finally {
			// Set in finally, so done becomes true even when failed itself throws.
			done = true;
		}
	}

	protected abstract void transfer() throws Exception;

	/**
	 * Hands the failure to the other end of the pipe.
	 */
	protected abstract void failed(Throwable t);

	public final boolean isDone()
	{
		return done;
	}

	public final Throwable getError()
	{
		return error;
	}
}
