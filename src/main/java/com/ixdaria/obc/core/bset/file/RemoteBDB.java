/*
 * Keeps a local block-database copy of a backup set's current remote index and exposes it as a
 * backup file system. load and start first try to download a ready-made index file, retrying with
 * growing delays. loadBdb then opens that file; when it is missing, empty or unreadable,
 * rebuildBdb instead fetches the index as XML and parses it into a new table through
 * FileTreeHandler. getBackupFileSystem queries the opened table and wraps the result in a file
 * system chosen by the backup set's type string. cancel sets a flag and wakes the sleeper that
 * both retry loops check, and close detaches the listener and deletes the local table.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileFilter;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileQuery;
import com.ixdaria.afc.bfs.BackupFileSystem;
import com.ixdaria.afc.bfs.BackupFileSystemException;
import com.ixdaria.afc.bfs.BaseBackupFileSystem;
import com.ixdaria.afc.bfs.ExchangeMailFileSystem;
import com.ixdaria.afc.bfs.ExchangeServerFileSystem;
import com.ixdaria.afc.bfs.HyperVFileSystem;
import com.ixdaria.afc.bfs.LotusDominoFileSystem;
import com.ixdaria.afc.bfs.LotusNotesFileSystem;
import com.ixdaria.afc.bfs.MsSqlFileSystem;
import com.ixdaria.afc.bfs.MySqlFileSystem;
import com.ixdaria.afc.bfs.OracleFileSystem;
import com.ixdaria.afc.bfs.SystemStateFileSystem;
import com.ixdaria.afc.bfs.VMwareFileSystem;
import com.ixdaria.afc.bfs.WindowsSystemBackupFileSystem;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.event.BackupLogEntry;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.IEventListener;
import com.ixdaria.afc.event.LocalizedMessage;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.IRemoteIndex;
import com.ixdaria.obc.core.profile.RemoteBackupFileSystem;
import com.alrero.backupcmd.BackupUtil;
import com.alrero.backupcmd.ConnectionException;
import com.alrero.backupcmd.DecodingInputStream;
import com.alrero.backupcmd.GetCurrentIndexRequest;
import com.alrero.backupcmd.GetCurrentXmlIndexRequest;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RetryingRequestSender;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serves one backup set from a BlockDB named "Remote" in the given directory; load must run before
 * any query, since db stays null until loadBdb opens it.
 */
public class RemoteBDB implements IRemoteIndex
{

	/**
	 * When this system property is "true", loadBdb dumps the opened table with printAsHtml.
	 */
	private static boolean printEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.print"));

    /**
     * Starts every instance with rebuildNeeded set, so downloadBdb skips the download and the
     * index is always rebuilt from XML.
     */
    private static boolean forceRebuild = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.forceRebuild"));
    /**
     * When true, rebuildBdb first saves the XML to RemoteBDB_<xmlTag>.xml in the index directory
     * and parses that saved copy.
     */
    public static boolean saveXml = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RemoteBDB.SaveXML"));
    
    
	/**
	 * Enables console tracing of the download, load and rebuild steps; the value is also exposed
	 * through isPrintOut.
	 */
	private static final boolean printOut = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.file.RemoteBDB.printout"));



    protected ProjectInfo projectInfo;
    protected BackupSetType backupSet;
    /**
     * Set by cancel and checked by the download, load and rebuild loops so they stop between
     * steps.
     */
    protected boolean cancelled = false;

    // Local File Names
    protected File directory;
    /**
     * Remote.bdb inside directory; downloadBdb writes it, and loadBdb treats a missing or
     * zero-length file as a reason to rebuild.
     */
    protected File bdbFile;

    /**
     * Null until loadBdb opens it; isEmpty, listCurrent and queryCurrent dereference it, so each
     * needs a prior load.
     */
    private BlockDB db = null;
    /**
     * Counts rebuildBdb calls that ran to the end; once it is non-zero, loadBdb rethrows an open
     * failure instead of rebuilding again.
     */
    private int rebuildCount = 0;

    protected BackupSetEvent backupSetEvent;
    protected static ObcRes resources = ProjectInfo.getResources();
    protected GeneralEvent generalEvent = new GeneralEvent();
    protected String projectName; // user name
    protected String projectId;   // user id

    private String xmlTag;
    
