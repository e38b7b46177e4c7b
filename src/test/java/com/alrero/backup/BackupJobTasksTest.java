/*
 * Builds a ProjectInfo from cbhome-example with a chosen password and set type, and points its
 * server settings at a BackupServerStub on the loopback address. It then drives
 * BackupJobRequestTask.sendJobRequest and BackupSpoolTask.reportSpoolFailure directly. Each
 * project call copies config.ini into the same temporary home, so one test can build several
 * projects in turn.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackupServerStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.*;

/** The job tasks: the job request to the backup server, and the stop file of a failed spool. */
class BackupJobTasksTest
{
    static final String SET = "1700000000000";

    @TempDir
    Path home;

    /** The example user's profile (set SET of the given type) with this password, its backup server the stand-in. */
    ProjectInfo project(BackupServerStub server, String password, String type) throws Exception
    {
        Path cb = Files.createDirectories(home.resolve("cb"));
        // REPLACE_EXISTING lets a second project call in the same test overwrite the copy made by
        // the first.
        Files.copy(Path.of("cbhome-example", "config.ini"), cb.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
        ProjectInfo core = new ProjectInfo(cb.toString(), home.resolve("user").toString(), false, false);
        // The profile is edited in memory and read from a stream, so the example settings file is
        // never changed; the password replacement only matches an empty password element.
        String xml = Files.readString(Path.of("cbhome-example", "user", "config", "settings.sys"))
            .replace("<Value name=\"password\" type=\"string\" data=\"\" />", "<Value name=\"password\" type=\"string\" data=\"" + password + "\" />")
            .replace("data=\"FILE\"", "data=\"" + type + "\"");
        core.getProfile().readFrom(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Set after readFrom so it replaces whatever server the profile names; the port is read
        // back from the server object instead of being fixed.
        core.getProfile().setServerSettings(new ServerSettings("127.0.0.1", server.getPort(), false));
        return core;
    }

    /** The server takes the job of a signed-in user; a wrong password comes back as the task's error with the server's reply. */
    @Test
    void jobRequestIsTakenOnlyWithTheRightPassword() throws Exception
    {
        BackupServerStub server = new BackupServerStub(0, home.resolve("server").toFile());
        try
        {
            server.addUser("demo", "s3cret");
            ProjectInfo core = project(server, "s3cret", "FILE");
            // With the right password the call must return without an exception.
            new BackupJobRequestTask(core, core.getProfile().getBackupSet(SET)).sendJobRequest();

            ProjectInfo wrong = project(server, "wrong", "FILE");
            Exception e = assertThrows(Exception.class,
                () -> new BackupJobRequestTask(wrong, wrong.getProfile().getBackupSet(SET)).sendJobRequest());
            // The server's reply code is expected to be carried in the exception message.
            assertTrue(e.getMessage().contains("USER_NOT_EXIST"), e.getMessage());
        }
        finally
        {
            server.stop();
        }
    }

    /** A failed spool leaves "SpoolFailed" in the set's stop file; where that can't be written, a System State set logs its error. */
    @Test
    void spoolFailureWritesTheStopFileOrLogsTheError() throws Exception
    {
        BackupServerStub server = new BackupServerStub(0, home.resolve("server").toFile());
        ProjectInfo core;
        // The server is only needed while the profile is built, so it is stopped right away and
        // reportSpoolFailure runs with no server.
        try { core = project(server, "", "System State"); } finally { server.stop(); }
        BackupSetType set = core.getProfile().getBackupSet(SET);
        BackupFileCmdTest.Lines lines = new BackupFileCmdTest.Lines();
        BackupSetEvent event = new BackupSetEvent(set.getId());
        event.addListener(lines);

        BackupSpoolTask.reportSpoolFailure(set, ProjectInfo.getResources(), event);
        assertEquals("SpoolFailed", new String(Files.readAllBytes(new File(set.getIpcDir(), "stop").toPath()), StandardCharsets.UTF_8));
        // A stop file that was written produces no event lines at all.
        assertTrue(lines.lines.isEmpty(), lines.lines.toString());

        new File(set.getIpcDir(), "stop").delete();
        assertTrue(new File(set.getIpcDir(), "stop").mkdir());  // a folder in its place: the write fails
        BackupSpoolTask.reportSpoolFailure(set, ProjectInfo.getResources(), event);
        // An error line whose text does not end in null shows that a real message reached the
        // listener.
        assertTrue(lines.lines.stream().anyMatch(l -> l.startsWith("[error]") && !l.endsWith("null")), "the System State message: " + lines.lines);
    }
}
