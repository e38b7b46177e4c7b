/*
 * Starts a minimal SMTP server on a loopback socket in its own thread and builds a user's
 * ProjectInfo from the example config.ini. It then drives the project's ReminderReportService:
 * dispatchReport returns the wait before a report is due, and checkBackupAlert sends the alert.
 * The lines the server receives are checked for the sender, both recipients and a subject header.
 * Finally the wait is asked for again to show that the run was recorded.
 */
package com.alrero.backupcmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obx.cxp.cloud.EmailReportSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The daily backup alert mail goes through the SMTP server of the email report settings (here one on 127.0.0.1). */
class ReminderMailTest
{
    @TempDir
    Path home;

    @Test
    void backupAlertIsMailedAndItsRunRecorded() throws Exception
    {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, which getLocalPort then passes into the
        // report settings; the backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            Thread smtp = new Thread(() -> serve(server, received));
            smtp.start();

            // the user's service as the scheduler builds it: CB_HOME with config.ini, and the user home
            Path cbHome = Files.createDirectories(home.resolve("cb"));
            Files.copy(Path.of("cbhome-example", "config.ini"), cbHome.resolve("config.ini"));
            ProjectInfo project = new ProjectInfo(cbHome.toString(), home.resolve("user").toString(), false, false);
            ReminderReportService service = project.getServiceManager();
            EmailReportSettings settings = new EmailReportSettings(true, "127.0.0.1", Integer.toString(server.getLocalPort()), "", "",
                    "admin@example.test; ops@example.test", true, "ALL", false, 0, false, 0, "backup@example.test");
            // A positive wait means the alert is scheduled ahead of now, while a report name the
            // service does not know gets -1.
            assertTrue(service.dispatchReport("BackupAlert", settings) > 0L); // never ran: waits for 00:00
            assertEquals(-1L, service.dispatchReport("Unknown", settings));

            service.checkBackupAlert(project.getJobManager(), settings);
            // Waits up to ten seconds for the server thread, which ends after QUIT, after the
            // client closes the connection, or on an error, before received is read.
            smtp.join(10000L);

            assertTrue(received.contains("MAIL FROM:<backup@example.test>"), received.toString());
            assertTrue(received.contains("RCPT TO:<admin@example.test>") && received.contains("RCPT TO:<ops@example.test>"), received.toString());
            assertTrue(received.stream().anyMatch(l -> l.startsWith("Subject: ")), received.toString());
            // the run is kept: the next alert waits for tomorrow 00:00
            long wait = service.dispatchReport("BackupAlert", settings);
            // The wait is now at most one day, because the recorded run moves the next alert to
            // the following midnight.
            assertTrue(wait > 0L && wait <= 24L * 3600 * 1000, Long.toString(wait));
        }
    }

    /**
     * Serves a single connection with a fixed reply per command: 220 on connect, a two-line EHLO
     * reply, 354 for DATA, 221 for QUIT (which ends the loop) and 250 for anything else. Every
     * line received is recorded, and any exception becomes an ERROR line, under the list's lock
     * because the test thread reads the same list.
     */
    private static void serve(ServerSocket server, List<String> received)
    {
        try (Socket s = server.accept())
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = s.getOutputStream();
            out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
            boolean data = false;
            String line;
            while ((line = in.readLine()) != null)
            {
                synchronized (received) { received.add(line); }
                String reply = null;
                // While inside DATA, header and body lines get no reply; only the lone dot that
                // ends the message gets "250 queued".
                if (data) { if (line.equals(".")) { data = false; reply = "250 queued"; } }
                else if (line.startsWith("EHLO")) reply = "250-test\r\n250 OK";
                else if (line.equals("DATA")) { data = true; reply = "354 go"; }
                else if (line.equals("QUIT")) { out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII)); break; }
                else reply = "250 OK";
                if (reply != null) out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
        catch (Exception e)
        {
            synchronized (received) { received.add("ERROR " + e); }
        }
    }
}
