/*
 * Drives deletion of a backup set through the real main frame and checks the result both on disk
 * and in the stored profile. fixture builds a backed-up file set and can splice a second local
 * destination into settings.sys, seeding that destination's data by hand. open installs the
 * project in the static ProjectContext and AppContextHolder before the frame is built, and close
 * clears both after disposal so later tests start clean. Each test opens the Backup Sets section,
 * calls deleteBackupSet directly and answers the per-destination questions. An earlier question is
 * a plain ConfirmDialog; the last is a JBSetDeleteProgressPanel that runs the deletion and reports
 * completed.
 */
package com.ixdaria.alrero.ui.backupsets;

import static com.ixdaria.obc.ui.DesktopStartTest.waitFor;
import static com.ixdaria.obc.ui.DesktopStartTest.waitUntil;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.uicomponent.ConfirmDialog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.ui.JMainFrame;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deleting a backup set from the Backup Sets section (under Xvfb): a question per destination,
 * the backup data of the accepted destinations deleted, the set removed from the saved profile.
 */
class DestinationDeletePanelTest
{
    @TempDir
    File dir;

    /** The fixture's set backed up to its local destination, with a second destination holding a copy. */
    private FileBackupFixture fixture(boolean secondDestination) throws Throwable
    {
        // The fixture lives in the per-test temp directory, so every path written below is removed
        // by JUnit afterwards.
        FileBackupFixture f = new FileBackupFixture(dir, null);
        FileBackupFixture.write(new File(f.source, "a.txt"), "alpha");
        // One real backup runs, so the first destination holds the set's data, including the index
        // directory the tests check.
        f.backup("2026-01-01-10-00-00");
        if (secondDestination)
        {
            // settings.sys is edited as text before any ProjectInfo reads it, so the profile
            // loaded in open already lists both destinations.
            Path settings = new File(f.userHome, "config/settings.sys").toPath();
            // The added key is a LocalDestination entry: allow-multiple lets it sit beside the
            // first one, name gives the label Second, and top-dir points at destination2 inside
            // the temp dir.
            String second = "    <Key name=\"com.ixdaria.obx.cxp.cloud.LocalDestination\" allow-multiple=\"Y\">\n"
                + "     <Value name=\"id\" type=\"string\" data=\"1700000000009\" />\n     <Value name=\"name\" type=\"string\" data=\"Second\" />\n"
                + "     <Value name=\"top-dir\" type=\"string\" data=\"" + new File(dir, "destination2").getPath() + "\" />\n    </Key>\n";
            String text = Files.readString(settings);
            // The entry is inserted just before the closing run of Key tags that ends the file, so
            // it lands inside the innermost key closed there; if that exact text, indentation
            // included, is absent, indexOf gives -1 and substring throws.
            int at = text.indexOf("   </Key>\n  </Key>\n </Key>\n</Settings>");
            Files.writeString(settings, text.substring(0, at) + second + text.substring(at));
            // No backup runs to the second destination; one file is written under destination2 and
            // the set id, where the test later expects the deletion to have removed data.
            FileBackupFixture.write(new File(dir, "destination2/" + FileBackupFixture.SET_ID + "/files/2026-01-01-10-00-00/a.txt"), "alpha");
        }
        return f;
    }

    /**
     * The static contexts are set before the frame is constructed; close clears them again in the
     * reverse order.
     */
    private JMainFrame open(FileBackupFixture f) throws Exception
    {
        ProjectInfo info = f.project();
        ProjectContext.setProjectInfo(info);
        AppContextHolder.set(new AppConfig(info));
        JMainFrame frame = new JMainFrame();
        frame.setVisible(true);
        return frame;
    }

    private static void close(JMainFrame frame) throws Exception
    {
        // Disposes on the event thread and waits for it, then clears the shared static contexts so
        // the next test does not inherit this project.
        SwingUtilities.invokeAndWait(frame::dispose);
        AppContextHolder.set(null);
        ProjectContext.setProjectInfo(null);
    }

