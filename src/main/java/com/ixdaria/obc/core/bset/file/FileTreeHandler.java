/*
 * SAX handler that rebuilds an index database from an XML file list. Each F or D element becomes a
 * BackupFile inserted under the "Current" key into the given BlockDB, while ROOT is skipped and
 * ERROR ends the parse with the element's REASON. Optional attributes default to empty strings or
 * fixed numbers, and values flagged with a companion "Y" attribute are Base64-decoded as UTF-8.
 * The handler records the last directory and file on its owner. On each entry it fires a progress
 * event, and on every 1024th element it commits the database. A cancellation seen on the owner
 * stops the parse at the next element.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.DebugLog;
import com.alrero.backupcmd.CommandUtilBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams entries into the database during parsing rather than building the tree in memory.
 */
final class FileTreeHandler extends DefaultHandler
{
    private final RemoteBDB owner;
    /**
     * Counts every start element, including ROOT and unknown tags; it drives the periodic commit.
     */
    private int eventCount = 0;
    private BlockDB db;

    public FileTreeHandler(RemoteBDB owner, BlockDB db)
    {
        this.owner = owner;
        Object o = new Object();
        if (DebugLog.debugEnabled) {
            DebugLog.logDebugFiltered("FileTreeHandler", "init", db.toString());
        }
        this.db = db;
    }

    public final void startElement(String uri, String lName, String qName, Attributes attrs)
    {
        String label = RemoteBDB.isPrintOut() ? "[RemoteBDB.FileTreeHandler.startElement] " : "";

        // Thrown before the try block, so it reaches the parser unwrapped and stops the parse.
        if (this.owner.cancelled) {
            throw new RuntimeException("User Interrupted");
        }

        // Commit and free memory every 1024 elements
        if ((this.eventCount++ & 0x3FF) == 0) {
            try
            {
                this.db.commit();
            }
            catch (Exception e)
            {
            }
            System.gc();
            System.runFinalization();
        }
        try
        {
            String tag = lName;

            if (DebugLog.debugEnabled) {
                DebugLog.logDebugFiltered("FileTreeHandler", "startElement qName", qName);
            }
            if (DebugLog.debugEnabled) {
                DebugLog.logDebugFiltered("FileTreeHandler", "startElement lName", lName);
            }

            // When the parser is not namespace-aware the local name is empty, so the qualified
            // name is used.
            if ("".equals(tag)) tag = qName;

            if ("ROOT".equals(tag)) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebugFiltered("FileTreeHandler", "startElement", "ROOT");
                }
                return;
            }

