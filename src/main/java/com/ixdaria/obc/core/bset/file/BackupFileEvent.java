package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.AbstractEvent;

/**
 * <BR> BackupFileEvent.java. <BR> An event of the backup file package.
 *
 */
public final
class
BackupFileEvent
extends
AbstractEvent
{
}
