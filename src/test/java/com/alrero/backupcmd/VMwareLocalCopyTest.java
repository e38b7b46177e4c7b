/*
 * Builds an application backup set over a fake datastore folder with two machine folders and a
 * hidden system folder, points the handler at it through a system property, and runs the handler's
 * execute step. The first test deselects one machine and checks which disks reach the spool folder
 * and how many bytes were read. The second sets a hosted product version and expects execute to
 * fail before any spool folder is made.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The VMware handler's local copy (LocalCopyBackup over the host that VmwareBackupOptions connects):
 * a selected host's machines are copied, but not a machine the set deselects nor a hidden folder
 * of the datastore; a hosted product is refused.
 */
class VMwareLocalCopyTest
{
    @TempDir
    File dir;

    @AfterEach
    void clearDatastore()
    {
        // set() points this property at the test's datastore; system properties outlive the test,
        // so it is cleared after each one.
        System.clearProperty("com.ixdaria.afc.vmware.vddk.datastore");
    }

    private BackupSetType set(String version) throws Exception
    {
        File datastore = new File(dir, "datastore");
        // Disk contents are short strings, so byte counts can be checked against their lengths.
        FileBackupFixture.write(new File(datastore, "vm1/disk1.vmdk"), "disk of vm1");
        FileBackupFixture.write(new File(datastore, "vm2/disk1.vmdk"), "disk of vm2");
        FileBackupFixture.write(new File(datastore, ".sdd.sf/sys.vmdk"), "the datastore's system folder");
        System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());
        AppSetFixture app = new AppSetFixture(dir, "VMware Virtualization", "VMwareSettings",
            "    <Value name=\"username\" type=\"string\" data=\"root\" />\n    <Value name=\"password\" type=\"string\" data=\"\" />\n"
            + "    <Value name=\"host\" type=\"string\" data=\"esx1\" />\n    <Value name=\"port\" type=\"string\" data=\"443\" />\n"
            + "    <Value name=\"ssh-port\" type=\"string\" data=\"22\" />\n", "esx1");
        BackupSetType set = app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
        // Replaces the settings the fixture wrote so each test picks the product version; the
        // other values match the fixture's XML.
        set.setApplicationSettings(new VMwareSettings(version, "root", "", "esx1", "443", "22"));
        return set;
    }

    @Test
    void copiesTheSelectedMachinesOnly() throws Exception
    {
        BackupSetType set = set("ESX/ESXi");
        // Deselects vm2 under host esx1 (the last argument is false), leaving vm1 selected.
        set.doUserSelect("esx1/vm2", null, false);
        VMwareBackupSet handler = new VMwareBackupSet(set);
        handler.execute(new BackupSetEvent(), "2026-01-01-10-00-00");

        assertTrue(new File(handler.getSpoolDir(), "vm1/disk1.vmdk").isFile());
        assertFalse(new File(handler.getSpoolDir(), "vm2").exists(), "deselected");
        assertFalse(new File(handler.getSpoolDir(), ".sdd.sf").exists(), "hidden");
        // Only vm1's 11-byte disk counts; the deselected and hidden disks are never read.
        assertEquals("disk of vm1".length(), handler.getBytesRead());
    }

    @Test
    void refusesAHostedProduct() throws Exception
    {
        VMwareBackupSet handler = new VMwareBackupSet(set("VMware Workstation"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> handler.execute(new BackupSetEvent(), "2026-01-01-10-00-00"));
        assertTrue(e.getMessage().contains("this must be installed directly on the computer with VMware Workstation"), e.getMessage());
        // The refusal comes before any copying, so no spool folder is created.
        assertFalse(handler.getSpoolDir().exists());
    }
}
