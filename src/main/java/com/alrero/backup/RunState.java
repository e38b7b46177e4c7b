/*
 * Holds the process-wide alternate job mode flag, which is false until start-up code sets it.
 */
package com.alrero.backup;

/** How this process runs its backup jobs: in the alternate job mode when set by its start. */
final class RunState
{
	/**
	 * The field is static and not volatile, so jobs on threads started after it is set are
	 * guaranteed to see the value.
	 */
	static boolean alternateJobMode = false;

	private RunState()
	{
	}
}
