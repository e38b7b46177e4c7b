package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service log rotates at its size limit and keeps only the given number of old files. */
class RotatingFileLoggerTest
{
    @TempDir
    Path tmp;

    @Test
    void rotatesAtTheLimitAndKeepsTheCount() throws Exception
    {
        File log = new File(tmp.toFile(), "log/cbs.log");
        RotatingFileLogger logger = new RotatingFileLogger(log, 100L, 2, 60000L);
        Thread t = new Thread(logger);
        t.setDaemon(true);
        t.start();
        String line = "0123456789012345678901234567890123456789"; // 40 chars + line end
        for (int i = 0; i < 12; i++)
        {
            logger.write(line + i);
            logger.flush();
        }
        logger.write("last");
        logger.close();
        t.join(5000);
        assertFalse(t.isAlive(), "close ends the logger thread");
        assertTrue(new File(log.getPath() + ".1").exists());
        assertTrue(new File(log.getPath() + ".2").exists());
        assertFalse(new File(log.getPath() + ".3").exists());
        for (File f : new File[] { log, new File(log.getPath() + ".1"), new File(log.getPath() + ".2") })
        {
            assertTrue(f.length() <= 100L, f + " " + f.length());
        }
        String current = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(current.trim().endsWith("last"));
        // the lines that still fit the limit after the last rotation
        assertEquals(java.util.Arrays.asList(line + 10, line + 11, "last"), java.util.Arrays.asList(current.trim().split("\\R")));
    }
}
