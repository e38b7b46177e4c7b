/*
 * Drives the client's backup-server requests end to end against a BackupServerStub on a free local
 * port, with a fresh home folder per test. Each test builds a ProjectInfo with project(), whose
 * profile points at the stub's port and can carry proxy settings, then pushes requests either
 * through transport, send and reply or by opening request classes directly. backUpTwice runs two
 * complete jobs in a fixed order (start, file records, end), after which the tests inspect the
 * stub's stored versions, the XML and block-database index, the restore listings and the journal.
 * The proxy tests relay traffic through a small proxy on its own thread and count the connections
 * it accepted, to show the requests went through it.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.InterruptSource;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.BackupJobEntry;
import com.ixdaria.obc.core.rset.file.BackupJobList;
import com.ixdaria.obx.cxp.cloud.ServerSettings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.BackupServerStub;

import java.io.*;
import java.lang.reflect.Constructor;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** The backup-server requests as the backup engine sends them, against the backup-server stand-in. */
class BackupServerProtocolTest
{
    /**
     * Backup set id used in every request and every stub query; it must match a set in the copied
     * example settings, so that getBackupSet(SET) finds it.
     */
    static final String SET = "1700000000000";

    /**
     * Holds the stub's storage under server/, the client home cb/, the user folder user/ and the
     * bdb/ download, and is new for each test.
     */
    @TempDir
    Path home;
    BackupServerStub server;

    @BeforeEach
    void start() throws IOException
    {
        // Port 0 lets the stub take any free port, which project() reads back through getPort(),
        // so the stub has to exist before any profile is built.
        server = new BackupServerStub(0, home.resolve("server").toFile());
        // The example profile logs in as this account, so project("wrong", ...) fails
        // authentication against it.
        server.addUser("demo", "s3cret");
    }

    @AfterEach
    void stop() { server.stop(); }

    /** The user's profile: its server settings point at the stand-in; optionally a proxy. */
    ProjectInfo project(String password, String proxyType, int proxyPort) throws Exception
    {
        Path cb = Files.createDirectories(home.resolve("cb"));
        // REPLACE_EXISTING lets project() run more than once in a test, as the proxy loop does
        // once per proxy type.
        Files.copy(Path.of("cbhome-example", "config.ini"), cb.resolve("config.ini"), StandardCopyOption.REPLACE_EXISTING);
        ProjectInfo core = new ProjectInfo(cb.toString(), home.resolve("user").toString(), false, false);
        String proxy = proxyType == null ? "" : "<Key name=\"com.ixdaria.obx.cxp.cloud.ProxySettings\"><Value name=\"enable\" type=\"boolean\" data=\"true\"/>"
            + "<Value name=\"type\" type=\"string\" data=\"" + proxyType + "\"/><Value name=\"host\" type=\"string\" data=\"127.0.0.1\"/>"
            + "<Value name=\"port\" type=\"string\" data=\"" + proxyPort + "\"/><Value name=\"user-name\" type=\"string\" data=\"\"/>"
            + "<Value name=\"password\" type=\"string\" data=\"\"/></Key>";
        // the example user (id 1000, "demo", backup set 1700000000000) with this password and proxy
        String xml = Files.readString(Path.of("cbhome-example", "user", "config", "settings.sys")).replace(
            "<Value name=\"password\" type=\"string\" data=\"\" />", "<Value name=\"password\" type=\"string\" data=\"" + password + "\" />" + proxy);
        // The replace inserts the password and the proxy key right after the empty password
        // element; if the template lacked that exact text, String.replace would leave it unchanged
        // and the password would stay empty.
        core.getProfile().readFrom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Set after reading the XML, so requests reach the stub's real port whatever host and port
        // the example file holds.
        core.getProfile().setServerSettings(new ServerSettings("127.0.0.1", server.getPort(), false));
        return core;
    }

