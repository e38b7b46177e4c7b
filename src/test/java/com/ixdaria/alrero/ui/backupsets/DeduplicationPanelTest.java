/*
 * Loads a profile from the example home copied into a temp folder, shows its first set in a
 * DeduplicationPanel, changes the switch, block size and scope, and saves both the panel and the
 * profile. It then reads the profile afresh: the settings must be on, ALL_FILES, with the block
 * size of combo index 2, and a new panel on the reread set must show those choices again. Widgets
 * are found by walking the panel's component tree, so the test relies on their layout order.
 */
package com.ixdaria.alrero.ui.backupsets;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obcs.BlockSizeItem;
import com.ixdaria.obcs.ComboBox;
import com.ixdaria.obcs.RadioButton;
import com.ixdaria.obcs.ToggleSwitch;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.DeduplicationSettings;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The deduplication page edits a set's settings, which the saved profile keeps. */
public class DeduplicationPanelTest
{
    @TempDir
    Path home;

    @Test
    void editsAndTheProfileKeepsTheSettings() throws Exception
    {
        Files.createDirectories(home.resolve("user/config"));
        // The source paths are relative to the working directory, so the test must run from the
        // folder that holds cbhome-example.
        Files.copy(Path.of("cbhome-example/config.ini"), home.resolve("config.ini"));
        Files.copy(Path.of("cbhome-example/user/config/settings.sys"), home.resolve("user/config/settings.sys"));
        UserProfile profile = new ProjectInfo(home.toString(), home.resolve("user").toString(), false, true).getProfile();
        BackupSet set = (BackupSet) profile.getBackupSets().get(0);
        assertNull(set.getDeduplicationSettings());

        DeduplicationPanel panel = new DeduplicationPanel();
        panel.setBackupSet(set);
        // a set without settings gets the defaults: off, Auto, same file path
        ToggleSwitch toggle = find(panel, ToggleSwitch.class).get(0);
        ComboBox blockSize = find(panel, ComboBox.class).get(0);
        List<RadioButton> scope = find(panel, RadioButton.class);
        assertFalse(toggle.isOn());
        // The Auto item the combo starts on carries block size -1.
        assertEquals(-1, ((BlockSizeItem) blockSize.getSelectedItem()).getBlockSize());
        assertTrue(scope.get(0).isSelected());

        // A click with a null event turns the switch on.
        toggle.onMouseClick(null);
        blockSize.setSelectedIndex(2);
        scope.get(1).setSelected(true);
        // save on the panel writes the choices into the set, and profile.save then stores them to
        // disk for the reread below.
        assertTrue(panel.save());
        profile.save();

        BackupSet reread = (BackupSet) new ProjectInfo(home.toString(), home.resolve("user").toString(), false, true).getProfile().getBackupSets().get(0);
        DeduplicationSettings s = reread.getDeduplicationSettings();
        assertTrue(s.isEnabled());
        assertEquals(DeduplicationSettings.DeduplicationScope.ALL_FILES, s.getScope());
        // Index 2 of the combo is the 512K to 2048K range, and its minimum size is what the
        // settings keep as block size.
        assertEquals(com.ixdaria.afc.delta.DeltaConstants.CDCRange.RANGE_512K_2048K.getMinSize(), s.getBlockSize());

        DeduplicationPanel again = new DeduplicationPanel();
        again.setBackupSet(reread);
        assertTrue(find(again, ToggleSwitch.class).get(0).isOn());
        assertEquals(2, find(again, ComboBox.class).get(0).getSelectedIndex());
        assertTrue(find(again, RadioButton.class).get(1).isSelected());
    }

    /**
     * Searches depth first in component order, adding a match before its own children, so index 0
     * is the first such widget in layout; a matching container is still searched inside.
     */
    public static <T> List<T> find(Container c, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }
}
