package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The IPC signal files: a "running" file counts only while it is fresh, a "stop" file while it exists. */
class StopFileWriterTest
{
    @TempDir
    Path tmp;

    @Test
    void runningFileGoesStaleAfterItsAge() throws Exception
    {
        File f = new File(tmp.toFile(), "ipc/Scheduler/running");
        StopFileWriter running = new StopFileWriter(f, 61000);
        assertFalse(running.isActive());
        running.write("BSTATUS=SCHEDULER]");
        assertTrue(running.isActive());
        assertEquals("BSTATUS=SCHEDULER]", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        // a process that stopped rewriting its file a while ago is taken as gone
        f.setLastModified(System.currentTimeMillis() - 62000);
        assertFalse(running.isActive());
        running.write();
        assertTrue(running.isActive());
        running.clear();
        assertFalse(f.exists());
    }

    @Test
    void stopFileCountsWhileItExists() throws Exception
    {
        File f = new File(tmp.toFile(), "stop");
        StopFileWriter stop = new StopFileWriter(f);
        Files.write(f.toPath(), new byte[0]);
        f.setLastModified(System.currentTimeMillis() - 3600000L);
        assertTrue(stop.isActive());
        stop.clear();
        assertFalse(stop.isActive());
    }
}
