// Stands in for the backup server that the client talks to over HTTP: the requests of
// com.alrero.backupcmd (NewFile/UpdatedFile/DeletedFile/MovedFile/CopyFile/UpdateHeader/
// UpdatePermission/SetInvalidFile/GetChecksum/LogStartBackup/SkipBackup/EndBackup/BackupJobRequest/GetCurrentIndex/
// GetCurrentXmlIndex/GetRetentionIndex/GetRetentionXmlIndex, gzipped when COMPRESSED_INDEX=Y),
// RestoreListCmd's listings and the restore's file download (restoreFile.do).
// It listens on 127.0.0.1 only; accounts are the lines "login=password" of <data>/users.properties;
// each backup set keeps a journal of what was received (<data>/<login>/<set>/journal.tsv) and the
// uploaded bytes (blobs/), from which the index (XML, or the client's block-database table), the
// checksums, the restore listing and the downloads are served. The requests under /obs/obc/ and /rdr/
// (the OBS client afc.cloud.obs) go to ObsStub, those under /sms/ (the shop) to ShopStub.
// Run: java -cp <classes> stubs.BackupServerStub <port> <data folder> (also starts the payment web service's
// stand-in, PaymentServiceStub, on the shop's orders and prints the client's setting for it)
package stubs;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.zip.GZIPOutputStream;

public final class BackupServerStub
{
    static final String OK = "<Reply><OK/></Reply>\n", NO_USER = "<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>\n";

    /** One stored version of a path in a job (deleted = the path was deleted in that job). */
    static final class Ver
    {
        String job, type = "F", blob, chk;
        long size, mtime;
        boolean deleted, invalid;
        final Map<String, String> props = new TreeMap<>();
    }

    static final class BSet
    {
        final File dir;
        final List<String> jobs = new ArrayList<>();
        final Map<String, List<Ver>> files = new TreeMap<>();
        final List<String> log = new ArrayList<>();
        String running;
        int blobs;
        BSet(File dir) { this.dir = dir; }
        Ver latest(String path)
        {
            List<Ver> l = files.get(path);
            return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
        }
        /** The version of the path as of the job ("Current" = the latest). */
        Ver asOf(String path, String job)
        {
            Ver r = null;
            for (Ver v : files.getOrDefault(path, List.of()))
                if ("Current".equals(job) || v.job.compareTo(job) <= 0) r = v;
            return r;
        }
    }

    private final File data;
    private final HttpServer server;
    private final Map<String, BSet> sets = new HashMap<>();
    private final ObsStub obs;
    private final ShopStub shop;

