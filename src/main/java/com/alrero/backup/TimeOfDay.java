/*
 * Holds an hour and minute parsed from "HH:MM" text and prints them back zero-padded.
 */
package com.alrero.backup;

import java.util.StringTokenizer;

public final class TimeOfDay {

	private TimeOfDay(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	public final String toString() {
		// Pads single digits, so hour 3 and minute 5 give "03:05".
		return new StringBuffer()
				.append(hour < 10 ? new StringBuffer().append("0")
						.append(String.valueOf(hour)).toString()
						: String.valueOf(hour)).append(":")
				.append(minute < 10 ? new StringBuffer().append("0")
						.append(String.valueOf(minute)).toString()
						: String.valueOf(minute)).toString();
	}

	public static TimeOfDay parse(String s) {
		if (s.indexOf(":") == -1)
			throw new NumberFormatException(new StringBuffer()
					.append("Please pass ").append(s)
					.append(" in HH:MM format").toString());
		// Only the first two colon-separated tokens are read, and values wrap, so "25:70" gives
		// 01:10. Input such as "12:" yields one token, so the second nextToken throws
		// NoSuchElementException.
		StringTokenizer st = new StringTokenizer(s, ":");
		String shr = st.nextToken();
		String smin = st.nextToken();
		int hr;
		try {
			hr = Integer.parseInt(shr) % 24;
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(new StringBuffer()
					.append("Please pass ").append(s)
					.append(" in HH:MM format").toString());
		}

		int min;
		try {
			min = Integer.parseInt(smin) % 60;
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(new StringBuffer()
					.append("Please pass ").append(s)
					.append(" in HH:MM format").toString());
		}

		return new TimeOfDay(hr, min);
	}

	private int hour;
	private int minute;
}
