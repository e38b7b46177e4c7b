/*
 * Handles a delta merge error event by cancelling the job's task when there is one, then firing a
 * DELTA_MERGE_ERROR event with the exception's message through the job's settings. It reaches the
 * job only through DeltaMergeJob's static accessors.
 */
package com.alrero.backupcmd;

final class DeltaMergeErrorListener extends DeltaEventListener {
	private final DeltaMergeJob job;

	DeltaMergeErrorListener(final DeltaMergeJob obcDeltaMergeJob) {
		this.job = obcDeltaMergeJob;
	}

	public final void handleEvent(final com.ixdaria.afc.event.EventMessage event) {
		// event.getContent() must be an Exception, or this throws ClassCastException.
		final Exception exception = (Exception) event.getContent();
		
		DeltaMergeJob.passThrough(job, exception.getMessage());
		
		if (DeltaMergeJob.getCancellableTask(job) != null) {
			DeltaMergeJob.getCancellableTask(job).cancel();
		}
		
		DeltaMergeJob.getSettings(job).fireErrorEvent(DeltaMergeJob.getMessages().getMessage("DELTA_MERGE_ERROR", exception.getMessage()));
	}
}
