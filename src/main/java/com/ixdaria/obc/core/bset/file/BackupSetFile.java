/*
 * Declares a final FileEntry subclass that adds no fields or methods.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.FileEntry;

public final class BackupSetFile extends FileEntry
{

}
