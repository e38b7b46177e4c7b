/*
 * Starts a MariaDB server with mariadb-install-db and mariadbd on a free loopback port, drives it
 * with the mysql and mysqladmin tools, and builds MySQL sets whose settings point at it. The first
 * test runs a full backup through the fixture, then restores one stored dump into a new database
 * through a MySQLRestoreLocation. The second runs MySqlRunnerJob directly, once refused and once
 * behind its licence check. startServer must run before settings() or mysqlSet(), because it sets
 * the port field they embed. stopServer shuts the server down after every test.
 */
package com.ixdaria.obc.core.action.cloud;

import com.alrero.backup.FileSetRoundTrip;
import com.alrero.backup.MySqlRunnerJob;
import com.alrero.backupcmd.JobStatus;
import com.alrero.backupcmd.MySqlBackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.rset.file.MySQLRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A MySQL set backed up from a MariaDB server that the test starts on a free local port (in a
 * temporary data folder): the job dumps the databases with mysqldump, skips the deselected one
 * and stores the dumps on the local destination; the restore loads a dump into another database.
 */
class MySqlBackupTest
{
    @TempDir
    File dir;

    private Process server;
    private int port;

    @AfterEach
    void stopServer() throws Exception
    {
        // server stays null when a test ends before startServer launched mariadbd, and then there
        // is nothing to stop.
        if (server != null)
        {
            // the server has stopped writing into the temporary folder before JUnit deletes it
            new ProcessBuilder("mysqladmin", "-h", "127.0.0.1", "-P", String.valueOf(port), "-u", "root", "shutdown").start().waitFor();
            // Gives the server 60 seconds to exit after the shutdown request, then kills it. The
            // last waitFor returns only once even a forcibly destroyed process has exited.
            if (!server.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly();
            server.waitFor();
        }
    }

    /**
     * Merges stderr into stdout and reads all output before waiting, so the process never blocks
     * on a full pipe. A non-zero exit fails the test and shows the command with its output.
     */
    private static String run(List<String> cmd) throws Exception
    {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), cmd + ": " + out);
        return out;
    }

    /**
     * -N drops the column-name row and -B prints tab-separated rows. That is why results compare
     * as plain strings such as "1\tapple\n".
     */
    private String sql(String statements) throws Exception
    {
        return run(List.of("mysql", "-h", "127.0.0.1", "-P", String.valueOf(port), "-u", "root", "-N", "-B", "-e", statements));
    }

    private void startServer() throws Exception
    {
        File data = new File(dir, "mariadb");
        String user = System.getProperty("user.name");
        // Initialises a new data folder owned by the current user, with normal root authentication
        // and without the test database.
        run(List.of("mariadb-install-db", "--no-defaults", "--datadir=" + data, "--user=" + user, "--auth-root-authentication-method=normal",
            "--skip-test-db"));
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // --skip-grant-tables turns off privilege checks, so root connects with the empty password
        // that settings() gives. The server's output goes to mariadb.log, which becomes the
        // failure message if startup fails.
        server = new ProcessBuilder("/usr/sbin/mariadbd", "--no-defaults", "--datadir=" + data, "--user=" + user, "--port=" + port,
            "--bind-address=127.0.0.1", "--socket=" + new File(data, "mysqld.sock"), "--skip-grant-tables")
            .redirectErrorStream(true).redirectOutput(new File(dir, "mariadb.log")).start();
        // Pings every 200 ms until the server answers. The test fails, showing the server log,
        // once 100 pings have failed or the server process has exited: roughly 20 seconds at most.
        for (int i = 0; ; i++)
        {
            Process p = new ProcessBuilder("mysqladmin", "-h", "127.0.0.1", "-P", String.valueOf(port), "-u", "root", "ping").start();
            if (p.waitFor() == 0) break;
            assertTrue(i < 100 && server.isAlive(), "MariaDB starts: " + Files.readString(new File(dir, "mariadb.log").toPath()));
            Thread.sleep(200);
        }
    }

    /** The set's MySQL settings: the server the test started. */
    private String settings()
    {
        // Reads the port field, so this only gives the right port after startServer. mysqldump is
        // named by absolute path.
        return "    <Value name=\"user-name\" type=\"string\" data=\"root\" />\n"
            + "    <Value name=\"password\" type=\"string\" data=\"\" />\n    <Value name=\"host\" type=\"string\" data=\"127.0.0.1\" />\n"
            + "    <Value name=\"port\" type=\"string\" data=\"" + port + "\" />\n"
            + "    <Value name=\"mysqldump-path\" type=\"string\" data=\"/usr/bin/mysqldump\" />\n";
    }

    /** The fixture's set made a MySQL set of the server: every database but "scratch". */
    private AppSetFixture mysqlSet() throws Exception
    {
        AppSetFixture app = new AppSetFixture(dir, "MySQL", "MySQLSettings", settings(), "MySQL");
        File settings = new File(app.f.userHome, "config/settings.sys");
        // Inserts a DeselectedSource key for MySQL/scratch just before the MySQLSettings key in
        // the written settings file. The set then selects all of MySQL except that one database.
        // If the key's line were spelled differently, replace would change nothing.
        FileBackupFixture.write(settings, Files.readString(settings.toPath()).replace("   <Key name=\"com.ixdaria.obx.cxp.cloud.MySQLSettings\">",
            "   <Key name=\"com.ixdaria.obx.cxp.cloud.DeselectedSource\" allow-multiple=\"Y\">\n"
            + "    <Value name=\"path\" type=\"string\" data=\"MySQL/scratch\" />\n   </Key>\n   <Key name=\"com.ixdaria.obx.cxp.cloud.MySQLSettings\">"));
        return app;
    }

    @Test
    void backsUpTheSelectedDatabasesAndRestoresOneIntoAnotherDatabase() throws Exception
    {
        startServer();
        // shop gets three rows to restore and compare; scratch exists only to show that
        // deselection skips it.
        sql("CREATE DATABASE shop; CREATE TABLE shop.items (id INT PRIMARY KEY, name VARCHAR(20));"
            + "INSERT INTO shop.items VALUES (1,'apple'),(2,'pear'),(3,'plum');"
            + "CREATE DATABASE scratch; CREATE TABLE scratch.t (x INT); INSERT INTO scratch.t VALUES (9);");
        AppSetFixture app = mysqlSet();
        FileBackupFixture f = app.f;
        String job = "2026-01-01-10-00-00";
        app.backupBehindLicenceCheck(job, "");
        // Dumps are stored under files/<job>/MySQL at the destination, one <database>.sql per
        // database.
        File stored = new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job + "/MySQL");
        assertTrue(new File(stored, "shop.sql").isFile(), "the dump is stored: " + app.log);
        assertFalse(new File(stored, "scratch.sql").exists(), "the deselected database is skipped");
        // the only error: no backup server is named in the profile to report the job to
        assertEquals(1, app.log.stream().filter(l -> l.startsWith("[error]")).count(), app.log.toString());

        // The target database must exist, empty, before the restore loads the shop dump into it.
        sql("CREATE DATABASE shop_restored");
        ProjectInfo core = f.project();
        BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
        // An ALTERNATE location under the set's temp folder, with a connection that names
        // shop_restored, loads the dump into that database instead of back into shop.
        MySQLRestoreLocation location = new MySQLRestoreLocation(RestoreLocation.ALTERNATE, new File(set.getTempDir(), "RestoreDatabase").getPath());
        location.setConnection("127.0.0.1", port, "root", "", "shop_restored");
        List<String> errors = new ArrayList<String>();
        RestoreContext ctx = FileSetRoundTrip.context(f, core, List.of(new File("MySQL/shop.sql")), "Current", "", new File(dir, "unused"),
            new java.util.EventListener() { public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); } });
        location.setDestination(set.getDestination(FileBackupFixture.DEST_ID));
        ctx.setSession(location);
        FileSetRoundTrip.restore(ctx);
        assertTrue(errors.isEmpty(), errors.toString());
        // With -N -B, each row prints as id, a tab, then name, one line per row.
        assertEquals("1\tapple\n2\tpear\n3\tplum\n", sql("SELECT id, name FROM shop_restored.items ORDER BY id"));
    }

    /**
     * The MySQL job (MySqlBackupRunner): refused at its licence check it backs up nothing; behind
     * it the database step dumps the selected databases (one that doesn't exist fails and is
     * logged) into its spool folder and the log step backs the dumps up.
     */
    @Test
    void runnerDumpsIntoItsSpoolAndBacksUpTheDumps() throws Exception
    {
        startServer();
        sql("CREATE DATABASE shop; CREATE TABLE shop.items (id INT PRIMARY KEY); INSERT INTO shop.items VALUES (7);");
        // Selects shop and gone. The server has no database named gone, so its dump fails and is
        // logged while the job still succeeds.
        AppSetFixture app = new AppSetFixture(dir, "MySQL", "MySQLSettings", settings(), "MySQL/shop", "MySQL/gone");
        FileBackupFixture f = app.f;
        BackupSetType set = f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        // The listener copies error events into the fixture log, so the failed dump of gone can be
        // found there.
        BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
        event.addListener(new BackupSetEventAdapter() {
            public void onLogError(Object m) { app.log.add("[error] " + m); }
        });
        String job = "2026-01-02-10-00-00";
        File files = new File(f.destination, FileBackupFixture.SET_ID + "/files");

        // run() goes through the licence check, which refuses, so the files folder is never
        // created.
        new MySqlRunnerJob(new MySqlBackupSet(set), set, event, job, FileBackupFixture.DEST_ID).run();
        assertTrue(app.log.stream().anyMatch(l -> l.contains("LICENSE_IS_INVALID")), app.log.toString());
        assertFalse(files.exists(), "nothing is backed up without a licence");

        app.log.clear();
        assertEquals(JobStatus.SUCCESS, new MySqlRunnerJob(new MySqlBackupSet(set), set, event, job, FileBackupFixture.DEST_ID).runBehindLicenceCheck());
        // The spool is <working directory>/<set ID>/SpoolArea. Dumps are stored under the job
        // folder followed by their absolute spool path.
        File spool = new File(new File(set.getWorkingDirectory(), set.getID()), "SpoolArea");
        File stored = new File(files, job + spool.getPath());
        assertFalse(new File(stored, "gone.sql").exists());
        File target = new File(dir, "restored");
        // Restores one dump by its full spool path; the copy comes back under the target at that
        // same path.
        app.restore(target, new File(spool, "shop.sql").getPath());
        String dump = Files.readString(new File(target, new File(spool, "shop.sql").getPath()).toPath());
        assertTrue(dump.contains("INSERT INTO `items` VALUES") && dump.contains("(7)"), dump);
        assertTrue(app.log.stream().anyMatch(l -> l.contains("mysqldump of gone failed")), app.log.toString());
    }
}
