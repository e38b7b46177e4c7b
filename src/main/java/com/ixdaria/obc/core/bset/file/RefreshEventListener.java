/*
 * Shuts down the RequestGenerator it was given as soon as any of the thirteen end-of-job events
 * shown here arrives, whatever way the job ends: completed, cancelled, failed, stopped, aborted,
 * interrupted, timed out, quit, errored, exited, fatal, closed or shut down.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventInfo;
import com.ixdaria.afc.event.GeneralEventAdapter;

final class RefreshEventListener extends GeneralEventAdapter
{
    /**
     * The generator to stop; the same call is made from every handler.
     */
    private final RequestGenerator evt;

    RefreshEventListener(RequestGenerator evt)
    {
        this.evt = evt;
    }

    public final void onCompleted(EventInfo evt) {
        this.evt.shutdown();
    }

    public final void onCancelled() {
        this.evt.shutdown();
    }

    public final void onFailed(EventInfo evt) {
        this.evt.shutdown();
    }

    public final void onStopped() {
        this.evt.shutdown();
    }

    public final void onAborted(EventInfo evt) {
        this.evt.shutdown();
    }

    public final void onInterrupted() {
        this.evt.shutdown();
    }

    public final void onTimeout() {
        this.evt.shutdown();
    }

    public final void onQuit() {
        this.evt.shutdown();
    }

    public final void onError(EventInfo evt) {
        this.evt.shutdown();
    }

    public final void onExit() {
        this.evt.shutdown();
    }

    public final void onFatal(EventInfo evt) {
        this.evt.shutdown();
    }

    public final void onClosed() {
        this.evt.shutdown();
    }

    public final void onShutdown() {
        this.evt.shutdown();
    }
}
