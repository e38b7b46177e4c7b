/*
 * Starts the real main window on a temporary home built from the example config files. It walks
 * the component tree to collect the clickable section items, clicks the third one on the event
 * thread, and polls until the frame's wizard layer holds a component. Trial mode is set to true
 * before the click and must read false afterwards, which shows the click reloaded the profile. The
 * frame is always disposed on the event thread.
 */
package com.ixdaria.obcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window from its start (under Xvfb in CI): its six section items, and one opening its section. */
class MainWindowTest
{
    /**
     * Application home: config.ini sits at its root and settings.sys under user/config.
     */
    @TempDir
    Path home;

    @Test
    void opensAndItsBackupSetsItemOpensTheSection() throws Exception
    {
        // Skips rather than fails when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
        Path user = home.resolve("user/config");
        Files.createDirectories(user);
        // Path.of is relative to the working directory, so the test has to run where
        // cbhome-example is found.
        Files.copy(Path.of("cbhome-example/config.ini"), home.resolve("config.ini"));
        Files.copy(Path.of("cbhome-example/user/config/settings.sys"), user.resolve("settings.sys"));
        MainWindow window = MainWindowLauncher.open(new ProjectInfo(home.toFile().getCanonicalPath(), home.resolve("user").toString(), false, true));
        AppFrame frame = window.getFrame();
        try
        {
            assertTrue(frame.isShowing());
            List<Component> items = new ArrayList<>();
            collect(window, items);
            // collect keeps depth-first component order, so the index used below depends on the
            // items' layout order.
            assertEquals(6, items.size());
            // Set before the click, so a false value read later can only come from the reload.
            window.setTrialMode(true);
            // backup, restore, backup sets: the third item opens the backup sets section
            Component item = items.get(2);
            // A single MOUSE_CLICKED at (5,5) with click count 1, sent on the event thread by
            // invokeAndWait; no press or release events are sent.
            SwingUtilities.invokeAndWait(() -> item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
            // The section opens asynchronously, so the test polls every 100 ms for up to 20 s
            // instead of asserting at once.
            long end = System.currentTimeMillis() + 20000;
            while (frame.getLayers().getComponentCountInLayer(AppFrame.WIZARD_LAYER) == 0 && System.currentTimeMillis() < end)
            {
                Thread.sleep(100);
            }
            assertTrue(frame.getLayers().getComponentCountInLayer(AppFrame.WIZARD_LAYER) > 0, "backup sets section shown");
            // the profile was reloaded and is no trial account
            assertFalse(window.isTrialMode());
        }
        finally
        {
            // Disposes even after a failed assertion, so no window outlives the test.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /**
     * Recursion stops at each ClickableItemPanel, so panels nested inside an item are not counted
     * separately.
     */
    static void collect(Container c, List<Component> items)
    {
        for (Component child : c.getComponents())
        {
            if (child instanceof ClickableItemPanel)
            {
                items.add(child);
            }
            else if (child instanceof Container)
            {
                collect((Container) child, items);
            }
        }
    }
}
