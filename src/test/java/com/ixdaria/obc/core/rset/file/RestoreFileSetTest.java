package com.ixdaria.obc.core.rset.file;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.FileSetRoundTrip;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A file set backed up by the program's file engine (FileBackupFixture) to a local destination,
 * encrypted, then restored to another folder the way RestoreFilesCmd.restoreFiles drives
 * RestoreFileSet (after its licence check): the whole set, a selection, an older version, and with
 * a wrong key; and RestoreFilesCmd itself stopping at its licence check.
 */
class RestoreFileSetTest
{
    private static final String KEY = "restore-test-key";

    @TempDir
    File tmp;

    private FileBackupFixture fixture;
    private File src;

    private void backup(String job) throws Throwable
    {
        fixture.backup(job);
    }

    /** Collects the warnings and errors of a restore. */
    public static final class Log implements java.util.EventListener
    {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

        public void onWarnEvent(Object m) { lines.add("warn " + m); }

        public void onErrorEvent(Object m) { lines.add("error " + m); }
    }

    private RestoreSet restoreSet(ProjectInfo core, BackupSetType set)
    {
        return new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
    }

    /** A restore of the selected paths in the version of job ("Current" = newest) with the key to target, its lines into log. */
    private RestoreContext context(ProjectInfo core, List<File> selected, String job, String key, File target, Log log)
    {
        return FileSetRoundTrip.context(fixture, core, selected, job, key, target, log);
    }

    /** Restores the selected paths in the version of job ("Current" = newest) with the key to target. */
    private Log restore(List<File> selected, String job, String key, File target) throws Exception
    {
        Log log = new Log();
        FileSetRoundTrip.restore(context(fixture.project(), selected, job, key, target, log));
        return log;
    }

    private static File under(File target, File original)
    {
        return new File(target, original.getAbsolutePath().substring(1));
    }

