/*
 * The base class for jobs kept by LogManager.register. Subclasses supply notifyCompleted.
 */
package com.alrero.backupcmd;

/**
 * A job registered with the log manager; it tells the manager when a run completes.
 */
public abstract class ManagedJob
{
	protected abstract void notifyCompleted();
}
