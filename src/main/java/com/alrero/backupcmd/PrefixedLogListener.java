/*
 * Relays each output line of a command run by CommandJobBase into that job's logs as "[prefix]
 * event"; info lines also reach the server log, and nothing is logged when the owner has no backup
 * event.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.LineEvent;

final class PrefixedLogListener extends EventListenerBase
{
	private final String prefix;

	private final boolean warnMode;
	private final CommandJobBase owner;

	PrefixedLogListener(CommandJobBase owner, String scheme,
							boolean warnMode) {
		super();
		this.owner = owner;
		this.prefix = scheme;
		this.warnMode = warnMode;
	}

	public final void onFinish()
	{
	}

	public final void logInfoEvent(LineEvent e)
	{
		String m = owner.formatMessage("[{0}] {1}", new Object[] {prefix, e});
		if (owner.backupEvent != null)
		{
			owner.logInfo(m);
			owner.backupEvent.fireLogServerInfoEvent(m);
		}
	}

	public final void logWarnEvent(LineEvent e)
	{
		String m = owner.formatMessage("[{0}] {1}", new Object[] {prefix, e});
		if (owner.backupEvent != null)
		{
			// With warnMode off, warnings skip the job log and go to standard output instead.
			if (warnMode)
				owner.logWarn(m);
			else
				System.out.println(m);
		}
	}
}
