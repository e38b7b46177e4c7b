package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.obc.core.profile.RestoreSet;

import java.util.Collection;

/**
 * Lists the restorable files (RestoreFile) of a restore set's destination under a path.
 */
public interface CloudRestore
{
    /**
     * @param source      the folder listed
     * @param nixSource   the folder as a UNIX path (wins over source when not empty)
     * @param restorePath the folder restored to ("" keeps the backed-up paths)
     * @param scope       "ALL" lists every level below the folder
     */
    Collection listRestoreFiles(RestoreSet restoreSet, String source, String nixSource, String restorePath, String scope);
}
