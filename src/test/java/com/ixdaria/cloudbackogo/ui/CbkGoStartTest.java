/*
 * Starts the whole desktop client through Start.main on a copied example home and drives its
 * frames as a user would. It removes the account's backup set so the quick start follows sign-in.
 * It sets up a BackupServerStub with one user, a kept client log and an account alias, plus a
 * region-servers document with two entries. A system property, the default time zone and the
 * cipher key select the second entry. Then it checks the refused and accepted sign-ins, the main
 * screen, the log mirroring for the Report section, and the buy flow against PaymentServiceStub.
 * The finally block restores every JVM-wide setting it changed.
 */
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
 * Buy: with a plan chosen, another storage size lists that package's plans; the plan confirmed
 * sends the payment; the payment web service (its stand-in) reports the order unpaid, and the
 * flow waits and comes back to the plan list, with no error box.
 */
class CbkGoStartTest
{
    /**
     * The button label is read from the UI bundle, so the test matches whatever text the bundle
     * gives for CONFIRM.
     */
    private static final String CONFIRM = com.ixdaria.alrero.ui.UiMessages.bundle.getMessage("CONFIRM");

    @TempDir
    Path tmp;

    @Test
    void startSignInAtRegionServerAndMirrorLogs() throws Exception
    {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display (run under Xvfb)");
        // copyExampleHome, like waitForFrame, waitFor and waitUntil, comes from DesktopStartTest
        // through the static import.
        File home = copyExampleHome(tmp.resolve("home"), "cbkgo");
        // an account without backup sets: the quick start follows the sign-in
        Path sets = home.toPath().resolve("user/config/settings.sys");
        String settings = Files.readString(sets);
        // The first BackupSet key, found by its four-space indent, is cut up to and including the
        // first "\n    </Key>\n" after it; the +12 skips that closing text (1 newline + 4 spaces +
        // 6 for "</Key>" + 1 newline). This only works if the set's own closing tag is the first
        // one at that indent.
        int from = settings.indexOf("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"");
        Files.writeString(sets, settings.substring(0, from) + settings.substring(settings.indexOf("\n    </Key>\n", from) + 12));
        // Port 0 lets the stub take a free port, read back through getPort wherever the test needs
        // it.
        BackupServerStub server = new BackupServerStub(0, Files.createDirectories(tmp.resolve("obs")).toFile());
        server.addUser("demo", "secret");
        // The log sits in the server's ClientLogs area under job folder 1234; after mirroring it
        // is expected under rosLog/log/1234 with the same file name.
        Path kept = tmp.resolve("obs/demo/objects/db/ClientLogs/cbs/log/1234/2026-12-01-20-00-00.log");
        Files.createDirectories(kept.getParent());
        // The alias contains an ampersand, and the label check below requires it verbatim.
        Files.writeString(tmp.resolve("obs/demo/obs-user.properties"), "alias=Ann & Lee\n");   // the account record's alias
        Files.writeString(kept, "Start backup\nEnd backup\n");
        Path regions = tmp.resolve("regions.xml");
        // Europe's server is closed; this machine's zone (Almaty) names Asia's, the stand-in
        Files.writeString(regions, "<Settings>" + region("1", 9) + region("2", server.getPort()) + "</Settings>");
        // The default time zone is JVM-wide, so the original is kept and restored in finally.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Almaty"));
        // The region document's path is passed by system property.
        System.setProperty(JRegistrationPanel.REGION_SERVERS_SETTING, regions.toString());
        System.setProperty(com.ixdaria.afc.util.CipherUtil.KEY_PROPERTY, "test-shared-key");   // the shop's
        stubs.PaymentServiceStub payments = new stubs.PaymentServiceStub(server.getShop());
        JMainFrame frame = null;
        try
        {
            // Start.main is given only the home path; the frame and panels are found by polling,
            // as they appear on the event thread.
            Start.main(new String[] {home.getPath()});
            frame = (JMainFrame)waitForFrame();
            JLoginPanel login = waitFor(frame, JLoginPanel.class);
            JRegistrationPanel form = waitFor(frame, JRegistrationPanel.class);

            form.accountField.setText("demo");
            form.passwordField.setText("wrong");
            // goToStep(3, false) runs the sign-in from the test thread; the wrong password throws
            // AuthenticationException, yet the profile already holds the selected region server's
            // port.
            assertThrows(AuthenticationException.class, () -> login.goToStep(3, false));
            assertEquals(server.getPort(), ProjectContext.getProjectInfo().getProfile().getServerSettings().getPort(),
                "the region server is the profile's server");

            form.passwordField.setText("secret");
            login.goToStep(3, false);
            JMainFrame f = frame;
            // The main panel must be showing and the login panel gone before the signed-in profile
            // is read.
            waitUntil(() -> f.getCbkGoMainPanel() != null && f.getCbkGoMainPanel().isShowing() && !login.isShowing());
            assertEquals("demo", ProjectContext.getProjectInfo().getProfile().getLoginName());
            waitUntil(() -> shown(f.getCbkGoMainPanel(), javax.swing.JLabel.class).stream().anyMatch(l -> "Ann & Lee".equals(l.getText())));
            waitFor(frame, QuickStartWizard.class);
            // Exactly one QuickStartWizard among the frame's layers.
            assertEquals(1, java.util.Arrays.stream(frame.getLayers().getComponents()).filter(QuickStartWizard.class::isInstance).count(),
                "one quick start");

            // Opening the Report section is what copies the server-kept log into the setting
            // home's rosLog folder. ClientLogSet then lists it under job 1234 with its two lines.
            frame.getMainPanel().openReport();
            waitFor(frame, com.ixdaria.cloudbackogo.ui.report.JReportSectionPanel.class);
            File mirrored = new File(ProjectContext.getProjectInfo().getSettingHome(), "rosLog/log/1234/2026-12-01-20-00-00.log");
            assertEquals("Start backup\nEnd backup\n", Files.readString(mirrored.toPath()));
            ClientLogSet logs = (ClientLogSet)ProjectContext.getProjectInfo().getReportManager();
            assertEquals(List.of("2026-12-01-20-00-00"), logs.getLogSetNames("1234"));
            assertEquals(2, logs.getLogSet("1234", "2026-12-01-20-00-00").getLines().size());

            // Buy: the plan confirmed sends the payment (the shop's order stays unpaid)
            Files.createDirectories(tmp.resolve("obs/shop"));
            // Three packages: two of 50 GB, priced only ONE_YEAR, and one of 200 GB priced
            // ONE_YEAR and TWO_YEAR, so the storage switch below should list exactly those two
            // plans.
            Files.writeString(tmp.resolve("obs/shop/plans.json"), "{\"packages\":[{\"code\":\"50GB_0ACC_NODRIVE\",\"storage-gb\":50,\"m365-accounts\":0,\"prices\":{\"ONE_YEAR\":49}},"
                + "{\"code\":\"50GB_1ACC_NODRIVE\",\"storage-gb\":50,\"m365-accounts\":1,\"prices\":{\"ONE_YEAR\":59}},"
                + "{\"code\":\"200GB_0ACC_NODRIVE\",\"storage-gb\":200,\"m365-accounts\":0,\"prices\":{\"ONE_YEAR\":150,\"TWO_YEAR\":280}}]}");
            // This property points the client's web-service calls at PaymentServiceStub's URL;
            // finally clears it again.
            System.setProperty("CbkGo.WebServiceUrl.debug", payments.getUrl());
            f.getCbkGoMainPanel().openSubscriptionBuy();
            com.ixdaria.cloudbackogo.uicomponent.JPlanSelectionList plans = waitFor(f, com.ixdaria.cloudbackogo.uicomponent.JPlanSelectionList.class);
            // Index 0 is picked first so that a plan code is already chosen when the storage size
            // changes.
            javax.swing.SwingUtilities.invokeAndWait(() -> plans.setSelectedIndex(0));   // the plan picked
            // with a plan chosen, another storage size lists its package's plans, the chosen one's code selected again
            com.ixdaria.afc.uicomponent.JIxdariaComboBox storage = shown(waitFor(f, com.ixdaria.cloudbackogo.ui.buy.JYearlySubscriptionSelectionPanel.class),
                com.ixdaria.afc.uicomponent.JIxdariaComboBox.class).get(0);
            javax.swing.SwingUtilities.invokeAndWait(() -> storage.setSelectedIndex(1));   // 200 GB
            // The list order is not part of the check, so the package and plan pairs are sorted
            // before comparing; the still-selected plan keeps the ONE_YEAR code picked before.
            List<String> listed = new java.util.ArrayList<>();
            for (int i = 0; i < plans.getItemCount(); i++)
            {
                com.ixdaria.cloudbackogo.ui.buy.YearlyPlan plan = (com.ixdaria.cloudbackogo.ui.buy.YearlyPlan)plans.getModel().getElementAt(i);
                listed.add(plan.getPackageCode() + " " + plan.getPlanCode());
            }
            java.util.Collections.sort(listed);
            assertEquals(List.of("200GB_0ACC_NODRIVE ONE_YEAR", "200GB_0ACC_NODRIVE TWO_YEAR"), listed);
            assertEquals("ONE_YEAR", ((com.ixdaria.cloudbackogo.ui.buy.YearlyPlan)plans.getSelectedItem()).getPlanCode());
            // The first Confirm leaves the plan list, and the second confirms on
            // JBasicConfirmPanel, which sends the payment; the shop then records one order.
            click(f, CONFIRM);
            waitFor(f, com.ixdaria.alrero.uicomponent.JBasicConfirmPanel.class);
            click(f, CONFIRM);   // on to the payment page
            waitUntil(() -> server.getShop().getOrders().size() == 1);
            // the payment web service reports it unpaid (pending): the code's waiting box, which that answer closes
            // (unless it came before the box was up), then the plan list again with Confirm; no other box, no error
            String waiting = com.ixdaria.alrero.MessageRegistry.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
                com.ixdaria.alrero.ui.UiMessages.bundle.getMessage("CBK_GO_WAIT_FOR_PAYMENT_MSG"));
            // && binds tighter than ||, so the wait ends either when the only box text is the
            // waiting message, or when no box is shown and an enabled Confirm button is back.
            waitUntil(() -> texts(f).equals(List.of(waiting)) || texts(f).isEmpty()
                && shown(f.getLayers(), com.ixdaria.afc.uicomponent.JIxdariaButton.class).stream().anyMatch(b -> CONFIRM.equals(b.getButtonText()) && b.isEnabled()));
            // The order stays unpaid, and the yearly plan panel is showing again.
            assertFalse(server.getShop().getOrders().get(0).isPaid());
            assertFalse(shown(f.getLayers(), com.ixdaria.cloudbackogo.ui.buy.JYearlySubscriptionSelectionPanel.class).isEmpty());
        }
        finally
        {
            // Properties, the time zone, both servers, the frame and the static holders are all
            // reset even on failure, so later tests see none of this test's state.
            System.clearProperty(JRegistrationPanel.REGION_SERVERS_SETTING);
            System.clearProperty("CbkGo.WebServiceUrl.debug");
            System.clearProperty(com.ixdaria.afc.util.CipherUtil.KEY_PROPERTY);
            payments.stop();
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
        // The search runs on the event thread through DeduplicationPanelTest.find and keeps only
        // components that are showing, so hidden panels left in the layers are ignored; checked
        // exceptions from invokeAndWait become IllegalStateException.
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

    /** The texts of the message boxes shown. */
    private static List<String> texts(JMainFrame frame)
    {
        // The texts of the showing JIxdariaTextParagraph components in the frame's layers; an
        // empty list means no message box is up.
        return shown(frame.getLayers(), com.ixdaria.afc.uicomponent.JIxdariaTextParagraph.class).stream().map(p -> p.getText()).collect(java.util.stream.Collectors.toList());
    }

    /** Clicks the enabled button of that text (pressed and released as the mouse does). */
    private static void click(JMainFrame frame, String text) throws Exception
    {
        // Among the enabled buttons with that text, reduce keeps the last one found; get throws if
        // none is showing. A press then a release at (1, 1) go to the button's inner component.
        com.ixdaria.afc.uicomponent.JIxdariaButton button = shown(frame.getLayers(), com.ixdaria.afc.uicomponent.JIxdariaButton.class).stream()
            .filter(b -> text.equals(b.getButtonText()) && b.isEnabled()).reduce((a, b) -> b).get();
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED})
                button.getComponent().dispatchEvent(new java.awt.event.MouseEvent(button.getComponent(), id, 0, 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
        });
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
        // One Value element; data is inserted as given, without XML escaping.
        return "<Value name=\"" + name + "\" type=\"" + type + "\" data=\"" + data + "\"/>";
    }
}
