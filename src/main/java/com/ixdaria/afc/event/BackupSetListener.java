package com.ixdaria.afc.event;

import java.util.EventListener;

/** A listener of a BackupSetEvent; its handlers are found by name (see BackupSetEvent). */
public interface BackupSetListener extends EventListener
{
}
