/*
 * Builds a minimal installation home under a given folder, with one user and one file backup set,
 * and runs that set's backup through the objects a backup command uses. The constructor writes
 * every file the profile needs. project() loads those files into a ProjectInfo, backupSet() takes
 * the set from its profile, and backup() wires index, request generator, change file and uploader
 * in a fixed order. Every run's messages are appended to the shared log, which is never cleared,
 * so a second run's lines follow the first's. openIndex and stored read results back from the
 * destination.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backupcmd.DefaultFileQueue;
import com.alrero.backupcmd.FileUploadRequest;
import com.alrero.backupcmd.FileUploader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: a CB_HOME with one user whose profile holds one file backup set (source folder,
 * local destination, a filter excluding "*.tmp" files, optional encryption key), and one backup
 * run of the set through the file engine as AbstractBackupSetCmd drives it.
 */
public final class FileBackupFixture
{
    /**
     * Both ids must match the ones written into settings.sys, because backupSet and getDestination
     * look the set and its destination up by them.
     */
    public static final String SET_ID = "1700000000000";
    public static final String DEST_ID = "1700000000002";

    public final File cbHome;
    public final File userHome;
    public final File source;
    public final File destination;
    /**
     * Synchronized because the generator runs on its own thread and reports through the same event
     * as the scanning thread. Lines are strings prefixed by their kind.
     */
    public final List log = Collections.synchronizedList(new ArrayList());

