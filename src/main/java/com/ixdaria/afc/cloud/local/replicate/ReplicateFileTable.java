package com.ixdaria.afc.cloud.local.replicate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Table of files to replicate. addFile inserts a row only when find returns no match for the full
 * record.
 */
public class ReplicateFileTable extends com.ixdaria.afc.db.sqlite.SQLiteTable<ReplicateFileTable, ReplicateFile>
        implements IConstants
{
    private com.ixdaria.afc.db.sqlite.SelectStatement<ReplicateFileTable, ReplicateFile> selectQuery;
    private com.ixdaria.afc.db.sqlite.CountStatement<ReplicateFileTable, ReplicateFile> countQuery;

    /**
     * Add a record about an add file request to replicate the file.
     * 
     * @param dbConn the database connection to the database.
     * @param svrID the svr id.
     * @param machineName the machine name.
     * @param jobID the job ID.
     * @param filePath the file path of the file.
     * @param fileType the file type.
     * @param existType the exist type.
     * @param backendPath the backend path.
     * @param currentFileSize the current file size.
     * @param fileSize the file size.
     * @return true if the record was added, false if a matching record already exists.
     */
    public boolean addFile(Connection dbConn,
                           String svrID,
                           String machineName,
                           String jobID,
                           String filePath,
                           FileType fileType,
                           ExistType existType,
                           String backendPath,
                           long currentFileSize,
                           long fileSize)
    {
        // The full record, sizes and types included, serves both as the lookup template and as the
        // row that is inserted.
        ReplicateFile replicateFile = new ReplicateFile().setSvrID(svrID).setMachineName(machineName);
        replicateFile.setJobID(jobID).setFilePath(filePath).setBackendPath(backendPath);
        replicateFile.setFileType(fileType).setExistType(existType);
        replicateFile.setCurrentFileSize(currentFileSize).setFileSize(fileSize);

        // The lookup runs before the insert. A true result means no match was found; the row count
        // from insert is not looked at.
        ReplicateFile existFile = find(dbConn, 0, replicateFile);

        if (existFile == null)
        {
            insert(dbConn, replicateFile);
            return true;
        }
        else
        {
            // This file is already in the table.
            return false;
        }
    }

    /**
     * Get an existing file record that has the same properties. 
     * @param dbConn the database connection to the database.
     * @param svrID the svrID.
     * @param machineName the machine name.
     * @param jobID the job ID.
     * @param filePath the file path.
     * @return the matching file record if its exist type is Exist, or null otherwise.
     */
    public ReplicateFile getExistingFile(Connection dbConn,
                                         String svrID,
                                         String machineName,
                                         String jobID,
                                         String filePath)
    {
        // Only the four identifying fields are set. File type, backend path and sizes do not take
        // part in this lookup.
        ReplicateFile replicateFile = new ReplicateFile().setSvrID(svrID).setMachineName(machineName);
        replicateFile.setJobID(jobID).setFilePath(filePath);
        
        ReplicateFile file = find(dbConn, 0, replicateFile);

        // A matching record whose exist type is anything other than Exist yields null. That is the
        // same result as no record at all, so callers cannot tell the two cases apart.
        if (file != null && file.getExistType() == ExistType.Exist)
        {
            return file;
        }
        
        return null;
    }
    
    /**
     * Count the file records in the database that match the svrID and machineName.
     * @param dbConn the database connection to the database.
     * @param svrID the svr id of the file records.
     * @param machineName the machine name of the file records.
     * @return the number of file records matching the svrID and machineName.
     */
    public int countFiles(Connection dbConn, String svrID, String machineName)
    {
        // Counts by svrID and machineName only, across all job IDs.
        ReplicateFile replicateFile = new ReplicateFile().setSvrID(svrID).setMachineName(machineName);
        return count(dbConn, countQuery, replicateFile);
    }

    /**
     * List out all the replicate file records matching the svrID, machineName and jobID. 
     * @param dbConn the database connection to the database.
     * @param svrID the svrID.
     * @param machineName the machine name.
     * @param jobID the job ID.
     * @return an iterator over the matching records.
     * @throws SQLException if there is any error during interacting with the database.
     */
    public com.ixdaria.afc.db.sqlite.ResultIterator<ReplicateFileTable, ReplicateFile> listFiles(Connection dbConn,
                                                          String svrID,
                                                          String machineName,
                                                          String jobID) throws SQLException
    {
        // Unlike countFiles, jobID narrows the match. Records of other jobs under the same svrID
        // and machineName are left out.
        ReplicateFile replicateFile = new ReplicateFile().setSvrID(svrID).setMachineName(machineName).setJobID(jobID);
        // Rows are returned through the iterator rather than as a list. Any SQLException from
        // select propagates to the caller.
        return select(dbConn, selectQuery, replicateFile);
    }
}
