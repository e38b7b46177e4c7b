/*
 * Starts a BackupServerStub on a free port with one user, builds a ProjectInfo from a copied
 * config.ini, and points the profile's server settings at the stub; every client is built from
 * those settings. The tests cover login and policy fetch, job logging with progress, storage
 * object operations, refused credentials, quota refusal and its notification, trial registration,
 * the order of a CacheRunner's call and task, and a CloudManager that stores through the server.
 * The stub records each job call in a per-user log, which the tests read back through getObs().
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.cache.CacheRunner;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.InterruptSource;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obcs.QuotaExceededNotifier;
import com.ixdaria.obcs.SoftwareVersion;
import com.ixdaria.obx.cxp.cloud.ServerSettings;
import com.ixdaria.obx.cxp.cpf.PolicyList;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.BackupServerStub;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

import static org.junit.jupiter.api.Assertions.*;

/** The backup server client (afc.cloud.obs) against the backup-server stand-in, reached through the profile's server settings. */
class ObsStorageClientTest
{
    @TempDir
    Path home;
    BackupServerStub server;
    ProjectInfo core;

    @BeforeEach
    void start() throws Exception
    {
        // The property is set before the stub and any client are created in each test; the server
        // settings built below also pass false for SSL.
        System.setProperty("com.ixdaria.afc.cloud.obs.https", "false");
        // Port 0 lets the stub take a free port; getPort() reports it to the settings and the
        // assertions.
        server = new BackupServerStub(0, home.resolve("server").toFile());
        server.addUser("demo", "s3cret");
        Path cb = Files.createDirectories(home.resolve("cb"));
        // The path is relative to the working directory, so the tests must run from the project
        // folder for ProjectInfo to find its config.
        Files.copy(Path.of("cbhome-example", "config.ini"), cb.resolve("config.ini"));
        core = new ProjectInfo(cb.toString(), home.resolve("user").toString(), false, false);
        // Every client and the CloudManager test read host and port from here, so the stub's
        // chosen port reaches all of them through this one call.
        core.getProfile().setServerSettings(new ServerSettings("127.0.0.1", server.getPort(), false));
    }

    @AfterEach
    void stop() { server.stop(); }

    /** The client of the profile's server, for a login. */
    ObsStorageClient client(String login, String password, CacheRunner runner)
    {
        // Host, port and SSL come from the profile's settings, so every client reaches the stub.
        // Login and password vary per test, and the runner may be null.
        ServerSettings s = core.getProfile().getServerSettings();
        return ObsRemoteStorage.createClient(new ObsAccessInfo(s.getHost(), s.getPort(), login, password, "", s.isSsl(), null, null),
            new SoftwareVersion("1.0"), runner);
    }

