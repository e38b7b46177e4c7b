/*
 * oracleSet lays out an Oracle home with a control file, two datafiles and one archived log;
 * users.dbf holds 300000 seeded random bytes. It also writes a bin/rman shell script that runs the
 * stubs.OracleRman class on the test's own JVM and classpath, and points the OracleDatabase.home
 * property at the home. Both tests run jobs behind the licence check through AppSetFixture, then
 * inspect what reached the destination and the index. The home property is cleared after every
 * test so it does not carry over.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backupcmd.OracleDBUtils;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.ani.util.TagUtil;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An Oracle set whose database is the RMAN stand-in's folder (<ORACLE_HOME>/oradata/ORCL): the
 * DATABASE job copies the datafiles and control file with RMAN, stores them tagged under
 * "Oracle Database Server", and a datafile restores byte for byte; a LOG job copies and stores the archived logs.
 */
class OracleBackupTest
{
    @TempDir
    File dir;

    @AfterEach
    void clearHome()
    {
        System.clearProperty("com.alrero.backupcmd.OracleDatabase.home");
    }

    /** The RMAN stand-in's database ORCL (datafiles USERS and SYSTEM, one archived log) and an Oracle set of it. */
    private AppSetFixture oracleSet() throws Exception
    {
        File home = new File(dir, "oracle");
        File db = new File(home, "oradata/ORCL");
        new File(db, "datafile").mkdirs();
        new File(db, "archivelog").mkdirs();
        FileBackupFixture.write(new File(db, "control01.ctl"), "ORCL\n");
        // A fixed seed gives the same 300000-byte datafile every run, so a restore can be compared
        // byte for byte.
        byte[] users = new byte[300000];
        new Random(11).nextBytes(users);
        Files.write(new File(db, "datafile/users.dbf").toPath(), users);
        FileBackupFixture.write(new File(db, "datafile/system.dbf"), "system tablespace");
        FileBackupFixture.write(new File(db, "archivelog/1_1.arc"), "redo");
        File rman = new File(home, "bin/rman");
        // "$(dirname "$0")/.." is bin/.., that is the Oracle home. The script passes it as the
        // first argument, ahead of the arguments RMAN was called with.
        FileBackupFixture.write(rman, "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '" + System.getProperty("java.class.path")
            + "' stubs.OracleRman \"$(dirname \"$0\")/..\" \"$@\"\n");
        rman.setExecutable(true);
        System.setProperty("com.alrero.backupcmd.OracleDatabase.home", home.getPath());

        return new AppSetFixture(dir, "Oracle Database Server", "OracleSettings", "    <Value name=\"login-id\" type=\"string\" data=\"system\" />\n"
            + "    <Value name=\"password\" type=\"string\" data=\"manager\" />\n    <Value name=\"host\" type=\"string\" data=\"127.0.0.1\" />\n"
            + "    <Value name=\"port\" type=\"string\" data=\"1521\" />\n    <Value name=\"sid\" type=\"string\" data=\"ORCL\" />\n"
            + "    <Value name=\"last-archived-log-name\" type=\"string\" data=\"\" />\n", "Oracle Database Server");
    }

    @Test
    void backsUpTheDatafilesAndControlFileAndRestoresThem() throws Exception
    {
        AppSetFixture app = oracleSet();
        byte[] users = Files.readAllBytes(new File(dir, "oracle/oradata/ORCL/datafile/users.dbf").toPath());
        FileBackupFixture f = app.f;
        String job = "2026-01-01-10-00-00";
        // The job runs with an empty type. The assertions below show it took the datafiles and the
        // control file, but no archived logs.
        app.backupBehindLicenceCheck(job, "");
        File stored = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job + "/Oracle Database Server");
        assertTrue(new File(stored, "datafile/users.dbf").isFile(), app.log.toString());
        assertTrue(new File(stored, "control01.ctl").isFile(), app.log.toString());
        assertFalse(new File(stored, "archivelog").exists(), "archived logs go with LOG jobs");

        // Reads the values stored alongside the backup files. The datafile carries its tablespace
        // name in the VALUE tag, and the set's root folder carries the database name in the DB
        // tag.
        CloudFileIndex index = f.openIndex("check");
        BackupFile root = index.getCloudStorage().getBackupFile("Oracle Database Server");
        assertEquals("USERS", TagUtil.get(OracleDBUtils.readValue(index.getCloudStorage().getBackupFile("Oracle Database Server/datafile/users.dbf")), "VALUE"));
        assertEquals("ORCL", TagUtil.get(OracleDBUtils.readValue(root), "DB"), OracleDBUtils.readValue(root));
        index.close();

        File target = new File(dir, "restored");
        app.restore(target, "Oracle Database Server/datafile/users.dbf");
        assertArrayEquals(users, Files.readAllBytes(new File(target, "Oracle Database Server/datafile/users.dbf").toPath()));
    }

    /** A LOG job after a DATABASE job to the same destination stays a LOG job: RMAN copies the archived logs, which are stored. */
    @Test
    void logJobAfterADatabaseJobStoresTheArchivedLogs() throws Exception
    {
        AppSetFixture app = oracleSet();
        // The DATABASE job comes first, so the LOG job runs after a database backup to the same
        // destination.
        app.backupBehindLicenceCheck("2026-01-01-10-00-00", "DATABASE");
        app.backupBehindLicenceCheck("2026-01-01-11-00-00", "LOG");
        // Only the LOG job's own folder is checked for the archived log.
        File stored = new File(app.f.destination, FileBackupFixture.SET_ID + "/files/2026-01-01-11-00-00/Oracle Database Server");
        assertTrue(new File(stored, "archivelog/1_1.arc").isFile(), app.log.toString());
    }
}
