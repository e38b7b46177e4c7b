package com.ixdaria.afc.event;

/** A base for BackupSetListeners: subclasses write only the handlers they need. */
public abstract class BackupSetAdapter implements BackupSetListener
{
}
