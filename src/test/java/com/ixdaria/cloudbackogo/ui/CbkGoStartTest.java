package com.ixdaria.cloudbackogo.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.alrero.ClientLogSet;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.backupsets.QuickStartWizard;
import com.ixdaria.obc.ui.Start;

import static com.ixdaria.obc.ui.DesktopStartTest.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackupServerStub;

/**
 * The CBK Go client from the desktop start (under Xvfb): an installation of product code cbkgo
 * opens the CBK Go frame with its sign-in form, which signs in at the region server that this
 * machine's time zone names (the region servers' settings document); a wrong password is
 * refused; the main screen is the CBK Go one, with the quick start for an account without backup
 * sets and the account's alias (from the server's account record) in place of the login, and its
 * Report section first mirrors the logs the backup server keeps for the client into rosLog, where
 * the client's log sets find them.
 */
class CbkGoStartTest
{
    @TempDir
    Path tmp;

    @Test
    void startSignInAtRegionServerAndMirrorLogs() throws Exception
    {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display (run under Xvfb)");
        File home = copyExampleHome(tmp.resolve("home"), "cbkgo");
        // an account without backup sets: the quick start follows the sign-in
        Path sets = home.toPath().resolve("user/config/settings.sys");
        String settings = Files.readString(sets);
        int from = settings.indexOf("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"");
        Files.writeString(sets, settings.substring(0, from) + settings.substring(settings.indexOf("\n    </Key>\n", from) + 12));
        BackupServerStub server = new BackupServerStub(0, Files.createDirectories(tmp.resolve("obs")).toFile());
        server.addUser("demo", "secret");
        Path kept = tmp.resolve("obs/demo/objects/db/ClientLogs/cbs/log/1234/2026-12-01-20-00-00.log");
        Files.createDirectories(kept.getParent());
        Files.writeString(tmp.resolve("obs/demo/obs-user.properties"), "alias=Ann & Lee\n");   // the account record's alias
        Files.writeString(kept, "Start backup\nEnd backup\n");
        Path regions = tmp.resolve("regions.xml");
        // Europe's server is closed; this machine's zone (Almaty) names Asia's, the stand-in
        Files.writeString(regions, "<Settings>" + region("1", 9) + region("2", server.getPort()) + "</Settings>");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
        System.setProperty(JRegistrationPanel.REGION_SERVERS_SETTING, regions.toString());
        JMainFrame frame = null;
        try
        {
            Start.main(new String[] {home.getPath()});
            frame = (JMainFrame)waitForFrame();
            JLoginPanel login = waitFor(frame, JLoginPanel.class);
            JRegistrationPanel form = waitFor(frame, JRegistrationPanel.class);

            form.accountField.setText("demo");
            form.passwordField.setText("wrong");
            assertThrows(AuthenticationException.class, () -> login.goToStep(3, false));
            assertEquals(server.getPort(), ProjectContext.getProjectInfo().getProfile().getServerSettings().getPort(),
                "the region server is the profile's server");

            form.passwordField.setText("secret");
            login.goToStep(3, false);
            JMainFrame f = frame;
            waitUntil(() -> f.getMainPanel2() != null && f.getMainPanel2().isShowing() && !login.isShowing());
            assertEquals("demo", ProjectContext.getProjectInfo().getProfile().getLoginName());
            waitUntil(() -> shown(f.getMainPanel2(), javax.swing.JLabel.class).stream().anyMatch(l -> "Ann & Lee".equals(l.getText())));
            waitFor(frame, QuickStartWizard.class);
            assertEquals(1, java.util.Arrays.stream(frame.getLayers().getComponents()).filter(QuickStartWizard.class::isInstance).count(),
                "one quick start");

            frame.getMainPanel().openReport();
            waitFor(frame, com.ixdaria.cloudbackogo.ui.report.JReportSectionPanel.class);
            File mirrored = new File(ProjectContext.getProjectInfo().getSettingHome(), "rosLog/log/1234/2026-12-01-20-00-00.log");
            assertEquals("Start backup\nEnd backup\n", Files.readString(mirrored.toPath()));
            ClientLogSet logs = (ClientLogSet)ProjectContext.getProjectInfo().getReportManager();
            assertEquals(List.of("2026-12-01-20-00-00"), logs.getLogSetNames("1234"));
            assertEquals(2, logs.getLogSet("1234", "2026-12-01-20-00-00").getLines().size());
        }
        finally
        {
            System.clearProperty(JRegistrationPanel.REGION_SERVERS_SETTING);
            TimeZone.setDefault(zone);
            server.stop();
            if (frame != null)
            {
                frame.dispose();
            }
            ProjectContext.setProjectInfo(null);
            com.ixdaria.alrero.ui.AppContextHolder.set(null);
        }
    }

    /** The showing components of a type under c. */
    private static <T extends java.awt.Component> List<T> shown(java.awt.Container c, Class<T> type)
    {
        List<T> found = new java.util.ArrayList<>();
        try
        {
            javax.swing.SwingUtilities.invokeAndWait(() -> com.ixdaria.alrero.ui.backupsets.DeduplicationPanelTest.find(c, type).stream().filter(java.awt.Component::isShowing).forEach(found::add));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static String region(String id, int port)
    {
        return "<Key name=\"com.ixdaria.obx.cxp.RdrObc\">" + value("rsv-id", "string", id) + value("rsv-version", "string", "1")
            + value("rsv-hostname", "string", "127.0.0.1") + value("rsv-port", "long", Integer.toString(port))
            + value("rsv-protocol", "string", "http") + value("rsv-licensee-name", "string", "")
            + value("rsv-license-key", "string", "") + value("rsv-license-type", "long", "0") + "</Key>";
    }

    private static String value(String name, String type, String data)
    {
        return "<Value name=\"" + name + "\" type=\"" + type + "\" data=\"" + data + "\"/>";
    }
}
