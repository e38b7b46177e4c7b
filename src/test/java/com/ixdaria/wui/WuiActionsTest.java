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
    @TempDir
    Path home;
    Tomcat tomcat;
    String url;
    ProjectInfo info;

    @BeforeEach
    void start() throws Exception
    {
        Path config = Files.createDirectories(home.resolve("user/config"));
        Files.copy(Path.of("cbhome-example/config.ini"), home.resolve("config.ini"));
        String settings = Files.readString(Path.of("cbhome-example/user/config/settings.sys"))
            .replace("data=\"user/", "data=\"" + home.resolve("user") + "/")
            .replace("<Value name=\"password\" type=\"string\" data=\"\" />", "<Value name=\"password\" type=\"string\" data=\"secret\" />")
            .replace("    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"",
                "    <Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\"><Key name=\"com.ixdaria.obx.cxp.cpf.policy.userSettings.PasswordSettings\">"
                + "<Value name=\"MinLength\" type=\"integer\" data=\"8\" /><Value name=\"EnforcePasswordHistory\" type=\"boolean\" data=\"true\" /></Key></Key>\n"
                + "    <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\"");
        Files.writeString(config.resolve("settings.sys"), settings);
        info = new ProjectInfo(home.toFile().getCanonicalPath(), home.resolve("user").toString(), false, true);
        AppContextHolder.set(new AppConfig(info));
        int port;
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        tomcat = WuiServer.start(Files.createDirectories(home.resolve("base")).toString(), port);
        url = "http://127.0.0.1:" + port + "/action/";
    }

    @AfterEach
    void stop() throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
    }

    JSONObject call(String action, String... params) throws Exception
    {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
        {
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest r = HttpRequest.newBuilder(URI.create(url + action)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        return new JSONObject(HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString()).body());
    }

    UserProfile saved() throws Exception
    {
        return new UserProfile(info, info.getSettingsFile());
    }

    static String[] login(String user, String password)
    {
        String[] p = { user, password, "true", "en", "https", "127.0.0.1", "443", "false", "", "", "", "" };
        String[] params = new String[p.length * 2];
        for (int i = 0; i < p.length; i++)
        {
            params[2 * i] = "loginParams";
            params[2 * i + 1] = p[i];
        }
        return params;
    }

    @Test
    void logInAndNotWhileAJobRuns() throws Exception
    {
        JSONObject ok = call("LoginAction", login("demo", "secret"));
        assertEquals(0, ok.getInt("code"), ok.toString());
        assertTrue(ok.has("session"));
        assertEquals("127.0.0.1", saved().getServerSettings().getHost());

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
            JSONObject refused = call("LoginAction", login("other", "secret"));
            assertEquals(-22, refused.getInt("code"));
            assertEquals("space freeing", refused.getString("data"));
        }
        finally
        {
            ActionFactory.cleanupJob.interrupt();
            ActionFactory.cleanupJob = null;
        }
    }

    @Test
    void verifyAndChangePasswordByPolicyAndHistory() throws Exception
    {
        assertEquals(-11, call("VerifyPasswordAction", "password", "wrong").getInt("code"));
        assertEquals(0, call("VerifyPasswordAction", "password", "secret").getInt("code"));
        assertEquals(-11, call("ChangePasswordAction", "passwords", "wrong", "passwords", "LongEnough1").getInt("code"));
        assertEquals(-11, call("ChangePasswordAction", "passwords", "secret", "passwords", "short").getInt("code"), "complexity");
        assertEquals(-11, call("ChangePasswordAction", "passwords", "secret", "passwords", "secret").getInt("code"), "the current one again");
        JSONObject changed = call("ChangePasswordAction", "passwords", "secret", "passwords", "LongEnough1");
        assertEquals(0, changed.getInt("code"), changed.toString());
        UserProfile p = saved();
        assertEquals("LongEnough1", p.getPassword());
        assertTrue(p.getPasswordHistory().isHistory(StringUtil.hash("secret")));
        assertEquals(-11, call("ChangePasswordAction", "passwords", "LongEnough1", "passwords", "secret").getInt("code"), "reuse of an old one");
    }

    @Test
    void changeLanguage() throws Exception
    {
        assertEquals(0, call("ChangeLanguageAction", "language", "fr").getInt("code"));
        assertEquals("fr", UiLanguage.getLanguage());
        assertEquals("fr", saved().getLanguage());
        call("ChangeLanguageAction", "language", "en");
    }

    @Test
    void timeZonesLookAndFeelAndPolicies() throws Exception
    {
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
        assertEquals(0, set.getInt("code"), set.toString());
        assertEquals("Documents", set.getString("name"));
        String data = set.getJSONObject("data").toString();
        // the export leaves out the sources, the daily schedule and the local destination
        assertTrue(data.contains("Documents"), data);
        assertFalse(data.contains("user/data") || data.contains("Daily-Schedule") || data.contains("backup-destination"), data);
        // the profile keeps them
        assertEquals(1, saved().getBackupSet("1700000000000").getDestinationSettings().getDestinations().size());
    }

    @Test
    void deleteBackupSet() throws Exception
    {
        assertEquals(-19, call("DeleteBackupSetAction", "backupSetId", "no-such-set").getInt("code"));
        assertEquals(0, call("DeleteBackupSetAction", "backupSetId", "1700000000000").getInt("code"));
        assertNull(saved().getBackupSet("1700000000000"));
    }

    @Test
    void readCertificate() throws Exception
    {
        Path store = home.resolve("cert.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "web",
            "-keyalg", "RSA", "-dname", "CN=backup.example", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "pass123",
            "-keypass", "pass123", "-validity", "30").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        JSONObject cert = call("ReadCertificate", "certificate", store.toString(), "certificate", "pass123");
        assertEquals(0, cert.getInt("code"), cert.toString());
        assertTrue(cert.toString().contains("CN=backup.example"));
        assertEquals(-1, call("ReadCertificate", "certificate", store.toString(), "certificate", "wrong").getInt("code"));
    }

    @Test
    void integrityCheck() throws Exception
    {
        JSONObject started = call("StartBackupAction", "params", "1700000000000", "params", "ALL", "params", "true", "params", "false");
        assertEquals(0, started.getInt("code"), started.toString());
        ActionFactory.integrityCheckJob.join(60000);
        // the set has no backup yet: every destination checks out
        assertTrue(ActionFactory.integrityCheckJob.getEvents().toString().contains("INT_CHECK_ALL_DEST_OK"), ActionFactory.integrityCheckJob.getEvents().toString());
        assertEquals(0, ActionFactory.integrityCheckJob.getErrorCount());

        call("StartBackupAction", "params", "1700000000000", "params", "no-such-destination", "params", "true", "params", "false");
        ActionFactory.integrityCheckJob.join(60000);
        assertEquals("erro Destination not found, ID: no-such-destination", ActionFactory.integrityCheckJob.getEvents().get(0).toString());
    }

    @Test
    void backupSetRunsBehindItsLicenceCheck() throws Exception
    {
        JSONObject started = call("StartBackupSetAction", "params", "1700000000000", "params", "FILE", "params", "");
        assertEquals(0, started.getInt("code"));
        assertTrue(started.getBoolean("new"));
        ActionFactory.backupSetJob.join(30000);
        assertFalse(ActionFactory.backupSetJob.isAlive());
        assertEquals("Unable to get license", ActionFactory.backupSetJob.getEvents().get(0).message);
        assertEquals("erro", ActionFactory.backupSetJob.getEvents().get(0).type);
        assertFalse(Files.exists(home.resolve("user/backup-destination/1700000000000/files")));
    }
}
