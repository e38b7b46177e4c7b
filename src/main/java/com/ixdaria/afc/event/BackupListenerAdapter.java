package com.ixdaria.afc.event;

/** A base for BackupListeners: subclasses write only the handlers they need. */
public abstract class BackupListenerAdapter implements BackupListener
{
}
