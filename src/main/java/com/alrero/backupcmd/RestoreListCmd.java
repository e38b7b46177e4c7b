/*
 * Lists backup jobs and backed-up files from the backup server and starts a restore listing. Each
 * call posts an option map through openStream to a servlet URL built from the server base URL,
 * then decodes the reply with DecodingInputStream. parseJobList and parseFileList turn the XML
 * into a BackupJobList or RestoreFile objects, while startRestore passes the stream to a
 * RestoreListHandler. The static listing methods use a throwaway instance from the private
 * constructor. startRestore reads the RestoreSet field, so it needs an instance built from a
 * RestoreSet. Two system properties switch on dumps of the request, with the password masked, and
 * of the response.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.DefaultProfile;
import com.ixdaria.obc.core.profile.RestoreRequest;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupJobList;
import com.ixdaria.obc.core.rset.file.RestoreContext;
import com.ixdaria.obc.core.rset.file.RestoreListHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class RestoreListCmd extends AbstractAuthenticatedRequest implements RestoreRequest
{
    /**
     * Read once when the class loads; the property must equal true, in any case. It turns on the
     * request dump and response spool in the backup set directory during startRestore, and makes
     * startRestore parse RestoreList-cheat.xml from that directory when the file exists.
     */
    public static final boolean debug =
        "true".equalsIgnoreCase(
            System.getProperty(
                "com.ixdaria.obc.core.action.RestoreListCmd.debug"));

    // internal property to control the debug output of listing
    private static boolean internalDebug =
        "true".equalsIgnoreCase(
            System.getProperty(
                "internal.obc.core.action.RestoreListCmd.debug"));

    private RestoreSet rset = null;
    /**
     * Localised USER_INTERRUPTED text; startRestore treats a SAXException with exactly this
     * message as the user stopping the restore.
     */
    private String userInterruptedMessage = ProjectInfo.getResources().getMessage("USER_INTERRUPTED");

    /**
     * Leaves rset null; only the static listing methods use this, and they never touch rset.
     */
    private RestoreListCmd(ProjectInfo projInfo)
    {
        super(projInfo);
    }

    /**
     * startRestore reads the selected files, current job, backup set ID and directory from this
     * RestoreSet.
     */
    public RestoreListCmd(RestoreSet rset)
    {
        this(rset.getProjectInfo());
        this.rset = rset;
    }

    /**
     *	List backup job
     **/
    public static BackupJobList listBackupJob(
        ProjectInfo core, String sBSetId)
        throws RestoreListException, XmlParseException, IOException
    {
        // A throwaway instance is needed only because openStream is an instance method.
        RestoreListCmd reqSender =
            new RestoreListCmd(core);

        String sServletUrl = new StringBuffer()
            .append(ProjectInfo.getServerConfig().getBaseUrl())
            .append("listBackupJob.do")
            .toString();

        HashMap hmOptionIn = new HashMap();
        // Login name
        String sLoginName = core.getProfile().getLoginName();
        // Login password
        String sLoginPassword = core.getProfile().getPassword();
        // Each listing request carries the profile's login and password together with the backup
        // set ID.
        hmOptionIn.put("LOGIN", sLoginName);
        hmOptionIn.put("PWD", sLoginPassword);
        hmOptionIn.put("BSET", sBSetId);

        InputStream stream =
            reqSender.openStream(sServletUrl, hmOptionIn, null);

        try
        {
            // The reply is decoded before parsing; the finally closes whichever stream is current
            // at that point.
            stream = new DecodingInputStream(stream);
            return parseJobList(stream);
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Expects a document whose first child is ROOT, and whose first child in turn holds only J
     * elements. Each J element's N attribute is added as a job, and any other tag aborts with
     * RestoreListException. An empty list gives an empty BackupJobList.
     */
    private static BackupJobList parseJobList(
        InputStream inStream)
        throws RestoreListException, XmlParseException
    {
        BackupJobList jobList = new BackupJobList(100, 100);

        new XmlTreeParser();
        XmlElement jDoc = XmlTreeParser.parse(inStream);

        XmlElement jRoot = (XmlElement)jDoc.children().nextElement();
        XmlTreeParser.checkTag(jRoot, "ROOT");

        XmlElement jList = (XmlElement)jRoot.children().nextElement();
        for(
            Enumeration objects = jList.children();
            objects.hasMoreElements(); )
        {
            XmlElement j = (XmlElement)objects.nextElement();

            String sTag = j.getTagName();
            if("J".equals(sTag))
            {
                jobList.addJob(j.getAttribute("N"));
            }
            else
            {
                throw new RestoreListException(
                    "[RestoreListCmd.addlist] Tag='" + sTag + "' encountered."
                    );
            }
        }
        return jobList;
    }

    /**
     *	List a dir.  If sDir is specified, it is fetched instead of sRset and
     *	the returned paths are mapped back onto sRset.
     *	@param		sRset				restore set (directory)
     *	@param		sDir				restore set (directory) to fetch
     *	@param		sBSetId				backup set id
     *	@param		sBackupJob			backup job
     *	@param		sView				Windows, UNIX, or Info
     **/
    public static Collection listBackupFiles(
        ProjectInfo core, String sRset, String sDir,
        String sBSetId, String sBackupJob, String sView)
        throws RestoreListException, XmlParseException, IOException
    {
        // Fetches everything in one request. Start page 0 and -1 rows per page give START_PT 0 and
        // LIST_AMT -1, with list type ALL and no default profile, so no matching options are sent.
        Vector files = new Vector(10, 100);
        RestoreListCmd reqSender =
            new RestoreListCmd(core);
        reqSender.fetchFileListing(core, files,
            sRset, sDir, sBSetId,
            sBackupJob, 0, -1, "ALL", null, sView);
        return files;
    }


    /**
     * Fetch restoring file listing.
     * @param      rfs              restore files collection
     * @param      sRset            restore set (directory)
     * @param      sDir             restore set (directory) to fetch
     * @param      sBSetId          backup set id
     * @param      sBackupJob       backup job
     * @param      iStartPage       current start page
     * @param      iRowsPerPage     rows per page
     * @param      sListType        list type
     * @param      dp               default profile, may be null
     * @param      sView            view type (Windows, Unix, Network)
     **/
    private int fetchFileListing(ProjectInfo core, List rfs,
                                  String sRset, String sDir,
                                  String sBSetId, String sBackupJob,
                                  int iStartPage, int iRowsPerPage,
                                  String sListType, DefaultProfile dp,
                                  String sView)
        throws RestoreListException, XmlParseException, IOException
    {
        String sServletUrl = new StringBuffer()
            .append(ProjectInfo.getServerConfig().getBaseUrl())
            .append("listBackupFile.do")
            .toString();

        HashMap hmOptionIn = new HashMap();
        // Login name
        String sLoginName = core.getProfile().getLoginName();
        // Login password
        String sLoginPassword = core.getProfile().getPassword();
        hmOptionIn.put("LOGIN", sLoginName);
        hmOptionIn.put("PWD", sLoginPassword);
        hmOptionIn.put("BSET", sBSetId);
        hmOptionIn.put("BJOB", sBackupJob);
        // The server is asked for sDir when it is non-null and non-empty, otherwise for sRset; the
        // path remapping after parsing uses the same test.
        hmOptionIn.put("DIR", sDir != null && !"".equals(sDir) ? sDir : sRset);
        hmOptionIn.put("START_PAGE", new Integer(iStartPage));
        hmOptionIn.put("ROWS_PER_PAGE", new Integer(iRowsPerPage));
        hmOptionIn.put("VIEW", sView);

        // get the START_PT, amount of rows
        int iStartPt = 0;
        // Pages count from 1. Page 3 with 50 rows gives START_PT (3-1)*50 = 100, while page 0 or 1
        // starts at 0.
        if(iStartPage > 0) iStartPt = (iStartPage - 1) * iRowsPerPage;
        hmOptionIn.put("START_PT", new Integer(iStartPt));
        hmOptionIn.put("LIST_AMT", new Integer(iRowsPerPage));
        
        hmOptionIn.put("LIST_TYPE", sListType);
        
        hmOptionIn.put("ver", "9.2.22");

        // A default profile switches matching off explicitly; the three match keys are still put
        // into the map, with null values.
        if (dp != null)
        {
        	// flag off matching
        	hmOptionIn.put("useMatching", "F");
        	hmOptionIn.put("matchPattern", null);
        	hmOptionIn.put("matchType", null);
        	hmOptionIn.put("matchTarget", null);
        }
        
        InputStream stream =
            openStream(sServletUrl, hmOptionIn, null);

        stream = new DecodingInputStream(stream);

        // Dumps go to fixed file names in the current directory. The password is replaced by ***
        // only in a copy of the options, so the request already sent is unchanged.
        if (internalDebug)
        {
        	// write request, without the password
        	File requestFile = new File(".", "GuiListing-RequestDump.log");
        	HashMap hmDumpOptions = new HashMap(hmOptionIn);
        	hmDumpOptions.put("PWD", "***");
        	BackupUtil.writeTextFile(sServletUrl, hmDumpOptions, requestFile.getAbsolutePath());
        	
        	// spool response to debug folder
        	File spoolFile = new File(".", "GuiListing-RestoreList.xml");
        	System.out.println("Spool Stream to file: " + spoolFile.getAbsolutePath());
        	stream = BackupUtil.copyAndReopen(stream, spoolFile.getAbsolutePath());
        }

        try
        {
            // The count is the ITEM_COUNT value from the reply, not the number of files added. It
            // is -1 when ITEM_COUNT is missing or unreadable, and then no path remapping happens.
            int iItmCount = parseFileList(stream, rfs);

            if (iItmCount > 0 && sDir != null && !"".equals(sDir))
            {
            	for (Iterator it = rfs.iterator(); it.hasNext(); )
                {
                    RestoreFile rf = (RestoreFile)it.next();
                    
                    String sServerPath = rf.getFullPath();
                    // Maps the fetched directory back onto the requested one, as the listing
                    // contract says. With sDir /snap/d and sRset /data, server path /snap/d/a.txt
                    // becomes /data/a.txt, and the server path is kept as the virtual path. Every
                    // entry in rfs is remapped, including any the caller added before this call.
                    rf.setFullPath(StringSplitter.replace(
                    		sServerPath, sDir, sRset, 1));
                    
                    rf.setVirtualPath(sServerPath);
                }
            }
            
            return iItmCount;
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Returns the COUNT value of the ITEM_COUNT element, or -1 when it is missing or not a number;
     * if several appear, the last one wins. File entries are appended to rfs as a side effect.
     */
    private static int parseFileList(
        InputStream inStream, List rfs)
        throws RestoreListException, XmlParseException, IOException
    {
        int iNextStartPage = -1;

        new XmlTreeParser();
        XmlElement jDoc = XmlTreeParser.parse(inStream);

        XmlElement jRoot = (XmlElement)jDoc.children().nextElement();
        XmlTreeParser.checkTag(jRoot, "ROOT");

        for(Enumeration objects = jRoot.children(); objects.hasMoreElements(); )
        {
            XmlElement j = (XmlElement)objects.nextElement();

            String sTag = j.getTagName();
            if ("ITEM_COUNT".equals(sTag))
            {
                try
                {
                    String sNextStartPage = j.getAttribute("COUNT");
                    iNextStartPage = Integer.parseInt(sNextStartPage);
                }
                catch(Exception ex)
                {
                    iNextStartPage = -1;
                }
            }
            else if(rfs.indexOf(j) != 0)
            {
                // error reported by the server
                Enumeration nested;
                // An Err element with at least one child is the server's error report, and the
                // text of its first child becomes the IOException message. An empty Err falls
                // through to the tag check below and is reported as an unexpected tag.
                if ("Err".equals(sTag)
                    && !j.isEmpty()
                    && (nested = j.children()).hasMoreElements())
                {
                    XmlNode eNested = (XmlNode)nested.nextElement();
                    String s = eNested.getText();
                    throw new IOException(s);
                }

                // Only F elements describe files. Any other tag here aborts the whole listing and
                // leaves the files added so far in rfs.
                if (!"F".equals(sTag))
                {
                    throw new RestoreListException(
                        "[RestoreListCmd.add] Tag='" + sTag + "' encountered."
                        );
                }

                // Each "Y" flag marks an attribute that arrives encoded and must pass through
                // ByteCodec (Base64) before use.
                boolean bEncrypt =
                    "Y".equals(j.getAttribute("ENCRYPT"));
                boolean bEmSub =
                    "Y".equals(j.getAttribute("EMSUB"));
                boolean bEmTo =
                    "Y".equals(j.getAttribute("EMTO"));
                boolean bEmFrom =
                    "Y".equals(j.getAttribute("EMFROM"));
                boolean bEslTar =
                    "Y".equals(j.getAttribute("ESLTAR"));
                boolean bEslTarC =
                    "Y".equals(j.getAttribute("ESLTARC"));

                // Regular tags
                j.getAttribute("E");
                String sJob = j.getAttribute("J");
                String sName = j.getAttribute("N");
                // S and O must be numeric, because both go through Long.parseLong when the
                // RestoreFile is built. A missing or malformed value throws NumberFormatException
                // and ends the listing.
                String sSize = j.getAttribute("S");
                String sTime = j.getAttribute("T");
                String sCrypto = j.getAttribute("C");
                String sType = j.getAttribute("Y");
                String sOffset = j.getAttribute("O");
                boolean bLatest = "Y".equals(j.getAttribute("D"));
                String sBackup = j.getAttribute("B");
                String sRevision = j.getAttribute("R");
                String sFullSize = j.getAttribute("Z");
                // A missing Z gives 0; a Z that is present must parse as a long.
                long lFullSize = sFullSize == null ? 0 : Long.parseLong(sFullSize);
                String sFullType = j.getAttribute("FT");
                // If DJOB is missing, the job format passed to RestoreFile is yyyy-MM-dd-HH-mm-ss.
                String sJobFormat = j.getAttribute("DJOB") == null ? "yyyy-MM-dd-HH-mm-ss" : j.getAttribute("DJOB");
                String sMailId = j.getAttribute("MID");
                String sFrom = j.getAttribute("MFROM");
                String sTo = j.getAttribute("MTO");
                String sSubject = j.getAttribute("MSUB");
                String sRecvDate = j.getAttribute("MRDATE");
                String sSendDate = j.getAttribute("MSDATE");
                String sLink = j.getAttribute("FPMIT");
                String sRsetType = j.getAttribute("ETYPE");
                String sLogicalSize = j.getAttribute("AOSIZE");
                // AOSIZE missing or empty gives 0; the logical size is passed on as a decimal
                // string.
                long lLogicalSize = sLogicalSize == null || "".equals(sLogicalSize) ? 0 : Long.parseLong(sLogicalSize);
                String sFileSystemObjectType = j.getAttribute("FILE_SYSTEM_OBJECT_TYPE");
                String sFileSystemObjectTargetPath = j.getAttribute("FILE_SYSTEM_OBJECT_TARGET_PATH");
                String sFileSystemObjectTargetType = j.getAttribute("FILE_SYSTEM_OBJECT_TARGET_TYPE");
                String sFileSystemObjectTargetCanonicalPath = j.getAttribute("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");

                // Un-encrypt
                if (bEncrypt) sName = new String(ByteCodec.decode(sName), "UTF8");
                // Each value is decoded only when its flag was Y, and the decoded bytes are read
                // as UTF-8; unflagged values are used as sent.
                if (bEmFrom) sFrom = new String(ByteCodec.decode(sFrom), "UTF8");
                if (bEmTo) sTo = new String(ByteCodec.decode(sTo), "UTF8");
                if (bEmSub) sSubject = new String(ByteCodec.decode(sSubject), "UTF8");
                if (bEslTar) sFileSystemObjectTargetPath = new String(ByteCodec.decode(sFileSystemObjectTargetPath), "UTF8");
                if (bEslTarC) sFileSystemObjectTargetCanonicalPath = new String(ByteCodec.decode(sFileSystemObjectTargetCanonicalPath), "UTF8");

                // EDN is decoded on every F entry; a missing EDN is first replaced by an empty
                // string.
                String sEncryptedDisplayName = j.getAttribute("EDN") == null ? "" : j.getAttribute("EDN");
                String sDisplayName = new String(ByteCodec.decode(sEncryptedDisplayName), "UTF8");

                // use the VM name as display name of a VM folder node
                if("VMFOLDER_NODE".equals(sRsetType))
                {
                    // For VM folder nodes, the display name is the vmName entry of the parsed
                    // FPMIT link. If parsing throws, the decoded EDN name stays.
                    try
                    {
                        Map m = LinkParser.parse(sLink);
                        sDisplayName = (String)m.get("vmName");
                    }
                    catch(Exception ex)
                    {
                        // ignore if any exception
                    }
                }

                // Create and Add the file
                RestoreFile rf = new RestoreFile(
                    sType, sJobFormat, sName, sTime, 0,
                    sCrypto, true,
                    "",
                    Long.parseLong(sSize), Long.parseLong(sOffset), sJob,
                    0,
                    0,
                    sBackup, sMailId, sFrom, sTo,
                    sSubject, sRecvDate, sSendDate, sLink,
                    sRsetType, Long.toString(lLogicalSize), "",
                    System.currentTimeMillis(), 0, -1, false,
                    -1, sDisplayName);

                // If FILE_SYSTEM_OBJECT_TYPE is missing or empty, the value is -1, which then
                // falls back to the RestoreFile's own type code.
                byte objType = sFileSystemObjectType == null || "".equals(sFileSystemObjectType) ? -1 :
                               Byte.parseByte(sFileSystemObjectType);
                if(objType == -1)
                    objType = rf.getTypeCode();
                // The target type is parsed only when a target path and a non-empty target type
                // are both present; otherwise it defaults to 1.
                byte objTargetType = sFileSystemObjectTargetPath != null && sFileSystemObjectTargetType != null && !"".equals(sFileSystemObjectTargetType) ?
                    Byte.parseByte(sFileSystemObjectTargetType) : 1;

                rf.setLatest(bLatest);

                rf.setFullBackupFileSize(lFullSize);
                rf.setFullCrypto(sRevision);
                rf.setFullType(sFullType);
                rf.setFileSystemObjectType(objType);
                rf.setFileSystemObjectTargetPath(sFileSystemObjectTargetPath);
                rf.setFileSystemObjectTargetType(objTargetType);
                rf.setFileSystemObjectTargetCanonicalPath(sFileSystemObjectTargetCanonicalPath);

                // Special handling for cluster resources
                if (MSClusterManager.isClusterResource(sRsetType))
                {
                    // Cluster resources are wrapped, and the wrapper, not the plain RestoreFile,
                    // is added to rfs.
                    rf = new BackupFileClusterResource(rf);
                }

                rfs.add(rf);
            }
        }
        return iNextStartPage;
    }

    /*
     * Requests the restore list from the server and passes it to the handler.
     * The request is sent again when the connection drops.
     */
    public final void startRestore(
        RestoreContext context,
        DefaultProfile dp,
        boolean bMergeDelta,
        boolean bFollowLink,
        String sExchGranularRestore,
        RestoreListHandler stopMonitor)
        throws RestoreException, IOException, ParserConfigurationException, SAXException
    {
        String loginName = this.context.getProfile().getLoginName();
        String loginPassword = this.context.getProfile().getPassword();
        String servletUrl = new StringBuffer()
            .append(ProjectInfo.getServerConfig().getBaseUrl())
            .append("startRestore.do")
            .toString();

        // An empty current job changes every S and D entry below, which then also carry the file's
        // full backup job.
        String backupJob = rset.getCurrentJob();

        // Selected files become numbered S entries and candidate files numbered D entries, both
        // counting from 1.
        ArrayList files = rset.getSortedSelectedFiles();
        ArrayList deltas = rset.getSortedCandidateFiles();

        HashMap options = new HashMap();

        options.put("LOGIN",    loginName);
        options.put("PWD",      loginPassword);
        options.put("BSET",     rset.getBackupSetId());
        options.put("BJOB",     backupJob);
        options.put("RJOB",     context.restoreJob);
        options.put("ver",      "9.2.22");

        // Put the selected files
        for(int i = 0, s = files.size(); i < s; i++)
        {
            RestoreFile rf = (RestoreFile)files.get(i);

            // The value joins the full path, backup job, in-backup job and type, plus the full
            // backup job when the current job is empty, with no separator. The first selected file
            // goes under key S1.
            options.put(
                new StringBuffer("S").append(i + 1).toString(),
                new StringBuffer()
                    .append(rf.getFullPath())
                    .append(rf.getBackupJob())
                    .append(rf.getInBackupJob())
                    .append(rf.getType())
                    .append(backupJob.equals("")
                         ? rf.getFullBackupJob()
                         : "")
                .toString());
        }
        // Put the files not selected
        for(int i = 0, s = deltas.size(); i < s; i++)
        {
            RestoreFile dr = (RestoreFile)deltas.get(i);

            // Same layout as the S entries, under keys D1, D2 and so on.
            options.put(
                new StringBuffer("D").append(i + 1).toString(),
                new StringBuffer()
                    .append(dr.getFullPath())
                    .append(dr.getBackupJob())
                    .append(dr.getInBackupJob())
                    .append(dr.getType())
                    .append(backupJob.equals("")
                        ? dr.getFullBackupJob()
                        : "")
                .toString());
        }

        if (dp != null)
        {
        	// flag off matching
        	options.put("useMatching", "F");
        	options.put("matchPattern", null);
        	options.put("matchType", null);
        	options.put("matchTarget", null);
        }

        // merge deltas only when there is no ALL entry or duplicate
        if (bMergeDelta && !containsAllOrDuplicate(files))
        {
            options.put("MERGE_DELTA", "Y");
        }

        // follow links
        if (bFollowLink)
        {
            options.put("FOLLOW_LINK", "Y");
        }

        RestoreFilesCmd.isSkipped();

        InputStream stream =
            new RetryingRequestSender(
                this,
                servletUrl,
                options).openWithRetry(context);

        try
        {
            stream = new DecodingInputStream(stream);

            if (debug)
            {
                // The backup set directory is created first so the dump and spool files can be
                // written into it.
                File dir = new File(
                    this.rset.getBackupSetDir());
                if(!dir.exists()) FileUtil.mkdirs(dir, true);

                // write request, without the password
                {
                    // PWD is masked only in a copy of the options, so the map already sent is left
                    // as it is.
                    HashMap dumpOptions = new HashMap(options);
                    dumpOptions.put("PWD", "***");
                    BackupUtil.writeTextFile(servletUrl, dumpOptions,
                        new File(
                            this.rset.getBackupSetDir(),
                            "RequestDump.log")
                        .getAbsolutePath());
                }

                // spool response
                {
                    File spoolFile = new File(this.rset.getBackupSetDir(), "RestoreList.xml");
                    System.out.println("Spool Stream to file: " + spoolFile.getAbsolutePath());

                    stream = BackupUtil.copyAndReopen(
                        stream,
                        spoolFile.getAbsolutePath());

                    // for testing only.
                    File cheatFile = new File(this.rset.getBackupSetDir(), "RestoreList-cheat.xml");
                    // When RestoreList-cheat.xml exists, the spooled reply is closed and that file
                    // is parsed instead.
                    if (cheatFile.exists())
                    {
                        stream.close();
                        stream = new FileInputStream(cheatFile);
                    }
                }
            }

            RestoreFilesCmd.isSkipped();

            try
            {
                // The handler consumes the whole listing, and the stream is closed whether or not
                // parsing succeeds.
                stopMonitor.parse(stream);
            }
            finally
            {
                stream.close();
            }
        }
        // resume the listing after a dropped connection
        catch (SocketException se)
        {
        	// On a dropped connection, the handler is reset and the whole request is sent again
        	// from the start through a recursive call, so the handler reads the listing from its
        	// beginning each time.
        	if (stopMonitor != null)
        	{
        		stopMonitor.reset();
        	}

            startRestore(context, dp, bMergeDelta, bFollowLink, sExchGranularRestore, stopMonitor);
            return;
        }
        catch (SAXException ex)
        {
            // Only a SAXException whose message equals the localised USER_INTERRUPTED text becomes
            // a RestoreException; any other parse error is rethrown unchanged.
            if (this.userInterruptedMessage.equals(ex.getMessage()))
            {
                throw new RestoreException(ex.getMessage());
            }
            throw ex;
        }
    }

    /**
     * Always null; this command reports no request type.
     */
    public final String getRequestType()
    {
        return null;
    }

    // Checks if any file selects ALL or has a duplicate full path
    private static boolean containsAllOrDuplicate(ArrayList files)
    {
        // Paths seen so far are kept in a list, so each lookup is linear. For paths /a, /b, /a the
        // third file returns true, and an empty list returns false.
        ArrayList aAllCheckFileName = new ArrayList();

        for(int i = 0, s = files.size(); i < s; i++)
        {
            RestoreFile rf = (RestoreFile)files.get(i);
            // An ALL in-backup job ends the scan at once, before the path is recorded.
            if(rf.getInBackupJob().equals("ALL"))
            {
                return true;
            }

            String sFileName = rf.getFullPath();

            if (aAllCheckFileName.contains(sFileName))
            {
                return true;
            }

            aAllCheckFileName.add(sFileName);
        }

        return false;
    }
}
