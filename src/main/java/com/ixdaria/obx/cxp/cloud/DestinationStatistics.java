/*
 * Holds the job ID of a destination's last index upload; the setter stores null as "", so the
 * getter never returns null.
 */
package com.ixdaria.obx.cxp.cloud;

/**
 * What a destination of a backup set keeps of the set's runs on it: the backup job whose folder
 * holds the last uploaded copy of the set's index (as the index records it).
 */
public class DestinationStatistics
{
    private String lastIndexUploadedBackupJobID = "";

    public String getLastIndexUploadedBackupJobID()
    {
        return lastIndexUploadedBackupJobID;
    }

    public void setLastIndexUploadedBackupJobID(String jobId)
    {
        this.lastIndexUploadedBackupJobID = jobId == null ? "" : jobId;
    }
}
