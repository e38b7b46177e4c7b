package com.ixdaria.afc.event;

/**
 * A base for listeners of a GeneralEvent or a BackupSetEvent: subclasses write only the handlers
 * they need (found by name, see GeneralEvent and BackupSetEvent).
 */
public abstract class GeneralEventAdapter implements BackupSetEventListener
{
}
