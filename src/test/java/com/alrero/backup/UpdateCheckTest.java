/*
 * Serves a hand-written update index from a local HttpServer and asks UpdateManager whether an
 * update applies, with the client's version set through a system property. The index offers one
 * version together with an excluded version, a compatibility list, and patches for both OS
 * families filtered by OS and user. Each check restarts the server with a new index. After each
 * test the server stops and both properties are cleared.
 */
package com.alrero.backup;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** The update check: the update server's index (UpdateIndex) offers a version only to the clients its entry and patch name. */
class UpdateCheckTest
{
    private HttpServer server;

    @AfterEach
    void stop()
    {
        if (server != null) server.stop(0);
        System.clearProperty("com.ixdaria.obcs.update.host");
        System.clearProperty("com.ixdaria.obcs.version");
    }

    private UpdateData check(String index, String version) throws Exception
    {
        // A server left from an earlier check in the same test is stopped first, so only one runs
        // at a time.
        if (server != null) server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update/index.xml", ex -> {
            byte[] b = index.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        // The host property carries the server's random port, which the URL passed to
        // checkForUpdate lacks.
        System.setProperty("com.ixdaria.obcs.update.host", "127.0.0.1:" + server.getAddress().getPort());
        System.setProperty("com.ixdaria.obcs.version", version);
        return new UpdateManager().checkForUpdate("http://127.0.0.1/");
    }

    private static String index(String product, String host, String os, String users)
    {
        // The version attribute is the offered version, followed after ! by a version that is
        // excluded. compatible lists a version family with * and one single version. Both families
        // get a patch so the check fits on either platform, and their URLs share the prefix the
        // test checks.
        return "<?xml version=\"1.0\"?>\n<LiveUpdate>\n <AutoUpdate product=\"" + product + "\" version=\"8.1.0.0!8.0.0.3\" compatible=\"8.0.*,7.9.0.1\" host=\"" + host
            + "\" size=\"1 MB\" summary=\"fixes\">\n  <patch family=\"NIX\" os=\"" + os + "\" users=\"" + users + "\" url=\"http://dl/8.1-nix.tar.gz\"/>\n"
            + "  <patch family=\"Windows\" os=\"" + os + "\" users=\"" + users + "\" url=\"http://dl/8.1-win.exe\"/>\n"
            + "  <feature text=\"faster\"/>\n </AutoUpdate>\n <Update version=\"8.1.0.0\" url=\"http://dl/full\" crc=\"1\" size=\"2\"/>\n</LiveUpdate>\n";
    }

    @Test
    void newerVersionIsOfferedOnlyWhereItsEntryAndPatchFit() throws Exception
    {
        // The patch's OS is the current one and its user is either * or the current user, so these
        // match. The later checks change one field at a time.
        String os = FilePermissions.osName, me = System.getProperty("user.name");
        UpdateData d = check(index("obc", "*", os, "*"), "8.0.0.7");
        assertNotNull(d);
        assertEquals("8.1.0.0", d.getVersion());
        assertTrue(d.getUrl().startsWith("http://dl/8.1-"), d.getUrl());
        assertNotNull(check(index("obc", "*", os, me), "7.9.0.1"));

        // Each of these differs from a matching case in one value and must get no offer.
        assertNull(check(index("obc", "*", os, "*"), "8.0.0.3"), "an excluded version");
        assertNull(check(index("obc", "*", os, "*"), "7.5.0.0"), "a version the update is not compatible with");
        assertNull(check(index("obc", "*", os, "*"), "8.1.0.0"), "up to date");
        assertNull(check(index("cbs", "*", os, "*"), "8.0.0.7"), "another product");
        assertNull(check(index("obc", "no-such-host", os, "*"), "8.0.0.7"), "another host");
        assertNull(check(index("obc", "*", "Plan 9", "*"), "8.0.0.7"), "another OS");
        assertNull(check(index("obc", "*", os, "someone-else"), "8.0.0.7"), "another user");
    }
}