    private static void assertRestored(File original, File restored) throws Exception
    {
        assertTrue(restored.isFile(), restored + " restored");
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(restored.toPath()), restored.getName());
        assertEquals(original.lastModified(), restored.lastModified(), restored.getName() + " keeps its modification time");
    }

    /** The backup jobs that stored versions of the set, oldest first. */
    private List<String> jobs() throws Exception
    {
        ProjectInfo core = fixture.project();
        RestoreSet rs = restoreSet(core, fixture.backupSet(core));
        TreeSet<String> jobs = new TreeSet<String>();
        for (Iterator it = rs.getConnection().getIndexDb().listAll(src.getPath(), null); it.hasNext(); )
        {
            String job = ((BackupFile) it.next()).getBackupJob();
            if (job != null && !"".equals(job)) jobs.add(job);
        }
        rs.close();
        return new ArrayList<String>(jobs);
    }

    private void setUp(String key) throws Exception
    {
        fixture = new FileBackupFixture(tmp, key);
        src = fixture.source;
        FileBackupFixture.write(new File(src, "a.txt"), "first version of a\n".repeat(300));
        new File(src, "a.txt").setLastModified(1600000000000L);
        byte[] bin = new byte[200000];
        new java.util.Random(5).nextBytes(bin);
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "sub/b.bin").toPath(), bin);
        new File(src, "sub/b.bin").setLastModified(1600000100000L);
        FileBackupFixture.write(new File(src, "c.txt"), "c stays until the second run\n");
        new File(src, "c.txt").setLastModified(1600000200000L);
    }

    @Test
    void restoresTheSetASelectionAndAnOlderVersion() throws Throwable
    {
        setUp(KEY);
        backup("2026-01-01-10-00-00");
        File target = new File(tmp, "restored");
        Log log = restore(List.of(src), "Current", KEY, target);
        assertRestored(new File(src, "a.txt"), under(target, new File(src, "a.txt")));
        assertRestored(new File(src, "sub/b.bin"), under(target, new File(src, "sub/b.bin")));
        assertRestored(new File(src, "c.txt"), under(target, new File(src, "c.txt")));
        assertTrue(log.lines.stream().noneMatch(l -> l.startsWith("error")), log.lines.toString());

        // second run: a.txt changed, c.txt deleted
        byte[] oldA = Files.readAllBytes(new File(src, "a.txt").toPath());
        FileBackupFixture.write(new File(src, "a.txt"), "second version of a\n");
        new File(src, "a.txt").setLastModified(1600000300000L);
        new File(src, "c.txt").delete();
        backup("2026-01-01-11-00-00");
        List<String> jobs = jobs();
        assertEquals(List.of("2026-01-01-10-00-00", "2026-01-01-11-00-00"), jobs);

        // a selection (a.txt only) of the newest versions
        File selection = new File(tmp, "selection");
        restore(List.of(new File(src, "a.txt")), "Current", KEY, selection);
        assertRestored(new File(src, "a.txt"), under(selection, new File(src, "a.txt")));
        assertFalse(under(selection, new File(src, "sub/b.bin")).exists());
        assertFalse(under(selection, new File(src, "c.txt")).exists());

        // the set as the first job had it: the old a.txt and the later deleted c.txt
        File older = new File(tmp, "older");
        restore(List.of(src), jobs.get(0), KEY, older);
        assertArrayEquals(oldA, Files.readAllBytes(under(older, new File(src, "a.txt")).toPath()));
        assertEquals(1600000000000L, under(older, new File(src, "a.txt")).lastModified());
        assertTrue(under(older, new File(src, "c.txt")).isFile());
    }

    @Test
    void aWrongKeyFailsWithTheCodesError() throws Throwable
    {
        setUp(KEY);
        backup("2026-01-01-10-00-00");
        File target = new File(tmp, "wrong");
        Log log = restore(List.of(new File(src, "a.txt")), "Current", "not-the-key", target);
        assertFalse(under(target, new File(src, "a.txt")).exists(), "nothing is restored with a wrong key");
        // no key dialog in the service: the worker logs this and skips the file
        assertTrue(log.lines.contains("error No Input Dialog Show"), log.lines.toString());
    }

    @Test
    void theRestoreCommandKeepsItsLicenceCheck() throws Throwable
    {
        setUp(KEY);
        backup("2026-01-01-10-00-00");
        ProjectInfo core = fixture.project();
        Log log = new Log();
        File target = new File(tmp, "command");
        RestoreContext ctx = context(core, List.of(src), "Current", KEY, target, log);
        // the fixture's edition (Pro) is checked against the licence, which this installation has not
        new com.alrero.backupcmd.RestoreFilesCmd(core, ctx).run();
        assertTrue(log.lines.stream().anyMatch(l -> l.startsWith("error LICENSE_IS_INVALID_WITH_REASON_MSG")), log.lines.toString());
        assertFalse(under(target, new File(src, "a.txt")).exists(), "no restore without a licence");
    }

    @Test
    void restoresASetWithoutEncryption() throws Throwable
    {
        setUp(null);
        backup("2026-01-01-10-00-00");
        File target = new File(tmp, "plain");
        Log log = restore(List.of(src), "Current", "", target);
        assertRestored(new File(src, "a.txt"), under(target, new File(src, "a.txt")));
        assertRestored(new File(src, "sub/b.bin"), under(target, new File(src, "sub/b.bin")));
        assertTrue(log.lines.stream().noneMatch(l -> l.startsWith("error")), log.lines.toString());
    }

    @Test
    void cleanupRemovesTheFilesOfTheProfile() throws Exception
    {
        File temp = new File(tmp, "profile.tmp");
        assertTrue(temp.createNewFile());
        RestoreFileSet set = new RestoreFileSet(null, null, null, null);
        set.profile = new RestoreSet("set");
        set.profile.getEntries().add(new com.ixdaria.obc.core.profile.RestoreSetEntry(temp.getPath()));
        set.cleanup();
        assertFalse(temp.exists(), "the profile's file is removed");
    }
}
