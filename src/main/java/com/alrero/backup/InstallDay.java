/*
 * Its one constructor takes a weekday number and has an empty body.
 */
package com.alrero.backup;

public final class InstallDay {

	public InstallDay(int weekday) {
	}
}
