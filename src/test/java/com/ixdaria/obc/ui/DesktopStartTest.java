/*
 * Starts the desktop client through Start.main on a copied example home, against a
 * BackupServerStub, and drives the sign-in panel and the main panel directly. The static helpers
 * poll. waitForFrame and waitFor try up to 100 times, 100 ms apart, and waitFor searches the
 * frame's layers on the Swing event thread. waitUntil asserts its condition after the same wait.
 * The finally block stops the server, disposes the frame, and resets the static ProjectContext and
 * AppContextHolder so later tests do not see this session's project.
 */
package com.ixdaria.obc.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.alrero.AuthenticationException;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.ui.report.JReportSectionPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.BackupServerStub;

/**
 * The desktop client from its start on the example home (under Xvfb): the window opens with the
 * sign-in, a wrong password is refused by the backup server, the right one leads to the main
 * screen, where the account's policy hides a section and the sections open.
 */
public class DesktopStartTest
{
    @TempDir
    Path tmp;

    @Test
    void startSignInAndSections() throws Exception
    {
        // Without a display the test is skipped, not failed.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display (run under Xvfb)");
        File home = copyExampleHome(tmp.resolve("home"), "cbp");
        // Port 0 is passed, and the port actually used is read back through getPort() for the
        // server field.
        BackupServerStub server = new BackupServerStub(0, Files.createDirectories(tmp.resolve("obs")).toFile());
        server.addUser("demo", "secret");
        // the account's policy takes the Utilities section away
        Files.createDirectories(tmp.resolve("obs/demo"));
        // The policy has one Privilege entry: the Utilities privilege's ID with EnableRead false,
        // under the user's folder in the stub's data folder.
        Files.writeString(tmp.resolve("obs/demo/policy.xml"), "<Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\">"
            + "<Key name=\"com.ixdaria.obx.cxp.cpf.policy.guiSettings.Privilege\"><Value name=\"ID\" type=\"string\" data=\""
            + com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant.Privilege.Utilities.getID()
            + "\" /><Value name=\"EnableRead\" type=\"boolean\" data=\"false\" /></Key></Key>");
        JMainFrame frame = null;
        try
        {
            Start.main(new String[] {home.getPath()});
            frame = waitForFrame();
            JLoginPanel login = waitFor(frame, JLoginPanel.class);
            assertTrue(frame.isShowing());
            assertTrue(login.popupPanel.isShowing(), "the sign-in comes first");

            login.serverField.setText("127.0.0.1:" + server.getPort());
            login.loginNameField.setText("demo");
            login.passwordField.setText("wrong");
            // l and f below are final copies of the variables, so the lambdas can use them.
            JLoginPanel l = login;
            // goToStep runs on the test thread, and the server's refusal comes back as an
            // AuthenticationException thrown from it.
            assertThrows(AuthenticationException.class, () -> l.goToStep(l.currentStep + 1, false));
            assertTrue(login.popupPanel.isShowing(), "a refused sign-in stays on the sign-in");

            login.passwordField.setText("secret");
            login.goToStep(login.currentStep + 1, false);
            JMainFrame f = frame;
            waitUntil(() -> !l.popupPanel.isShowing() && f.getMainPanel().isShowing());
            assertEquals("demo", ProjectContext.getProjectInfo().getProfile().getLoginName());
            assertEquals("127.0.0.1", ProjectContext.getProjectInfo().getProfile().getServerSettings().getHost());
            java.util.List<Component> buttons = new java.util.ArrayList<>();
            // collect gathers every section button, visible or not, and ignores whether it is
            // showing, unlike find.
            collect(frame.getMainPanel(), com.ixdaria.AlreRo.ui.JMainSectionButton.class, buttons);
            assertEquals(6, buttons.size());
            // the main screen may show before the sign-in's success has applied the policy
            waitUntil(() -> buttons.stream().filter(Component::isVisible).count() == 5);

            frame.getMainPanel().openReport();
            // openReport switches sections, and waitFor then finds the JReportSectionPanel once it
            // is showing.
            JReportSectionPanel report = waitFor(frame, JReportSectionPanel.class);
            assertTrue(report.isSectionShown());
        }
        finally
        {
            server.stop();
            if (frame != null)
            {
                frame.dispose();
            }
            ProjectContext.setProjectInfo(null);
            com.ixdaria.alrero.ui.AppContextHolder.set(null);
        }
    }

    /** A copy of the example home, of the edition whose product code is given. */
    public static File copyExampleHome(Path home, String product) throws java.io.IOException
    {
        // The path is relative to the working directory, so the test must run from the folder that
        // holds cbhome-example.
        Path example = Path.of("cbhome-example");
        try (java.util.stream.Stream<Path> all = Files.walk(example))
        {
            // Files.walk yields a folder before its contents, so each folder is created before its
            // files are copied into it. The root maps to home itself, which must not exist yet, or
            // Files.copy throws.
            for (Path p : (Iterable<Path>)all::iterator)
                Files.copy(p, home.resolve(example.relativize(p).toString()));
        }
        Path ini = home.resolve("config.ini");
        // Every "product=cbp" in config.ini is replaced, so passing "cbp" rewrites the file
        // unchanged.
        Files.writeString(ini, Files.readString(ini).replace("product=cbp", "product=" + product));
        return home.toFile();
    }

    public static JMainFrame waitForFrame() throws InterruptedException
    {
        for (int i = 0; i < 100; i++)
        {
            for (Frame f : Frame.getFrames())
                if (f instanceof JMainFrame && f.isShowing()) return (JMainFrame)f;
            Thread.sleep(100);
        }
        throw new AssertionError("no window opened");
    }

    public static <T> T waitFor(JMainFrame frame, Class<T> type) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            Object[] found = new Object[1];
            // The component tree is searched on the Swing event thread, and the one-element array
            // carries the result out of the lambda.
            SwingUtilities.invokeAndWait(() -> found[0] = find(frame.getLayers(), type));
            if (found[0] != null) return type.cast(found[0]);
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    public static Object find(Component c, Class<?> type)
    {
        // The search is depth-first, with a component checked before its children, and the first
        // showing match of the type is returned.
        if (type.isInstance(c) && c.isShowing()) return c;
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container)c).getComponents())
            {
                Object r = find(child, type);
                if (r != null) return r;
            }
        return null;
    }

    private static void collect(Component c, Class<?> type, java.util.List<Component> into)
    {
        if (type.isInstance(c)) into.add(c);
        if (c instanceof java.awt.Container)
            for (Component child : ((java.awt.Container)c).getComponents()) collect(child, type, into);
    }

    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Polls until the condition holds or 100 tries have passed, then checks it once more, so a
        // late success still passes and a timeout fails here.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
