package com.ixdaria.afc.event;

/** A base for listeners of a BackupSetEvent: subclasses write only the handlers they need. */
public abstract class BackupSetEventAdapter extends GeneralEventAdapter
{
}
