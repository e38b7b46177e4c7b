/*
 * A JobHandle that also accepts a request to cancel.
 */
package com.alrero.backupcmd;

/**
 * A running job that can be asked to stop.
 */
public interface CancellableJob extends JobHandle
{
	void cancel();
}