    /**
     * While true, downloadBdb returns without fetching and rebuildBdb parses the XML index; it is
     * cleared after a parse completes without an exception.
     */
    private boolean rebuildNeeded = false;
    private BackupSetFile cursor = null;
    /**
     * Set through setLastXmlFile and setLastXmlDir and appended to a SAXException's message so a
     * parse failure names its location.
     */
    private String lastXmlFile = "";
    private String lastXmlDir = "";
    
    
    /**
     * Shared by both retry loops; cancel calls wakeUp so a pending wait ends early.
     */
    private Sleeper waiter = new Sleeper();
    /**
     * Download retry wait; as an instance field, its doubled value carries over to later
     * downloadBdb calls on the same object.
     */
    private long retryDelayMs = 5 * 1000L;
    private String remoteTag;
    

    /**
     * Added to generalEvent in the constructor and removed in close; it forwards file-system
     * events to backupSetEvent.
     */
    protected IEventListener eventListener = new RemoteBDBEventListener(this);

    /**
     * Loaded by name the first time a BlockDB is created and then shared by all instances.
     */
    private static Class backupFileKeyClass;
    private static Class backupFileClass;

     /**
      * Fails fast when the backup set or its context is missing, because the profile's user name
      * and id are read from that context here.
      */
     public RemoteBDB(BackupSetType backupSet, String directory, BackupSetEvent event, String xmlTag, String remoteTag)
     {

     	if (backupSet == null)
     	{
         	throw new RuntimeException("[RemoteBDB] BackupSet cannot be null.");
         }
     	this.backupSet = backupSet;

     	this.projectInfo = backupSet.getContext();

     	if (projectInfo == null)
     	{
         	throw new RuntimeException("[RemoteBDB] ProjectInfo cannot be null.");
         }

         this.projectName = (this.projectInfo.getProfile().getUserName());
         this.projectId = this.projectInfo.getProfile().getUserId();
         this.backupSet = backupSet;
         this.directory = new File(directory);
         // Fixed file name Remote.bdb, matching the base name "Remote" passed to BlockDB.
         this.bdbFile = new File(this.directory, new StringBuffer("Remote").append(".bdb").toString());
         this.backupSetEvent = event;
         this.generalEvent.addListener(eventListener);
         
         this.xmlTag = xmlTag;
         
         if(forceRebuild)
         {
			rebuildNeeded = true;
         }
         this.remoteTag = remoteTag;

     }

     /** Loads the index (start). */
     public final void load() throws RemoteBDBException, IOException, InterruptedException
     {
         start();
     }

     /**
      * Downloads first so loadBdb finds a file; if the download was skipped or produced nothing,
      * loadBdb falls back to rebuildBdb.
      */
     public void start() throws RemoteBDBException, IOException, InterruptedException
     {
     	downloadBdb();
        loadBdb();
     }

     public final BackupSetType getBackupSet()
     {
         return backupSet;
     }
     
     
     /**
      * Replaces Remote.bdb with a fresh copy from the server, retrying until a copy completes,
      * cancel is called or six hours pass; it returns normally in all three cases and leaves
      * loadBdb to detect a missing file.
      */
     protected void downloadBdb() throws IOException, InterruptedException
     {
		// Deleting first means a skipped or failed download leaves no stale file, which loadBdb
		// reads as a reason to rebuild.
		if (NameDecoder.exists(bdbFile))
		{
			NameDecoder.delete(bdbFile);
		}
        
        if(rebuildNeeded)
        {
           return;
        }

        // keep retrying for at most 6 hours
    	long deadlineMs = System.currentTimeMillis() + 6 * 60 * 60 * 1000L;
		while (!cancelled && System.currentTimeMillis() <= deadlineMs)
		{
		   byte[] buf = new byte[4096];
		   InputStream is = null;
		   try
		   {
			    // A null stream becomes an exception, so it takes the same retry path as a network
			    // failure.
			    if ((is = openDownloadStream()) == null)
			    {
				    throw new IOException("Cannot get BDB InputStream");
			    }
			    BackupLogEntry logEvent = new BackupLogEntry();
	            logEvent.message = ("");
	            backupSetEvent.fireLogBackupEvent(logEvent);
			    if(printOut)
			    {
				    System.out.println(new StringBuffer(toString()).append(" loadRemoteBDB mkdirs ").append(directory.getAbsolutePath()).toString());
			    }
			    // Creates the index directory before the file is opened for writing.
			    NameDecoder.mkdirs(directory, true);
			    OutputStream out = new BufferedOutputStream(new FileOutputStream(bdbFile));
			    try
			    {

			       // Copies in 4 KB chunks until end of stream; cancel stops the copy early, and
			       // the outer loop still ends, keeping whatever was already written.
			       while (!cancelled)
			       {
				       int rc;
				       if ((rc = is.read(buf)) == -1)
				       {
					      break;
				       }
				       out.write(buf, 0, rc);
			       }
			    }
			    finally
			    {
			       out.close();
			    }
			    // Leaves the retry loop after one full pass.
			    break;
		    }
		    catch (Exception e)
		    {
		       // A failure once cancel has been called ends the loop instead of waiting.
		       if (cancelled)
		       {
			      break;
		       }
		       resources.getMessage("BS_RETRY_BLOCK", new Long(retryDelayMs/1000L));
		       BackupLogEntry logEvent = new BackupLogEntry();
	           logEvent.message = ("");
	           backupSetEvent.fireLogBackupEvent(logEvent);  
	           waiter.sleep(retryDelayMs);
               
               // double the delay up to 5 minutes
               if(retryDelayMs != 5 * 60 * 1000L)
               {
      	          // Delay trace from 5 s: 10, 20, 40, 80, 160, then 320 is capped to 300 s, and
      	          // the value stays at 300 s from then on.
      	          retryDelayMs <<= 1;
       		      if(retryDelayMs > 5 * 60 * 1000L)
       		      {
       		          retryDelayMs = 5 * 60 * 1000L;
       		      }

               }

		    }
		    finally
		    {
		       // The stream is closed on every pass, whether the copy succeeded or failed.
		       if (is != null) is.close();
		    }
		}
     }
     

