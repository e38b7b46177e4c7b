/*
 * Drives the file database of a remote-index backup in its required call order: prepare, then add
 * or update each walked file with its directory index list, then close, then read back with next.
 * The update of b by b2 puts b2 in b's place in the output, b2 carries the index list given to
 * update, and next returns null once every record has been handed out.
 */
package com.ixdaria.alrero;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/** The file database of a remote-index backup hands out what the walk records, a changed file in place of its last version. */
class RemoteBdbBackupTest
{
    @Test
    void handsOutTheRecordedFiles() throws Exception
    {
        RemoteBdbBackup db = new RemoteBdbBackup(new BackupSet((com.ixdaria.obc.core.ProjectInfo) null), null, new BackupSetEvent(), null, "tmp");
        BackupFileLocal a = new BackupFileLocal(), b = new BackupFileLocal(), b2 = new BackupFileLocal();
        a.setFullPath("/src/a");
        b.setFullPath("/src/b");
        b2.setFullPath("/src/b");
        b2.setBackupJob("2");
        db.prepare();
        db.add(a, new ArrayList<>(Arrays.asList(0)));
        db.add(b, new ArrayList<>(Arrays.asList(1)));
        db.update(b2, new ArrayList<>(Arrays.asList(1, 0)), b);
        db.close();
        assertSame(a, db.next());
        assertSame(b2, db.next());
        assertEquals(Arrays.asList(1, 0), b2.getDirIdx());
        assertNull(db.next());
    }
}
