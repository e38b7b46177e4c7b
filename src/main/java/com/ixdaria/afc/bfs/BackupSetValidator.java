package com.ixdaria.afc.bfs;

import java.util.Iterator;

/** An iterator over a backup set's versions that checks each path's versions before it hands out the one that stands. */
public interface BackupSetValidator extends Iterator
{
	/** The next version that stands, or null when none is left. */
	BackupFile takeNext();
}