    /**
     * Opens the server's stored index for this user and backup set under a new JobState's job id;
     * subclasses can override it to fetch from another source.
     */
    protected InputStream openDownloadStream() throws IOException
    {
    	String userName = (projectInfo.getProfile().getUserName());
        String userId = projectInfo.getProfile().getUserId();
        JobState jobState = new JobState();
        return GetCurrentIndexRequest.openIndexStream(userName, userId, backupSet.getId(), jobState.getJobId(), projectInfo);
        
    }

     /**
      * Opens db only once; later calls only run the optional print. Synchronized so concurrent
      * callers do not both open the table.
      */
     protected synchronized void loadBdb() throws RemoteBDBException, IOException, InterruptedException
    {
        if(printOut)
        {
            System.out.println(new StringBuffer(toString()).append(" getBDB").toString());
        }

        if (db == null)
        {
            // A missing or empty Remote.bdb calls rebuildBdb, which parses XML when rebuildNeeded
            // is set and otherwise downloads again.
            if (!bdbFile.exists() || bdbFile.length() == 0)
            {
                rebuildBdb();
            }
            try
            {
                // Opens the existing table with the same settings as rebuildBdb except the boolean
                // after the value class, which is false here. The two reads below force records to
                // be decoded, so a damaged file fails here rather than in later queries.
                db = new BlockDB(null, directory, "Remote", backupFileKeyClass == null ? (backupFileKeyClass = loadClass("com.ixdaria.afc.bfs.BackupFileKey")) : backupFileKeyClass, backupFileClass == null ? (backupFileClass = loadClass("com.ixdaria.afc.bfs.BackupFile")) : backupFileClass, false, true, "rw", 268435584, 1 << 9, (short)128, 320, (byte)9, 12, 2, 2147483647, Integer.MIN_VALUE);
                // make sure files and folder objects can be retrieved properly
                db.isEmpty();
                db.iterator().hasNext();
            }
            catch (Exception e)
            {
                // Allows one recovery only: after any rebuildBdb call has finished, or after
                // cancel, the error propagates.
                if (rebuildCount > 0 || cancelled)
                {
                    throw e;
                }

                // db is non-null only when the constructor succeeded and one of the reads failed;
                // its table is dropped before retrying.
                if (db != null)
                {
                    db.close();
                    db.deleteTable();
                }
                NameDecoder.delete(bdbFile);
                db = null;
                rebuildNeeded = true;
                // Recurses with db null and no file, so this call takes the rebuild branch; that
                // rebuild raises rebuildCount, so a second open failure is rethrown.
                loadBdb();
            }
        }

        if (printEnabled)
        {
            db.printAsHtml();
        }
    }


