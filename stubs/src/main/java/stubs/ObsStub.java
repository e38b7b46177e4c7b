// Stands in for the user and storage services of the backup server (OBS) that the client
// afc.cloud.obs talks to; BackupServerStub hands it the requests under /obs/obc/ and /rdr/, so both
// answer on the one host and port of the profile's server settings. State, under the data folder:
// the accounts (users.properties, shared with BackupServerStub), each user's account record
// (<login>/obs-user.properties: alias, e-mail, language, time zone, account type, quota, MFA and
// last login), stored profile (<login>/profile.xml) and policy (<login>/policy.xml, else the
// server's policy.xml), the job log (<login>/obs-jobs.log), the latest progress of each job, the
// stored objects (<login>/objects/<path>) and the advertisement files (ads/). Credentials and other
// values arrive URL-encoded in the X-RSW-custom-encode-* headers. An account is a trial unless its
// record names another account type. A wrong password is answered
// 401; an upload past the user's quota is answered <Reply><Error code="QUOTA_EXCEEDED" used=".."
// total=".."/></Reply>; these reply forms are this stand-in's choice.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * handle routes each request by its path: /rdr/ lookups go to locate, services ending in /json go
 * to json, and the rest go to storage or account after the password check, which the calls named
 * in open skip. The branches share the data folder: record and save load and store each user's
 * properties, home refuses a null, empty, slash-bearing or ".."-bearing login name, and file keeps
 * object paths inside the user's objects folder. A FileNotFoundException or NoSuchFileException,
 * such as for an unknown call or user, becomes 404, and an IllegalStateException, such as for a
 * login name already taken, becomes 409. Every other reply goes out as 200, including those
 * carrying an Error element.
 */
public final class ObsStub
{
    private static final String H = "X-RSW-custom-encode-", OK = "<Reply><OK/></Reply>\n";

    private final File data;
    private final BackupServerStub server;
    private final Random random = new Random();

    ObsStub(File data, BackupServerStub server)
    {
        this.data = data;
        this.server = server;
    }

