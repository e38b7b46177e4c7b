package com.ixdaria.afc.db.tmp;

import java.io.File;

/** Makes the {@link TempStorage} of a storage manager at the given place. */
public class TempStorageFactory
{
    private TempStorageFactory()
    {
    }

    public static TempStorage create(File location)
    {
        return new TempStorage(location);
    }
}