    /** Writes config.ini, afc.opt, home.txt and the user's settings.sys under dir. */
    public FileBackupFixture(File dir, String encryptionKey) throws IOException
    {
        cbHome = new File(dir, "cbhome");
        userHome = new File(cbHome, "user");
        source = new File(dir, "source");
        destination = new File(dir, "destination");
        new File(userHome, "config").mkdirs();
        source.mkdirs();
        destination.mkdirs();
        new File(dir, "temp").mkdirs();  // the set's working folder (the user picks an existing one)
        write(new File(cbHome, "config.ini"), "app.system.conf.product=cbp\napp.system.conf.language=en\n");
        write(new File(cbHome, "afc.opt"), "com.ixdaria.obcs.update.host=127.0.0.1:9\nlic.host=127.0.0.1\nlic.port=9\n");
        // home.txt holds the path of the user home, followed by a newline.
        write(new File(cbHome, "home.txt"), userHome.getPath() + "\n");
        // A null key becomes empty, and the algorithm and mode are then written empty as well, so
        // the set has encryption settings only when a non-empty key is given.
        String key = encryptionKey == null ? "" : encryptionKey;
        // The settings tree holds the user, then one FILE set. The set has a working folder, one
        // selected source, an END_WITH filter on ".tmp", the encryption settings and one local
        // destination rooted at destination. The filter has include false and apply-file true but
        // apply-dir false, so it excludes matching files and not folders.
        write(new File(userHome, "config/settings.sys"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Settings>\n"
            + " <Key name=\"com.ixdaria.obx.cxp.cloud.User\">\n"
            + "  <Value name=\"id\" type=\"string\" data=\"1000\" />\n  <Value name=\"name\" type=\"string\" data=\"demo\" />\n"
            + "  <Value name=\"password\" type=\"string\" data=\"\" />\n  <Value name=\"language\" type=\"string\" data=\"en\" />\n"
            + "  <Value name=\"last-showing-license-violation-time\" type=\"long\" data=\"0\" />\n"
            + "  <Key name=\"com.ixdaria.obx.cxp.cloud.BackupSet\" allow-multiple=\"Y\">\n"
            + "   <Value name=\"id\" type=\"string\" data=\"" + SET_ID + "\" />\n   <Value name=\"name\" type=\"string\" data=\"Documents\" />\n"
            + "   <Value name=\"transfer-size\" type=\"long\" data=\"-1\" />\n   <Value name=\"win-follow-link\" type=\"boolean\" data=\"false\" />\n"
            + "   <Value name=\"type\" type=\"string\" data=\"FILE\" />\n"
            + "   <Value name=\"log-retention-days\" type=\"integer\" data=\"7\" />\n   <Value name=\"lan-domain\" type=\"string\" data=\"\" />\n"
            + "   <Value name=\"lan-username\" type=\"string\" data=\"\" />\n   <Value name=\"lan-password\" type=\"string\" data=\"\" />\n"
            + "   <Value name=\"shadow-copy-enabled\" type=\"boolean\" data=\"false\" />\n   <Value name=\"log-out-type\" type=\"string\" data=\"\" />\n"
            + "   <Value name=\"bset-upload-permission\" type=\"boolean\" data=\"false\" />\n   <Value name=\"last-delta-merge\" type=\"long\" data=\"0\" />\n"
            + "   <Value name=\"is-delete\" type=\"boolean\" data=\"false\" />\n"
            + "   <Value name=\"working-dir\" type=\"string\" data=\"" + new File(dir, "temp").getPath() + "\" />\n"
            + "   <Value name=\"delete-temp-file\" type=\"boolean\" data=\"true\" />\n"
            + "   <Value name=\"compress-type\" type=\"string\" data=\"GzipDefaultCompression\" />\n"
            + "   <Key name=\"com.ixdaria.obx.cxp.cloud.SelectedSource\" allow-multiple=\"Y\">\n"
            + "    <Value name=\"path\" type=\"string\" data=\"" + source.getPath() + "\" />\n   </Key>\n"
            + "   <Key name=\"com.ixdaria.obx.cxp.cloud.FilterSettings\">\n    <Value name=\"enable\" type=\"boolean\" data=\"true\" />\n"
            + "    <Key name=\"com.ixdaria.obx.cxp.cloud.Filter\" allow-multiple=\"Y\">\n"
            + "     <Value name=\"id\" type=\"string\" data=\"1700000000003\" />\n     <Value name=\"name\" type=\"string\" data=\"No temp files\" />\n"
            + "     <Value name=\"type\" type=\"string\" data=\"END_WITH\" />\n"
            + "     <Value name=\"top-dir\" type=\"string\" data=\"" + source.getPath() + "\" />\n"
            + "     <Value name=\"include\" type=\"boolean\" data=\"false\" />\n     <Value name=\"only\" type=\"boolean\" data=\"false\" />\n"
            + "     <Value name=\"apply-dir\" type=\"boolean\" data=\"false\" />\n     <Value name=\"apply-file\" type=\"boolean\" data=\"true\" />\n"
            + "     <Key name=\"com.ixdaria.obx.cxp.cloud.Pattern\" allow-multiple=\"Y\">\n      <Value name=\"pattern\" type=\"string\" data=\".tmp\" />\n     </Key>\n"
            + "    </Key>\n   </Key>\n"
            + "   <Key name=\"com.ixdaria.obx.cxp.cloud.EncryptionSettings\">\n"
            + "    <Value name=\"algorithm\" type=\"string\" data=\"" + (key.length() > 0 ? "AES" : "") + "\" />\n"
            + "    <Value name=\"mode\" type=\"string\" data=\"" + (key.length() > 0 ? "CBC" : "") + "\" />\n"
            + "    <Value name=\"key\" type=\"string\" data=\"" + key + "\" />\n"
            + "    <Value name=\"key-length\" type=\"integer\" data=\"256\" />\n   </Key>\n"
            + "   <Key name=\"com.ixdaria.obx.cxp.cloud.DestinationSettings\">\n"
            + "    <Key name=\"com.ixdaria.obx.cxp.cloud.LocalDestination\" allow-multiple=\"Y\">\n"
            + "     <Value name=\"id\" type=\"string\" data=\"" + DEST_ID + "\" />\n     <Value name=\"name\" type=\"string\" data=\"Local\" />\n"
            + "     <Value name=\"top-dir\" type=\"string\" data=\"" + destination.getPath() + "\" />\n"
            + "    </Key>\n   </Key>\n  </Key>\n </Key>\n</Settings>\n");
    }

    /**
     * Creates parent folders first, then writes with FileWriter, which replaces any existing file
     * and uses the platform's default charset.
     */
    public static void write(File f, String text) throws IOException
    {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        try { w.write(text); } finally { w.close(); }
    }

    public ProjectInfo project() throws Exception
    {
        // Each call builds a new ProjectInfo from the canonical home and the user home, so every
        // run and check reads the profile again from disk.
        return new ProjectInfo(cbHome.getCanonicalPath(), userHome.getPath(), false, true);
    }

    /** The backup set as a job takes it (its sources loaded). */
    public BackupSetType backupSet(ProjectInfo core)
    {
        // loadSources fills in the selected sources, which backup() then copies into its scan
        // list.
        return core.getProfile().getBackupSet(SET_ID).loadSources();
    }

    /**
     * One backup of the set to its local destination under the job name (a time
     * "yyyy-MM-dd-HH-mm-ss"): the run's index, request generator, change file and scan, in the
     * order AbstractBackupSetCmd runs them.
     */
    public void backup(String job) throws Throwable
    {
        backup(job, null);
    }

    /** The backup with the entries as names() makes them from the scanned files (null: the set's own). */
    public void backup(String job, java.util.function.UnaryOperator<com.ixdaria.obc.core.profile.BackupFileLocal> names) throws Throwable
    {
        ProjectInfo core = project();
        BackupSetType set = backupSet(core);
        AbstractDestination dest = set.getDestination(DEST_ID);
        // The event is keyed by the destination id. The adapter prefixes each kind of message so
        // tests can tell info, warn, error and server lines apart.
        BackupSetEvent event = new BackupSetEvent(DEST_ID);
        event.addListener(new BackupSetEventAdapter()
        {
            public void onLogInfo(Object m) { log.add("[info] " + m); }
            public void onLogWarn(Object m) { log.add("[warn] " + m); }
            public void onLogError(Object m) { log.add("[error] " + m); }
            public void onLogServerInfo(Object m) { log.add("[server] " + m); }
        });
        // The work folder is the set's temp folder plus the set id, made canonical. The index,
        // generator, change file and upload request all share it.
        String workDir = new File(set.getTempDir(), set.getId()).getCanonicalPath();
        // The index is opened first because the generator is built on its cloud storage, and the
        // change file on the index.
        CloudFileIndex index = ProjectInfo.initRemoteBdb(set, job, "", event, dest, new CloudSettings(), workDir);
        CloudFileBackupBase generator = new CloudFileBackupBase(event, set, job, new DefaultFileQueue(2), core, "", index.getCloudStorage(), workDir);
        // The change table is saved before the change file is built and before the generator
        // thread starts, in the order the backup command uses.
        generator.saveChangeTable();
        BackupSetChangeFile changes = new BackupSetChangeFile(core, set, index, event, false, generator, workDir);
        // The generator consumes on its own thread while the uploader scans the sources on this
        // one.
        Thread thread = new Thread(generator, "RequestGenerator");
        thread.start();
        ArrayList sources = new ArrayList(set.getSelectedSources());
        try
        {
            com.alrero.backupcmd.UploadRequest files = new FileUploadRequest(null, ProjectInfo.getResources(), set, event, false, workDir);
            // With names null, the FileUploadRequest is used as it is. Otherwise an anonymous
            // UploadRequest asks it for each entry and passes the entry through names, so a test
            // can change what is recorded, such as a display name.
            new FileUploader(changes, names == null ? files : new com.alrero.backupcmd.UploadRequest()
            {
                public com.ixdaria.obc.core.profile.BackupFileLocal createBackupFile(com.ixdaria.ani.util.NativeFile file, String path)
                {
                    return names.apply(files.createBackupFile(file, path));
                }
            }, event).upload(set, sources);
        }
        finally
        {
            // The change file is closed even if the upload throws, but the exception then leaves
            // without joining the thread or finishing the generator.
            changes.close();
        }
        // The generator is finished and closed only after its thread has ended, and the index is
        // closed last.
        thread.join();
        generator.finish(null);
        generator.close();
        index.close();
    }

    /** The set's index as the destination holds it, downloaded into a fresh folder under the fixture's folder. */
    public CloudFileIndex openIndex(String folder) throws Exception
    {
        ProjectInfo core = project();
        BackupSetType set = backupSet(core);
        // Opened under the job name "check" into a folder beside destination, inside the fixture's
        // folder. The caller must close the returned index.
        return ProjectInfo.initRemoteBdb(set, "check", "", new BackupSetEvent(DEST_ID), set.getDestination(DEST_ID),
            new CloudSettings(), new File(destination.getParentFile(), folder).getPath());
    }

    /** The content of a backed-up version as read back from the destination. */
    public static String stored(CloudFileIndex index, BackupFile bf) throws Exception
    {
        // Reads through the cloud manager of the index's first destination and its cloud storage,
        // for the set SET_ID.
        CloudManager cm = new CloudManager("", 0L, index.getCloudDestinations().getCloudManager(0), index.getCloudStorage(), SET_ID);
        InputStream in = cm.openVersion(bf, "");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies the whole version into memory, and the stream is closed even if the
        // copy fails.
        try { in.transferTo(out); } finally { in.close(); }
        return out.toString("UTF-8");
    }
}