    public BackupServerStub(int port, File data) throws IOException
    {
        this.data = data;
        data.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        obs = new ObsStub(data, this);
        shop = new ShopStub(data, this);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception
    {
        BackupServerStub s = new BackupServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Backup server stand-in on 127.0.0.1:" + s.getPort() + ", data in " + s.data.getAbsolutePath());
        System.out.println("Payment web service stand-in: -DCbkGo.WebServiceUrl.debug=" + new PaymentServiceStub(s.getShop()).getUrl());
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getHost() { return server.getAddress().getHostString(); }

    /** The user and storage services of the server (afc.cloud.obs's requests). */
    public ObsStub getObs() { return obs; }

    /** The shop pages of the server (BuyManager's requests under /sms/). */
    public ShopStub getShop() { return shop; }

    public void stop() { server.stop(0); }

    /** Adds (or changes) an account in users.properties. */
    public synchronized void addUser(String login, String password) throws IOException
    {
        Properties p = users();
        p.setProperty(login, password);
        try (OutputStream o = new FileOutputStream(new File(data, "users.properties"))) { p.store(o, "backup server accounts"); }
    }

    /** The bytes stored for a path in a job of a backup set, null if none. */
    public synchronized byte[] getData(String login, String set, String path, String job) throws IOException
    {
        Ver v = bset(login, set).asOf(path, job);
        return v == null || v.deleted || v.blob == null ? null : read(bset(login, set), v.blob);
    }

    /** The jobs a path has versions in ("-" marks a deletion), oldest first. */
    public synchronized List<String> getVersions(String login, String set, String path) throws IOException
    {
        List<String> r = new ArrayList<>();
        for (Ver v : bset(login, set).files.getOrDefault(path, List.of())) r.add(v.deleted ? "-" + v.job : v.job);
        return r;
    }

    /** The recorded fields (permission, header) of the latest version of a path. */
    public synchronized Map<String, String> getProperties(String login, String set, String path) throws IOException
    {
        Ver v = bset(login, set).latest(path);
        return v == null ? Map.of() : new TreeMap<>(v.props);
    }

    private Properties users() throws IOException
    {
        Properties p = new Properties();
        File f = new File(data, "users.properties");
        if (f.exists()) try (InputStream i = new FileInputStream(f)) { p.load(i); }
        return p;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        byte[] reply;
        try
        {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
            if (path.startsWith("/obs/obc/") || path.startsWith("/rdr/"))
            {
                synchronized (this) { obs.handle(ex, body); }
                return;
            }
            if (path.startsWith("/sms/"))
            {
                synchronized (this) { shop.handle(ex, body); }
                return;
            }
            String action = path.substring(path.lastIndexOf('/') + 1);
            action = action.indexOf('.') < 0 ? action : action.substring(0, action.indexOf('.'));
            Map<String, String> params = StubHttp.query(q, true);
            synchronized (this)
            {
                reply = path.endsWith(".do") ? formRequest(action, StubHttp.query(new String(body, StandardCharsets.UTF_8), true))
                    : binaryRequest(action, params, body);
            }
        }
        catch (Exception e)
        {
            reply = ("<Reply><ERROR>" + esc(String.valueOf(e)) + "</ERROR></Reply>\n").getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(200, 0); // chunked: the client matches "Transfer-Encoding: chunked" in any case, "Content-Length: " only as written
        try (OutputStream o = ex.getResponseBody()) { o.write(reply); }
    }

    /** The field blocks of a binary request: 'S'|'R', key length (2), key, value length (4), value; "B" starts and "E" ends a block. */
    private static List<Map<String, byte[]>> blocks(byte[] b) throws IOException
    {
        List<Map<String, byte[]>> r = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        Map<String, byte[]> cur = null;
        while (in.available() > 0)
        {
            int t = in.read();
            if (t != 'S' && t != 'R') throw new IOException("bad field type " + t);
            byte[] k = new byte[in.readUnsignedShort()];
            in.readFully(k);
            byte[] v = new byte[in.readInt()];
            in.readFully(v);
            String key = new String(k, StandardCharsets.UTF_8);
            if ("B".equals(key) && t == 'S') r.add(cur = new LinkedHashMap<>());
            else if ("E".equals(key) && t == 'S') cur = null;
            else if (cur != null) cur.put(key, v);
        }
        return r;
    }

    private static String str(Map<String, byte[]> m, String k)
    {
        byte[] v = m == null ? null : m.get(k);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    boolean hasUser(String user) throws IOException
    {
        return user != null && users().getProperty(user) != null;
    }

    boolean login(String user, String pwd) throws IOException
    {
        String p = user == null ? null : users().getProperty(user);
        return p != null && p.equals(pwd);
    }

    private byte[] binaryRequest(String action, Map<String, String> params, byte[] body) throws IOException
    {
        List<Map<String, byte[]>> bl = blocks(body);
        Map<String, byte[]> h = bl.isEmpty() ? Map.of() : bl.get(0), item = bl.size() > 1 ? bl.get(1) : null;
        String user = str(h, "LOGIN_NAME");
        if (!login(user, str(h, "PASSWORD"))) return utf8(NO_USER);
        String setId = str(h, "BACKUP_SET_ID");
        if ("LogStartBackup".equals(action) && str(h, "PROFILE_ID") != null && !"".equals(str(h, "PROFILE_ID"))) setId = str(h, "PROFILE_ID");
        BSet s = bset(user, setId);
        Map<String, String> f = new LinkedHashMap<>(params);
        if (item != null) for (Map.Entry<String, byte[]> e : item.entrySet()) if (!"DATA".equals(e.getKey())) f.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
        String file = f.containsKey("FILE_NAME") ? f.get("FILE_NAME") : f.get("PATH");
        switch (action)
        {
            case "LogStartBackup":
                if ("Y".equals(params.get("SKIP_BACKUP"))) record(s, "SKIP", "", "", f);
                else record(s, "START", newJob(s), "", f);
                return utf8(OK);
            case "BackupJobRequest":  // a job of the user's set, in the MODE parameter's job mode: taken once logged in
                return utf8(OK);
            case "EndBackup":
                record(s, "END", s.running == null ? "" : s.running, "", Map.of("MESSAGE", String.valueOf(str(h, "MESSAGE"))));
                return utf8(OK);
            case "NewFile": case "UpdatedFile":
                if (item == null || file == null) return utf8("<Reply><ERROR>no file</ERROR></Reply>\n");
                f.put("BLOB", store(s, item.get("DATA")));
                f.put("BYTES", Integer.toString(item.get("DATA") == null ? 0 : item.get("DATA").length));
                record(s, "UPLOAD", job(s), file, f);
                return utf8(OK);
            case "DeletedFile": case "SetInvalidFile": case "UpdatePermission": case "UpdateHeader":
                if (file == null) return utf8("<Reply><ERROR>no file</ERROR></Reply>\n");
                if (s.latest(file) == null) return utf8("<Reply><ERROR>" + esc(file) + " not found</ERROR></Reply>\n");
                record(s, action.toUpperCase(Locale.ROOT), "SetInvalidFile".equals(action) && f.get("BACKUP_JOB") != null ? f.get("BACKUP_JOB") : job(s), file, f);
                return utf8(OK);
            case "MovedFile": case "CopyFile":
                String from = f.get("FROM_FILE"), to = f.get("TO_FILE");
                if (from == null || to == null || s.latest(from) == null) return utf8("<Reply><ERROR>no source</ERROR></Reply>\n");
                record(s, action.toUpperCase(Locale.ROOT), job(s), to, f);
                return utf8(OK);
            case "GetChecksum":
                String p = f.get("MODE");
                Ver v = "LAST".equals(f.get("CHECKSUM")) || f.get("CHK_JOB") == null || "".equals(f.get("CHK_JOB")) ? s.latest(p) : s.asOf(p, f.get("CHK_JOB"));
                if (v == null || v.chk == null) return utf8("<Reply><ERROR>no checksum of " + esc(p) + "</ERROR></Reply>\n");
                return read(s, v.chk);
            case "GetCurrentXmlIndex": case "GetRetentionXmlIndex": case "GetCurrentIndex": case "GetRetentionIndex":
                boolean retention = action.startsWith("GetRetention");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (OutputStream z = "Y".equals(params.get("COMPRESSED_INDEX")) ? new GZIPOutputStream(bo) : bo)
                {
                    z.write(action.endsWith("XmlIndex") ? utf8(index(s, retention)) : blockIndex(s, retention));
                }
                return bo.toByteArray();
            default:
                return utf8("<Reply><ERROR>unknown request " + esc(action) + "</ERROR></Reply>\n");
        }
    }

    private byte[] formRequest(String action, Map<String, String> f) throws IOException
    {
        boolean restore = "restoreFile".equals(action);
        f.putIfAbsent("LOGIN", f.get("LOGIN_NAME")); // ApiRequest's names of the login
        f.putIfAbsent("PWD", f.get("PASSWORD"));
        if (!login(f.get("LOGIN"), f.get("PWD"))) return utf8(restore ? "01<Reply><ERROR>USER_NOT_EXIST</ERROR></Reply>" : "<ROOT><Err><MSG>USER_NOT_EXIST</MSG></Err></ROOT>\n");
        BSet s = bset(f.get("LOGIN"), f.get("BSET"));
        if (restore)
        {
            // the stored bytes of PATH as of its job BJOB: "00" and the data, or "01" and an error reply
            Ver v = s.asOf(f.getOrDefault("PATH", ""), f.getOrDefault("BJOB", "Current"));
            if (v == null || v.deleted || v.blob == null) return utf8("01<Reply><ERROR>" + esc(f.get("PATH")) + " not found</ERROR></Reply>");
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(utf8("00"));
            o.write(read(s, v.blob));
            return o.toByteArray();
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROOT>");
        if ("listBackupJob".equals(action))
        {
            sb.append("<JOBS><J N=\"Current\"/>");
            for (int i = s.jobs.size() - 1; i >= 0; i--) sb.append("<J N=\"").append(esc(s.jobs.get(i))).append("\"/>");
            sb.append("</JOBS>");
        }
        else if ("listBackupFile".equals(action))
        {
            // the entries right inside DIR: its files and, as type "T", its sub-folders
            String job = f.getOrDefault("BJOB", "Current"), dir = f.getOrDefault("DIR", "");
            String d = dir.endsWith("/") ? dir : dir + "/";
            TreeMap<String, Ver> names = new TreeMap<>();
            for (String p : s.files.keySet())
            {
                Ver v = s.asOf(p, job);
                if (v == null || v.deleted || v.invalid || !p.startsWith(d)) continue;
                int cut = p.indexOf('/', d.length());
                if (cut < 0) names.put(p, v);
                else if (!names.containsKey(p.substring(0, cut))) { Ver folder = new Ver(); folder.job = v.job; folder.type = "T"; names.put(p.substring(0, cut), folder); }
            }
            int start = Math.max(0, Integer.parseInt(f.getOrDefault("START_PT", "0"))), amt = Integer.parseInt(f.getOrDefault("LIST_AMT", "-1")), i = 0;
            sb.append("<ITEM_COUNT COUNT=\"").append(names.size()).append("\"/>");
            for (Map.Entry<String, Ver> e : names.entrySet())
            {
                Ver v = e.getValue();
                if (i++ < start || (amt >= 0 && i > start + amt)) continue;
                sb.append("<F J=\"").append(esc(v.job)).append("\" N=\"").append(esc(e.getKey())).append("\" S=\"").append(v.size)
                    .append("\" T=\"").append(v.mtime).append("\" C=\"").append(esc(v.props.getOrDefault("CRYPTO", "")))
                    .append("\" Y=\"").append(esc(v.type)).append("\" O=\"0\" B=\"").append(esc(v.job)).append("\" R=\"").append(esc(v.job))
                    .append("\" Z=\"").append(v.size).append("\" FT=\"").append(esc(v.type)).append("\" D=\"")
                    .append("T".equals(v.type) || v == s.latest(e.getKey()) ? "Y" : "N").append("\" EDN=\"")
                    .append(Base64.getEncoder().encodeToString(utf8(e.getKey().substring(e.getKey().lastIndexOf('/') + 1)))).append("\"/>");
            }
        }
        else return utf8("<ROOT><Err><MSG>unknown request " + esc(action) + "</MSG></Err></ROOT>\n");
        return utf8(sb.append("</ROOT>\n").toString());
    }

    /**
     * The versions of an index: the current one (every path's latest version that is not deleted
     * or invalid) or the retention one (every older stored version, kept for the retention policy).
     */
    private static List<Ver> indexed(BSet s, String path, boolean retention)
    {
        List<Ver> l = new ArrayList<>(), all = s.files.get(path);
        Ver latest = s.latest(path);
        for (Ver v : all)
            if (retention ? v != latest && !v.deleted : v == latest && !v.deleted && !v.invalid) l.add(v);
        return l;
    }

    private static String index(BSet s, boolean retention)
    {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ROOT>");
        for (Map.Entry<String, List<Ver>> e : s.files.entrySet())
            for (Ver v : indexed(s, e.getKey(), retention))
            {
                String name = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
                sb.append("<F FFULLPATH=\"").append(esc(e.getKey())).append("\" T=\"").append(esc(v.type)).append("\" R=\"").append(e.getValue().size())
                    .append("\" V=\"").append(v.mtime).append("\" C=\"").append(esc(v.props.getOrDefault("CHECKSUM", "")))
                    .append("\" S=\"").append(v.size).append("\" BJOB=\"").append(esc(v.job)).append("\" INBJOB=\"").append(esc(v.job))
                    .append("\" EDN=\"").append(Base64.getEncoder().encodeToString(utf8(name))).append("\"/>");
            }
        return sb.append("</ROOT>\n").toString();
    }

    /**
     * An index as the client keeps it (the "Remote" table of its block database, one row per
     * version under the key of the "Current" job, or of its own job in the retention index), as the
     * table's checkpoint file.
     */
    private static byte[] blockIndex(BSet s, boolean retention) throws IOException
    {
        File dir = Files.createTempDirectory("index").toFile();
        try
        {
            BlockDB db = new BlockDB(null, dir, "Remote", BackupFileKey.class, BackupFile.class, true, true, "rw", 268435584, 1 << 9, (short) 128, 320, (byte) 9, 12, 2);
            for (Map.Entry<String, List<Ver>> e : s.files.entrySet())
                for (Ver v : indexed(s, e.getKey(), retention))
                {
                    BackupFile bf = new BackupFile(null, "", v.job, e.getKey(), v.type, e.getValue().size(), v.props.getOrDefault("CHECKSUM", ""), true,
                        Long.toString(v.mtime), v.size, v.size, v.job, 0, 0, v.job, "", "", "", "", "", "", v.props.getOrDefault("FPMIT", ""),
                        v.props.getOrDefault("ETYPE", ""), Long.toString(v.size), v.props.getOrDefault("CRYPTO", ""), 0L, 0L, -1L, false, -1L,
                        e.getKey().substring(e.getKey().lastIndexOf('/') + 1));
                    db.insert(new BackupFileKey(retention ? v.job : "Current", bf), bf);
                }
            db.close();
            return Files.readAllBytes(new File(dir, "Remote.bdb").toPath());
        }
        finally
        {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    private String newJob(BSet s)
    {
        String j = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        while (!s.jobs.isEmpty() && j.compareTo(s.jobs.get(s.jobs.size() - 1)) <= 0)
            j = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(parse(s.jobs.get(s.jobs.size() - 1)) + 1000));
        return j;
    }

    private static long parse(String job)
    {
        try { return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").parse(job).getTime(); } catch (Exception e) { return System.currentTimeMillis(); }
    }

    /** The running job, or a new one when a change arrives outside a started job. */
    private String job(BSet s) throws IOException
    {
        if (s.running == null) record(s, "START", newJob(s), "", Map.of());
        return s.running;
    }

    /** The bytes of one blob or of blocks "n+m+...". */
    private static byte[] read(BSet s, String blobs) throws IOException
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (String n : blobs.split("\\+")) o.write(Files.readAllBytes(new File(s.dir, "blobs/" + n).toPath()));
        return o.toByteArray();
    }

    private String store(BSet s, byte[] b) throws IOException
    {
        File d = new File(s.dir, "blobs");
        d.mkdirs();
        String n = Integer.toString(++s.blobs);
        Files.write(new File(d, n).toPath(), b == null ? new byte[0] : b);
        return n;
    }

    private BSet bset(String user, String id) throws IOException
    {
        String key = user + "/" + id;
        BSet s = sets.get(key);
        if (s == null)
        {
            sets.put(key, s = new BSet(new File(new File(data, safe(user)), safe(id))));
            File j = new File(s.dir, "journal.tsv");
            if (j.exists()) for (String line : Files.readAllLines(j.toPath(), StandardCharsets.UTF_8))
            {
                String[] a = line.split("\t", -1);
                Map<String, String> f = new LinkedHashMap<>();
                for (int i = 3; i < a.length; i++) f.putAll(StubHttp.query(a[i], true));
                apply(s, URLDecoder.decode(a[0], "UTF-8"), URLDecoder.decode(a[1], "UTF-8"), URLDecoder.decode(a[2], "UTF-8"), f);
            }
            File[] b = new File(s.dir, "blobs").listFiles();
            s.blobs = b == null ? 0 : b.length;
        }
        return s;
    }

    private static String safe(String s)
    {
        return s == null || s.isEmpty() ? "_" : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Writes the change to the set's journal, then applies it. */
    private void record(BSet s, String op, String job, String path, Map<String, String> f) throws IOException
    {
        s.dir.mkdirs();
        StringBuilder sb = new StringBuilder(enc(op)).append('\t').append(enc(job)).append('\t').append(enc(path));
        for (Map.Entry<String, String> e : f.entrySet()) sb.append('\t').append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(s.dir, "journal.tsv"), true), StandardCharsets.UTF_8)) { w.write(sb.append('\n').toString()); }
        apply(s, op, job, path, f);
    }

    private static String enc(String s) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static void apply(BSet s, String op, String job, String path, Map<String, String> f)
    {
        s.log.add(op + " " + job + " " + path);
        Ver last = path.isEmpty() ? null : s.latest(path);
        switch (op)
        {
            case "START":
                s.running = job;
                if (!s.jobs.contains(job)) s.jobs.add(job);
                break;
            case "END":
                s.running = null;
                break;
            case "UPLOAD":
                String type = f.getOrDefault("TYPE", "F");
                long seq = Long.parseLong(f.getOrDefault("SEQ", "1"));
                if ("C".equals(type) || "CD".equals(type))
                {
                    if (last != null) last.chk = f.get("BLOB");
                    break;
                }
                // a later block of the same file in the same job continues the version
                Ver v = last != null && seq > 1 && job.equals(last.job) && !last.deleted ? last : null;
                if (v == null) s.files.computeIfAbsent(path, k -> new ArrayList<>()).add(v = new Ver());
                v.job = job;
                v.type = type;
                v.blob = v.blob == null ? f.get("BLOB") : v.blob + "+" + f.get("BLOB");
                v.size += Long.parseLong(f.getOrDefault("BYTES", "0"));
                v.mtime = Long.parseLong(f.getOrDefault("LAST_MODIFIED", "0"));
                for (String k : new String[] { "CRYPTO", "CHECKSUM", "FPMIT", "ETYPE", "EDN" }) if (f.containsKey(k)) v.props.put(k, f.get(k));
                break;
            case "DELETEDFILE":
                Ver d = new Ver();
                d.job = job;
                d.deleted = true;
                s.files.get(path).add(d);
                break;
            case "SETINVALIDFILE":
                Ver i = s.asOf(path, job);
                if (i != null) i.invalid = true;
                break;
            case "UPDATEPERMISSION": case "UPDATEHEADER":
                for (Map.Entry<String, String> e : f.entrySet())
                    if (!e.getKey().endsWith("_COUNT") && !e.getKey().endsWith("_SIZE") && !"FILE_NAME".equals(e.getKey())) last.props.put(e.getKey(), e.getValue());
                break;
            case "MOVEDFILE": case "COPYFILE":
                Ver src = s.latest(f.get("FROM_FILE")), c = new Ver();
                c.job = job; c.type = src.type; c.blob = src.blob; c.chk = src.chk; c.size = src.size; c.mtime = src.mtime;
                c.props.putAll(src.props);
                s.files.computeIfAbsent(path, k -> new ArrayList<>()).add(c);
                if ("MOVEDFILE".equals(op))
                {
                    Ver gone = new Ver();
                    gone.job = job;
                    gone.deleted = true;
                    s.files.get(f.get("FROM_FILE")).add(gone);
                }
                break;
            default:
        }
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static String esc(String s)
    {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