    /** A transport as the engine's reflective loader builds it (AbstractBackupRequestTask.createTransport). */
    static BackupRequest transport(Class<?> c, ProjectInfo core) throws Exception
    {
        // Looks up a public constructor taking user, string, password, set, int and project; a
        // class without it makes getConstructor throw NoSuchMethodException.
        Constructor<?> k = c.getConstructor(String.class, String.class, String.class, String.class, int.class, ProjectInfo.class);
        return (BackupRequest) k.newInstance(core.getProfile().getUserName(), "", core.getProfile().getPassword(), SET, 0, core);
    }

    static String reply(BackupRequest r) throws IOException
    {
        // Opens the request through RetryingRequestSender and returns only the first line of the
        // UTF-8 reply; the callers compare that line against a whole XML reply.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new RetryingRequestSender(r).openStream(), StandardCharsets.UTF_8)))
        {
            return in.readLine();
        }
    }

    /** One upload block of a file (the engine's full upload record) carrying the data. */
    static BackupFileRequest upload(String path, String type, byte[] data)
    {
        // A single-block record whose two size fields are both data.length; backUpTwice passes F
        // for file content and C for the checksum that GetChecksumRequest reads back later.
        BackupFileRequest b = new BackupFileRequest(path, SET, 1000L, "0", "400", 1L, data.length, type, -1, "", "", "", "", "", "", "", "", "", 0L,
            "", (byte) 2, "", "", (byte) 1, 1, 1, data.length, data.length, "");
        // The data is added after construction, so the record carries it when a transport sends
        // it.
        b.appendData(data, 0, data.length);
        return b;
    }

    static String send(Class<?> c, ProjectInfo core, String path, BackupFileRequest item) throws Exception
    {
        // The calls follow the engine's order: PATH is set and flushed, then the item is written
        // and SEQ is taken from it, and only then does reply() open the stream.
        BackupRequest t = transport(c, core);
        t.setParam("PATH", path);
        t.flush();
        t.send(item);
        t.putParam("SEQ", item.getSeq());
        return reply(t);
    }