	/**
	 * @return Returns the backupFileSystem.
	 */
	public final BackupFileSystem getBackupFileSystem(String user_pwd) throws BackupFileSystemException
	{
        // The same string goes to the query and to the file system, and the query runs before any
        // wrapper is built.
        Iterator j = queryCurrent(user_pwd);
		BaseBackupFileSystem cloudTree = newBackupFileSystem(generalEvent, j, user_pwd);

		// Exact type names select a wrapper around the generic tree; any other type gets the
		// unwrapped tree.
		if("Lotus Domino".equals(backupSet.getType()))
        {
            return new LotusDominoFileSystem(cloudTree);
        }

		if("Lotus Notes".equals(backupSet.getType()))
        {
            return new LotusNotesFileSystem(cloudTree);
        }

        if("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
        {
            return new ExchangeMailFileSystem(cloudTree);
        }

        if("Microsoft Exchange Server".equals(backupSet.getType()))
        {
            // Only the Exchange Server wrapper also receives the set's exchange option.
            return new ExchangeServerFileSystem(cloudTree, backupSet.getExchangeOption());
        }

        if("Microsoft SQL Server".equals(backupSet.getType()))
        {
            return new MsSqlFileSystem(cloudTree);
        }

        if("Microsoft Windows Virtualization".equals(backupSet.getType()))
        {
            return new HyperVFileSystem(cloudTree);
        }

        if("MySQL".equals(backupSet.getType()))
        {
            return new MySqlFileSystem(cloudTree);
        }

        if("Oracle Database Server".equals(backupSet.getType()))
        {
       	    return new OracleFileSystem(cloudTree);
        }

        if("System State".equals(backupSet.getType()))
        {
            return new SystemStateFileSystem(cloudTree);
        }

        if("VMware Virtualization".equals(backupSet.getType()))
        {
            return new VMwareFileSystem(cloudTree);
        }

        if("Microsoft Windows System Backup".equals(backupSet.getType()))
        {
            return new WindowsSystemBackupFileSystem(cloudTree);
        }

        return cloudTree;
	}
    /**
     * Scans every entry with a plain prefix test, so "C:/data" also matches "C:/data2/a.txt";
     * results keep the table's listing order.
     */
    public final ArrayList findFilesByPath(String fullPath)
    {
        ArrayList backupFiles = new ArrayList();
        BackupFile backupFile;
        String backupPath;
        for (Iterator i = listCurrent("Current"); i.hasNext();)
        {
            backupFile = (BackupFile) i.next();
            backupPath = backupFile.getFullPath();
            if (backupPath.startsWith(fullPath))
            {
                backupFiles.add(backupFile);
            }
        }
        return backupFiles;
    }

    /**
     * Ignores its argument and lists the table's whole key range.
     */
    protected Iterator listCurrent(String xmlTag)
    {
        return db.list(null, IBptree.FULL_RANGE, false);
    }
    /**
     * Get the files and folders in the current version.
     *
     * @return an iterator that has all the files and folder objects
     * @throws BackupFileSystemException if the query fails.
     */
    public Iterator queryCurrent(String xmlTag) throws BackupFileSystemException
    {
        // Filters db through a default BackupFileFilter under the "Current" version, passing the
        // caller's string as the tag argument.
        return BackupFileQuery.query(db, "Current", xmlTag, new BackupFileFilter(), "");
    }

    /**
     * Not supported for a v6 BackupFileSystem.
     */
    public BackupFileIterator getBackupFiles(String pathKey)
    {
        throw new RuntimeException("[RemoteBDB.getBackupFiles] This method should never be called for v6 BackupFileSystem ");
    }

    /**
     * Not supported for a v6 BackupFileSystem.
     */
    public BackupFile getTargetBackupFile(BackupFile bf)
    {
        throw new RuntimeException("[RemoteBDB.getTargetBackupFile] This method should never be called for v6 BackupFileSystem ");
    }

    /**
     * With rebuildNeeded set, fetches the current index as XML and parses it into a new table,
     * trying up to six times with 15 minutes between tries; without it, it falls back to
     * downloadBdb.
     */
    protected void rebuildBdb() throws RemoteBDBException, IOException, InterruptedException
    {
        if(printOut)
        {
            System.out.println(new StringBuffer(toString()).append(" ReBuild BDB").toString());
        }

		if (rebuildNeeded)
        {
            String message = resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resources.getMessage("BS_REBUILD_INDEX"));
            BackupLogEntry logEvent = new BackupLogEntry();
            logEvent.message = ("");
            backupSetEvent.fireLogBackupEvent(logEvent);
            backupSetEvent.fireLogLocalInfoEvent(message);
            backupSetEvent.fireLogInfoEvent(message);

            // Attempt trace: retryCount 0 runs at once; after each failure the next try waits 15
            // minutes; a failure at retryCount 5, the sixth attempt, throws
            // InterruptedIOException.
            int retryCount = 0;
            while (true)
            {
                if (cancelled)
                {
                    return;
                }
                // cancel wakes the sleeper, so the check after the wait returns without sending
                // another request.
                if(retryCount > 0)waiter.sleep(15 * 60 * 1000L);
                if(cancelled)return;
                try
                {
                    String userName = (projectInfo.getProfile().getUserName());
                    String userId = projectInfo.getProfile().getUserId();
                    
                    JobState jobState = new JobState();
                    
                    GetCurrentXmlIndexRequest request = new GetCurrentXmlIndexRequest(userName, userId,
                                    backupSet.getId(), "Current", jobState.getJobId(), projectInfo);

                    // RetryingRequestSender opens the response, which is decoded and buffered
                    // before parsing.
                    InputStream input = new BufferedInputStream(new DecodingInputStream((new RetryingRequestSender(request).openStream())));
                    try {

                        if(saveXml)
                        {
                            // Example: xmlTag "Current" gives RemoteBDB_Current.xml in the index
                            // directory; the network stream is closed and the saved file is parsed
                            // instead.
                            File file = new File(directory, new StringBuffer("RemoteBDB_").append(xmlTag).append(".xml").toString());
                            BackupUtil.copyToFile(input, file.getAbsolutePath());
                            input.close();
                            backupSetEvent.fireInfoEvent(new StringBuffer("BDB XML file \"").append(file.getAbsolutePath()).append("\" saved").toString());
                            input = new FileInputStream(file);
                        }
                        if (DebugLog.debugEnabled)
                        {
                            DebugLog.logDebugFiltered("FileTreeRemote", "parse tree ", "begin");
                        }
                        
                        try
                        {
                        
	                        if(!cancelled) 
	                        { 
	                             // This local table hides the db field; FileTreeHandler fills it
	                             // and the finally below closes it, so the field stays null and
	                             // loadBdb reopens the table afterwards.
	                             BlockDB db = new BlockDB(null, directory, "Remote", backupFileKeyClass == null ? (backupFileKeyClass = loadClass("com.ixdaria.afc.bfs.BackupFileKey")) : backupFileKeyClass, backupFileClass == null ? (backupFileClass = loadClass("com.ixdaria.afc.bfs.BackupFile")) : backupFileClass, true, true, "rw", 268435584, 1 << 9, (short)128, 320, (byte)9, 12, 2, 2147483647, Integer.MIN_VALUE);
	                            
	                             // The reader decodes the text as UTF-8, so any encoding declared
	                             // inside the XML is not used.
	                             BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF8"));
	
	                             InputSource inputSource = new InputSource(reader);
	
	                             FileTreeHandler fileTreeHandler = new FileTreeHandler(this, db);
	                            if (DebugLog.debugEnabled)
	                            {
	                                DebugLog.logDebugFiltered("bdbRebuild", "parse", "setValidating");
	                            }
	                            SAXParserFactory factory = SAXParserFactory.newInstance();
	                            factory.setValidating(false);
	                            try
	                            {
	                                // Looked up by reflection so the code also runs where
	                                // javax.xml.XMLConstants is absent; any failure leaves the
	                                // factory's default.
	                                Class clazz = Class.forName("javax.xml.XMLConstants");
	                                if (clazz != null)
	                                {
	                                    Field featureSecureProcessingField = clazz.getField("FEATURE_SECURE_PROCESSING");
	                                    factory.setFeature((String) featureSecureProcessingField.get(new String()), false);
	                                }
	                            }
	                            catch(Exception e)
	                            {
	                            }
	                            // A parser that rejects a feature throws; that is ignored and
	                            // parsing goes ahead with the factory's remaining defaults.
	                            try
	                            {
	                                // the file tree XML needs no external entities
	                                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	                                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	                                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	                            }
	                            catch(Exception e)
	                            {
	                            }
	
	                            SAXParser parser = factory.newSAXParser();
	                            try
	                            {
	                                if(!cancelled) 
	                                {
	                                    if (DebugLog.debugEnabled)
	                                    {
	                                        DebugLog.logDebugFiltered("bdbRebuild", "parse", "parse");
	                                    }
	
	                                    parser.parse(inputSource, fileTreeHandler);
	                                }
	                            }
	                            finally
	                            {
	                                // Closes the table even when parsing throws.
	                                db.close();
	                            }
	                        }
                        }
                        catch(SAXException e)
                        {
                            // Rethrown with the last recorded XML directory and file, escaped by
                            // StringSplitter, added to the message; it then reaches the retry
                            // handler below.
                            throw new SAXException(new StringBuffer().append(e.getMessage()).append(" LastXMLDir='").append(StringSplitter.escape(lastXmlDir)).append("' LastXMLFile='").append(StringSplitter.escape(lastXmlFile)).append("'").toString());
                        }
                    } finally {
                            input.close();
                    }
                }
                catch (Exception e)
                {
                    if (cancelled)
                    {
                        return;
                    }
                    if (retryCount == 5)
                    {
                        throw new InterruptedIOException(resources.getMessage("BS_RETRY_REBUILD_INDEX_FAILED", new Integer(5), e.getMessage()));
                    }

                    message = resources.getMessage("BS_RETRY_BLOCK", new Long(900L));
                    backupSetEvent.fireRetryLogInfoEvent(message);
                    // A connection failure is only counted unless debug is on; any other error
                    // also logs its message.
                    if (DebugLog.debugEnabled || !(e instanceof ConnectionException))
                    {
                        message = (e.getMessage());
                        backupSetEvent.fireLogInfoEvent(message);
                    }
                    retryCount++;
                    continue;
                }

                // Reached only after a try without an exception; clearing rebuildNeeded lets later
                // downloadBdb calls fetch the file again.
                message = resources.getMessage("BS_GENERAL_MSG", message, resources.getMessage("BS_COMPLETE"));
                logEvent.message = ("");
                backupSetEvent.fireLogBackupEvent(logEvent);
                backupSetEvent.fireLogLocalInfoEvent(message);
                backupSetEvent.fireLogInfoEvent(message);

                rebuildNeeded = false;
                break;
            }
        }
        else
        {
            downloadBdb();
        }

    	// Also counts the download path; it is skipped only when cancel ends the rebuild loop, so
    	// after any other call loadBdb no longer attempts recovery.
    	rebuildCount++;
    }
    
