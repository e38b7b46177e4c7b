/*
 * Builds a user home from cbhome-example whose settings.sys gains an email report key, and seeds
 * the missed-backup and storage stores with runs from two days ago. It then runs a UserScheduler
 * on its own thread until the log shows the routine job, and stops it. One test counts the mails a
 * GreenMail SMTP server receives; the other passes a port where nothing listens and checks that
 * the failure is logged while the routine job still completes.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixdaria.obc.core.ProjectInfo;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The routine job, as the user's scheduler runs it, sends the reminders the email report settings turn on. */
class RoutineJobTest
{
    @TempDir
    Path tmp;

    /** A copy of cbhome-example whose profile mails the missed-backup and storage reminders through the port; both last ran two days ago. */
    private ProjectInfo home(int smtpPort) throws Exception
    {
        // Creating cb/user/config also creates cb, so config.ini can be copied next to user.
        Path cb = Files.createDirectories(tmp.resolve("cb/user/config"));
        Files.copy(Path.of("cbhome-example", "config.ini"), tmp.resolve("cb/config.ini"));
        String user = tmp.resolve("cb/user").toString();
        // A Key element in the settings.sys format that turns on email reports, missed-backup
        // alerts with an interval of 1 and storage alerts, turns off backup reports, and lists two
        // recipients separated by a semicolon.
        String mail = "    <Key name=\"com.ixdaria.obx.cxp.cloud.EmailReportSettings\">\n"
            + value("enable", "boolean", "true") + value("smtp-host-name", "string", "127.0.0.1") + value("smtp-port", "string", Integer.toString(smtpPort))
            + value("smtp-auth-user", "string", "") + value("smtp-auth-pwd", "string", "") + value("email", "string", "admin@example.test; ops@example.test")
            + value("send-bkp-rpt", "boolean", "false") + value("send-bkp-rpt-mode", "string", "ALL") + value("send-missed-bkp-rpt", "boolean", "true")
            + value("missed-bkp-interval", "integer", "1") + value("send-storage-alert", "boolean", "true") + value("usage", "integer", "100")
            + value("report-sender-email", "string", "backup@example.test") + "    </Key>\n";
        // Data paths under user/ become absolute paths in the temporary home, and the mail key
        // goes just before the first BackupSet key; $0 writes the matched text back after it.
        String xml = Files.readString(Path.of("cbhome-example", "user", "config", "settings.sys"))
            .replace("data=\"user/", "data=\"" + user + "/")
            .replaceFirst("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"", mail + "$0");
        Files.writeString(cb.resolve("settings.sys"), xml);
        // The midnight after a run two days ago has already passed, so both reminders are due when
        // the routine job runs.
        long twoDaysAgo = System.currentTimeMillis() - 2L * 24 * 3600 * 1000;
        MissedBackupReminderStore missed = new MissedBackupReminderStore(new File(user), new BaseSettings());
        missed.addRecord(twoDaysAgo);
        missed.refresh();
        StorageAlertSummaryReport storage = new StorageAlertSummaryReport(new File(user), new BaseSettings());
        storage.writeRunRecord(twoDaysAgo);
        storage.refresh();
        // The ProjectInfo is built only after the settings and the seeded records are in place in
        // the home it reads.
        return new ProjectInfo(tmp.resolve("cb").toString(), user, false, true);
    }

    private static String value(String name, String type, String data)
    {
        return "      <Value name=\"" + name + "\" type=\"" + type + "\" data=\"" + data + "\" />\n";
    }

    /** Runs the user's scheduler (as cbs runs one per user home) until its routine job's first pass is in its log; returns the log. */
    private static String runOnce(ProjectInfo project) throws Exception
    {
        UserScheduler scheduler = new UserScheduler(project);
        Thread thread = new Thread(scheduler);
        thread.start();
        // Polls the log every 200 ms for up to 30 seconds until "Routine job " appears, treating a
        // missing file as empty text. On timeout the returned text lacks the phrase, and the
        // caller's assertion fails with the log as its message.
        File log = new File(project.getHomeDir(), Schedulable.LOG_FILE_PATH);
        String text = "";
        for (long end = System.currentTimeMillis() + 30000L; !text.contains("Routine job ") && System.currentTimeMillis() < end; Thread.sleep(200L))
        {
            text = log.isFile() ? Files.readString(log.toPath()) : "";
        }
        // The scheduler is stopped and joined for up to 15 seconds, so its thread does not outlive
        // the test.
        scheduler.stop();
        thread.join(15000L);
        return text;
    }

    @Test
    void missedBackupAndStorageRemindersAreMailedWithTheProfilesSets() throws Exception
    {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            String logged = runOnce(home(smtp.getSmtp().getPort()));
            assertTrue(logged.contains("Routine job completed."), logged);
            List<String> mails = new ArrayList<>();
            // Each mail is kept as its subject and content in one string, so the filters below
            // find the set name or the path in either part.
            for (MimeMessage m : smtp.getReceivedMessages()) mails.add(m.getSubject() + "\n" + m.getContent());
            // two reminders, one copy to each of the two recipients
            assertEquals(4, mails.size(), mails.toString());
            // the missed backup of the set whose daily schedule is named "Daily-Schedule"
            assertEquals(2, mails.stream().filter(b -> b.contains("Documents")).count(), mails.toString());
            // the volume of the set's local destination
            assertEquals(2, mails.stream().filter(b -> !b.contains("Documents") && b.contains(tmp.getRoot().toString())).count(), mails.toString());
        }
        finally
        {
            smtp.stop();
        }
    }

    @Test
    void failedSendIsLoggedWhereTheRoutineJobLogs() throws Exception
    {
        // The port is taken from a socket that is closed again at once, so nothing listens on it
        // when the scheduler tries to send.
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            closed = s.getLocalPort();
        }
        String logged = runOnce(home(closed));
        assertTrue(logged.contains("Routine job completed."), logged);
        // The failure shows up as an [error] line that names the recipient list.
        assertTrue(logged.lines().anyMatch(l -> l.contains("[error]") && l.contains("admin@example.test; ops@example.test")), logged);
    }
}
