/*
 * Copies the wui template tree from the wui-example folder into a temporary folder, starts the web
 * UI server there once for all tests on a free port, and sends it HTTP requests with the JDK
 * client. Each test goes through get and then checks the page text or the JSON answer: the main
 * page, unknown and traversing page names, a language without bundles, and the login form with its
 * POST. After the last test the server is stopped and then destroyed.
 */
package com.ixdaria.wui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web UI in its servlet host: the NAS pages from the shipped templates, the login page. */
class WuiServerTest
{
    /**
     * JUnit creates this folder once for the class because the field is static, so the single
     * server started in start serves from it for every test; JUnit deletes it when the class is
     * done.
     */
    @TempDir
    static Path base;
    static Tomcat tomcat;
    static String url;

    @BeforeAll
    static void start() throws Exception
    {
        Path from = Path.of("wui-example");
        try (var files = Files.walk(from.resolve("wui")))
        {
            // Files.walk lists a folder before what it holds, so each folder is copied first as an
            // empty folder and its files then land in it. Relativizing against wui-example keeps
            // the leading wui, so wui-example/wui/a.html becomes base/wui/a.html.
            for (Path f : (Iterable<Path>) files::iterator)
            {
                Files.copy(f, base.resolve(from.relativize(f).toString()));
            }
        }
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed so that the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        tomcat = WuiServer.start(base.toString(), port);
        url = "http://127.0.0.1:" + port;
    }

    @AfterAll
    static void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Sends a GET when form is null and otherwise a POST with form as the urlencoded body. Every
     * answer must be 200, so even the not-found page and the failed login must come back as normal
     * pages.
     */
    static String get(String path, String form) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url + path));
        if (form != null)
        {
            b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        return r.body();
    }

    @Test
    void pagesFromTemplates() throws Exception
    {
        String main = get("/", null);
        assertTrue(main.contains("<title>Backup Client</title>") && main.contains("Backup Sets") && main.contains("</html>"), main);
        assertTrue(get("/?p=no-such-page", null).contains("Page not found"));
        // The page name decodes to ../../etc and must give the not-found page, not a file above
        // the templates.
        assertTrue(get("/?p=..%2F..%2Fetc", null).contains("Page not found"));
    }

    @Test
    void pageInALanguageWithoutBundles() throws Exception
    {
        // No bundles exist for xx, yet the page must still render, checked here by its link to the
        // backupsets page.
        assertTrue(get("/?l=xx", null).contains("?p=backupsets"));
    }

    @Test
    void loginPageAndLoginThroughTheNasDaemon() throws Exception
    {
        String page = get("/login?l=en", null);
        // The l parameter must reach the page's script as its language.
        assertTrue(page.contains("name=\"login.input.username\"") && page.contains("var language = \"en\""), page);
        // no NAS daemon configured: the daemon client's failure comes back as the login's answer
        JSONObject answer = new JSONObject(get("/login", "login.buttons.submit=login&login.input.username=demo&login.input.hostname=127.0.0.1&login.input.port=9"));
        // A code of -1 is the answer this test expects when the call to the daemon fails.
        assertEquals(-1, answer.getInt("code"));
    }
}
