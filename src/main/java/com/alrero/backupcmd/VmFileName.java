/*
 * Holds a datastore path exactly as given; VmFileLister.addFile keys its shared VmFile objects by
 * it.
 */
package com.alrero.backupcmd;

/**
 * A datastore file name as a VM device backing gives it, "[datastore] folder/file.vmdk".
 */
public final class VmFileName {
    private final String dsPath;

    public VmFileName(String dsPath) {
        this.dsPath = dsPath;
    }

    public String getDatastorePath() {
        return dsPath;
    }
}
