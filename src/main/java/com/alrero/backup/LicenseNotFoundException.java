/*
 * A ScheduleException subtype carrying only a message, so code that handles ScheduleException also
 * handles a missing licence.
 */
package com.alrero.backup;

import com.alrero.backupcmd.ScheduleException;

/**
 * No licence is installed. The licence manager reports every failure, a missing licence
 * included, as the refusal it is (ScheduleException), so a job never runs on this.
 */
public class LicenseNotFoundException extends ScheduleException
{
	public LicenseNotFoundException(String message)
	{
		super(message);
	}
}