    /**
     * Turns a localized event into display text. For deleting-file events, the reason key in
     * argument 0 is replaced by its text and the whole message is formatted with the updated
     * arguments. Broken-delta and missing-XML events are rebuilt from selected arguments, and any
     * other key is formatted directly. It writes into the array that getArgs returned.
     */
    public static String translateEvent(LocalizedMessage event)
    {

        String msgKey = event.getKey();
        Object[] msgArgs = event.getArgs();

       if ("DELETING_FILE_TPLATE".equals(msgKey))
       {

           if ("DELETE_INCORRECT_CHECKSUM_TPLATE".equals(msgArgs[0].toString()))
           {
               // The checksum reason fills argument 4 into its own template.
               msgArgs[0] = resources.getMessage("DELETE_INCORRECT_CHECKSUM_TPLATE", msgArgs[4].toString());
           }
           else if ("BROKEN_LINK_DELTA_TPLATE".equals(msgArgs[0].toString()))
           {
               msgArgs[0] = resources.getMessage("BROKEN_LINK_DELTA_TPLATE");
           }
           else if ("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE".equals(msgArgs[0].toString()))
           {
               msgArgs[0] = resources.getMessage("DELETE_ORPHAN_CHECKSUM_REASON_TPLATE");
           }
           else
           {
               // Any other reason key is localized without arguments.
               msgArgs[0] = resources.getMessage(msgArgs[0].toString());
           }
       }
       else if ("BROKEN_LINK_DELTA_TPLATE".equals(msgKey))
       {

            // Only arguments 0 and 2 are used, as the revision and the item name.
            String backupRevision = (String)(msgArgs[0]);
            String itemName = (String)(msgArgs[2]);
            return resources.getMessage("CORRUPTED_DELTA_FILE", backupRevision, itemName);
       }
       else if ("NO_COMPONENTS_XML_TPLATE".equals(msgKey) || "NO_WRITERS_XML_TPLATE".equals(msgKey))
       {
            String writerName = "";
            // Null arguments give an empty writer name.
            if(msgArgs != null)
            {
                writerName = (String)(msgArgs[0]);
            }
            String message = resources.getMessage(msgKey);
            return resources.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",message,writerName);
       }

        // Deleting-file events also end here, with their localized reason now in argument 0.
        return resources.getMessage(msgKey, msgArgs);
    }

