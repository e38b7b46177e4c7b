/*
 * A shutdown-hook thread that calls cleanWorkingDir on its set when the JVM exits.
 */
package com.alrero.backupcmd;

/**
 * Removes the temporary files of an Exchange backup set's work when the process ends, however
 * the job ended.
 */
final class ManagerHook extends Thread
{
	private final ExchangeBackupSet set;

	ManagerHook(ExchangeBackupSet set)
	{
		super("ExchangeBackupSet.cleanup");
		this.set = set;
		// The hook registers itself as it is built, so each new instance adds another hook.
		Runtime.getRuntime().addShutdownHook(this);
	}

	public void run()
	{
		try
		{
			// Any Throwable is swallowed, so a failed cleanup never stops the JVM from shutting
			// down.
			set.cleanWorkingDir();
		}
		catch (Throwable t)
		{
			// the process is ending; nothing more can be done
		}
	}
}
