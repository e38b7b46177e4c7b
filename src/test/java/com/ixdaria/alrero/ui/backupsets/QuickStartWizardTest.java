/*
 * Holds the two quick start tests and the helpers the other UI tests import. openOnEmptyProfile
 * builds an edition home with no sets from the cbhome-example files and shows a frame. waitFor and
 * find locate a showing component among the frame's layers, and waitUntil polls a condition. The
 * first test walks every step for a file set, checks the summary, lets the first backup run to its
 * end while collecting its messages, then reads the profile again through a fresh ProjectInfo. The
 * second test shows the account step refusing a missing password before it lets the wizard reach
 * the sources.
 */
package com.ixdaria.alrero.ui.backupsets;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The quick start of a profile without backup sets, as the main frame opens it after a sign-in
 * (under Xvfb): type, sources, destination, encryption, summary; Backup Now stores the new set in
 * the profile's settings and starts its backup.
 */
class QuickStartWizardTest
{
    @TempDir
    Path home;

    /** A home of the edition (product code) whose profile holds no backup set, loaded as the client loads it, and its frame shown. */
    static <F extends com.ixdaria.obc.ui.JMainFrame> F openOnEmptyProfile(Path home, String product, Supplier<F> newFrame) throws Exception
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
        // Only config.ini and user/config/settings.sys are written, and the product line is
        // swapped so the same example serves every edition.
        Path config = Files.createDirectories(home.resolve("user/config"));
        Files.writeString(home.resolve("config.ini"), Files.readString(Path.of("cbhome-example/config.ini")).replace("product=cbp", "product=" + product));
        String settings = Files.readString(Path.of("cbhome-example/user/config/settings.sys"));
        // Nested keys close at a deeper indent, so the first closing tag at four spaces after from
        // ends the set's key; cutting at to - 1 keeps that line's final newline.
        int from = settings.indexOf("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"");
        int to = settings.indexOf("\n    </Key>\n", from) + "\n    </Key>\n".length();
        Files.writeString(config.resolve("settings.sys"), settings.substring(0, from) + settings.substring(to - 1));
        // The same constructor over the same canonical home and user folder is used again after
        // the backup to read the profile back.
        ProjectInfo info = new ProjectInfo(home.toFile().getCanonicalPath(), home.resolve("user").toString(), false, true);
        ProjectContext.setProjectInfo(info);
        AppContextHolder.set(new AppConfig(info));
        F frame = newFrame.get();
        // The frame is created on the calling thread but shown on the event thread, and this call
        // waits until setVisible has run.
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        return frame;
    }