            if (("F".equals(tag)) || ("D".equals(tag))) {
                String sVal = null;

                if (DebugLog.debugEnabled) {
                    DebugLog.logDebugFiltered("FileTreeHandler", "startElement Tag is", "F");
                }

                // A directory takes its path from N and a file from FFULLPATH; E="Y" means that
                // path is Base64 text, decoded as UTF-8.
                boolean isBase64Enc = "Y".equals(attrs.getValue("E"));
                String fullPath;
                if ("D".equals(tag)) {
                    fullPath = attrs.getValue("N");
                    // Only directories update the owner's last directory; both kinds update its
                    // last file further down.
                    RemoteBDB.setLastXmlDir(this.owner, fullPath);
                }
                else {
                    fullPath = attrs.getValue("FFULLPATH");
                }
                if (isBase64Enc) {
                    fullPath = new String(CommandUtilBase.decodeBase64(fullPath), "UTF8");
                }

                String backupType = attrs.getValue("T");

                long revision = 0L;
                sVal = attrs.getValue("R");
                if (sVal != null) {
                    // R is checked only for null, so an empty R fails parseLong and comes out as
                    // the "Unknown exception" SAXException.
                    revision = Long.parseLong(sVal);
                }
                String revisionTime = attrs.getValue("V");
                String checksum = attrs.getValue("C");

                // Size defaults to -1 when S is absent or empty, while depth and block size
                // default to 0.
                long size = -1L;
                sVal = attrs.getValue("S");
                if ((sVal != null) && (!"".equals(sVal))) {
                    size = Long.parseLong(sVal);
                }
                int depth = 0;
                sVal = attrs.getValue("D");
                if ((sVal != null) && (!"".equals(sVal))) {
                    depth = Integer.parseInt(sVal);
                }

                int blockSize = 0;
                sVal = attrs.getValue("B");
                if ((sVal != null) && (!"".equals(sVal))) {
                    blockSize = Integer.parseInt(sVal);
                }

                // Message attributes default to "", and from, to and subject are decoded only when
                // their EMFROM, EMTO or EMSUB flag is "Y".
                String messageId = attrs.getValue("MID") == null ? "" : attrs.getValue("MID");

                String from = attrs.getValue("MFROM") == null ? "" : attrs.getValue("MFROM");
                boolean isFromBase64Enc = "Y".equals(attrs.getValue("EMFROM"));
                if (isFromBase64Enc) {
                    from = new String(CommandUtilBase.decodeBase64(from), "UTF8");
                }
                String to = attrs.getValue("MTO") == null ? "" : attrs.getValue("MTO");
                boolean isToBase64Enc = "Y".equals(attrs.getValue("EMTO"));
                if (isToBase64Enc) {
                    to = new String(CommandUtilBase.decodeBase64(to), "UTF8");
                }

                boolean isSubBase64Enc = "Y".equals(attrs.getValue("EMSUB"));
                String sub = attrs.getValue("MSUB") == null ? "" : attrs.getValue("MSUB");
                if (isSubBase64Enc) {
                    sub = new String(CommandUtilBase.decodeBase64(sub), "UTF8");
                }

                // An absent or empty MRDATE, and likewise MSDATE below, ends up as "".
                String receivedDate = attrs.getValue("MRDATE") == null ? "" : attrs.getValue("MRDATE");
                if (("".equals(attrs.getValue("MRDATE"))) || (attrs.getValue("MRDATE") == null)) {
                    receivedDate = "";
                }

                String sentDate = attrs.getValue("MSDATE") == null ? "" : attrs.getValue("MSDATE");
                if (("".equals(attrs.getValue("MSDATE"))) || (attrs.getValue("MSDATE") == null)) {
                    sentDate = "";
                }

                String sFPMIT = attrs.getValue("FPMIT") == null ? "" : attrs.getValue("FPMIT");
                String entryType = attrs.getValue("ETYPE") == null ? "" : attrs.getValue("ETYPE");
                String sAoSize = attrs.getValue("AOSIZE");
                long aoSize = 0L;
                // AOSIZE and FSIZE default to 0 when absent or empty; the archive size is passed
                // on as its decimal string.
                if ((sAoSize != null) && (!"".equals(attrs.getValue("AOSIZE")))) {
                    aoSize = Long.parseLong(attrs.getValue("AOSIZE"));
                }
                String bJob = attrs.getValue("BJOB") == null ? "" : attrs.getValue("BJOB");
                String sFSize = attrs.getValue("FSIZE");
                long fSize = 0L;
                if ((sFSize != null) && (!"".equals(attrs.getValue("FSIZE")))) {
                    fSize = Long.parseLong(attrs.getValue("FSIZE"));
                }
                String inBJob = attrs.getValue("INBJOB") == null ? "" : attrs.getValue("INBJOB");
                String fullInBJob = attrs.getValue("FULLINBJOB") == null ? "" : attrs.getValue("FULLINBJOB");

                String isChk = attrs.getValue("Y") == null ? "" : attrs.getValue("Y");

                RemoteBDB.setLastXmlFile(this.owner, fullPath);

                String encodedDisplayName = attrs.getValue("EDN") == null ? "" : attrs.getValue("EDN");
                String displayName = new String(CommandUtilBase.decodeBase64(encodedDisplayName), "UTF8");

                // Built from the values gathered above plus the current time in milliseconds.
                BackupFile bf = new BackupFile(null, isChk, bJob, fullPath, backupType, revision, checksum, true, revisionTime, fSize, size, inBJob, depth, blockSize, fullInBJob, messageId, from, to, sub, receivedDate, sentDate, sFPMIT, entryType, Long.toString(aoSize), "", System.currentTimeMillis(), 0L, -1L, false, -1L, displayName);

                String fsoTypeStr = attrs.getValue("FILE_SYSTEM_OBJECT_TYPE");
                String fsoTargetPathStr = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_PATH");
                String fsoTargetCanonicalPathStr = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
                String fsoTargetTypeStr = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_TYPE");
                boolean bJobHasFSO = "Y".equals(attrs.getValue("BJOB"));
                String canonicalPath = attrs.getValue("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");
                String target = attrs.getValue("TARGET");
                String reverseLink = attrs.getValue("REVERSELINK");
                byte fsoType = -1;
                // A missing or empty type is chosen from the entry: 0 when bf.isDir() is true, 2
                // otherwise; a given value must parse as a byte or the element fails.
                if ((fsoTypeStr != null) && (!"".equals(fsoTypeStr))) {
                    fsoType = Byte.parseByte(fsoTypeStr);
                }
                if (fsoType == -1) {
                    if (bf.isDir())
                        fsoType = 0;
                    else {
                        fsoType = 2;
                    }
                }
                // The target type defaults to 1 when its attribute is missing or empty.
                byte fsoTargetType = 1;
                if ((fsoTargetTypeStr != null) && (!"".equals(fsoTargetTypeStr))) {
                    fsoTargetType = Byte.parseByte(fsoTargetTypeStr);
                }
                bf.setFileSystemObjectType(fsoType);

                boolean isFSOTargetPathBase64Enc = "Y".equals(attrs.getValue("ESLTAR"));
                boolean isFSOTargetCanonicalPathBase64Enc = "Y".equals(attrs.getValue("ESLTARC"));
                // The target paths are decoded only when ESLTAR or ESLTARC is "Y"; otherwise they
                // are stored as given, possibly null.
                if (isFSOTargetPathBase64Enc) {
                    fsoTargetPathStr = new String(CommandUtilBase.decodeBase64(fsoTargetPathStr), "UTF8");
                }
                if (isFSOTargetCanonicalPathBase64Enc) {
                    fsoTargetCanonicalPathStr = new String(CommandUtilBase.decodeBase64(fsoTargetCanonicalPathStr), "UTF8");
                }

                bf.setFileSystemObjectTargetPath(fsoTargetPathStr);

                bf.setFileSystemObjectTargetCanonicalPath(fsoTargetCanonicalPathStr);
                bf.setFileSystemObjectTargetType(fsoTargetType);
                // The canonical path is the raw value of the target canonical-path attribute, read
                // before any decoding.
                bf.setCanonicalPath(canonicalPath);
                bf.setTarget(target);
                bf.setReverseLink(reverseLink);

                String msg = RemoteBDB.resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", RemoteBDB.resources.getMessage("BS_REBUILD_INDEX"));

                // One LogBackupEvent per entry, carrying its full path, reports rebuild progress.
                LogBackupEvent evt = new LogBackupEvent();
                evt.path = bf.getFullPath();
                this.owner.backupSetEvent.fireLogBackupEvent(evt);

                // Stored under the "Current" key, the same view that CloudFileIndex queries.
                this.db.insert(new BackupFileKey("Current", bf), bf);

                return;
            }if ("ERROR".equals(tag)) {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebugFiltered("RemoteBDB.FileTreeHandler", "startElement Tag is", "ERROR");
            }

            // The remote side's REASON is put into a localized message and the parse ends.
            String reason = attrs.getValue("REASON");

            String errMsg = label + RemoteBDB.resources.getMessage("FAIL_TO_GET_REMOTE_FILE_LIST", reason);
            throw new SAXException(errMsg);
        }
        }
        catch (SAXException e)
        {
            // startElement declares no checked exceptions, so SAXExceptions are rethrown unchanged
            // through sneakyThrow.
            throw sneakyThrow(e);
        } catch (Exception e) {
            // Any other failure, such as a bad number or a decoding error, becomes a SAXException
            // with this message and the original as its cause.
            String errMsg = label + "Unknown exception";
            throw sneakyThrow(new SAXException(errMsg, e));
        }
    }

    /**
     * End tags need no handling, because each entry is complete at its start tag.
     */
    public final void endElement(String uri, String lName, String qName)
    {
        if ("".equals(lName));
    }

    // Throws a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
