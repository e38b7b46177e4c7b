/*
 * Runs a GraphTask again while its failure carries a throttling status, sleeping longer between
 * attempts, and rethrows any other failure or the one from the last allowed attempt.
 */
package com.ixdaria.afc.cloud.office365.exchange;

import com.alrero.cbs.ServiceRequestException;

/**
 * Runs the Graph tasks of one GraphService: a call that Graph throttles (HTTP 429, 503 or 504) is
 * tried again after a back-off of 2^n seconds, up to maxTries times.
 */
public class GraphTaskRunner
{
	private final int maxTries;

	public GraphTaskRunner(int maxTries)
	{
		// Values below 1 become 1, so the task always runs at least once.
		this.maxTries = Math.max(1, maxTries);
	}

	@SuppressWarnings("unchecked")
	public <T> T run(String sMethodName, GraphTask task) throws Exception
	{
		for (int i = 1;; i++) {
			try {
				return (T) task.call();
			} catch (Exception e) {
				if (i >= maxTries || !isThrottled(e)) {
					throw e;
				}
				// The sleep is 1 s after the first failure, 2 s after the second and 4 s after the
				// third; the shift is capped at 6, so it never exceeds 64 s.
				Thread.sleep(1000L << Math.min(i - 1, 6));
			}
		}
	}

	static boolean isThrottled(Throwable t)
	{
		// Only the first ServiceRequestException found in the cause chain decides; a deeper one is
		// not examined.
		for (; t != null; t = t.getCause()) {
			if (t instanceof ServiceRequestException) {
				int code = ((ServiceRequestException) t).getStatusCode();
				return code == 429 || code == 503 || code == 504;
			}
		}
		return false;
	}
}