    @Test
    void createsSavesAndStartsTheFirstSet() throws Exception
    {
        com.ixdaria.obc.ui.JMainFrame frame = openOnEmptyProfile(home, "cbp", com.ixdaria.obc.ui.JMainFrame::new);
        Path data = Files.createDirectories(home.resolve("data"));
        Files.writeString(data.resolve("a.txt"), "a");
        Path dest = home.resolve("dest");
        try
        {
            frame.showQuickStart();
            QuickStartWizard wizard = (QuickStartWizard) waitFor(frame, QuickStartWizard.class);
            waitUntil(() -> wizard.step == 1);

            wizard.onNext();   // FILE: the Exchange step is skipped
            waitUntil(() -> wizard.step == 3 && wizard.sourcePanel != null);
            // select adds the data folder to the set's sources; at step 6 it must be the first
            // item of getSelectedSourceList.
            wizard.sourcePanel.select(data.toString(), true);

            wizard.onNext();   // no destination yet: the destination step
            waitUntil(() -> wizard.step == 4);
            // The first showing text field on the destination page takes a folder that does not
            // exist yet; the backup is expected to create it.
            JTextField folder = (JTextField) waitFor(frame, JTextField.class);
            SwingUtilities.invokeAndWait(() -> folder.setText(dest.toString()));

            wizard.onNext();   // encryption (left off), then the summary
            waitUntil(() -> wizard.step == 5);
            wizard.onNext();
            waitUntil(() -> wizard.step == 6);
            assertEquals(data.toString(), wizard.backupSet.getSelectedSourceList().get(0));
            // the summary shows the set being made: its source and its destination
            QuickStartReviewPanel summary = (QuickStartReviewPanel) waitFor(frame, QuickStartReviewPanel.class);
            // The summary's first StyledTextArea holds the source path, and the first item of its
            // DestinationTable holds the destination's top dir.
            assertEquals(data.toString(), DeduplicationPanelTest.find(summary, com.ixdaria.obcs.StyledTextArea.class).get(0).getText());
            java.util.List<com.ixdaria.obcs.DestinationItem> shownDest = DeduplicationPanelTest.find(summary, com.ixdaria.alrero.uicomponent.DestinationTable.class).get(0).getDestinationList();
            assertEquals(dest.toString(), ((com.ixdaria.obcs.SimpleDestinationItem) shownDest.get(0)).getDestination().getTopDir());

            wizard.onNext();   // Backup Now
            waitUntil(() -> !wizard.isOpen());
            // the set's first backup runs; it stops with its error shown over the frame (no licence here)
            Thread backup = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("[BackupLauncher]")).findFirst().get();
            List<String> shown = new ArrayList<>();
            // Polls every 100 ms for up to 60 seconds while the thread lives, recording and
            // dismissing each message shown over the frame so the next one can be found.
            for (long end = System.currentTimeMillis() + 60000; backup.isAlive() && System.currentTimeMillis() < end; Thread.sleep(100))
            {
                Component[] m = new Component[1];
                SwingUtilities.invokeAndWait(() -> m[0] = find(frame.getLayers(), com.ixdaria.alrero.uicomponent.JMessagePanel.class));
                if (m[0] != null)
                {
                    shown.add(DeduplicationPanelTest.find((Container) m[0], com.ixdaria.afc.uicomponent.JIxdariaTextParagraph.class).get(0).getText());
                    ((com.ixdaria.alrero.uicomponent.JMessagePanel) m[0]).dismiss();
                }
            }
            // The thread must have ended within the limit, and at least one message must have been
            // captured.
            assertFalse(backup.isAlive());
            assertFalse(shown.isEmpty(), "the backup job reports to the frame");
            assertTrue(Files.isDirectory(dest));
            // the stored profile holds the set, its source and its destination
            java.util.List<?> sets = new ProjectInfo(home.toFile().getCanonicalPath(), home.resolve("user").toString(), false, true).getProfile().getBackupSets();
            assertEquals(1, sets.size());
            com.ixdaria.obx.cxp.cloud.BackupSet set = (com.ixdaria.obx.cxp.cloud.BackupSet) sets.get(0);
            assertEquals(java.util.List.of(data.toString()), set.getSelectedSources());
            assertEquals(dest.toString(), set.getDestinationSettings().getDestinations().get(0).getTopDir());
        }
        finally
        {
            close(frame);
        }
    }

    @Test
    void exchangeAccountIsCheckedBeforeTheSources() throws Exception
    {
        com.ixdaria.obc.ui.JMainFrame frame = openOnEmptyProfile(home, "cbp", com.ixdaria.obc.ui.JMainFrame::new);
        try
        {
            frame.showQuickStart();
            QuickStartWizard wizard = (QuickStartWizard) waitFor(frame, QuickStartWizard.class);
            // The second radio button on the type page picks the account-based type that leads to
            // step 2.
            java.util.List<javax.swing.JRadioButton> types = DeduplicationPanelTest.find((Container) waitFor(frame, BackupSetTypePanel.class), javax.swing.JRadioButton.class);
            SwingUtilities.invokeAndWait(() -> types.get(1).setSelected(true));
            wizard.onNext();
            waitUntil(() -> wizard.step == 2);
            ExchangeSettingsPanel exchange = (ExchangeSettingsPanel) waitFor(frame, ExchangeSettingsPanel.class);

            // Only the user name is filled in; field 1, the password, stays empty.
            SwingUtilities.invokeAndWait(() -> DeduplicationPanelTest.find(exchange, JTextField.class).get(0).setText("admin@example.com"));
            wizard.onNext();   // no password: refused with the reason, the wizard stays
            com.ixdaria.alrero.uicomponent.JMessagePanel message = (com.ixdaria.alrero.uicomponent.JMessagePanel) waitFor(frame, com.ixdaria.alrero.uicomponent.JMessagePanel.class);
            // The refusal shows the key INVALID_USERNAME_OR_PASSWORD as its text, and after
            // dismissal the wizard is still at step 2.
            assertEquals("INVALID_USERNAME_OR_PASSWORD", DeduplicationPanelTest.find(message, com.ixdaria.afc.uicomponent.JIxdariaTextParagraph.class).get(0).getText());
            message.dismiss();
            assertEquals(2, wizard.step);

            SwingUtilities.invokeAndWait(() -> DeduplicationPanelTest.find(exchange, JTextField.class).get(1).setText("secret"));
            wizard.onNext();
            waitUntil(() -> wizard.step == 3);
            // Once the account is accepted, its user name is kept in the wizard's set as
            // Office365ExchangeOnlineSettings.
            assertEquals("admin@example.com", ((com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings) wizard.backupSet.getApplicationSettings()).getUsername());
        }
        finally
        {
            close(frame);
        }
    }

    /**
     * Shared teardown: dispose on the event thread, then clear both static contexts.
     */
    private static void close(java.awt.Frame frame) throws Exception
    {
        SwingUtilities.invokeAndWait(frame::dispose);
        AppContextHolder.set(null);
        ProjectContext.setProjectInfo(null);
    }

    /**
     * Makes up to 200 searches 100 ms apart, about 20 seconds in all, each on the event thread; it
     * returns the first showing match, or else throws an AssertionError naming the type.
     */
    static Component waitFor(AppFrame frame, Class<?> type) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            Component[] found = new Component[1];
            SwingUtilities.invokeAndWait(() -> found[0] = find(frame.getLayers(), type));
            if (found[0] != null) return found[0];
            Thread.sleep(100);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static Component find(Component c, Class<?> type)
    {
        // Searches depth-first from c: c itself if it is of the type and showing, otherwise the
        // first match among its children in component order; a match that is not showing is
        // skipped and its children are searched.
        if (type.isInstance(c) && c.isShowing()) return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
            {
                Component r = find(child, type);
                if (r != null) return r;
            }
        return null;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 200 times at 100 ms on the calling thread, then asserts the condition once
        // more, so it fails only if the condition is still false after about 20 seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }
}
