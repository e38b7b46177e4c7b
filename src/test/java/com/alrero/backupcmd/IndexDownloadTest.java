/*
 * Checks the index downloads a backup set offers through the rpc pages, using a stub backup server
 * that BackupServerProtocolTest starts. After two backups of one project, three downloads are each
 * reduced to one "path job" row per file: the current XML index, the retention XML index and the
 * raw retention block-database table. Those rows are compared with the version job names the
 * server reports for a.txt. The test then checks that a wrong password, and server settings with
 * no host, both make the download throw. The server is stopped in a finally block, so a failed
 * assertion does not leave it running.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.rpc.GetCurrentXmlIndex;
import com.ixdaria.obc.core.bset.rpc.GetRetentionIndex;
import com.ixdaria.obc.core.bset.rpc.GetRetentionXmlIndex;
import com.ixdaria.obx.cxp.cloud.ServerSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.BackupServerStub;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The index downloads of the rpc pages (current and retention, as XML and as the block-database
 * table) from the backup-server stand-in, after two jobs sent as the engine sends them.
 */
class IndexDownloadTest
{
    static final String SET = BackupServerProtocolTest.SET;

    @TempDir
    Path home;

    /**
     * Reads an XML index stream into "path job" rows. The first child of the parsed tree is taken
     * as the root, and each of its child elements gives one row from its FFULLPATH and BJOB
     * attributes. The try-with-resources closes the passed stream even when parsing fails, so
     * callers can hand openInputStream to it directly.
     */
    static List<String> xmlRows(InputStream in) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (in)
        {
            XmlElement root = (XmlElement) XmlTreeParser.parse(in).children().nextElement();
            for (Enumeration e = root.children(); e.hasMoreElements();)
            {
                XmlElement f = (XmlElement) e.nextElement();
                rows.add(f.getAttribute("FFULLPATH") + " " + f.getAttribute("BJOB"));
            }
        }
        return rows;
    }

    @Test
    void downloadsTheCurrentAndRetentionIndexesOfABackedUpSet() throws Exception
    {
        // The setup of the protocol test is reused here; home must be set before start so that the
        // server and the project live in this test's temporary directory.
        BackupServerProtocolTest t = new BackupServerProtocolTest();
        t.home = home;
        t.start();
        try
        {
            ProjectInfo core = t.project("s3cret", null, 0);
            BackupServerProtocolTest.backUpTwice(core);
            // The expected rows are built from this list rather than from fixed job names: by the
            // checks below, index 0 is the first backup's job and index 1 is the second's.
            List<String> a = t.server.getVersions("demo", SET, "/docs/a.txt");

            assertEquals(List.of("/docs/a.txt " + a.get(1), "/docs/d.txt " + a.get(1)),
                xmlRows(GetCurrentXmlIndex.openInputStream("demo", "demo", "s3cret", SET, 0, core)));
            // the older a.txt, the deleted b.txt and c.txt (moved to d.txt) stay in the retention area
            assertEquals(List.of("/docs/a.txt " + a.get(0), "/docs/b.txt " + a.get(0), "/docs/c.txt " + a.get(1)),
                xmlRows(GetRetentionXmlIndex.openInputStream("demo", "demo", "s3cret", SET, 0, core)));

            Path bdb = Files.createDirectories(home.resolve("bdb"));
            try (InputStream in = GetRetentionIndex.openInputStream("demo", "demo", "s3cret", SET, 0, core))
            {
                // The retention table is saved as Remote.bdb so that BlockDB can open it below
                // under the name Remote in that directory.
                Files.copy(in, bdb.resolve("Remote.bdb"));
            }
            // Opened with mode "r", with the same key and row classes the index uses; the numeric
            // arguments are passed as they stand.
            BlockDB db = new BlockDB(null, bdb.toFile(), "Remote", BackupFileKey.class, BackupFile.class, false, false, "r", 268435584, 1 << 9, (short) 128, 320, (byte) 9, 12, 2);
            List<String> rows = new ArrayList<>();
            for (Iterator it = db.iterator(); it.hasNext();)
            {
                BackupFile f = (BackupFile) it.next();
                rows.add(f.getFullPath() + " " + f.getBackupJob() + " " + f.getFileSize());
            }
            // Closed before the assertion, so a failing comparison does not leave the database
            // open.
            db.close();
            // The table rows also carry sizes, 5, 3 and 6 for the retained a.txt, b.txt and c.txt,
            // and they come in the same order as the retention XML rows.
            assertEquals(List.of("/docs/a.txt " + a.get(0) + " 5", "/docs/b.txt " + a.get(0) + " 3", "/docs/c.txt " + a.get(1) + " 6"), rows);

            // a wrong password gets the server's refusal instead of an index; no server, no download
            assertThrows(Exception.class, () -> xmlRows(GetCurrentXmlIndex.openInputStream("demo", "demo", "wrong", SET, 0, core)));
            // An empty host and port 0 replace the project's server settings; the download then
            // fails with a RuntimeException whose message contains "incorrect type".
            core.getProfile().setServerSettings(new ServerSettings("", 0, false));
            assertTrue(assertThrows(RuntimeException.class, () -> GetCurrentXmlIndex.openInputStream("demo", "demo", "s3cret", SET, 0, core))
                .getMessage().contains("incorrect type"));
        }
        finally
        {
            t.stop();
        }
    }
}