    /**
     * Builds the generic tree for the "Current" version from the query iterator; subclasses can
     * return a different base.
     */
    protected BaseBackupFileSystem newBackupFileSystem(GeneralEvent generalEvent, Iterator j, String user_pwd)
    {
        return new RemoteBackupFileSystem(backupSet.getName(), backupSet.getId(), "Current", false, generalEvent, null, j, user_pwd, projectInfo, projectName, projectId, backupSetEvent);
    }

    /**
     * Detaches the listener first, then closes and deletes the local table; a DatabaseException is
     * reported as an error event rather than thrown. When load never opened db, only the listener
     * is removed.
     */
    public void close()
    {
        generalEvent.removeListener(eventListener);
        if (db == null)
        {
            return;
        }
        try {
            db.close();
            db.deleteTable();
        } catch (com.ixdaria.afc.db.bdb.DatabaseException e) {
            generalEvent.fireErrorEvent("[RemoteBDB.close] " + e.getMessage());
        }
    }

    /**
     * cancels possible rebuilding process
     */
     public final void cancel()
     {
     	// Wakes the sleeper after setting the flag, so a loop in a 15-minute wait or a download
     	// delay rechecks cancelled at once.
     	cancelled = true;
        waiter.wakeUp();
     }

     public boolean isEmpty() throws IndexAccessException
     {
  	   // Needs load first, since db is null before that.
  	   return db.isEmpty();
     }