    static String text(InputStream in) throws IOException
    {
        // Reads the whole body as UTF-8 and closes the stream even when reading fails; listings
        // and downloads are compared as text this way.
        try (InputStream i = in) { return new String(i.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test
    void backupSessionAgainstTheServer() throws Exception
    {
        // The stub serves this file as the user's policy: a PolicyList key holding one Group named
        // Default, which the policy assertions read back.
        Files.writeString(home.resolve("server/policy.xml"), "<Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\">"
            + "<Key name=\"com.ixdaria.obx.cxp.cpf.policy.Group\"><Value name=\"name\" type=\"string\" data=\"Default\"/></Key></Key>");
        ObsStorageClient c = client("demo", "s3cret", null);

        // log in: the server's profile of the user, read as the program reads its profile
        core.getProfile().readFrom(c.getUserProfile("demo", "s3cret", "GMT", "LOGIN", null, false));
        // readFrom loads the server's answer into the profile, so name and type come from the
        // stub; the port assertion shows the server settings still match after the read.
        assertEquals("demo", core.getProfile().getName());
        assertEquals(server.getPort(), core.getProfile().getServerSettings().getPort());
        assertEquals("TRIAL", core.getProfile().getType());
        Key policy;
        // The policy stream is parsed with JDOM and turned into a Key; the instance check shows it
        // comes back as a PolicyList.
        try (InputStream in = c.getUserPolicy("demo", "s3cret", null)) { policy = Key.fromElement(new SAXBuilder().build(in).getRootElement()); }
        assertInstanceOf(PolicyList.class, policy);
        assertEquals("Default", ((Key) policy.getSubKeys().get(0)).getStringValue("name", null));

        // a backup's start, progress and end
        assertTrue(c.logStartBackup("demo", "dev1", "1.0", "2026-12-14-20-00-00", true, "Documents", "2026-12-14", "host", "", "", true, "Linux", false, null, null));
        // Setting the step and count after construction changes what updateProgress sends, and the
        // returned text must echo both as attributes.
        ProgressInfo p = new ProgressInfo("1700000000000", "dest", "2026-12-14-20-00-00", "BACKUP", "");
        p.setStep("UPLOAD");
        p.setUploadedFileCount(3);
        assertTrue(c.updateProgress(p, null).contains("step=\"UPLOAD\" uploadedFileCount=\"3\""));
        assertTrue(c.logEndBackup("demo", "dev1", "1.0", "2026-12-14-20-00-00", true, "Documents", "2026-12-14", 3, 30, 0, false, null, null));
        List<String> log = server.getObs().jobLog("demo");
        // Each log entry begins with the call's name followed by a tab, so field 0 of a tab split
        // gives the order of the calls.
        assertEquals(List.of("logStartBackup", "updateProgress", "logEndBackup"), log.stream().map(l -> l.split("\t")[0]).toList());
        // The third entry, from logEndBackup, must carry the file count 3 passed above and the job
        // id; the entry itself is the failure message.
        assertTrue(log.get(2).contains("fileCount=3") && log.get(2).contains("jobId=2026-12-14-20-00-00"), log.get(2));

        // a storage object: upload, list, download (from an offset), move, delete
        byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
        // Ten bytes are uploaded with length 10, so the listing below must show size 10.
        assertTrue(c.uploadFile("/set/files/a.txt", new ByteArrayInputStream(data), data.length, "", 0, null, false));
        // A recursive listing yields tab-separated lines of type, size, a numeric field and the
        // path without its leading slash; the folder set/files comes before its file.
        assertTrue(text(c.listFiles("/set", null, true, null)).matches("D\t0\t\\d+\tset/files\nF\t10\t\\d+\tset/files/a.txt\n"));
        // The filter rejects every name not ending in .log, so nothing is listed, not even the
        // folder.
        assertEquals("", text(c.listFiles("/set", null, true, n -> n.endsWith(".log"))));
        // Offset 2 skips the characters 0 and 1, leaving the eight bytes from 2 to 9.
        assertEquals("23456789", text(c.getDownloadInputStream("/set/files/a.txt", 2, false, null)));
        assertTrue(c.moveStorageObject("/set/files/a.txt", "/set/files/b.txt", null));
        // A non-recursive listing of the folder shows only the renamed object, so the move removed
        // the old name.
        assertTrue(text(c.listFiles("/set/files", null, false, null)).matches("F\t10\t\\d+\tset/files/b.txt\n"));
        assertEquals(10, c.getResumableFileAttribute("/set/files/b.txt", null).getSize());
        assertTrue(c.deleteStorageObject("/set/files/b.txt", null));
        assertEquals("", text(c.listFiles("/set/files", null, false, null)));
        // Once the object is deleted, the attribute lookup yields null, while a second delete
        // throws with NOT_FOUND in its message.
        assertNull(c.getResumableFileAttribute("/set/files/b.txt", null));
        CloudException gone = assertThrows(CloudException.class, () -> c.deleteStorageObject("/set/files/b.txt", null));
        assertTrue(gone.getMessage().contains("NOT_FOUND"), gone.getMessage());
    }

    @Test
    void wrongPasswordIsRefused() throws Exception
    {
        ObsStorageClient c = client("demo", "wrong", null);
        // A wrong password is refused on a profile read and on an upload alike.
        assertThrows(RestClientException.class, () -> c.getUserProfile("demo", "wrong", "GMT", null, null, false));
        assertThrows(RestClientException.class, () -> c.uploadFile("/x", new ByteArrayInputStream(new byte[1]), 1, "", 0, null, false));
        // The refused upload left no object file in the stub's per-user objects folder.
        assertFalse(Files.exists(home.resolve("server/demo/objects/x")));
    }

    /**
     * Records each interrupt as its name and detail, so the quota test can match the notifier's
     * message text.
     */
    public static final class Interrupts implements EventListener
    {
        final List<Object> details = new ArrayList<>();
        public void onInterrupted(InterruptSource s) { details.add(s.getName() + ": " + s.getDetail()); }
    }

    @Test
    void quotaAnswerStopsTheBackup() throws Exception
    {
        // With a quota of 15 bytes, the first 10-byte upload fits and the second would bring the
        // total to 20, so it is refused.
        server.getObs().setQuota("demo", 15);
        ObsStorageClient c = client("demo", "s3cret", null);
        assertTrue(c.uploadFile("/a", new ByteArrayInputStream(new byte[10]), 10, "", 0, null, false));
        QuotaExceededException q = assertThrows(QuotaExceededException.class,
            () -> c.uploadFile("/b", new ByteArrayInputStream(new byte[10]), 10, "", 0, null, false));
        // The exception reports used as 10 and total as 15, both as strings, which the notifier
        // prints later as (10 / 15).
        assertEquals("10", q.getUsed());
        assertEquals("15", q.getTotal());
        // replacing an object counts only the difference
        assertTrue(c.uploadFile("/a", new ByteArrayInputStream(new byte[15]), 15, "", 0, null, false));

        BackupSetEvent event = new BackupSetEvent();
        Interrupts seen = new Interrupts();
        event.addListener(seen);
        // The notifier turns the exception into exactly one interrupt on the event. It is named
        // QUOTA, and its detail starts with the message key and ends with used and total.
        QuotaExceededNotifier.reportQuotaExceeded(event, q, Locale.ENGLISH);
        assertEquals(1, seen.details.size());
        assertTrue(seen.details.get(0).toString().matches("QUOTA: CLOUD_STORAGE_QUOTA_EXCEEDED.* \\(10 / 15\\)"), seen.details.toString());
    }

    @Test
    void trialRegistrationCreatesATrialAccount() throws Exception
    {
        // a name and password outside ASCII travel encoded in the headers
        ObsStorageClient c = client("nëwbie", "päss wörd", null);
        // Registration with a non-ASCII name and password must succeed. A second registration
        // under the same name is refused with a message containing already exists.
        c.addTrialUser("nëwbie", "päss wörd", "GMT", "New Bie", "newbie@example.com", "en");
        RestClientException taken = assertThrows(RestClientException.class,
            () -> c.addTrialUser("nëwbie", "other", "GMT", "", "", "en"));
        assertTrue(taken.getMessage().contains("already exists"), taken.getMessage());
        core.getProfile().readFrom(c.getUserProfile("nëwbie", "päss wörd", "GMT", null, null, false));
        assertEquals("nëwbie", core.getProfile().getName());
        assertEquals("TRIAL", core.getProfile().getType());
        // A client with a different password is refused, so the account keeps the password given
        // at registration.
        assertThrows(RestClientException.class, () -> client("nëwbie", "other", null).getUserProfile("nëwbie", "other", "GMT", null, null, false));
    }

    @Test
    void runnerRunsTheCallThenItsRequestTask() throws Exception
    {
        List<String> order = new ArrayList<>();
        // The task passed to logStartInfo runs after the call. It reads the size of the stub's
        // log, so 1 logged shows the call reached the server before the task ran.
        ObsStorageClient c = client("demo", "s3cret", new CacheRunner());
        assertTrue(c.logStartInfo("demo", "dev1", "1.0", "", "job1", "host", null,
            () -> order.add(server.getObs().jobLog("demo").size() + " logged")));
        assertEquals(List.of("1 logged"), order);
        ObsStorageClient refused = client("demo", "wrong", new CacheRunner());
        // When the server refuses the call, the exception propagates and the task never runs,
        // leaving the order list unchanged.
        assertThrows(RestClientException.class, () -> refused.logStartInfo("demo", "dev1", "1.0", "", "job2", "host", null,
            () -> order.add("run after a refusal")));
        assertEquals(List.of("1 logged"), order);
    }

    @Test
    void serverIsTheStorageOfItsCloudManager() throws Exception
    {
        ServerSettings s = core.getProfile().getServerSettings();
        // With top directory /set, createCloudManager returns an ObsServiceLogUploader, and the
        // paths given to the manager land under set in the user's objects folder on the stub.
        CloudManager m = CloudManager.createCloudManager(new ObsAccessInfo(s.getHost(), s.getPort(), "demo", "s3cret", "/set", false, null, null),
            home.resolve("tmp").toFile(), null, null);
        assertInstanceOf(ObsServiceLogUploader.class, m);
        // Closing the stream ends the upload, so the stub's file holds hello right after the try
        // block.
        try (OutputStream o = m.getOutputStream("files", "a.txt")) { o.write("hello".getBytes(StandardCharsets.UTF_8)); }
        assertEquals("hello", Files.readString(home.resolve("server/demo/objects/set/files/a.txt")));
        assertTrue(m.exists("files", "a.txt"));
        assertEquals("hello", text(m.getInputStream("files", "a.txt")));
        assertTrue(m.move("files", "a.txt", "files", "b.txt"));
        List<String> names = new ArrayList<>();
        for (Iterator<FileAttribute> i = m.list("files"); i.hasNext();) names.add(i.next().getName());
        assertEquals(List.of("b.txt"), names);
        // The folder holds only the five-byte b.txt, so its size is 5.
        assertEquals(5, m.getSize("files", true));
        assertTrue(m.deleteFile("files", "b.txt"));
        assertFalse(m.exists("files", "b.txt"));
    }
}