    /** Answers one request; the caller holds the server's lock. */
    void handle(HttpExchange ex, byte[] body) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = StubHttp.query(ex.getRequestURI().getRawQuery(), true);
        String call = path.substring(path.lastIndexOf('/') + 1), service = path.substring(0, path.lastIndexOf('/'));
        String user = header(ex, "username"), pwd = header(ex, "password");
        byte[] reply;
        try
        {
            if (path.startsWith("/rdr/"))
                reply = locate(user);
            else if (service.endsWith("/json"))
                reply = json(call, body);
            else if (!open(call) && !server.login(user, pwd))
            {
                StubHttp.send(ex, 401, "text/plain", ("Invalid username or password: " + user).getBytes(StandardCharsets.UTF_8));
                return;
            }
            else
                reply = service.endsWith("/storage") ? storage(call, user, q, body) : account(ex, call, user, pwd, q, body);
        }
        catch (FileNotFoundException | NoSuchFileException e)
        {
            StubHttp.send(ex, 404, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        catch (IllegalStateException e)
        {
            StubHttp.send(ex, 409, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubHttp.send(ex, 200, "application/octet-stream", reply);
    }

    /** The calls made without the user's password. */
    private static boolean open(String call)
    {
        return List.of("addTrialUser", "resetUserPassword", "sendMfaPasscode", "verifyMfaPasscode", "recoverMfaPhoneNumber").contains(call);
    }

    private static String header(HttpExchange ex, String name)
    {
        String v = ex.getRequestHeaders().getFirst(H + name);
        return v == null ? null : StubHttp.decode(v, true);
    }

    // ---- the user service: profile, policy, trial accounts, password reset, MFA, last login, ads

    private byte[] account(HttpExchange ex, String call, String user, String pwd, Map<String, String> q, byte[] body) throws IOException
    {
        Properties p = record(user);
        switch (call)
        {
            case "getUserProfile":
                File f = new File(home(user), "profile.xml");
                return f.exists() ? Files.readAllBytes(f.toPath()) : utf8(profile(user, pwd, p, ex));
            case "setUserProfile":
                Files.write(new File(home(user), "profile.xml").toPath(), body);
                return utf8(OK);
            case "getUserPolicy":
            case "getUserBackupDestinationOptions":
                File own = new File(home(user), "policy.xml"), all = new File(data, "policy.xml");
                return own.exists() ? Files.readAllBytes(own.toPath()) : all.exists() ? Files.readAllBytes(all.toPath())
                    : utf8("<Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\"/>\n");
            case "addTrialUser":
                if (server.hasUser(user))
                    throw new IllegalStateException("Login name already exists: " + user);
                server.addUser(user, pwd);
                for (String k : List.of("timezone", "alias", "email", "language")) p.setProperty(k, Objects.toString(header(ex, k), ""));
                p.setProperty("account-type", "TRIAL");
                p.setProperty("created", Long.toString(System.currentTimeMillis()));
                return save(user, p);
            case "resetUserPassword":
                if (!server.hasUser(user)) throw new FileNotFoundException("No such user: " + user);
                p.setProperty("password-reset", Long.toString(System.currentTimeMillis()));
                return save(user, p);
            case "setEncryptionSettings":
                Files.write(new File(home(user), "encryption-" + header(ex, "backupSetID") + ".xml").toPath(), body);
                return utf8(OK);
            case "sendMfaPasscode":
                String prefix = "" + (char) ('A' + random.nextInt(26)) + (char) ('A' + random.nextInt(26));
                p.setProperty("mfa-phone", header(ex, "countryCode") + " " + header(ex, "phoneNumber"));
                p.setProperty("mfa-passcode", prefix + "-" + String.format("%06d", random.nextInt(1000000)));
                save(user, p);
                return utf8(prefix);
            case "verifyMfaPasscode":
                boolean right = (header(ex, "passcodePrefix") + "-" + header(ex, "passcode")).equals(p.getProperty("mfa-passcode"));
                if (right) p.remove("mfa-passcode");
                save(user, p);
                return utf8(right ? "OK" : "INVALID_PASSCODE");
            case "recoverMfaPhoneNumber":
                return utf8(p.getProperty("mfa-phone", ""));
            case "updateLastLoginStatus":
                for (String k : List.of("deviceId", "deviceType", "loginTime")) p.setProperty("last-" + k, Objects.toString(header(ex, k), ""));
                save(user, p);
                return utf8("OK");
            case "getMobileAppInfo":
                return utf8("deviceId=" + p.getProperty("last-deviceId", "") + "\ndeviceType=" + p.getProperty("last-deviceType", "")
                    + "\nloginTime=" + p.getProperty("last-loginTime", "") + "\n");
            case "getAdInfoList":
                StringBuilder sb = new StringBuilder();
                String[] ads = new File(data, "ads").list();
                if (ads != null) { Arrays.sort(ads); for (String a : ads) sb.append(a).append('\n'); }
                return utf8(sb.toString());
            case "getAdFile":
                return Files.readAllBytes(new File(new File(data, "ads"), new File(q.get("serial")).getName()).toPath());
            default:
                throw new FileNotFoundException("No such call: " + call);
        }
    }

    /** The user's profile as the server holds it: name, password, language, account type, alias and this server. */
    private String profile(String user, String pwd, Properties p, HttpExchange ex)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Settings>\n  <Key name=\"com.ixdaria.obx.cxp.cloud.User\">\n"
            + value("id", p.getProperty("id", Integer.toString(Math.abs(user.hashCode()))))
            + value("name", user) + value("password", pwd) + value("language", p.getProperty("language", "en"))
            + value("account-type", p.getProperty("account-type", "TRIAL")) + value("alias", p.getProperty("alias", ""))
            + "    <Key name=\"com.ixdaria.obx.cxp.cloud.ServerSettings\">\n"
            + value("host", ex.getLocalAddress().getHostString()) + "      <Value name=\"port\" type=\"integer\" data=\""
            + ex.getLocalAddress().getPort() + "\" />\n      <Value name=\"ssl\" type=\"boolean\" data=\"false\" />\n"
            + "    </Key>\n  </Key>\n</Settings>\n";
    }

    private static String value(String name, String v)
    {
        return "    <Value name=\"" + name + "\" type=\"string\" data=\"" + BackupServerStub.esc(v) + "\" />\n";
    }

    /** The server a user's requests go to: this one, for a user it holds. */
    private byte[] locate(String user) throws IOException
    {
        if (!server.hasUser(user)) throw new FileNotFoundException("No such user: " + user);
        return utf8("<Server user=\"" + BackupServerStub.esc(user) + "\" host=\"" + server.getHost() + "\" port=\"" + server.getPort() + "\"/>\n");
    }

    /** The JSON calls (backup set and host updates, remote actions): each body is kept under json/<call>/. */
    private byte[] json(String call, byte[] body) throws IOException
    {
        File dir = new File(new File(data, "json"), call.replace(".do", ""));
        dir.mkdirs();
        Files.write(new File(dir, System.nanoTime() + ".json").toPath(), body);
        return utf8("{\"Status\":\"OK\"}");
    }

    // ---- the storage service: objects, job logs, progress and status

    private byte[] storage(String call, String user, Map<String, String> q, byte[] body) throws IOException
    {
        File root = new File(home(user), "objects"), f = q.containsKey("path") ? file(root, q.get("path")) : null;
        switch (call)
        {
            case "uploadFile":
                long used = size(root) - (f.isFile() ? f.length() : 0), quota = Long.parseLong(record(user).getProperty("quota", "-1"));
                if (quota >= 0 && used + body.length > quota)
                    return utf8("<Reply><Error code=\"QUOTA_EXCEEDED\" used=\"" + used + "\" total=\"" + quota + "\"/></Reply>\n");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body);
                return utf8(OK);
            case "getFileAttribute":
                return utf8(f.exists() ? "<Reply><OK/>" + entry(root, f) + "</Reply>\n" : OK);
            case "createFolder":
                f.mkdirs();
                return utf8(OK);
            case "moveStorageObject":
                File t = file(root, q.get("target"));
                if (!f.exists()) return error("NOT_FOUND", q.get("path"));
                t.getParentFile().mkdirs();
                Files.move(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return utf8(OK);
            case "deleteStorageObject":
                if (!f.exists()) return error("NOT_FOUND", q.get("path"));
                delete(f);
                return utf8(OK);
            case "download":
                byte[] b = Files.readAllBytes(f.toPath());
                int start = (int) Math.min(b.length, Long.parseLong(q.getOrDefault("start", "0")));
                return Arrays.copyOfRange(b, start, b.length);
            case "listFiles":
                if (!f.isDirectory()) return error("NOT_FOUND", q.get("path"));
                StringBuilder sb = new StringBuilder("<Reply><OK/>");
                list(root, f, "true".equals(q.get("recursive")), sb);
                return utf8(sb.append("</Reply>\n").toString());
            case "shrinkBlockFile":
                byte[] all = Files.readAllBytes(f.toPath());
                int s = Integer.parseInt(q.get("start")), e = Math.min(all.length, Integer.parseInt(q.get("end")));
                if (s < 0 || s > e) return error("INVALID_RANGE", q.get("path"));
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(all, 0, s);
                o.write(all, e, all.length - e);
                Files.write(f.toPath(), o.toByteArray());
                return utf8("<Reply><OK/>" + entry(root, f) + "</Reply>\n");
            case "logStartBackup": case "logEndBackup": case "logBackupError": case "logBackupWarn":
            case "logStartInfo": case "logEndInfo": case "logChanges": case "updateJobStatus": case "updateProgress":
                Map<String, String> m = new TreeMap<>(q);
                m.keySet().removeAll(List.of("ver", "os", "ip", "host"));
                try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(home(user), "obs-jobs.log"), true), StandardCharsets.UTF_8))
                {
                    w.write(call + "\t" + m + "\n");
                }
                return utf8(call.equals("updateProgress") ? "<Reply><OK/><Progress job=\"" + BackupServerStub.esc(q.get("jobId")) + "\" step=\""
                    + BackupServerStub.esc(q.get("step")) + "\" uploadedFileCount=\"" + q.get("uploadedFileCount") + "\"/></Reply>\n" : OK);
            default:
                throw new FileNotFoundException("No such call: " + call);
        }
    }

    /** The lines of a user's job log ("<call>\t{arguments}"), oldest first. */
    public List<String> jobLog(String login) throws IOException
    {
        File f = new File(home(login), "obs-jobs.log");
        return f.exists() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : List.of();
    }

    /** Sets a user's storage quota in bytes (negative: none). */
    public void setQuota(String login, long bytes) throws IOException
    {
        Properties p = record(login);
        p.setProperty("quota", Long.toString(bytes));
        save(login, p);
    }

    private static byte[] error(String code, String path)
    {
        return utf8("<Reply><Error code=\"" + code + "\" message=\"" + BackupServerStub.esc(path) + "\"/></Reply>\n");
    }

    private static String entry(File root, File f)
    {
        String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return "<File type=\"" + (f.isDirectory() ? "D" : "F") + "\" size=\"" + (f.isDirectory() ? 0 : f.length()) + "\" mtime=\""
            + f.lastModified() + "\" name=\"" + BackupServerStub.esc(rel) + "\"/>";
    }

    private static void list(File root, File dir, boolean recursive, StringBuilder sb)
    {
        File[] l = dir.listFiles();
        if (l == null) return;
        Arrays.sort(l);
        for (File c : l)
        {
            sb.append(entry(root, c));
            if (recursive && c.isDirectory()) list(root, c, true, sb);
        }
    }

    private static long size(File f)
    {
        File[] l = f.listFiles();
        long n = f.isFile() ? f.length() : 0;
        if (l != null) for (File c : l) n += size(c);
        return n;
    }

    private static void delete(File f)
    {
        File[] l = f.listFiles();
        if (l != null) for (File c : l) delete(c);
        f.delete();
    }

    /** A stored object's file; a path that leaves the user's objects is refused. */
    private static File file(File root, String path) throws IOException
    {
        File f = new File(root, path.startsWith("/") ? path.substring(1) : path).getCanonicalFile();
        if (!f.toPath().startsWith(root.getCanonicalFile().toPath())) throw new FileNotFoundException("Outside the user's storage: " + path);
        return f;
    }

    private File home(String user) throws IOException
    {
        if (user == null || user.isEmpty() || user.contains("/") || user.contains("..")) throw new FileNotFoundException("No user named");
        File h = new File(data, user);
        h.mkdirs();
        return h;
    }

    private Properties record(String user) throws IOException
    {
        Properties p = new Properties();
        File f = new File(home(user), "obs-user.properties");
        if (f.exists()) try (InputStream i = new FileInputStream(f)) { p.load(i); }
        return p;
    }

    private byte[] save(String user, Properties p) throws IOException
    {
        try (OutputStream o = new FileOutputStream(new File(home(user), "obs-user.properties"))) { p.store(o, "account record"); }
        return utf8(OK);
    }

    private static byte[] utf8(String s)
    {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
