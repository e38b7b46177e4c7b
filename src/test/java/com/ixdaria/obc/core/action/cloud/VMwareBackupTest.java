/*
 * Writes a 4 MiB disk of seeded random bytes under vm1 in a datastore folder, plus a small file
 * under vm2, and points the datastore property at the folder. A first job behind the licence check
 * reads the whole disk. The test then overwrites 100 bytes and records that area in a .changes
 * file beside the disk, and a second job reads only the cluster holding it. Restoring the disk
 * must give back the image with those 100 bytes zeroed.
 */
package com.ixdaria.obc.core.action.cloud;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A VMware set whose VM disk is an image in the VDDK stand-in's datastore (beside a VM the set does
 * not select): the first job reads
 * the disk whole, the second only the clusters (1 MiB) of the areas its changed-areas list reports,
 * through the VMware backup file's delta, and the restore gives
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

    @Test
    void backsUpTheDiskThenItsChangedAreasAndRestoresIt() throws Exception
    {
        File datastore = new File(dir, "datastore");
        File disk = new File(datastore, "vm1/disk1.vmdk");
        disk.getParentFile().mkdirs();
        // 4 << 20 is 4194304 bytes, the count the first job logs as read.
        byte[] image = new byte[4 << 20];
        new Random(3).nextBytes(image);
        Files.write(disk.toPath(), image);
        FileBackupFixture.write(new File(datastore, "vm2/disk1.vmdk"), "a VM the set does not select");
        System.setProperty("com.ixdaria.afc.vmware.vddk.datastore", datastore.getPath());

        AppSetFixture app = new AppSetFixture(dir, "VMware Virtualization", "VMwareSettings", "    <Value name=\"version\" type=\"string\" data=\"ESX/ESXi\" />\n"
            + "    <Value name=\"username\" type=\"string\" data=\"root\" />\n"
            + "    <Value name=\"password\" type=\"string\" data=\"\" />\n    <Value name=\"host\" type=\"string\" data=\"esx1\" />\n"
            + "    <Value name=\"port\" type=\"string\" data=\"443\" />\n    <Value name=\"ssh-port\" type=\"string\" data=\"22\" />\n", "esx1/vm1");
        String job1 = "2026-01-01-10-00-00", job2 = "2026-01-02-10-00-00";
        app.backupBehindLicenceCheck(job1, "");
        assertTrue(app.log.contains("[info] [VMwareBackupManager] 4194304 bytes read from the VM disks"), app.log.toString());
        assertTrue(new File(app.f.destination, FileBackupFixture.SET_ID + "/files/" + job1 + "/VMware/vm1/disk1.vmdk").isFile(), app.log.toString());
        assertFalse(new File(app.f.destination, FileBackupFixture.SET_ID + "/files/" + job1 + "/VMware/vm2").exists(), "only the selected VM's tree is taken");

        // a write of 100 bytes at 200000, which change tracking records
        RandomAccessFile raf = new RandomAccessFile(disk, "rw");
        raf.seek(200000);
        raf.write(new byte[100]);
        raf.close();
        // The change line's last two fields are the offset 200000 and length 100 of the write
        // above.
        Files.writeString(new File(disk.getPath() + ".changes").toPath(), "1 200000 100\n", StandardOpenOption.CREATE);
        byte[] expected = image.clone();
        // The expected disk is the original image with bytes 200000 to 200099 zeroed, the state
        // after the write.
        java.util.Arrays.fill(expected, 200000, 200100, (byte) 0);
        app.log.clear();
        app.backupBehindLicenceCheck(job2, "");
        // Offset 200000 lies in the first 1 MiB cluster (bytes 0 to 1048575), so exactly one
        // cluster of 1048576 bytes is read.
        assertTrue(app.log.contains("[info] [VMwareBackupManager] 1048576 bytes read from the VM disks"), "one changed cluster is read: " + app.log);
        // One changed cluster out of the four in a 4 MiB disk is 25 percent.
        assertTrue(app.log.contains("[info] CBT_GENERATE_DELTA_PERCENT [25] (vm1/disk1.vmdk)"), app.log.toString());
        assertTrue(new File(app.f.destination, FileBackupFixture.SET_ID + "/files/" + job2 + "/VMware/vm1/disk1.vmdk").isFile(), app.log.toString());

        File target = new File(dir, "restored");
        app.restore(target, "VMware/vm1/disk1.vmdk");
        assertArrayEquals(expected, Files.readAllBytes(new File(target, "VMware/vm1/disk1.vmdk").toPath()));
    }
}
