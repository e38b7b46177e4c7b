/*
 * When a SurveyJob is constructed, it looks up the saved upload record of a job directory.
 * getUploadRecord opens a BlockDB file named "cinfo" under the job's system/RoutineJob directory,
 * creating the directory if it is missing. It returns the first UploadRecord stored there, or
 * null, and closes the database on every path. The key and value classes handed to BlockDB are
 * resolved by name on first use and cached in static fields. The JobManager is used only to log
 * database errors in debug mode.
 */
package com.ixdaria.obc.util.survey;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.util.PathUtil;
import com.alrero.backup.CommonUtil;
import com.alrero.backup.JobManager;
import com.alrero.backup.ServerPorts;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public final class SurveyJob
{
    /**
     * Used in the shown code only for logging IOExceptions when ServerPorts.debug is set.
     */
    private JobManager settingsSource = null;
    private File jobDir = null;

    public SurveyJob(String planName, String oemId, JobManager settingsSource, File jobDir, boolean isOemUtil) throws Throwable
    {
        Math.random();
        Math.random();
        Math.random();
        Math.random();

        this.settingsSource = settingsSource;
        this.jobDir = jobDir;
        // Null when the database is empty or could not be read.
        UploadRecord uploadRecord = this.getUploadRecord();
        if (uploadRecord != null)
        {
            long lastUploadTime = uploadRecord.getLastUploadTime();
            boolean retry = uploadRecord.isRetry();
            long nextUploadTime = uploadRecord.getNextUploadTime();
        }
    }

    /**
     * Each call opens and closes the database. An IOException is logged in debug mode and gives
     * null, while any other Throwable reaches the caller.
     */
    private UploadRecord getUploadRecord() throws Throwable
    {
        BlockDB uploadRecordBdb = null;
        try
        {
            // The database lives in jobDir/system/RoutineJob, and that directory is made on the
            // first run.
            File surveyJobDir = new File(CommonUtil.getSubPath(this.jobDir, "system"), "RoutineJob");
            if (!PathUtil.exists(surveyJobDir))
            {
                PathUtil.makeDirs(surveyJobDir);
            }

            // True only when no cinfo.bdb file exists yet in that directory; BlockDB takes it as
            // an argument.
            boolean isNewBdb = !PathUtil.exists(new File(surveyJobDir, "cinfo.bdb"));
            // The Class objects are looked up with Class.forName only while their static cache is
            // still null, and are reused after that.
            uploadRecordBdb = new BlockDB(null, surveyJobDir, "cinfo", simpleKeyClass == null ? (simpleKeyClass = loadClass("com.ixdaria.afc.db.bdb.IBptree$SimpleKey")) : simpleKeyClass, uploadRecordClass == null ? (uploadRecordClass = loadClass("com.ixdaria.obc.util.survey.UploadRecord")) : uploadRecordClass, isNewBdb, true, "rw", 128, 16, (short)32, 12, (byte)7, 2, 1);
            Iterator iter = uploadRecordBdb.iterator();
            // Only the first entry is read; any further records are ignored.
            if (iter.hasNext())
            {
                UploadRecord record = (UploadRecord)iter.next();
                return record;
            }
            else
            {
                return null;
            }
        }
        catch (IOException ex)
        {
            if (ServerPorts.debug)
            {
                this.settingsSource.logMessage("SurveyJob.getUploadRecord", "Survey", "Failed to retrieve the BDB file, error = " + ex.getMessage());
            }
        }
        finally
        {
            // Runs after the return value is chosen, so the database is closed whether a record,
            // null or an exception leaves the try block. A failure to close is logged, not thrown.
            if (uploadRecordBdb != null)
            {
                try
                {
                    uploadRecordBdb.close();
                }
                catch (IOException ex)
                {
                    if (ServerPorts.debug)
                    {
                        this.settingsSource.logMessage("SurveyJob.getUploadRecord", "Survey", "Failed to close the BDB file, error = " + ex.getMessage());
                    }
                }
            }

        }

        return null;
    }

    /**
     * Filled lazily by getUploadRecord through loadClass.
     */
    private static Class simpleKeyClass;
	private static Class uploadRecordClass;

    /**
     * A ClassNotFoundException is rethrown as a NoClassDefFoundError with the original exception
     * as its cause.
     */
    private static Class loadClass(String s)
        throws Throwable
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex);
        }
    }
}
