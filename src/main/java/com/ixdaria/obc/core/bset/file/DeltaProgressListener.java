/*
 * Receives the request generator it reports for. Each event's content, whether a Throwable or any
 * other object, becomes one warning line in the job's log, decorated by that generator.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMessage;
import com.alrero.backupcmd.DeltaListener;

/** Reports to the job's log when the delta work of a request generator on a file fails or is stopped. */
final class DeltaProgressListener extends DeltaListener
{
	private final RequestGenerator generator;

	DeltaProgressListener(RequestGenerator generator)
	{
		this.generator = generator;
	}

	public void handleEvent(EventMessage event)
	{
		Object cause = event.getContent();
		// A Throwable gives its message or class name; anything else is turned to text by
		// String.valueOf, so null content logs "null".
		String message = cause instanceof Throwable ? ExceptionUtil.getMessage((Throwable) cause) : String.valueOf(cause);
		generator.event.fireLogWarnEvent(generator.decorateLogMessage(message));
	}
}
