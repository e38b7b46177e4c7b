package com.ixdaria.obc.core.action.cloud;

import com.alrero.backup.FileSetRoundTrip;
import com.alrero.backupcmd.ArrayUtil;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A VMware set whose VM disk is an image in the VDDK stand-in's datastore: the first job reads
 * the disk whole, the second only the areas its changed-areas list reports, and the restore gives
 * back the disk as it was at the second job.
 */
class VMwareBackupTest
{
    @TempDir
    File dir;

    @AfterEach
    void clearDatastore()
    {
        System.clearProperty("com.ixdaria.afc.vmware.vddk.datastore");
    }

    private static CloudBackupJobTest.Lines run(BackupSetType set, String job) throws Exception
    {
        // the manager CloudBackupSetCommand builds for a VMware set, entered just behind the licence check
        return CloudBackupJobTest.run(set, job, (cmd, event) -> new VMwareBackupManager(set, job, "SCHEDULE", event, "", cmd,
            set.getDestination(FileBackupFixture.DEST_ID))
        {
            protected boolean canStartBackup()
            {
                ArrayUtil reason = new ArrayUtil();
                return validateStart(checkEnabled(reason), reason);
            }
        });
    }

    @Test
    void backsUpTheDiskThenItsChangedAreasAndRestoresIt() throws Exception
    {
        File datastore = new File(dir, "datastore");
        File disk = new File(datastore, "vm1/disk1.vmdk");
        disk.getParentFile().mkdirs();
        byte[] image = new byte[1 << 20];
        new Random(3).nextBytes(image);
        Files.write(disk.toPath(), image);
        System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());

        FileBackupFixture f = new FileBackupFixture(dir, null);
        File settings = new File(f.userHome, "config/settings.sys");
        FileBackupFixture.write(settings, Files.readString(settings.toPath())
            .replace("data=\"FILE\"", "data=\"VMware Virtualization\"")
            .replace("data=\"" + f.source.getPath() + "\" />\n   </Key>", "data=\"esx1/vm1\" />\n   </Key>\n"
                + "   <Key name=\"com.ixdaria.obx.cxp.cloud.VMwareSettings\">\n"
                + "    <Value name=\"username\" type=\"string\" data=\"root\" />\n    <Value name=\"password\" type=\"string\" data=\"\" />\n"
                + "    <Value name=\"host\" type=\"string\" data=\"esx1\" />\n    <Value name=\"port\" type=\"string\" data=\"443\" />\n"
                + "    <Value name=\"ssh-port\" type=\"string\" data=\"22\" />\n   </Key>"));
        ProjectInfo core = f.project();
        BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
        String job1 = "2026-01-01-10-00-00", job2 = "2026-01-02-10-00-00";
        CloudBackupJobTest.Lines run1 = run(set, job1);
        assertTrue(run1.has("[VMwareBackupManager] 1048576 bytes read"), run1.lines.toString());
        assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job1 + "/VMware/vm1/disk1.vmdk").isFile(), run1.lines.toString());

        // a write of 100 bytes at 200000, which change tracking records
        RandomAccessFile raf = new RandomAccessFile(disk, "rw");
        raf.seek(200000);
        raf.write(new byte[100]);
        raf.close();
        Files.writeString(new File(disk.getPath() + ".changes").toPath(), "1 200000 100\n", StandardOpenOption.CREATE);
        byte[] expected = image.clone();
        java.util.Arrays.fill(expected, 200000, 200100, (byte) 0);
        CloudBackupJobTest.Lines run2 = run(core.getProfile().getBackupSet(FileBackupFixture.SET_ID), job2);
        assertTrue(run2.has("[VMwareBackupManager] 65536 bytes read"), "one changed cluster is read: " + run2.lines);
        assertTrue(new File(f.destination, FileBackupFixture.SET_ID + "/files/" + job2 + "/VMware/vm1/disk1.vmdk").isFile(), run2.lines.toString());

        File target = new File(dir, "restored");
        List<String> errors = new ArrayList<String>();
        FileSetRoundTrip.restore(FileSetRoundTrip.context(f, core, List.of(new File("VMware/vm1/disk1.vmdk")), "Current", "", target,
            new java.util.EventListener() { public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); } }));
        assertTrue(errors.isEmpty(), errors.toString());
        assertArrayEquals(expected, Files.readAllBytes(new File(target, "VMware/vm1/disk1.vmdk").toPath()));
    }
}
