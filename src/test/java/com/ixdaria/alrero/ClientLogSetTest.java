/*
 * Copies an example home, builds ProjectInfo over it, and writes logs both to the home's own log
 * folder and under rosLog in the user settings folder. It then reads them through the ClientLogSet
 * that the project returns as its report manager. Name listing keeps entries from both places,
 * while lookup by name returns the home's own file first.
 */
package com.ixdaria.alrero;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.util.integritycheck.CheckSetReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CBK Go home's report manager searches the client's own homes before the logs mirrored from
 * the backup server (rosLog): a name found in both lists twice, and the home's own file wins.
 */
class ClientLogSetTest
{
    @TempDir
    Path tmp;

    @Test
    void ownLogsComeBeforeMirroredOnes() throws Exception
    {
        File home = com.ixdaria.obc.ui.DesktopStartTest.copyExampleHome(tmp.resolve("home"), "cbkgo");
        ProjectInfo info = new ProjectInfo(home.getPath(), new File(home, "user").getPath(), false, false);
        File user = info.getSettingHome();
        // job1 exists in both places with different content, whereas job2 exists only in the
        // mirror.
        write(new File(info.getLogDir(), "1234/job1.log"), "own\n");
        write(new File(user, "rosLog/log/1234/job1.log"), "mirrored\nline\n");
        write(new File(user, "rosLog/log/1234/job2.log"), "mirrored\n");
        write(new File(user, "rosLog/system/IntegrityCheck/2026-12-01-10-00-00.log"), "OK\n");

        ClientLogSet logs = (ClientLogSet)info.getReportManager();
        // The name list keeps the duplicate job1, with the home's entry before the mirror's.
        assertEquals(List.of("job1", "job1", "job2"), logs.getLogSetNames("1234"));
        // Only "own" comes back, which shows that lookup stops at the home's file and does not add
        // the mirrored lines.
        assertEquals(List.of("own"), logs.getLogSet("1234", "job1").getLines());
        assertEquals(List.of("mirrored"), logs.getLogSet("1234", "job2").getLines());
        // A job found in neither place gives null, not an empty set.
        assertNull(logs.getLogSet("1234", "job3"));
        // Check set names are the log file names under rosLog/system/IntegrityCheck, without
        // ".log".
        assertEquals(List.of("2026-12-01-10-00-00"), logs.getCheckSetNames(new CheckSetReader()));
        assertEquals(List.of("OK"), logs.getCheckSet("2026-12-01-10-00-00").getLines());
        assertEquals(2, logs.getLogReports().length, "the home's and the mirror's");
        assertEquals(2, logs.getLogReports()[1].listFiles().size());
    }

    private static void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }
}
