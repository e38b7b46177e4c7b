/*
 * Adds nothing to TemporaryStore; it only passes the folder on.
 */
package com.ixdaria.afc.db.tmp;

import java.io.File;

/** The temporary storage a storage manager keeps its listings in ({@link TemporaryStore}). */
public class TempStorage extends TemporaryStore
{
    public TempStorage(File dir)
    {
        super(dir);
    }
}
