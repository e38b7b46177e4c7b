/*
 * Tests VmwareBackupOptions in two ways: the static option lists chosen by VMware product name,
 * and an instance built from a set's VMware settings that reports whether a set still has those
 * same settings. The datastore system property points VDDK at a temporary folder holding one VM.
 * The after-each hook clears that property so other tests don't inherit it.
 */
package com.ixdaria.alrero;

import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The VMware options of a set: the option lists by product, and a connection kept only for the same settings. */
class VmwareBackupOptionsTest
{
    @TempDir
    File dir;

    @AfterEach
    void clearDatastore()
    {
        System.clearProperty("com.ixdaria.afc.vmware.vddk.datastore");
    }

    /**
     * Joins the option ids in array order, for example [POWEROFF, SKIP], so a whole list is
     * compared as one string and its order counts.
     */
    private static String ids(MenuOption[] options)
    {
        return Arrays.toString(Arrays.stream(options).map(MenuOption::getId).toArray());
    }

    @Test
    void optionsByProduct()
    {
        assertEquals("[DATABASE, INCREMENTAL, NOTDEFINED]", ids(VmwareBackupOptions.getOptions("ESX/ESXi")));
        assertEquals("[POWEROFF, SKIP]", ids(VmwareBackupOptions.getOptions("VMware Fusion")), "no snapshot: a running VM is powered off or skipped");
        assertEquals("[]", ids(VmwareBackupOptions.getOptions("VMware Workstation")), "read from a VSS snapshot");
    }

    @Test
    void matchesOnlyTheSettingsItWasMadeWith() throws Exception
    {
        File datastore = new File(dir, "datastore");
        new File(datastore, "vm1").mkdirs();
        // Set before anything VMware is created, so the datastore holding vm1 is already in place
        // for the options built below.
        System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());
        AppSetFixture app = new AppSetFixture(dir, "VMware Virtualization", "VMwareSettings",
            "    <Value name=\"username\" type=\"string\" data=\"root\" />\n    <Value name=\"password\" type=\"string\" data=\"\" />\n"
            + "    <Value name=\"host\" type=\"string\" data=\"esx1\" />\n    <Value name=\"port\" type=\"string\" data=\"443\" />\n"
            + "    <Value name=\"ssh-port\" type=\"string\" data=\"22\" />\n", "esx1");
        BackupSetType set = app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        // These are the settings the options are made from; the XML written by the fixture has an
        // empty password, and here it becomes pw.
        set.setApplicationSettings(new VMwareSettings("ESX/ESXi", "root", "pw", "esx1", "443", "22"));

        VmwareBackupOptions options = new VmwareBackupOptions(set);
        assertTrue(options.matchesBackupSet(set));
        assertEquals("esx1", options.getValue("host"));
        // Only the password differs from the settings the options were made with, and that alone
        // makes matchesBackupSet answer false.
        set.setApplicationSettings(new VMwareSettings("ESX/ESXi", "root", "other", "esx1", "443", "22"));
        assertFalse(options.matchesBackupSet(set), "another password");
        // After release, getHost gives null, so release drops the host the options held.
        options.release();
        assertNull(options.getHost());
    }
}
