package com.ixdaria.obc.core.bset.file;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The finish entry of a source: the cloud generator's FileFinishCheckTask logs it once the run's changes are sent. */
class FileFinishCheckTest
{
    @TempDir
    File dir;

    @Test
    @Timeout(60)
    void logsTheSourceFinishedBeforeTheTotals() throws Throwable
    {
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        f.backup("2026-01-01-10-00-00");
        String fin = "[server] [FIN] \"" + f.source.getName() + "\"";
        assertEquals(1, f.log.stream().filter(fin::equals).count(), "once, before the run's totals");
        assertTrue(f.log.indexOf(fin) < f.log.indexOf("[info] BS_NEW_FILE_TOTAL [1]"), f.log.toString());
    }
}
