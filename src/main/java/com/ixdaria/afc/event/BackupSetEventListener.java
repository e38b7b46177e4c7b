package com.ixdaria.afc.event;

/** A listener of a BackupSetEvent; its handlers are found by name (see BackupSetEvent). */
public interface BackupSetEventListener extends GeneralEventListener
{
}
