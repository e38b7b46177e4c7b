package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFileSystemException;

/**
 * Exception thrown by the cloud backup file system classes
 */
public class CloudException extends BackupFileSystemException {
    public CloudException() {
        super("Unspecified [CbfsException]");
    }

    public CloudException(String sMsg) {
        super(sMsg);
    }

    /**
     * The cause is attached with initCause, while the message stays sMsg alone.
     */
    public CloudException(String sMsg, Throwable bef) {
        super(sMsg);
        initCause(bef);
    }

    /**
     * For errors of one named storage (a destination or cloud); the name is kept for the caller.
     */
    public CloudException(String cloudName, String sMsg, Throwable cause) {
        this(sMsg, cause);
        this.cloudName = cloudName;
    }

    private String cloudName;

    public String getCloudName() {
        return cloudName;
    }
}
