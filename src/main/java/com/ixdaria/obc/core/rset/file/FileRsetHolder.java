/*
 * Extends RestoreSession with a private path and four private DataFork references, each starting
 * as null.
 */
package com.ixdaria.obc.core.rset.file;

import com.alrero.backupcmd.DataFork;

public final
class FileRsetHolder
    extends RestoreSession
{
    private String path = null;  

    private DataFork fileList = null;

    private DataFork pendingList = null;

    private DataFork deletedList = null;

    private DataFork restoredList = null;  
}
