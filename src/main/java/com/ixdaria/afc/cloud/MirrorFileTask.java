/*
 * A Runnable for one file of a MirrorSession: it calls the owner's transferFile with the session's
 * source and destination managers, parents, attributes and zip and encryption flags, adds the
 * returned count to the session, or hands any Throwable to the session's failure list.
 */
package com.ixdaria.afc.cloud;

/**
 * Copies one file of a mirror run from the source to the destination of its session.
 */
public class MirrorFileTask implements Runnable
{
	private final CloudManager owner;
	private final MirrorSession session;
	private final String srcParent;
	private final FileAttribute srcAttr;
	private final boolean srcZipped;
	private final boolean srcEncrypted;
	private final String destParent;
	private final FileAttribute destAttr;
	private final boolean zipped;
	private final boolean encrypted;

	public MirrorFileTask(CloudManager owner, MirrorSession session, String srcParent, FileAttribute srcAttr, boolean srcZipped, boolean srcEncrypted,
			String destParent, FileAttribute destAttr, boolean zipped, boolean encrypted)
	{
		this.owner = owner;
		this.session = session;
		this.srcParent = srcParent;
		this.srcAttr = srcAttr;
		this.srcZipped = srcZipped;
		this.srcEncrypted = srcEncrypted;
		this.destParent = destParent;
		// A new FileAttribute is built from the given one, so the task holds its own instance.
		this.destAttr = new FileAttribute(destAttr);
		this.zipped = zipped;
		this.encrypted = encrypted;
	}

	public void run()
	{
		try {
			session.completed(owner.transferFile(session.getSource(), srcParent, srcAttr, srcZipped, srcEncrypted,
				session.getDestination(), destParent, destAttr, zipped, encrypted));
		} catch (Throwable t) {
			// Catching Throwable means a failing file never escapes the worker; waitForCompletion
			// reports it later.
			session.failed(t);
		}
	}

	@Override
	public String toString()
	{
		return "MirrorFileTask[" + srcParent + "/" + srcAttr.getName() + " -> " + destParent + "]";
	}
}
