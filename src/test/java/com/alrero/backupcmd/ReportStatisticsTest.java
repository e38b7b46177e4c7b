/*
 * Writes one run record through StorageAlertSummaryReport into the day file under
 * statistics/StorageAlert of a temporary home, and checks that the file holds a single line ending
 * in the run time. A second report on the same home then has to read that run back, as after a
 * restart, and compute the wait until the midnight after the run's day.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run history of a reminder kept in the daily statistics files of the home. */
class ReportStatisticsTest
{
    @TempDir
    Path home;

    @Test
    void runIsWrittenOnceToItsDayFileAndReadBackAfterRestart() throws Exception
    {
        StorageAlertSummaryReport report = new StorageAlertSummaryReport(home.toFile(), new BaseSettings());
        // With no statistics files in the home yet, the last run time is -1.
        assertEquals(-1L, report.getLastRunTime());

        // One second before now, so the run lies in the past when the next wait is computed.
        long run = System.currentTimeMillis() - 1000L;
        report.writeRunRecord(run);
        String dayName = TimeUtil.format(new Date(), "yyyy-MM-dd") + ".log";
        assertEquals(run, report.getLastRunTime());
        report.refresh();
        report.refresh(); // written once; the record stays cached (younger than 3 days)
        assertTrue(report.getCache().containsKey(Long.toString(run)));

        File day = new File(new File(new File(home.toFile(), "statistics"), "StorageAlert"), dayName);
        List<String> lines = Files.readAllLines(day.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("\t" + run));

        // a new report (the service restarted) finds the run in the file and waits for tomorrow 00:00
        StorageAlertSummaryReport again = new StorageAlertSummaryReport(home.toFile(), new BaseSettings());
        assertEquals(run, again.getLastRunTime());
        Calendar next = TimeUtil.newCalendar();
        next.setTimeInMillis(run);
        TimeUtil.setTimeOfDay(next, 0, 0, 0, 0);
        next.add(Calendar.DAY_OF_MONTH, 1);
        // The expected wait is the midnight after the run's day minus now; for example, a run at
        // 10:00 today gives the time left until tonight's midnight. The 5000 ms margin covers the
        // time that passes between the two clock reads.
        long wait = again.calculateWaitTime(0, 0, 1);
        long expected = next.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(Math.abs(wait - expected) < 5000L, wait + " vs " + expected);
        assertFalse(again.getCache().containsKey(Long.toString(run)));
    }
}
