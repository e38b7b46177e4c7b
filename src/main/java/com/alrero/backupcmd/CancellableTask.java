/*
 * Runnable whose run does nothing; cancel only sets the cancelled flag.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ObcRes;

public final class CancellableTask implements Runnable {
    private static ObcRes messages = ObcRes.INSTANCE;
    private boolean cancelled;

    public void run() {}

	public void cancel() {
		this.cancelled = true;
	}
}