    private JBackupSetsSectionPanel openSection(JMainFrame frame) throws Exception
    {
        // waitFor only proves that the section panel is showing; waitUntil(listed) also waits for
        // the set's row to appear.
        frame.getMainPanel().openBackupSets();
        JBackupSetsSectionPanel section = waitFor(frame, JBackupSetsSectionPanel.class);
        waitUntil(() -> listed(section));
        return section;
    }

    private static boolean listed(JBackupSetsSectionPanel section)
    {
        // A set counts as listed when any JLabel in the section reads Documents, the name the
        // fixture's set shows; the same check turning false later proves the row was removed.
        return DeduplicationPanelTest.find(section, JLabel.class).stream().anyMatch(l -> "Documents".equals(l.getText()));
    }

    private static boolean setSaved(FileBackupFixture f) throws Exception
    {
        // Looks the set up by id in the fixture's project; null means the deletion has removed it
        // from the profile.
        return f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID) != null;
    }

    @Test
    void deletesTheDataOfTheAcceptedDestinationsAndTheSet() throws Throwable
    {
        // Skips rather than fails when there is no display, because the JMainFrame has to be
        // shown.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
        FileBackupFixture f = fixture(true);
        // data1 is the set's folder in the destination that was really backed up, and data2 is the
        // folder seeded by fixture; the index check before opening proves the backup wrote data1.
        File data1 = new File(f.destination, FileBackupFixture.SET_ID), data2 = new File(dir, "destination2/" + FileBackupFixture.SET_ID);
        assertTrue(new File(data1, "index").isDirectory());
        JMainFrame frame = open(f);
        try
        {
            JBackupSetsSectionPanel section = openSection(frame);
            // deleteBackupSet is called directly with the set taken from ProjectContext, the same
            // profile the frame shows, instead of clicking through the menu.
            section.deleteBackupSet((BackupSet) ProjectContext.getProjectInfo().getProfile().getBackupSet(FileBackupFixture.SET_ID));

            ConfirmDialog first = waitFor(frame, ConfirmDialog.class);
            assertFalse(first instanceof JBSetDeleteProgressPanel);
            // "Local" is kept: Cancel on its own question
            java.lang.reflect.Method cancel = ConfirmDialog.class.getDeclaredMethod("onCancel");
            cancel.setAccessible(true);
            cancel.invoke(first);

            // After the first answer, the next question is the progress panel, which asks about
            // the last destination.
            JBSetDeleteProgressPanel last = waitFor(frame, JBSetDeleteProgressPanel.class);
            // completed is polled afterwards because the deletion is not finished when onConfirm
            // returns.
            last.onConfirm();   // "Second" is deleted
            waitUntil(() -> last.completed);
            assertFalse(data2.exists(), "the accepted destination's data is deleted");
            assertTrue(new File(data1, "index").isDirectory(), "the declined destination keeps its data");
            // the dialog is marked completed before the profile is saved: read it once it is written
            waitUntil(() -> { try { return !setSaved(f); } catch (Exception e) { return false; } });

            // On the completed panel, onCancel acts as Close; the wait then needs the panel closed
            // and the Documents row gone from the section.
            last.onCancel();   // Close
            waitUntil(() -> !last.isOpen() && !listed(section));
        }
        finally
        {
            close(frame);
        }
    }

    @Test
    void cancelOnTheOnlyDestinationKeepsItsDataButDeletesTheSet() throws Throwable
    {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
        // With only one destination, the first question is already the progress panel.
        FileBackupFixture f = fixture(false);
        JMainFrame frame = open(f);
        try
        {
            JBackupSetsSectionPanel section = openSection(frame);
            section.deleteBackupSet((BackupSet) ProjectContext.getProjectInfo().getProfile().getBackupSet(FileBackupFixture.SET_ID));
            JBSetDeleteProgressPanel last = waitFor(frame, JBSetDeleteProgressPanel.class);
            // Declining the only destination still removes the set from the profile, while the
            // backed-up index stays on disk.
            last.onCancel();
            waitUntil(() -> !last.isOpen() && !listed(section));
            assertFalse(setSaved(f));
            assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/index").isDirectory());
        }
        finally
        {
            close(frame);
        }
    }
}
