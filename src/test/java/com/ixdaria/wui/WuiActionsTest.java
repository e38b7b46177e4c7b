/*
 * Starts the web UI server on a free port over a temporary user home built from the example's
 * config.ini and settings.sys. It signs in once through LoginAction against a local
 * BackupServerStub. Each test then posts form-encoded requests to /action/<name> and checks the
 * JSON answer and, where an action saves, the settings file reread through saved(). The login's
 * session cookie lives in the shared HttpClient's CookieManager, so every later call runs in that
 * session, and a test that swaps the client loses it. Jobs that actions start are reached through
 * ActionFactory's static fields and joined before their events are read.
 */
package com.ixdaria.wui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.UiLanguage;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.UserProfile;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web UI's actions through their host, on a user home made from the example's (one file set,
 * the password "secret", a password policy of 8 characters with history).
 */
class WuiActionsTest
{
    /**
     * JUnit gives each test a fresh, empty folder, and the user home, Tomcat's base folder and the
     * local test servers' files all live under it, so no test sees another's saved settings.
     */
    @TempDir
    Path home;
    Tomcat tomcat;
    String url;
    /**
     * The same object is handed to AppContextHolder and used by saved() to find the settings file,
     * so both see the edited home.
     */
    ProjectInfo info;
    /**
     * Carries the login's session cookie; actionsNeedALogin replaces it with a client without a
     * cookie store.
     */
    HttpClient client;