     public String toString()
     {
  	   return new StringBuffer("[RemoteBDB] BDB Filename: ").append(bdbFile.getName()).toString();
     }

     /**
      * Returns the first file of type 2 for a path, or the first file of type 7 whose
      * target is of type 2.
      *
      * @param fullPath the file full path.
      * @return a BackupFile or null if no BackupFile is found.
      */
     public final BackupFile findFullFile(String fullPath) {
       BackupFile bf = null;
       for (BackupFileIterator j = this.getBackupFiles(fullPath); j.hasNext(); ) {
         bf = j.nextFile();
         byte valueA = bf.getTypeCode();
         if (valueA == 2) {
             return bf;
         }
         if (valueA == 7 && getTargetBackupFile(bf).getTypeCode() == 2) {
             return bf;
         }
       }
       return null;
     }

    /**
     * Returns the last file of type 0, 2, 4, 5 or 7 for a path, or null if there is none.
     */
    public final BackupFile findLatestFile(String fullPath)
    {
       BackupFile file = null;
       BackupFile actualBackupFile;

        for (BackupFileIterator i = getBackupFiles(fullPath); i.hasNext(); )
        {
            actualBackupFile = i.nextFile();
            byte typeCode = actualBackupFile.getTypeCode();
			if (typeCode == 2 ||
				typeCode == 0 ||
                typeCode == 5 ||
                typeCode == 4 ||
                typeCode == 7)
			{
				file = actualBackupFile;
            }
        }
        return file;
    }

    /**
     * Turns ClassNotFoundException into a NoClassDefFoundError that keeps the original as its
     * cause.
     */
    private static Class loadClass(String pClassName) {
      try {
        try {
          return Class.forName(pClassName);
        } catch(ClassNotFoundException ex) {
          throw ((NoClassDefFoundError)(new NoClassDefFoundError()).initCause(ex));
        }
      } catch (Throwable t) {
        throw t;
      }
    }

    /**
     * Package-level read access to the printout flag.
     */
    static boolean isPrintOut()
    {
        return printOut;
    }

    // Records the XML directory being parsed, shown when parsing fails.
    static String setLastXmlDir(RemoteBDB remoteBDB, String dir)
    {
        // Returns its argument, so a caller can use the call inline.
        remoteBDB.lastXmlDir = dir;
        return dir;
    }

    // Records the XML file being parsed, shown when parsing fails.
    static String setLastXmlFile(RemoteBDB remoteBDB, String file)
    {
        remoteBDB.lastXmlFile = file;
        return file;
    }

	/** The local folder the index is kept in while a job works on it. */
	public final String getUploadedFilesDir()
	{
		return directory.getPath();
	}

	/** The job the index was opened for. */
	public final String getVersion()
	{
		return xmlTag;
	}
}