    static String startJob(ProjectInfo core) throws IOException
    {
        // Each job in backUpTwice begins with this direct start request; the first reply line is
        // returned so the caller can compare it with the OK reply.
        LogStartBackupRequest r = new LogStartBackupRequest(core, "demo", core.getProfile().getPassword(), core.getProfile().getBackupSet(SET), "", RequestType.DIRECT, 0);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(r.openStream(), StandardCharsets.UTF_8))) { return in.readLine(); }
    }

    /**
     * Two jobs as the engine sends them: a.txt and b.txt new (a.txt with its checksum); then a.txt
     * updated, b.txt deleted, a.txt's permission, a.txt copied to c.txt and c.txt moved to d.txt.
     */
    static void backUpTwice(ProjectInfo core) throws Exception
    {
        // Each step must answer with this exact line, so a failure points at the step that broke.
        String ok = "<Reply><OK/></Reply>";
        BackupSetEvent event = new BackupSetEvent();
        assertEquals(ok, startJob(core));
        assertEquals(ok, send(NewFileRequest.class, core, "/docs/a.txt", upload("/docs/a.txt", "F", "first".getBytes())));
        assertEquals(ok, send(NewFileRequest.class, core, "/docs/b.txt", upload("/docs/b.txt", "F", "bee".getBytes())));
        // This C block for a.txt is the checksum that the first test fetches by the first job's
        // version id.
        assertEquals(ok, send(NewFileRequest.class, core, "/docs/a.txt", upload("/docs/a.txt", "C", "chk-1".getBytes())));
        assertTrue(new EndBackupRequest("demo", "s3cret", SET, "job1", 0, null, core).processReply(event));
        Thread.sleep(1100L); // the next job is named by the next second

        assertEquals(ok, startJob(core));
        assertEquals(ok, send(UpdatedFileRequest.class, core, "/docs/a.txt", upload("/docs/a.txt", "F", "second".getBytes())));
        // A deletion record with no data; the stub marks b.txt's deletion with a '-' version
        // entry.
        assertEquals(ok, send(DeletedFileRequest.class, core, "/docs/b.txt",
            new BackupFileRequest("/docs/b.txt", SET, 1000L, "400", "rw", "job2", 1, 1, 0L, 0L)));
        // Sets a.txt's permission to 0644, which the stub keeps as the FPMIT property.
        assertEquals(ok, send(UpdatePermissionRequest.class, core, "/docs/a.txt",
            new BackupFileRequest(SET, "0644", "F", "/docs/a.txt", 2000L, "", 6L, 1, 1, 0L, 0L)));
        // Copying a.txt to c.txt and then moving c.txt to d.txt leaves c.txt with one version and
        // one deletion, and leaves d.txt holding "second".
        assertEquals(ok, send(CopyFileRequest.class, core, "/docs/c.txt",
            new BackupFileRequest(SET, "job2", "/docs/a.txt", "job2", "/docs/c.txt", "0644", "", "400", 1, 1, 0L, 0L)));
        assertEquals(ok, send(MovedFileRequest.class, core, "/docs/d.txt",
            new BackupFileRequest(SET, "job2", "/docs/c.txt", "job2", "/docs/d.txt", "0644", "", "400", 1, 1, 0L, 0L)));
        assertTrue(new EndBackupRequest("demo", "s3cret", SET, "job2", 0, null, core).processReply(event));
    }

    @Test
    void backupSequenceLeavesFilesAndVersionsAndTheIndexListsThem() throws Exception
    {
        ProjectInfo core = project("s3cret", null, 0);
        backUpTwice(core);

        // the server holds both versions of a.txt and b.txt's one version plus its deletion
        List<String> a = server.getVersions("demo", SET, "/docs/a.txt"), b = server.getVersions("demo", SET, "/docs/b.txt");
        // Index 0 is the first job's version id and index 1 the second's; later checks reuse both
        // ids as job names.
        assertEquals(2, a.size());
        assertEquals("first", new String(server.getData("demo", SET, "/docs/a.txt", a.get(0))));
        assertEquals("second", new String(server.getData("demo", SET, "/docs/a.txt", "Current")));
        // b.txt lists its first-job version, then the second job's id prefixed with '-', which
        // records the deletion.
        assertEquals(List.of(a.get(0), "-" + a.get(1)), b);
        assertEquals("0644", server.getProperties("demo", SET, "/docs/a.txt").get("FPMIT"));

        // the current index as RemoteBDB reads it: a.txt in the second job, b.txt gone
        GetCurrentXmlIndexRequest req = new GetCurrentXmlIndexRequest("demo", "1000", SET, "Current", 0, core);
        // Filled with one entry per file element under the root's first child, keyed by its
        // FFULLPATH attribute.
        Map<String, XmlElement> index = new HashMap<>();
        // The index stream is first decoded by DecodingInputStream and then parsed as an XML tree.
        try (InputStream in = new BufferedInputStream(new DecodingInputStream(new RetryingRequestSender(req).openStream())))
        {
            XmlElement root = (XmlElement) XmlTreeParser.parse(in).children().nextElement();
            for (Enumeration e = root.children(); e.hasMoreElements();)
            {
                XmlElement f = (XmlElement) e.nextElement();
                index.put(f.getAttribute("FFULLPATH"), f);
            }
        }
        // c.txt is absent because it was moved to d.txt, and b.txt is absent because it was
        // deleted.
        assertEquals(Set.of("/docs/a.txt", "/docs/d.txt"), index.keySet());
        assertEquals("second", new String(server.getData("demo", SET, "/docs/d.txt", "Current")));
        assertEquals(List.of(a.get(1), "-" + a.get(1)), server.getVersions("demo", SET, "/docs/c.txt"));
        assertEquals(a.get(1), index.get("/docs/a.txt").getAttribute("BJOB"));
        // 6 is the byte length of "second", the current content of a.txt.
        assertEquals("6", index.get("/docs/a.txt").getAttribute("S"));
        // the whole index as RemoteBDB downloads and opens it: its block-database table
        Path bdb = Files.createDirectories(home.resolve("bdb"));
        // The whole downloaded index is saved as Remote.bdb, so that BlockDB can open it under the
        // name Remote.
        try (InputStream in = GetCurrentIndexRequest.openIndexStream("demo", "1000", SET, 0, core))
        {
            Files.copy(in, bdb.resolve("Remote.bdb"));
        }
        // Opens the saved file as the Remote table, with BackupFileKey keys and BackupFile rows.
        BlockDB db = new BlockDB(null, bdb.toFile(), "Remote", BackupFileKey.class, BackupFile.class, false, false, "r", 268435584, 1 << 9, (short) 128, 320, (byte) 9, 12, 2);
        List<String> rows = new ArrayList<>();
        for (Iterator it = db.iterator(); it.hasNext();)
        {
            BackupFile f = (BackupFile) it.next();
            rows.add(f.getFullPath() + " " + f.getBackupJob() + " " + f.getFileSize());
        }
        db.close();
        // The rows are expected in iteration order, a.txt before d.txt, with both in the second
        // job and both 6 bytes long.
        assertEquals(List.of("/docs/a.txt " + a.get(1) + " 6", "/docs/d.txt " + a.get(1) + " 6"), rows);
        // the checksum uploaded with the first version is served back
        try (InputStream in = new DecodingInputStream(new GetChecksumRequest("demo", "", SET, "Current", "/docs/a.txt", 1, core, "D", a.get(0)).openStream()))
        {
            // The checksum comes back as the exact bytes uploaded in the C block.
            assertEquals("chk-1", new String(in.readAllBytes()));
        }
    }

    @Test
    void restoreListingListsJobsAndFilesAndSkipIsAcknowledged() throws Exception
    {
        ProjectInfo core = project("s3cret", null, 0);
        backUpTwice(core);
        List<String> jobs = server.getVersions("demo", SET, "/docs/a.txt");

        // Expected order: Current first, then the job ids newest first.
        BackupJobList list = RestoreListCmd.listBackupJob(core, SET);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) names.add(((BackupJobEntry) list.get(i)).getJobName());
        assertEquals(List.of("Current", jobs.get(1), jobs.get(0)), names);

        Map<String, RestoreFile> now = new TreeMap<>(), before = new TreeMap<>();
        // Listing under Current gives the live tree; listing under the first job's id gives the
        // tree as it stood then, with a.txt at 5 bytes ("first") and b.txt still present.
        for (Object o : RestoreListCmd.listBackupFiles(core, "/docs", null, SET, "Current", "Windows")) now.put(((RestoreFile) o).getFullPath(), (RestoreFile) o);
        for (Object o : RestoreListCmd.listBackupFiles(core, "/docs", null, SET, jobs.get(0), "Windows")) before.put(((RestoreFile) o).getFullPath(), (RestoreFile) o);
        assertEquals(Set.of("/docs/a.txt", "/docs/d.txt"), now.keySet());
        assertEquals(6L, now.get("/docs/a.txt").getFileSize());
        assertEquals("a.txt", now.get("/docs/a.txt").getDisplayName());
        assertEquals(Set.of("/docs/a.txt", "/docs/b.txt"), before.keySet());
        assertEquals(5L, before.get("/docs/a.txt").getFileSize());
        // isLatest holds for the Current entry but not for the same file listed under the older
        // job.
        assertTrue(now.get("/docs/a.txt").isLatest());
        assertFalse(before.get("/docs/a.txt").isLatest());

        // a skipped backup is acknowledged and recorded
        new AckSender(core, core.getProfile().getBackupSet(SET)).sendAndCheckReply();
        // The stub appends to journal.tsv in the set folder, and a SKIP field followed by a tab
        // shows that the acknowledgement arrived.
        assertTrue(Files.readString(home.resolve("server/demo/" + SET + "/journal.tsv")).contains("SKIP\t"));
    }

    /**
     * Records the name of each InterruptSource the event reports, in order, so a test can see
     * which error stopped a job.
     */
    public static final class Interrupts implements EventListener
    {
        final List<String> sources = new ArrayList<>();
        public void onInterrupted(InterruptSource s) { sources.add(s.getName()); }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception
    {
        ProjectInfo core = project("wrong", null, 0);
        BackupSetEvent event = new BackupSetEvent();
        Interrupts seen = new Interrupts();
        event.addListener(seen);
        // With the wrong password the stub answers a USER_NOT_EXIST error instead of the OK reply,
        // and the last assertion shows it stored no version.
        assertEquals("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>", send(NewFileRequest.class, core, "/x", upload("/x", "F", "x".getBytes())));
        // processReply returns false and reports exactly one interrupt to the registered listener,
        // named after the error.
        assertFalse(new EndBackupRequest("demo", "wrong", SET, "job", 0, null, core).processReply(event));
        assertEquals(List.of("USER_NOT_EXIST"), seen.sources);
        assertEquals(List.of(), server.getVersions("demo", SET, "/x"));
    }

    @Test
    void requestsGoThroughHttpSocks4AndSocks5Proxies() throws Exception
    {
        // Each type gets its own proxy socket and counter, so connections from one pass cannot
        // satisfy another pass's check.
        for (String type : new String[] { "HTTP", "SOCKS4", "SOCKS5" })
        {
            AtomicInteger connections = new AtomicInteger();
            try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1")))
            {
                Thread t = new Thread(() -> proxy(proxy, type, connections));
                // A daemon thread cannot keep the JVM alive; closing the socket at the end of the
                // try ends the accept loop.
                t.setDaemon(true);
                t.start();
                ProjectInfo core = project("s3cret", type, proxy.getLocalPort());
                assertEquals("<Reply><OK/></Reply>", startJob(core), type);
                assertEquals("<Reply><OK/></Reply>", send(NewFileRequest.class, core, "/p/" + type, upload("/p/" + type, "F", type.getBytes())), type);
                // A count above zero shows that at least one request went through this proxy; the
                // path and data carry the type name, so each pass checks its own object.
                assertTrue(connections.get() > 0, type);
                assertEquals(type, new String(server.getData("demo", SET, "/p/" + type, "Current")));
            }
        }
    }

    @Test
    void apiRequestGoesThroughTheProfileProxy() throws Exception
    {
        AtomicInteger connections = new AtomicInteger();
        try (ServerSocket proxy = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1")))
        {
            Thread t = new Thread(() -> proxy(proxy, "HTTP", connections));
            t.setDaemon(true);
            t.start();
            ProjectInfo core = project("s3cret", "HTTP", proxy.getLocalPort());
            // Sets the shared app context the API request code uses; the finally block clears it
            // so later tests do not see this configuration.
            com.ixdaria.alrero.ui.AppContextHolder.set(new AppConfig(core));
            ServerSettings s = core.getProfile().getServerSettings();
            // The initializer block sets host, protocol and port from the profile's server
            // settings and adds the BSET parameter.
            com.ixdaria.obcs.ApiRequest r = new com.ixdaria.obcs.ApiRequest("demo", "s3cret", 1, new AppConfig(core))
            {
                { host = s.getHost(); protocol = "http"; setPort(Integer.toString(s.getPort())); addParameter("BSET", SET); }
                public String getRequestPath() { return "/obs/restore/cbp/listBackupJob.do"; }
            };
            try (InputStream in = new com.ixdaria.obcs.RequestHandler(r).send())
            {
                // Only Current is expected, because no backup ran in this test.
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<JOBS><J N=\"Current\"/></JOBS>"));
            }
            assertTrue(connections.get() > 0);
        }
        finally
        {
            com.ixdaria.alrero.ui.AppContextHolder.set(null);
        }
    }

    /** A small proxy: an HTTP proxy (absolute request URI), or a SOCKS4 or SOCKS5 proxy without authentication. */
    static void proxy(ServerSocket ss, String type, AtomicInteger connections)
    {
        // Each connection's handshake is read on this thread, then two pipe threads relay the
        // data, so the loop returns to accept at once; an IOException drops only that connection.
        while (!ss.isClosed())
        {
            try
            {
                Socket c = ss.accept();
                connections.incrementAndGet();
                InputStream in = c.getInputStream();
                OutputStream out = c.getOutputStream();
                Socket target;
                // Bytes already taken from the client that the target still needs; only the HTTP
                // branch fills it.
                byte[] head = new byte[0];
                if ("SOCKS4".equals(type))
                {
                    DataInputStream d = new DataInputStream(in);
                    // SOCKS4 version and command bytes, read and ignored.
                    d.readUnsignedByte(); d.readUnsignedByte();
                    int port = d.readUnsignedShort();
                    byte[] addr = new byte[4];
                    d.readFully(addr);
                    while (d.readUnsignedByte() != 0) { } // user id
                    target = new Socket(InetAddress.getByAddress(addr), port);
                    // SOCKS4 reply: a zero byte, the request-granted code 90, then six bytes for
                    // port and address.
                    out.write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
                }
                else if ("HTTP".equals(type))
                {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    // Reads the request line byte by byte up to LF and leaves the rest of the
                    // request in the stream for the pipe.
                    for (int ch; (ch = in.read()) != '\n' && ch >= 0;) line.write(ch);
                    URI uri = URI.create(line.toString().split(" ")[1]);
                    target = new Socket(uri.getHost(), uri.getPort());
                    // The request line was consumed from the client, so it is sent to the target
                    // first; it still ends in CR because only the LF was dropped.
                    head = (line + "\n").getBytes(StandardCharsets.ISO_8859_1);
                }
                else
                {
                    DataInputStream d = new DataInputStream(in);
                    // SOCKS5 greeting: version, a method count and that many methods, answered
                    // with version 5 and method 0 (no authentication).
                    d.readUnsignedByte();
                    d.readFully(new byte[d.readUnsignedByte()]);
                    out.write(new byte[] { 5, 0 });
                    // Version, command and reserved byte of the connect request.
                    d.readUnsignedByte(); d.readUnsignedByte(); d.readUnsignedByte();
                    int atyp = d.readUnsignedByte();
                    // The address type sets the length: 1 means 4 bytes, 4 means 16, and 3 means a
                    // length byte followed by a host name.
                    byte[] addr = new byte[atyp == 1 ? 4 : atyp == 4 ? 16 : d.readUnsignedByte()];
                    d.readFully(addr);
                    int port = d.readUnsignedShort();
                    target = new Socket(atyp == 3 ? InetAddress.getByName(new String(addr)) : InetAddress.getByAddress(addr), port);
                    // Success reply with an IPv4 bound address and port of all zeros.
                    out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
                }
                // Sends any consumed head bytes (none for SOCKS) before the relay starts.
                target.getOutputStream().write(head);
                pipe(in, target.getOutputStream());
                pipe(target.getInputStream(), out);
            }
            catch (IOException e)
            {
            }
        }
    }

    static void pipe(InputStream in, OutputStream out)
    {
        // Copies one direction until end of stream and then closes the output, so the far side
        // sees the end; an IOException quietly ends that direction.
        Thread t = new Thread(() -> { try { in.transferTo(out); out.close(); } catch (IOException e) { } });
        t.setDaemon(true);
        t.start();
    }
}