    @BeforeEach
    void start() throws Exception
    {
        // Mirrors the example's layout: config.ini at the home's root, settings.sys under
        // user/config.
        Path config = Files.createDirectories(home.resolve("user/config"));
        Files.copy(Path.of("cbhome-example/config.ini"), home.resolve("config.ini"));
        // Makes three edits to the example's settings. Data paths starting with user/ become
        // absolute under the temp home, and the empty stored password becomes "secret". A
        // PolicyList key holding a PasswordSettings policy (MinLength 8, EnforcePasswordHistory
        // true) is inserted just before the BackupSet key. A replace whose text is not found
        // leaves the file unchanged, so the policy and password tests depend on these exact
        // strings.
        String settings = Files.readString(Path.of("cbhome-example/user/config/settings.sys"))
            .replace("data=\"user/", "data=\"" + home.resolve("user") + "/")
            .replace("<Value name=\"password\" type=\"string\" data=\"\" />", "<Value name=\"password\" type=\"string\" data=\"secret\" />")
            .replace("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"",
                "    <Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\"><Key name=\"com.ixdaria.obx.cxp.cpf.policy.userSettings.PasswordSettings\">"
                + "<Value name=\"MinLength\" type=\"integer\" data=\"8\" /><Value name=\"EnforcePasswordHistory\" type=\"boolean\" data=\"true\" /></Key></Key>\n"
                + "    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"");
        Files.writeString(config.resolve("settings.sys"), settings);
        info = new ProjectInfo(home.toFile().getCanonicalPath(), home.resolve("user").toString(), false, true);
        // Registered before the server starts, so the actions run against this home.
        AppContextHolder.set(new AppConfig(info));
        int port;
        // Binding port 0 lets the system choose a free port, and the socket is closed right away
        // so Tomcat can bind the same number.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        tomcat = WuiServer.start(Files.createDirectories(home.resolve("base")).toString(), port);
        url = "http://127.0.0.1:" + port + "/action/";
        // the actions run in the session of a login
        client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
        // This stub exists only for the sign-in and is stopped as soon as the login returns. The
        // web UI stays signed in through the session cookie kept by the client.
        stubs.BackupServerStub server = new stubs.BackupServerStub(0, Files.createDirectories(home.resolve("obs")).toFile());
        server.addUser("demo", "secret");
        try
        {
            // login() expands to twelve loginParams values; code 0 is the success every test
            // starts from.
            assertEquals(0, call("LoginAction", login("demo", "secret", server.getPort())).getInt("code"));
        }
        finally
        {
            server.stop();
        }
    }

    @AfterEach
    void stop() throws Exception
    {
        // Stopping and then destroying the server frees its port and resources before the next
        // test starts another.
        tomcat.stop();
        tomcat.destroy();
    }

    /**
     * Builds an application/x-www-form-urlencoded body from params that alternate name and value,
     * so an odd count throws ArrayIndexOutOfBoundsException on the last name. Repeating a name is
     * how array parameters such as loginParams or passwords are sent. The HTTP status is never
     * checked: the body must parse as a JSON object, or the JSONObject constructor throws.
     */
    JSONObject call(String action, String... params) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
        {
            // Only values are URL-encoded, names go as written. For example ("password", "a b")
            // becomes password=a+b, and each later pair is joined with &.
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest r = HttpRequest.newBuilder(URI.create(url + action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return new JSONObject(client.send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * Reads the profile anew from the settings file, so assertions see what an action actually
     * saved rather than what is held in memory.
     */
    UserProfile saved() throws Exception
    {
        return new UserProfile(info, info.getSettingsFile());
    }

    static String[] login(String user, String password, int port)
    {
        String[] p = { user, password, "true", "en", "http", "127.0.0.1", Integer.toString(port), "false", "", "", "", "" };
        // Twice the length, since call() reads name and value alternately.
        String[] params = new String[p.length * 2];
        for (int i = 0; i < p.length; i++)
        {
            params[2 * i] = "loginParams";
            params[2 * i + 1] = p[i];
        }
        return params;
    }

    /** The backup server checks the login: a wrong password is refused and not stored, the right one signs in. */
    @Test
    void logInAtTheBackupServerAndNotWhileAJobRuns() throws Exception
    {
        // A second stub on the same obs folder; addUser writes users.properties again, so the
        // account matches the one used in start().
        stubs.BackupServerStub server = new stubs.BackupServerStub(0, Files.createDirectories(home.resolve("obs")).toFile());
        server.addUser("demo", "secret");
        try
        {
            JSONObject refused = call("LoginAction", login("demo", "wrong", server.getPort()));
            // -21 is the refusal of a wrong password at the backup server. Both the saved file and
            // the in-memory profile must still hold "secret" afterwards.
            assertEquals(-21, refused.getInt("code"), refused.toString());
            assertEquals("secret", saved().getPassword());
            assertEquals("secret", info.getUserProfile().getPassword());
            JSONObject ok = call("LoginAction", login("demo", "secret", server.getPort()));
            assertEquals(0, ok.getInt("code"), ok.toString());
            assertTrue(ok.has("session"));
            // A successful login writes the server host into the saved profile.
            assertEquals("127.0.0.1", saved().getServerSettings().getHost());
        }
        finally
        {
            server.stop();
        }

        // Replaces the cleanup job with one that only sleeps for up to ten seconds, so a job is
        // alive while the next login is tried.
        ActionFactory.cleanupJob = new CleanupJob()
        {
            @Override
            public void run()
            {
                try { Thread.sleep(10000); } catch (InterruptedException e) { }
            }
        };
        ActionFactory.cleanupJob.start();
        try
        {
            // With that job alive, the login is answered -22 with the data "space freeing". The
            // refusal is expected whatever the user and port.
            JSONObject refused = call("LoginAction", login("other", "secret", 443));
            assertEquals(-22, refused.getInt("code"));
            assertEquals("space freeing", refused.getString("data"));
        }
        finally
        {
            // Interrupting ends the sleep at once. Clearing the static field keeps the fake job
            // from reaching later tests, because ActionFactory's field outlives this test
            // instance.
            ActionFactory.cleanupJob.interrupt();
            ActionFactory.cleanupJob = null;
        }
    }

    /** Without the session of a login an action is refused and not run. */
    @Test
    void actionsNeedALogin() throws Exception
    {
        // A plain client has no cookie store, so this request carries no session.
        client = HttpClient.newHttpClient();
        // -999 marks the missing login; the set still being in the saved file shows the delete was
        // not run.
        assertEquals(-999, call("DeleteBackupSetAction", "backupSetId", "1700000000000").getInt("code"));
        assertTrue(saved().getBackupSet("1700000000000") != null);
    }

    @Test
    void verifyAndChangePasswordByPolicyAndHistory() throws Exception
    {
        // VerifyPasswordAction answers -11 for a wrong password and 0 for the stored "secret".
        assertEquals(-11, call("VerifyPasswordAction", "password", "wrong").getInt("code"));
        assertEquals(0, call("VerifyPasswordAction", "password", "secret").getInt("code"));
        // ChangePasswordAction sends passwords twice, the current one first and then the new one.
        // -11 is expected for a wrong current password, for "short" (under the policy's minimum of
        // 8), and for the current password again.
        assertEquals(-11, call("ChangePasswordAction", "passwords", "wrong", "passwords", "LongEnough1").getInt("code"));
        assertEquals(-11, call("ChangePasswordAction", "passwords", "secret", "passwords", "short").getInt("code"), "complexity");
        assertEquals(-11, call("ChangePasswordAction", "passwords", "secret", "passwords", "secret").getInt("code"), "the current one again");
        JSONObject changed = call("ChangePasswordAction", "passwords", "secret", "passwords", "LongEnough1");
        assertEquals(0, changed.getInt("code"), changed.toString());
        UserProfile p = saved();
        assertEquals("LongEnough1", p.getPassword());
        // The history holds hashes, so the old password is checked through the same
        // StringUtil.hash.
        assertTrue(p.getPasswordHistory().isHistory(StringUtil.hash("secret")));
        // After the change, going back to "secret" is refused because the policy enforces history.
        assertEquals(-11, call("ChangePasswordAction", "passwords", "LongEnough1", "passwords", "secret").getInt("code"), "reuse of an old one");
    }

    @Test
    void changeLanguage() throws Exception
    {
        // This value is set only in memory before the action runs, so the assertion below shows
        // the language save writes the whole in-memory profile.
        AppContextHolder.getAppConfig().getUserProfile().setLastLicenseCheckTime(1700000000000L);
        assertEquals(0, call("ChangeLanguageAction", "language", "fr").getInt("code"));
        assertEquals("fr", UiLanguage.getLanguage());
        assertEquals("fr", saved().getLanguage());
        assertEquals(1700000000000L, saved().getLastLicenseCheckTime(), "the save keeps the last licence check");
        // Switches back to English because UiLanguage is read statically and would otherwise carry
        // French into later tests.
        call("ChangeLanguageAction", "language", "en");
    }

    @Test
    void timeZonesLookAndFeelAndPolicies() throws Exception
    {
        // With "all", msg maps every zone id to its details. The test takes whichever key comes
        // first and asks for it alone.
        JSONObject all = call("GetTimezones", "timezoneId", "all");
        assertEquals(0, all.getInt("code"));
        String id = all.getJSONObject("msg").keys().next();
        JSONObject one = call("GetTimezones", "timezoneId", id).getJSONObject("msg");
        assertEquals(1, one.length());
        assertTrue(one.getJSONObject(id).has("java-timezone-id"));
        // no look-and-feel file here
        assertEquals(1, call("GetLookAndFeel").getInt("code"));
        JSONObject policies = call("GetPolicyList");
        assertEquals(0, policies.getInt("code"));
        // Reads back the MinLength of 8 inserted into settings.sys in start().
        assertEquals(8, policies.getJSONObject("data").getJSONObject("PasswordSettings").getInt("MinLength"));
    }

    @Test
    void exportProfileStopsAtTheLicenceCheck() throws Exception
    {
        // no licence file, and the licence server is not reached: the export is refused
        assertEquals(-21, call("ExportProfile").getInt("code"));
    }

    @Test
    void exportTheFileSet() throws Exception
    {
        JSONObject set = call("FileBackupSetExportAction");
        // The answer's name is the example set's name, and its data holds the exported set.
        assertEquals(0, set.getInt("code"), set.toString());
        assertEquals("Documents", set.getString("name"));
        String data = set.getJSONObject("data").toString();
        // the export leaves out the sources, the daily schedule and the local destination
        assertTrue(data.contains("Documents"), data);
        // None of these strings may appear in the export: the user/data source path, the
        // schedule's name and the local destination folder.
        assertFalse(data.contains("user/data") || data.contains("Daily-Schedule") || data.contains("backup-destination"), data);
        // the profile keeps them
        assertEquals(1, saved().getBackupSet("1700000000000").getDestinationSettings().getDestinations().size());
    }

    @Test
    void deleteBackupSet() throws Exception
    {
        // -19 is the answer for an unknown set id; deleting the example's set must then remove it
        // from the saved file.
        assertEquals(-19, call("DeleteBackupSetAction", "backupSetId", "no-such-set").getInt("code"));
        assertEquals(0, call("DeleteBackupSetAction", "backupSetId", "1700000000000").getInt("code"));
        assertNull(saved().getBackupSet("1700000000000"));
    }

    @Test
    void readCertificate() throws Exception
    {
        Path store = home.resolve("cert.p12");
        // Uses keytool from the running JDK to write a PKCS12 store with one RSA key pair whose
        // subject is CN=backup.example and whose store and key password is pass123. inheritIO
        // shows keytool's output in the test log.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "web",
            "-keyalg", "RSA", "-dname", "CN=backup.example", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "pass123",
            "-keypass", "pass123", "-validity", "30").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // certificate is sent twice: first the store's path, then its password.
        JSONObject cert = call("ReadCertificate", "certificate", store.toString(), "certificate", "pass123");
        assertEquals(0, cert.getInt("code"), cert.toString());
        assertTrue(cert.toString().contains("CN=backup.example"));
        // A wrong store password gives -1.
        assertEquals(-1, call("ReadCertificate", "certificate", store.toString(), "certificate", "wrong").getInt("code"));
    }

    @Test
    void integrityCheck() throws Exception
    {
        // StartBackupAction's params are the set id, the destination "ALL", then "true" and
        // "false". The test expects this to start ActionFactory.integrityCheckJob.
        JSONObject started = call("StartBackupAction", "params", "1700000000000", "params", "ALL", "params", "true", "params", "false");
        assertEquals(0, started.getInt("code"), started.toString());
        // Waits at most a minute; the assertions then read whatever events exist.
        ActionFactory.integrityCheckJob.join(60000);
        // the set has no backup yet: every destination checks out
        assertTrue(ActionFactory.integrityCheckJob.getEvents().toString().contains("INT_CHECK_ALL_DEST_OK"), ActionFactory.integrityCheckJob.getEvents().toString());
        assertEquals(0, ActionFactory.integrityCheckJob.getErrorCount());

        call("StartBackupAction", "params", "1700000000000", "params", "no-such-destination", "params", "true", "params", "false");
        ActionFactory.integrityCheckJob.join(60000);
        // An unknown destination must produce exactly this first event: its type "erro", then the
        // message naming the id.
        assertEquals("erro Destination not found, ID: no-such-destination", ActionFactory.integrityCheckJob.getEvents().get(0).toString());
    }

    @Test
    void backupSetRunsBehindItsLicenceCheck() throws Exception
    {
        // An empty third param is sent as an empty string; "new" true in the answer means a fresh
        // job was created.
        JSONObject started = call("StartBackupSetAction", "params", "1700000000000", "params", "FILE", "params", "");
        assertEquals(0, started.getInt("code"));
        assertTrue(started.getBoolean("new"));
        // The job must end within 30 seconds. Without a licence its first event is the error
        // "Unable to get license", and nothing may reach the set's destination folder.
        ActionFactory.backupSetJob.join(30000);
        assertFalse(ActionFactory.backupSetJob.isAlive());
        assertEquals("Unable to get license", ActionFactory.backupSetJob.getEvents().get(0).message);
        assertEquals("erro", ActionFactory.backupSetJob.getEvents().get(0).type);
        assertFalse(Files.exists(home.resolve("user/backup-destination/1700000000000/files")));
    }

    @Test
    void sessionJobRunsTheNamedJobInItsSlot() throws Exception
    {
        // The first param names the job, and the answer's msg echoes that name.
        JSONObject started = call("StartSessionJobAction", "params", "integrityCheck", "params", "1700000000000", "params", "ALL", "params", "", "params", "true");
        assertEquals("integrityCheck", started.getString("msg"));
        assertTrue(started.getBoolean("new"));
        ActionFactory.sessionJob.join(60000);
        // An identity check: the session job's inner job is the same object ActionFactory holds as
        // integrityCheckJob.
        assertTrue(ActionFactory.integrityCheckJob == ActionFactory.sessionJob.getJob());
        assertTrue(ActionFactory.integrityCheckJob.getEvents().toString().contains("INT_CHECK_ALL_DEST_OK"), ActionFactory.integrityCheckJob.getEvents().toString());

        call("StartSessionJobAction", "params", "noSuchJob", "params", "1700000000000", "params", "", "params", "", "params", "false");
        ActionFactory.sessionJob.join(10000);
        // An unknown job name leaves the session job with no inner job.
        assertNull(ActionFactory.sessionJob.getJob());
    }

    /** CloudDestinationAction's 23 initialize values: set, destination, type, host, port, user, password, bucket, location, … tenant id (13), auto-trust (20). */
    JSONObject testDestination(String type, String host, int port, String user, String password, String bucket, String location, String tenantId) throws Exception
    {
        // Unset values are sent as empty strings rather than nulls, because call() encodes every
        // value and URLEncoder.encode throws on null.
        String[] v = new String[23];
        java.util.Arrays.fill(v, "");
        // A set id other than the example's 1700000000000.
        v[0] = "1700000000001";
        v[2] = type;
        v[3] = host;
        v[4] = Integer.toString(port);
        v[5] = user;
        v[6] = password;
        v[7] = bucket;
        v[8] = location;
        v[13] = tenantId;
        v[20] = "true";
        v[21] = "false";
        v[22] = "false";
        // 46 entries: 23 pairs of the repeated name initialize and a value.
        String[] params = new String[46];
        for (int i = 0; i < 23; i++)
        {
            params[2 * i] = "initialize";
            params[2 * i + 1] = v[i];
        }
        return call("CloudDestinationAction", params);
    }

    /** An SFTP server on 127.0.0.1 for the user backup/s3cret, its files under home/sftp. */
    org.apache.sshd.server.SshServer startSftp() throws Exception
    {
        // An Apache SSHD server with default settings and no port set; the bound port is read from
        // getPort() after start.
        org.apache.sshd.server.SshServer sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // The host key is generated into home/hostkey.ser on first use.
        sshd.setKeyPairProvider(new org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser")));
        // Only backup with s3cret authenticates; any other pair is refused.
        sshd.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "s3cret".equals(password));
        sshd.setSubsystemFactories(java.util.List.of(new org.apache.sshd.sftp.server.SftpSubsystemFactory()));
        // The virtual file system roots every client path at home/sftp, so the path /dest lands in
        // home/sftp/dest.
        sshd.setFileSystemFactory(new org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory(Files.createDirectories(home.resolve("sftp"))));
        sshd.start();
        return sshd;
    }

    /**
     * True once anything accepts a TCP connection on the port; used to poll for s3proxy's start.
     */
    static boolean canConnect(int port)
    {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port))
        {
            return true;
        }
        catch (java.io.IOException e)
        {
            return false;
        }
    }

    /**
     * A passing destination test answers code 0 with msg.result 0. On failure the whole answer
     * becomes the assertion message.
     */
    static void assertTested(JSONObject answer)
    {
        assertEquals(0, answer.getInt("code"), answer.toString());
        assertEquals(0, answer.getJSONObject("msg").getInt("result"), answer.toString());
    }

    /**
     * Each destination type is tested (a file written, read back and deleted) against the servers of
     * the build, an OAuth drive answers with its sign-in page, and the answer carries what the
     * screen saves (the trusted SFTP key, the top folder).
     */
    @Test
    void testDestinationsOfEachType() throws Exception
    {
        Path local = Files.createDirectories(home.resolve("local-dest"));
        // The local type takes the folder in the bucket position; no host, port or credentials are
        // needed.
        assertTested(testDestination("Local", "", 0, "", "", local.toString(), "", ""));
        try (java.util.stream.Stream<Path> left = Files.walk(local))
        {
            // Finding no regular file left under the folder shows the written test file was
            // removed again.
            assertTrue(left.noneMatch(Files::isRegularFile), "the test file is deleted");
        }

        org.apache.sshd.server.SshServer sshd = startSftp();
        org.apache.ftpserver.FtpServerFactory ftpFactory = new org.apache.ftpserver.FtpServerFactory();
        org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 asks for a free port; the bound one is read later through DefaultFtpServer's
        // listener.
        listener.setPort(0);
        ftpFactory.addListener("default", listener.createListener());
        org.apache.ftpserver.usermanager.impl.BaseUser ftpUser = new org.apache.ftpserver.usermanager.impl.BaseUser();
        ftpUser.setName("backup");
        ftpUser.setPassword("s3cret");
        ftpUser.setHomeDirectory(Files.createDirectories(home.resolve("ftp")).toString());
        ftpUser.setAuthorities(java.util.List.of(new org.apache.ftpserver.usermanager.impl.WritePermission()));
        ftpFactory.getUserManager().save(ftpUser);
        org.apache.ftpserver.FtpServer ftp = ftpFactory.createServer();
        ftp.start();
        // the user names a container that the project holds
        Files.createDirectories(home.resolve("swift/backup-container"));
        stubs.SwiftStub swift = new stubs.SwiftStub(0, Files.createDirectories(home.resolve("swift")).toFile(), "backup", "s3cret", "tenant-1", "demo");
        swift.start();
        try
        {
            JSONObject sftp = testDestination("SFTP", "127.0.0.1", sshd.getPort(), "backup", "s3cret", "/dest", "", "");
            assertTested(sftp);
            assertFalse(sftp.getJSONObject("msg").getString("pkey").isEmpty(), "the host key to trust comes back");
            // The SFTP test leaves the destination folder behind under the virtual root.
            assertTrue(Files.isDirectory(home.resolve("sftp/dest")));

            int ftpPort = ((org.apache.ftpserver.impl.DefaultFtpServer) ftp).getListener("default").getPort();
            // FTP gets dest without a leading slash, so it lands under the user's home at
            // home/ftp/dest.
            assertTested(testDestination("FTP", "127.0.0.1", ftpPort, "backup", "s3cret", "dest", "", ""));
            assertTrue(Files.isDirectory(home.resolve("ftp/dest")));

            JSONObject openStack = testDestination("OpenStack", "127.0.0.1", swift.getPort(), "backup", "s3cret", "backup-container", "RegionOne", "tenant-1");
            assertTested(openStack);
            // topdir in the answer carries the container name the user gave.
            assertEquals("backup-container", openStack.getJSONObject("msg").getString("topdir"));
        }
        finally
        {
            // Stops all three servers even when an assertion fails, so their ports and threads do
            // not outlive the test.
            sshd.stop(true);
            ftp.stop();
            swift.stop();
        }

        // the S3 kind against s3proxy: a service at a host of the user's, and one at its provider's address (a setting)
        int s3Port;
        // Finds a free port for s3proxy the same way as in start().
        try (ServerSocket sock = new ServerSocket(0))
        {
            s3Port = sock.getLocalPort();
        }
        Path conf = home.resolve("s3proxy.conf");
        // The properties give s3proxy an endpoint on that port, v2 or v4 signatures, the key pair
        // local-key/local-secret and a filesystem store under home/s3.
        Files.writeString(conf, "s3proxy.endpoint=http://127.0.0.1:" + s3Port + "\ns3proxy.authorization=aws-v2-or-v4\ns3proxy.identity=local-key\n"
            + "s3proxy.credential=local-secret\njclouds.provider=filesystem\njclouds.filesystem.basedir=" + Files.createDirectories(home.resolve("s3")) + "\n");
        // Runs s3proxy from the jar named by the s3proxy.jar system property, using the test JVM's
        // own java. Its output goes to home/s3proxy.log.
        Process s3proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", System.getProperty("s3proxy.jar"),
            "--properties", conf.toString()).redirectErrorStream(true).redirectOutput(home.resolve("s3proxy.log").toFile()).start();
        // Points the Wasabi type at the same local service, which is why that test passes no host
        // or port.
        System.setProperty("com.ixdaria.afc.cloud.wasabi.endpoint", "http://127.0.0.1:" + s3Port);
        try
        {
            // Polls every 100 ms for at most 300 tries, about 30 seconds, and fails at once if the
            // process has died.
            for (int i = 0; !canConnect(s3Port); i++)
            {
                assertTrue(i < 300 && s3proxy.isAlive(), "s3proxy starts");
                Thread.sleep(100);
            }
            assertTested(testDestination("AWSCompatible", "127.0.0.1", s3Port, "local-key", "local-secret", "compat-bucket", "", ""));
            assertTested(testDestination("Wasabi", "", 0, "local-key", "local-secret", "wasabi-bucket", "", ""));
        }
        finally
        {
            // The property is cleared and the process ended and awaited even on failure, so
            // neither carries into later tests.
            System.clearProperty("com.ixdaria.afc.cloud.wasabi.endpoint");
            s3proxy.destroy();
            s3proxy.waitFor();
        }

        // the drives stop at their sign-in page: the screen opens it and comes back with the code
        System.setProperty("com.ixdaria.afc.cloud.dropbox_alrero_app_key", "app-key");
        System.setProperty("com.ixdaria.afc.cloud.dropbox_alrero_app_secret", "app-secret");
        // Expected results count up from 5: Dropbox 5, GDrive 6, OneDrive 7, OneDrive4Biz 8.
        // CloudDrive is fixed at 9 and does not advance the counter.
        int result = 5;
        for (String type : new String[] { "Dropbox", "GDrive", "OneDrive", "OneDrive4Biz", "CloudDrive" })
        {
            JSONObject signIn = testDestination(type, "", 0, "", "", "", "", "");
            // Code 1 with an authurl starting with http means the test stopped at the sign-in
            // page.
            assertEquals(1, signIn.getInt("code"), signIn.toString());
            assertEquals(type.equals("CloudDrive") ? 9 : result++, signIn.getJSONObject("msg").getInt("result"), signIn.toString());
            assertTrue(signIn.getJSONObject("msg").getString("authurl").startsWith("http"), signIn.toString());
        }
    }

    /** Wrong credentials are refused with the storage's message, and nothing is written. */
    @Test
    void destinationTestRefusesWrongCredentials() throws Exception
    {
        org.apache.sshd.server.SshServer sshd = startSftp();
        try
        {
            // The wrong password must give code 1 with msg.result -1, and no dest folder may
            // appear under home/sftp.
            JSONObject refused = testDestination("SFTP", "127.0.0.1", sshd.getPort(), "backup", "wrong", "/dest", "", "");
            assertEquals(1, refused.getInt("code"), refused.toString());
            assertEquals(-1, refused.getJSONObject("msg").getInt("result"), refused.toString());
            assertFalse(Files.exists(home.resolve("sftp/dest")));
        }
        finally
        {
            sshd.stop(true);
        }
        // No FTP server is started for this call; only code 1 is checked, whatever refuses it.
        JSONObject blank = testDestination("FTP", "127.0.0.1", 21, "backup", "", "dest", "", "");
        assertEquals(1, blank.getInt("code"));
    }
}
