/*
 * Builds a survey holder over a fresh home folder with no survey host configured, forces its
 * stored start time into the past so the survey is due, then checks that an upload attempt only
 * moves the next start one day ahead and records no report.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The monthly usage survey; with no survey host set the upload is off and is tried again a day later. */
class SurveyUploadTest
{
    @TempDir
    Path home;

    @Test
    void dueSurveyWithoutHostIsPostponedByOneDay() throws Exception
    {
        // Without this property no survey host is known; the test does not set it back.
        System.clearProperty(ServiceHosts.HOST_PROPERTY);
        LogManager log = new LogManager(home.toFile(), null);
        SurveyJobHolder survey = new SurveyJobHolder(log, new JobManager(log), false);

        long first = survey.getNextStart();
        // Before anything is forced, the next start lies ahead by more than zero and at most 32
        // days (2,764,800,000 ms).
        assertTrue(first > 0L && first <= 32L * 24 * 3600 * 1000, Long.toString(first));

        // the stored start time has passed: the survey is due
        File stored = new File(home.toFile(), "system/RoutineJob/StatisticsUpdate.log");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(stored)))
        {
            // The stored start is one big-endian long, a minute before now; the holder must
            // already have made its system/RoutineJob folder for this file to open.
            out.writeLong(System.currentTimeMillis() - 60000L);
        }
        stored.setLastModified(System.currentTimeMillis() + 2000L);
        // A next start of 0 means the survey is due now.
        assertEquals(0L, survey.getNextStart());

        survey.doUpload("account", "key", null, new ArrayList());
        long next = survey.getNextStart();
        // One day is 86,400,000 ms; a minute of slack covers the time the upload call takes.
        assertTrue(Math.abs(next - 24L * 3600 * 1000) < 60000L, Long.toString(next));
        assertEquals(0L, survey.getLastReportTime());
    }
}
