/*
 * Keeps one process-wide window of transfer samples and reports a recent byte rate. addSample
 * inserts samples into three parallel arrays, ordered by start time, under the instance lock and
 * trims old entries. getRate sums the bytes of samples that started within the last 1110 ms.
 */
package com.alrero.backupcmd;

public final class RateMonitor {

	private final Object lock = new Object();

	private static final Object LOCK = new Object();

	private long[] byteCounts = new long[1024];

	private long[] timestamps = new long[1024];

	private long[] endTimes = new long[1024];

	private int count = 0;

	private static RateMonitor instance;

	private static boolean stopped = false;

	public static RateMonitor getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new RateMonitor();
			}
			return instance;
		}
	}

	private RateMonitor() {

	}

	/**
	 * A sample is kept only when its start and end have the same sign; mixed signs reset count to
	 * 0, discarding every sample. An end that is not after the start becomes start + 1.
	 */
	public final void addSample(long bytes, long startTime, long endTime) {
		try {
			if (startTime < 0L) {
				if (endTime < 0L) {
					synchronized (lock) {
						if (endTime <= startTime) {
							endTime = startTime + 1L;
						}
						insertSample(bytes, startTime, endTime);
					}
				} else {
					count = 0;
				}
				return;
			}

			if (endTime < 0L) {
				count = 0;
				return;
			}

			synchronized (lock) {
				if (endTime <= startTime) {
					endTime = startTime + 1L;
				}
				insertSample(bytes, startTime, endTime);
			}
			return;
		}
		catch (Exception e) {
		}
	}

	private void insertSample(long bytes, long startTime, long endTime) {
		if (count > 10) {
			// Drop the oldest quarter of the samples once it is too old
			int i = count >> 2;
			int flag;
			// With more than 10 samples, if the sample a quarter of the way in started over 2100
			// ms before the new end, it and all before it are dropped. Example: a count of 20
			// gives index 5, so 6 samples go and 14 remain.
			if ((flag = endTime - timestamps[i] > 2100L ? 1 : 0) != 0) {
				i++;
				count -= i;
				System.arraycopy(byteCounts, i, byteCounts, 0, count);
				System.arraycopy(timestamps, i, timestamps, 0, count);
				System.arraycopy(endTimes, i, endTimes, 0, count);
			}
			// A full buffer loses its oldest sample to make room.
			if (count == 1024) {
				count--;
				System.arraycopy(byteCounts, 1, byteCounts, 0, count);
				System.arraycopy(timestamps, 1, timestamps, 0, count);
				System.arraycopy(endTimes, 1, endTimes, 0, count);
			}
		}
		int i;
		if ((i = count - 1) < 0) {
			i = 0;
		}
		if (count == 0) {
			byteCounts[0] = bytes;
			timestamps[0] = startTime;
			endTimes[0] = endTime;
		}
		else {
			if (timestamps[i] <= startTime) {
				byteCounts[count] = bytes;
				timestamps[count] = startTime;
				endTimes[count] = endTime;
			}
			else {
				// Keep the samples ordered by start time
				for (i--; i > 0 && timestamps[i] >= startTime; i--) {
				}
				i++;
				System.arraycopy(byteCounts, i, byteCounts, i + 1, count - i);
				System.arraycopy(timestamps, i, timestamps, i + 1, count - i);
				System.arraycopy(endTimes, i, endTimes, i + 1, count - i);
				byteCounts[i] = bytes;
				timestamps[i] = startTime;
				endTimes[i] = endTime;
			}
		}
		count++;
	}

	public final long getRate() {
		long now = System.currentTimeMillis();
		synchronized (lock) {
			if (count == 0) {
				return 0L;
			}
			int i = 0;
			if (count >= 10) {
				// Estimate where the averaging window starts to avoid scanning all samples
				int j = count - 3;
				do {
					long elapsed;
					if (stopped || (elapsed = now - timestamps[j]) > 1110L) {
						break;
					}
					long perSample;
					if ((perSample = elapsed / (count - j)) <= 0L) {
						j = 0;
						break;
					}
					// Uses the mean spacing of recent samples to guess how many fit in 1110 ms and
					// jumps back that far; the forward scan below then finds the exact first
					// sample in the window.
					int k = (int) (1110L / perSample);
					if (j > (count - k)) {
						j = count - k;
					}
					else {
						j--;
					}
					if (j < 0) {
						j = 0;
						break;
					}
				} while (true);
				i = j;
			}
			int j = i;
			long total = 0L;
			// Skip the samples older than the averaging window
			for (; j < count && !stopped; j++) {
				if (now - timestamps[j] < 1110L) {
					break;
				}
			}
			if (j >= count) {
				return 0L;
			}
			long windowStart = timestamps[j];
			for (int k = j; k < count && !stopped; k++) {
				total += byteCounts[k];
			}
			long duration;
			if ((duration = now - windowStart) <= 0L) {
				duration = 1L;
			}
			// Times are in milliseconds, so this gives bytes per second: 5000 bytes over 500 ms
			// gives 10000.
			return total * 1000L / duration;
		}
	}

	/**
	 * The flag is static and never cleared here, so from then on getRate returns 0 on every call.
	 */
	public static void stop() {
		stopped = true;
	}
}
