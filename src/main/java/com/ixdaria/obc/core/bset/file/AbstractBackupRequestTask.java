/*
 * Uploads one backup item to the server as a series of block requests, and handles retries,
 * progress accounting and server replies for the task subclasses. The sendFile, sendDeltaFile and
 * sendChecksumFile entry points all go through sendFileWithRetries, which runs uploadFileBlocks up
 * to four times. uploadFileBlocks opens a TransferInput, cuts its data into BackupFileRequest
 * blocks and hands each block to sendBlockAndUpdate. Each block goes out over the shared transport
 * and is confirmed by sendBackupBlock, which retries within a time limit and turns the reply into
 * exceptions through parseReply. The volatile stopped flag, set by cancel, is polled throughout.
 * lastRawReadSize and lastTotalReadSize hold the bytes already counted, so a failed attempt can be
 * subtracted from the progress statistics.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.FileTask;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIConstants;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.Cancellable;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.NameDecoder;
import com.ixdaria.afc.util.RegistryReader;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.ProfileHelper;
import com.alrero.backupcmd.AppConfig;
import com.alrero.backupcmd.BackupFileHeader;
import com.alrero.backupcmd.BackupFileRequest;
import com.alrero.backupcmd.BackupRequest;
import com.alrero.backupcmd.ChecksumUploadStream;
import com.alrero.backupcmd.DeltaUploadStream;
import com.alrero.backupcmd.EmptyHolder;
import com.alrero.backupcmd.GeneratorContext;
import com.alrero.backupcmd.JobState;
import com.alrero.backupcmd.RateMonitor;
import com.alrero.backupcmd.RequestParams;
import com.alrero.backupcmd.ResourceSource;
import com.alrero.backupcmd.RetryingRequestSender;
import com.alrero.backupcmd.TransferInput;
import com.alrero.backupcmd.TransferExpt;


import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * abstract class <b>BackupRequestTask</b> encapsulate property and method for backup and checksum generation
 * @see FileBackupExpt
 */
public abstract class AbstractBackupRequestTask implements FileTask, Cancellable
{

	/**
	 * Turns on System.out tracing in the upload, block-send and reply paths when the system
	 * property is "true" in any letter case; it is read once at class load.
	 */
	private
	static boolean debugEnabled = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.core.bset.file.BackupRequestTask.debug" ) );

	/**
	 * Raw text of the property that sets maxBlockRetries; the static block below parses it.
	 */
	private
	static String retrySendFileProperty = System.getProperty( "com.ixdaria.obc.core.bset.file.BackupRequestTask.RetrySendFile" );

	/**
	 * When true, uploadFileBlocks sends the final block of every file a second time after that
	 * block has been confirmed.
	 */
	private
	static boolean retrySendLastBlock = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.core.bset.file.BackupRequestTask.RetrySendLastBlock" ) );

	/**
	 * Raw minutes value for blockRetryTimeoutMillis; the static block below parses it.
	 */
	private
	static String blockReuploadRetryMinsProperty = System.getProperty( "com.ixdaria.obc.core.bset.file.BackupRequestTask.MaxBlockReuploadRetryMins" );

	/**
	 * Lock for creating transports by reflection.
	 */
	private
	final static Object constructorLock = new Object();

	/**
	 * Total waiting time after which sendBackupBlock stops retrying a block and escalates to a
	 * whole-file re-upload.
	 */
	private static
	final long blockRetryTimeoutMillis;

	/**
	 * The <code>ThreadGroup</code> associated with BackupRequestTask objects.
	 */
	private
	final static ThreadGroup threadGroup = new ThreadGroup( "BackupRequestTask" );

	// Number of times a completed file upload is forced to be sent again.
	private
	final static int maxBlockRetries;

	/**
	 * Message keys come in pairs: an even index holds the progress key of an operation and the
	 * next odd index holds its error key, so index 2 is the updated-file message and 3 is its
	 * error.
	 */
	private static
	final
	String[] processMessageKeys = {
		/*  0 */	"BS_NEW_FILE_PROCESS"     , "BS_PROCESS_NEW_FILE_ERROR"
		/*  2 */,	"BS_UPDATED_FILE_PROCESS" , "BS_PROCESS_UPDATED_FILE_ERROR"
		/*  4 */,	"BS_DELETED_FILE_PROCESS" , "BS_PROCESS_DELETED_FILE_ERROR"
		/*  6 */,	"BS_COPY_EXIST_FILE_PROCESS"    , "BS_PROCESS_COPY_EXIST_FILE_ERROR"
		/*  8 */,	"BS_MOVED_FILE_PROCESS"         , "BS_PROCESS_MOVED_FILE_ERROR"
		/* 10 */,	"BS_NEW_DIR_PROCESS"            , "BS_PROCESS_NEW_DIR_ERROR"
		/* 12 */,	"BS_DELETED_DIRECTORY_PROCESS"  , "BS_PROCESS_DELETED_DIR_ERROR"
		/* 14 */,	"BS_UPDATED_PERMISSION_PROCESS" , "BS_PROCESS_UPDATED_PERMISSION_ERROR"
		/* 16 */,	"BS_UPDATED_RESOURCE_PROCESS"   , "BS_PROCESS_UPDATED_RESOURCE_ERROR"
		/* 18 */,	"BS_NEW_LINK_FILE_PROCESS"      , "BS_PROCESS_NEW_LINK_FILE_ERROR"
		/* 20 */,	"BS_UPDATE_LINK_FILE_PROCESS"   , "BS_PROCESS_UPDATE_LINK_FILE_ERROR"
		/* 22 */,	"BS_DELETE_LINK_FILE_PROCESS"   , "BS_PROCESS_DELETE_LINK_FILE_ERROR"
		/* 24 */,	"BS_NEW_MAIL_PROCESS"           , "BS_PROCESS_NEW_MAIL_ERROR"
		/* 26 */,	"BS_UPDATE_MAIL_PROCESS"       , "BS_PROCESS_UPDATED_MAIL_ERROR"
		/* 28 */,	"BS_DELETED_MAIL_PROCESS"      , "BS_PROCESS_DELETED_MAIL_ERROR"
		/* 30 */,	"BS_UPDATED_MAIL_PROPERTY_PROCESS"   , "BS_PROCESS_UPDATED_MAIL_PROPERTY_ERROR"
		/* 32 */,	"BS_PROPERTIES_UPDATED_ITEM_PROCESS" , "BS_PROCESS_PROPERTIES_UPDATED_ITEM_ERROR"
	};

	static {
		// -1 means "not given". It stays -1 when the property is missing, blank or not an integer,
		// because any parse failure is swallowed.
		int iRetryBlock = -1;

		if ( blockReuploadRetryMinsProperty != null )
		{
			String sRetry = blockReuploadRetryMinsProperty;
			if ( !"".equals( sRetry.trim() ) )
			{
				try {
					iRetryBlock = Integer.parseInt( sRetry.trim() );
				} catch ( Throwable t ) {
				}
			}
		}

		// A non-negative value is taken as minutes, so "5" gives 5 * 60 * 1000 = 300000 ms;
		// otherwise the limit is 30 minutes (1800000 ms). A value of 0 makes sendBackupBlock give
		// up before its first send, because its time check runs first.
		blockRetryTimeoutMillis = ( ( iRetryBlock >= 0 ) ?
				( iRetryBlock * 60 * 1000 ) : ( 30 * 60 * 1000 ) );

		// The forced re-upload count is parsed with the same rules as the minutes value above.
		int iRetry = -1;
		if ( retrySendFileProperty != null )
		{
			String sRetry = retrySendFileProperty;
			if ( !"".equals( sRetry.trim() ) )
			{
				try {
					iRetry = Integer.parseInt( sRetry.trim() );
				} catch ( Throwable t ) {
				}
			}
		}
		// Negative, blank, missing or unparsable values all give 0, which turns forced re-uploads
		// off.
		maxBlockRetries = ( iRetry >= 0 ) ? iRetry : 0;
	}

	/**
	 * Prefix of the temporary message file names built for MAPI mail, joined with the job sequence
	 * in hex; sequence 255 gives prefix + "_ff_upload".
	 */
	protected String uploadIdPrefix = Long.toString( System.currentTimeMillis() );

	/**
	 * Message resources for all log text; resources and bsResource refer to this same object.
	 */
	protected final ObcRes s_resource = ProjectInfo.getResources();

	/** The task's messages under the names the task classes use. */
	protected final ObcRes resources = s_resource;
	protected final ObcRes bsResource = s_resource;
	/**
	 * Cancellation flag. It is volatile because cancel() runs on another thread while the upload
	 * loops poll the flag.
	 */
	protected volatile boolean stopped = false;

	/**
	 * Supplies the job sequence that is sent as the SEQ parameter and used in temporary file
	 * names; jobState refers to the same object.
	 */
	protected JobState sequenceCounter;

	/** The job state under the name the cloud tasks use (the same object as sequenceCounter). */
	protected JobState jobState;

	/**
	 * Owner, context, event sink and backup set are taken from the RequestGenerator at
	 * construction.
	 */
	protected final String ownerId;
	protected final ProjectInfo obcContext;
	protected RequestGenerator taskParams;
	/**
	 * Private clone of the item being uploaded; its type and size are changed during the upload
	 * without touching the caller's object.
	 */
	protected BackupFileLocal backupFile;
	/**
	 * Shared connection for every block of this task. Its PATH parameter is set at construction
	 * and its OVERWRITE parameter by setOverwrite.
	 */
	protected BackupRequest transport;
	protected BackupSetEvent eventSink;
	protected BackupSetType backupSet;

	/**
	 * Notified on cancellation to discard request blocks.
	 */
	private BackupSetFile s_cancel_bfs;

	/**
	 * Taken from the backup set. uploadFileBlocks subtracts transport.getElapsedTime() from it to
	 * get how many bytes the current block may still take.
	 */
	private long baseTime;
	/**
	 * Performs the waits between file retries and between block retries.
	 */
	private com.ixdaria.afc.util.Sleeper sleeper = new com.ixdaria.afc.util.Sleeper();

	// Progress.
	protected ProgressReporter uploadStats;

	/**
	 * Needed only for MAPI mail sets; the mail paths throw FileExpt when it is null.
	 */
	protected MAPIExMessageBackupManager mapiBackupManager;

	// Transferred sizes already counted in the progress statistics
	private long lastRawReadSize = 0;
	/**
	 * Together with lastRawReadSize, holds the input's read totals already added to uploadStats.
	 * sendBlockAndUpdate adds only the growth past these values, and the retry handler subtracts
	 * them after a failed attempt.
	 */
	private long lastTotalReadSize = 0;
	/**
	 * Full path of the item as given to the constructor; getFullPath2 returns it.
	 */
	private String fullPath;
	/**
	 * Encryption configuration passed to backupSet.transfer; it is null when the four-argument
	 * constructor is used.
	 */
	protected ResourceSource encryptionConfig = null;

	/**
	 * Counts the forced re-uploads done so far. It lives for the whole task and is not reset per
	 * file, so at most maxBlockRetries completed uploads are discarded per task.
	 */
	private int blockRetryCount = 0;

	/**
	 * Used with mapiBackupManager to build display paths for MAPI mail.
	 */
	private String applicationSettingsId;

	/**
	 * Start hook with an empty default body.
	 */
	public void onStart() {
	}
	/**
	 * Set to true by setOverwrite.
	 */
	protected boolean overwrite = false;

	/**
	 * Constructor.
	 * @param tp A <code>RequestGenerator</code> object instance containing this
	 * <code>BackupRequestTask</code> as an input parameter.
	 * @param bffi BackupFileLocal instance.
	 * @param transporter A <code>BackupRequest</code> object instance (not used).
	 * @param tseq A <code>JobState</code> object instance (not used).
	 */
	protected AbstractBackupRequestTask( RequestGenerator tp, BackupFileLocal bffi, BackupRequest transporter, JobState tseq) {
		// Passes null for transport, job state, cancel handler, MAPI manager and encryption.
		// transport and sequenceCounter therefore stay null until assigned, and the upload methods
		// call both without null checks.
		this( tp, bffi, null, null, null, null, null);
	}

	/**
	 * Constructor.
	 * @param tp A <code>RequestGenerator</code> object instance containing this
	 * <code>BackupRequestTask</code> as an input parameter.
	 * @param bffi BackupFileLocal instance.
	 * @param transporter A <code>BackupRequest</code> object instance.
	 * @param tseq A <code>JobState</code> object instance.
	 * @param cancelHandler Handler object to discard request blocks
	 * @param mbm MAPIExMessageBackupManager instance (for Microsoft Exchange backup)
	 * @param encryptionConfig A ResourceSource instance which contains encryption config data.
	 */
	protected AbstractBackupRequestTask(
			RequestGenerator tp, BackupFileLocal bffi, BackupRequest transporter, JobState tseq,
			BackupSetFile cancelHandler, MAPIExMessageBackupManager mbm,
			ResourceSource encryptionConfig) {
		// Copies identity, context, event sink, backup set and progress reporter out of the
		// generator. backupSet must not be null, because getBaseTime is called on it here.
		taskParams = tp;

		// use a clone of the given BackupFileLocal
		backupFile = bffi.clone();

		String userName = taskParams.getUserName();
		String userDomain = taskParams.getUserDomain();
		String userPassword = taskParams.getUserPassword();
		ownerId = taskParams.getOwnerId();
		obcContext = taskParams.getObcContext();
		eventSink = taskParams.getEventSink();
		backupSet = taskParams.getBackupSet();
		baseTime = backupSet.getBaseTime();

		uploadStats = taskParams.getProgressReporter();

		transport = transporter;
		if ( transport != null )
		{
			// Tells the transport which item its requests belong to.
			transport.setParam( "PATH", bffi.getFullPath() );
		}
		sequenceCounter = tseq;
		// Both names refer to the same JobState, so subclasses may use either one.
		jobState = tseq;

		// cancel() forwards to this handler so that queued request blocks are discarded.
		s_cancel_bfs = cancelHandler;

		mapiBackupManager = mbm;
		this.encryptionConfig = encryptionConfig;

		fullPath = bffi.getFullPath();

		applicationSettingsId = taskParams.getBackupSet().getApplicationSettingsId();
	}

	/**
	 * There is no bounds check: an index outside 0..33 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getProcessMessageKey( int index ) {
		return processMessageKeys[ index ];
	}

	/** The process message key at index (getProcessMessageKey). */
	protected static String getMessageKey( int index ) {
		return getProcessMessageKey( index );
	}

	/** The name of a special file type (getSpecialFileTypeName). */
	protected static String getMessageKey( byte specialType ) {
		return getSpecialFileTypeName( specialType );
	}

	/** Other queued tasks never wait for this one unless a task class says so. */
	public boolean shouldSkip( com.ixdaria.afc.util.QueuedTask other ) {
		// Returning false means this task never gives way to another queued task; subclasses may
		// override this.
		return false;
	}

	/** The transport of a request type (createTransport). */
	protected final static BackupRequest getTransport( RequestGenerator tp, Class transportClass ) throws FileExpt {
		return createTransport( tp, transportClass );
	}

	/** The transport of a properties request type (createTransportWithStrings). */
	protected final static BackupRequest getPropertiesTransport( RequestGenerator tp, Class transportClass ) throws FileExpt {
		return createTransportWithStrings( tp, transportClass );
	}

	/**
	 * Sets the cancel flag and notifies the cancel handler.
	 */
	public void cancel() {
		// The flag is only polled. A block send already in progress finishes or fails first, and
		// the next loop check then throws CancelledExpt or returns.
		stopped = true;

		if ( s_cancel_bfs != null ) {
			s_cancel_bfs.cancel();
		}
	}

	/**
	 * Creates a <code>BackupRequest</code> object instance from the specified
	 * parameter (<code>RequestGenerator</code> object instance).
	 * @param tp A
	 * <code>RequestGenerator</code> object instance whose content is used to
	 * create a <code>BackupRequest</code> object instance.
	 * @param transportClass Class instance
	 * @return The created <code>BackupRequest</code> object instance.
	 * @throws FileExpt Exception thrown when the transport cannot be created by reflection.
	 */
	protected final static BackupRequest createTransport( RequestGenerator tp,
			Class transportClass ) throws FileExpt {
		// Builds the arguments for the transport's (String, String, String, String, int,
		// ProjectInfo) constructor; the int is always 0.
		String userName = tp.getUserName();
		String userDomain = tp.getUserDomain();
		String userPassword = tp.getUserPassword();
		String ownerId = tp.getOwnerId();

		BackupRequest brt = null;
		try
		{
			Object[] args = new Object[] { userName, userDomain, userPassword, ownerId, new Integer( 0 ),
					tp.getObcContext() };

			Class[] argsType = new Class[] { String.class,
					String.class,
					String.class,
					String.class, int.class,
					ProjectInfo.class };
			// getConstructor finds only public constructors with exactly these parameter types. A
			// mismatch surfaces as FileExpt wrapping NoSuchMethodException.
			Constructor constructor = transportClass.getConstructor( argsType );
			// Instantiation is serialized across all tasks through constructorLock.
			synchronized ( constructorLock )
			{
				// An exception from the transport's own constructor arrives wrapped in
				// InvocationTargetException and is wrapped again in FileExpt.
				brt = (BackupRequest) constructor.newInstance( args );
			}
		} catch ( NoSuchMethodException exp ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected NoSuchMethodException", exp );
		} catch ( InstantiationException exs ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected InstantiationException", exs );
		} catch ( IllegalAccessException exa ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected IllegalAccessException", exa );
		} catch ( InvocationTargetException eif ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected InvocationTargetException", eif );
		}

		return brt;
	}

	/**
	 * Creates a <code>BackupRequest</code> object instance from the specified
	 * parameter (<code>RequestGenerator</code> object instance).
	 * @param tp A
	 * <code>RequestGenerator</code> object instance whose content is used to
	 * create a <code>BackupRequest</code> object instance.
	 * @return The created <code>BackupRequest</code> object instance.
	 */
	protected final static BackupRequest createTransportWithStrings( RequestGenerator tp,
			Class transportClass ) throws FileExpt {
		String userName = tp.getUserName();
		String userDomain = tp.getUserDomain();
		String userPassword = tp.getUserPassword();
		String ownerId = tp.getOwnerId();

		BackupRequest brt = null;
		try {
			// Same as createTransport, except the constructor takes an extra String, passed empty,
			// before ProjectInfo. This variant creates the instance without taking
			// constructorLock.
			Object[] args = new Object[] { userName, userDomain, userPassword, ownerId, new Integer( 0 ), "", tp.getObcContext() };

			Class[] argsType = new Class[] { String.class,
					String.class,
					String.class,
					String.class, int.class,
					String.class,
					ProjectInfo.class };
			Constructor constructor = transportClass.getConstructor( argsType );
			brt = (BackupRequest) constructor.newInstance( args );
		} catch ( NoSuchMethodException exp ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected NoSuchMethodException", exp );
		} catch ( InstantiationException exs ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected InstantiationException", exs );
		} catch ( IllegalAccessException exa ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected IllegalAccessException", exa );
		} catch ( InvocationTargetException eif ) {
			throw new
			FileExpt( "[BackupRequestTask.init] Unexpected InvocationTargetException", eif );
		}

		return brt;
	}

	/**
	 * retrieve display name for the specified file
	 * @param bfLocal BackupFileLocal object instance
	 * @return display name
	 */
	protected final String getDisplayPath (
			BackupFileLocal bfLocal ) {
		// Gives the same result as getDisplayFullPath: both resolve the full path.
		return resolveDisplayPath( bfLocal, PathType.TO_PATH );
	}// getDisplayPath

	private
	String resolveDisplayPath (
			BackupFileLocal bfLocal, PathType which ) {

		String filePath;
		// FROM_PATH selects the item's file path; any other value selects its full path.
		if ( which == PathType.FROM_PATH ) {
			filePath = bfLocal.getFilePath();
		}
		else {
			filePath = bfLocal.getFullPath();
		}

		// The backup set type is matched against the exact type-name string.
		if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getTypeName() ) )
		{
			// MAPI directories are shown by folder path only; mails are shown by path plus
			// subject.
			if ( bfLocal.isDir() )
			{
				return MAPINodes.getDisplayPath( filePath, applicationSettingsId, mapiBackupManager );
			}
			else
			{
				return MAPINodes.getDisplayPath( filePath, bfLocal.getExMailSubject(), applicationSettingsId, mapiBackupManager );
			} // if-else
		}
		else if ( "Microsoft SQL Server".equals( backupSet.getTypeName() )) {
			// An empty display name falls back to the raw path. A null display name fails this
			// test and is returned as null.
			if("".equals(bfLocal.getDisplayName())){
				return filePath;
			} else {
				return bfLocal.getDisplayName();
			}
		}
		else {
			return filePath;
		} // if-else
	}

	protected final String getDisplayFilePath ( BackupFileLocal bfLocal ) {

		return resolveDisplayPath( bfLocal, PathType.FROM_PATH );
	}

	protected final String getDisplayFullPath ( BackupFileLocal bfLocal ) {

		return resolveDisplayPath( bfLocal, PathType.TO_PATH );
	}

	/**
	 * Writes checksum data for one source file into the local file f, logging start and completion
	 * to the event sink. For MAPI mail it first exports the mail to a temporary message file and
	 * reads that file instead. It returns quietly when the export fails, and also when stopped is
	 * set before the end of input.
	 */
	protected final
	void uploadChecksumFile(
			String sActualFileName, String sFilePath, long lFileSize,
			String sMailSubject, File f, String sFileType, String sToPath, boolean noChecksum, String sExtraHeaders )
					throws FileExpt, IOException, InterruptedException {
		final String sHeader = "BS_GENERAL_MSG_WITH_SYMBOL";
		final String sEntry = "GENERATE_CHECKSUM";
		final String sMsg = "BS_GENERAL_MSG" ;
		String sMsgAction = s_resource.getMessage(
				sHeader, s_resource.getMessage(sEntry) );
		String sLogDetail = s_resource.getMessage( sMsg, sMsgAction, sToPath );
		com.ixdaria.afc.event.FileEvent startEvent = new com.ixdaria.afc.event.FileEvent();
		startEvent.path = sToPath;
		eventSink.fireLogBackupEvent( startEvent );
		eventSink.fireLogInfoEvent( new com.ixdaria.afc.event.LogMessage( sFileType, sLogDetail ) );

		eventSink.fireLogServerInfoEvent( sLogDetail );

		BackupSetType.prepare();
		// The set's block size code drives GeneratorContext's block count for the given size.
		int blockSizeCode = backupSet.getSettings().getBlockSizeCode();
		// The block count is taken from the lFileSize argument, and taken again when a mail-file
		// size replaces it.
		int numBlocks = new GeneratorContext( blockSizeCode ).getBlockCount( lFileSize );

		// in case f's parent dir is not exists
		File pd = f.getParentFile();
		// mkdirs can return false when the directory appeared by the time it ran, so existence is
		// checked once more before failing with DELTA_CHK_ERROR.
		if ( pd != null && !pd.exists() ) {
			boolean madeDir = NameDecoder.mkdirs( pd, true );
			if ( !madeDir ) {
				madeDir = NameDecoder.exists( pd );
				if ( !madeDir ) {
					String emsg = s_resource.getMessage(
							"DELTA_CHK_ERROR", pd );
					eventSink.fireLogErrorEvent( emsg );
					throw new IOException( emsg );
				}
			}
		}

		byte[] buf = new byte[ 64 * 1024 ];

		// temporary message file of an Exchange mail, removed after upload
		File mailFileTemp = null;

		// The output file is opened before the mail branch, so f exists even when the export below
		// fails and the method returns.
		BufferedOutputStream bos =
				new BufferedOutputStream(
						new FileOutputStream( f ), 64 * 1024 );
		DataOutputStream dos = new DataOutputStream( bos );

		try {
			if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getTypeName() ) ) {
				// MAPI mail is exported under destination root / backup set name; that directory
				// is created on demand.
				File dirBackupSetDest = new File( backupSet.getDestinationRoot() + File.separator + backupSet.getBackupSetName() );
				if ( !dirBackupSetDest.exists() ) {
					NameDecoder.mkdirs( dirBackupSetDest, true );
				}

				if ( mapiBackupManager == null ) {
					throw new FileExpt( "MAPIExMessageBackupManager is not created" );
				}
				String sFolderPath =  new File( sFilePath ).getParent();
				String destPath = dirBackupSetDest.getAbsolutePath();
				String destFileName = uploadIdPrefix + "_" + Integer.toHexString( sequenceCounter.getSequence() ) + "_upload";
				// initThreadCOM and termThreadCOM bracket the export on the calling thread; the
				// finally block runs termThreadCOM even when saveToMessage throws.
				mapiBackupManager.initThreadCOM();
				try {
					sActualFileName = mapiBackupManager.saveToMessage( sFolderPath, sMailSubject, destPath, destFileName );
				} catch ( MSExMessageExpt exp ) {
					String errorMsg = "[BackupRequestTask.genChecksumFile] "
							+ s_resource.getMessage("UNEXPECTED_EXCEPTION")
							+ ": " + exp.getMessage()
							+ ", " + s_resource.getMessage( "MAIL" )
							+ " = " + "\"" + getDisplayPath( this.backupFile ) + "\""
							+ ", " + s_resource.getMessage( "DESTINATION" )
							+ " = " + "\"" + destPath + File.separator + destFileName + "\"";
					// An already-existing storage file is logged only as info when
					// MAPIConstants.IGNORE_STG_FILE_EXISTS is set; any other export error is a
					// warning. In both cases the item is skipped without an exception.
					if ( MAPIConstants.IGNORE_STG_FILE_EXISTS && exp instanceof MSExMessageExpt.StgFileAlreadyExistsExpt ) {
						eventSink.fireLogInfoEvent( errorMsg );
					} else {
						eventSink.fireLogWarnEvent( errorMsg );
					}// if-else
					return;
				} finally {
					mapiBackupManager.termThreadCOM();
				}
				mailFileTemp = new File( sActualFileName );
				// Size and block count are recomputed from the exported message file, because that
				// file is what transfer reads.
				lFileSize = mailFileTemp.length();
				numBlocks = new GeneratorContext( blockSizeCode ).getBlockCount( lFileSize );
			}
			// transfer writes checksum data to dos as the returned input is read. A null result
			// means the source could not be opened.
			TransferInput input =
					backupSet.transfer(
							sActualFileName, lFileSize, dos, numBlocks, false, false, encryptionConfig, null, sExtraHeaders );

			if ( input == null ) {
				String emsg = s_resource.getMessage(
						"FAILED_TO_GET_INPUTSTREAM", sActualFileName );
				throw new IOException( emsg );
			} // if

			try {
				// The bytes read are discarded; reading only drives transfer to fill f. The loop
				// ends at end of input with a BS_COMPLETE message, or when stopped is set, in
				// which case no completion message is logged.
				do {
					int iRead = input.read( buf );

					if ( iRead == -1 ) {
						String sLogMessage =
								s_resource.getMessage(
										sMsg, sLogDetail,
										s_resource.getMessage( "BS_COMPLETE" ) );

						sLogDetail =
								s_resource.getMessage(
										sMsg, sMsgAction,
										s_resource.getMessage( "BS_COMPLETE" ) );

						com.ixdaria.afc.event.FileEvent doneEvent = new com.ixdaria.afc.event.FileEvent();
						doneEvent.path = sToPath;
						eventSink.fireLogBackupEvent( doneEvent );
						eventSink.fireLogInfoEvent( new com.ixdaria.afc.event.LogMessage( sFileType, sLogMessage ) );
						eventSink.fireLogServerInfoEvent( sLogMessage );
						return;
					} // if

					// The return value of getProgress is ignored; one backup event is fired for
					// each buffer read.
					input.getProgress();
					com.ixdaria.afc.event.FileEvent readEvent = new com.ixdaria.afc.event.FileEvent();
					readEvent.path = sToPath;
					eventSink.fireLogBackupEvent( readEvent );
				} while ( !stopped );
			}

			finally {
				input.close();
			}
		}

		finally {
			// Closing dos flushes the buffered checksum data to f. The temporary mail file is then
			// deleted on every path that created it.
			dos.close();

			if ( mailFileTemp != null ) {
				if ( NameDecoder.exists( mailFileTemp ) ) {
					NameDecoder.delete( mailFileTemp );
				}
			} // if
		} // try
	} // uploadChecksumFile

	public static
	String getSpecialFileTypeName( byte specialType ) {
		// Any type code not listed below, including 0, yields an empty string.
		String sSpecialFileTypeName = "";
		ObcRes resources = ProjectInfo.getResources();

		// symbolic link types
		if ( specialType == 17
				|| specialType == 18
				|| specialType == 50
				|| specialType == 33 ) {
			sSpecialFileTypeName = resources.getMessage( "SYMBOLIC_LINK" );
		} else if ( specialType == 16 ) {
			sSpecialFileTypeName = resources.getMessage( "JUNCTION_POINT" );
		} else if ( specialType == 49
				|| specialType == 34 ) {
			sSpecialFileTypeName = resources.getMessage( "NAMED_PIPE" );
		}

		return sSpecialFileTypeName;
	}

	/**
	 * Returns the task's private clone, not the object passed to the constructor.
	 */
	public final BackupFileLocal getBackupFile() {
		return backupFile;
	}

	/**
	 * check whether we should skip this file/directory or not
	 * @param filesystem_node the node to check
	 * @return always <code>false</code>
	 */
	public
	boolean shouldSkip( com.ixdaria.afc.util.FileNode filesystem_node ) {
		return false;
	}

	/**
	 * For sending checksum files
	 */
	protected final void sendChecksumFile( String sLocalLoc, String sDestLoc,
			long lFileSize, long lDeltaSeq, String sAction,
			com.ixdaria.afc.event.ProgressEvent progress, String sTo, String sActionString, String sExtraHeaders, String sProtocolHeaders ) throws FileNotFoundException, FileExpt {

		// Per-type statistics use the length of the local checksum file. An action string other
		// than "new" or "upd" adds nothing.
		if ( "new".equals( sActionString ) )
			uploadStats.addBytesByType( com.ixdaria.obc.core.profile.UploadType.NEW_FILE, new File( sLocalLoc ).length() );
		else if ( "upd".equals( sActionString ) )
			uploadStats.addBytesByType( com.ixdaria.obc.core.profile.UploadType.UPDATED_FILE, new File( sLocalLoc ).length() );

		// "DeltaChk" sets the item type to "CD" and any other action sets "C"; apart from that
		// type, both branches send identically.
		if ( "DeltaChk".equals(sAction) ) {
			backupFile.setType( "CD" );
			// Sent with encryption off, no delta file, lOldFileSize equal to lFileSize, and
			// special and link type 2. The isDelta flag is true, so uploadFileBlocks reads the
			// data through DeltaUploadStream with cipher code "8193".
			sendFileWithRetries(
					sLocalLoc, sDestLoc, "BS_CHECKSUM_FILE_PROCESS", false, null,
					"CD", false, true, lFileSize, lDeltaSeq, "", "", "",
					"", "", "", "", "", "", lFileSize,
					(byte) 2, "", "", (byte) 2, progress,
					sTo, sActionString, false, sExtraHeaders, sProtocolHeaders );
		} else {
			backupFile.setType( "C" );
			sendFileWithRetries(
					sLocalLoc, sDestLoc, "BS_CHECKSUM_FILE_PROCESS", false, null,
					"C", false, true, lFileSize, lDeltaSeq, "", "", "",
					"", "", "", "", "", "", lFileSize,
					(byte) 2, "", "", (byte) 2, progress,
					sTo, sActionString, false, sExtraHeaders, sProtocolHeaders );
		}
	}

	protected final void sendDeltaFile(
			String sLocalLoc, String sDestLoc,
			long lFileSize, long lDeltaSeq,
			String sFileType,
			String sLabel, String sSourcePath, String sPath,
			String sOldCryptoName, String sPreFilePath, String sPreDestFullPath, String sItemType,
			String sPreFileName, String sCacheFolder, long lOldFileSize, byte specialType, String encryptKey,
			String cipherIV, byte linkFile, String sTo, String sExtraHeaders, String sProtocolHeaders
	) throws FileNotFoundException, FileExpt {

		// Progress is labelled with the localized DELTA word in square brackets.
		String sDelta = s_resource.getMessage( "DELTA" );
		com.ixdaria.afc.event.ProgressEvent progress =
				new com.ixdaria.afc.event.ProgressEvent(
						"upd", new StringBuffer().append("[")
						.append(sDelta).append("]").toString(), sDestLoc, "" );
		// isDelta is false here, so the delta data is read through backupSet.transfer like any
		// other file, with the action string "upd".
		sendFileWithRetries( sLocalLoc, sDestLoc, "BS_DELTA_FILE_PROCESS",
				false, null, sFileType, false, false, lFileSize, lDeltaSeq,
				sLabel, sSourcePath, sPath, sOldCryptoName, sPreFilePath, sPreDestFullPath, sItemType,
				sPreFileName, sCacheFolder, lOldFileSize, specialType, encryptKey, cipherIV, linkFile, progress
				, sTo, "upd", false, sExtraHeaders, sProtocolHeaders
		);
	}

	/**
	 * For sending files other than delta
	 */
	protected final void sendFile( String sLocalLoc, String sDestLoc,
			String sAction, boolean encrypt, File deltaFile,
			String sFileType, long lFileSize, long lDeltaSeq,
			String sLabel, String sSourcePath, String sPath,
			String sOldCryptoName, String sPreFilePath, String sPreDestFullPath, String sItemType,
			String sPreFileName, String sCacheFolder, long lOldFileSize, byte specialType, String encryptKey, String cipherIV, byte linkFile,
			com.ixdaria.afc.event.ProgressEvent progress, String sTo, String sActionString, boolean disableZip, String sExtraHeaders, String sProtocolHeaders ) throws FileNotFoundException, FileExpt {

		// Adds only the retry loop, with both the checksum and delta flags false.
		sendFileWithRetries( sLocalLoc, sDestLoc, sAction, encrypt, deltaFile,
				sFileType, false, false, lFileSize, lDeltaSeq, sLabel, sSourcePath, sPath,
				sOldCryptoName, sPreFilePath, sPreDestFullPath, sItemType, sPreFileName, sCacheFolder,
				lOldFileSize, specialType, encryptKey, cipherIV, linkFile, progress, sTo, sActionString, disableZip ,
				sExtraHeaders, sProtocolHeaders);
	}

	/**
	 * In any backup module, this is the method for upload files in worker thread.
	 */
	private final void sendFileWithRetries( String sLocalLoc, String sDestLoc, String sAction, boolean encrypt, File deltaFile, String sFileType, boolean isChecksum, boolean isDelta, long lFileSize, long lDeltaSeq, String sLabel, String sSourcePath, String sPath, String sOldCryptoName, String sPreFilePath, String sPreDestFullPath, String sItemType, String sPreFileName, String sCacheFolder, long lOldFileSize, byte specialType, String encryptKey, String cipherIV, byte linkFile, com.ixdaria.afc.event.ProgressEvent progress, String sTo, String sActionString, boolean disableZip, String sExtraHeaders, String sProtocolHeaders ) {
		// Attempts uploadFileBlocks at most four times (iRetry 0 to 3). The waits before retries
		// 1, 2 and 3 are 60, 120 and 240 seconds; when iRetry reaches 4, the loop ends with
		// RetryFailedExpt carrying BS_RETRY_REUPLOAD_FILE_FAILED.
		try {
			long lRetryInterval = 60000L;

			int iRetry = 0;
			for ( ; ; ) {
				// Cancellation is checked before every attempt. It raises CancelledExpt, which
				// leaves through the outer catch.
				if ( stopped ) {
					throw new CancelledExpt();
				} // if

				if ( iRetry > 3 ) {
					String emsg =
							s_resource.getMessage( "BS_RETRY_REUPLOAD_FILE_FAILED",
									new Integer( iRetry ), sLocalLoc, sDestLoc, sFileType );

					throw new RetryFailedExpt( emsg );
				} // if

				// If this was retry, we need to wait before trying again.
				if ( iRetry != 0 ) {
					// Wait.
					sleeper.sleep( lRetryInterval );

					// The wait time doubles on each retry.
					lRetryInterval = lRetryInterval << 1;
				} // if

				try
				{
					boolean override = false;

					uploadFileBlocks(
							sLocalLoc, sDestLoc, sAction, encrypt, deltaFile,
							sFileType, override, isDelta, lFileSize, lDeltaSeq,
							sLabel, sSourcePath, sPath, sOldCryptoName,
							sPreFilePath, sPreDestFullPath, sItemType, sPreFileName,
							sCacheFolder, lOldFileSize, specialType, encryptKey, cipherIV ,linkFile, progress, sTo, sActionString, disableZip,
							sExtraHeaders, sProtocolHeaders );

					// A normal return also covers the cases where uploadFileBlocks returned early
					// because stopped was set or a mail export failed.
					return;
				}
				catch ( FileNotFoundException ex )
				{
					// A missing source file is not retried.
					throw ex;
				}
				catch ( FileSkippedExpt fse ) {
					// Do nothing.
					return;
				}
				catch (ChecksumIncorrectExpt ciEx) {

					// A checksum mismatch reported by the server restarts the whole file from
					// block 1 after the wait.
					String sMsg = s_resource.getMessage(
							"BS_CHECKSUM_INCORRECT", backupFile.getFilePath() );
					eventSink.fireLogInfoEvent( sMsg );

					sMsg = s_resource.getMessage(
							"BS_RETRY_SENDING_FILE",
							new Long( lRetryInterval / 1000 ) );

					StringBuffer sb = new StringBuffer();
					sb.append( sMsg )
					.append ( " (" )
					.append( backupFile.getFilePath() )
					.append ( ")" );
					sMsg = sb.toString();
					// The retry notice is suppressed on the last attempt, because no further retry
					// follows it.
					if ( iRetry != 3 )
					{
						eventSink.fireLogInfoEvent( sMsg );
					}
					// Subtracts what the failed attempt already added to the progress statistics,
					// so the next attempt does not count the same bytes twice.
					uploadStats.removeTransferred( backupFile,
							lastRawReadSize, lastTotalReadSize );
				}
				catch ( ReUploadFileExpt rfe )
				{
					// Raised by sendBackupBlock when a block could not be delivered in time, by
					// parseReply for unknown replies, by the VMware size check and for forced
					// re-uploads; each of these restarts the file.
					String sMsg = FileBackupExpt.getMessageText( rfe );
					eventSink.fireLogInfoEvent( sMsg );

					sMsg = s_resource.getMessage(
							"BS_RETRY_SENDING_FILE",
							new Long( lRetryInterval / 1000 ) );

					StringBuffer sb = new StringBuffer();
					sb.append( sMsg )
					.append ( " (" )
					.append( backupFile.getFilePath() )
					.append ( ")" );
					sMsg = sb.toString();
					if ( iRetry != 3 )
					{
						eventSink.fireLogInfoEvent( sMsg );
					} // if

					uploadStats.removeTransferred( backupFile,
							lastRawReadSize, lastTotalReadSize );
				}
				catch (FileBackupExpt ioe)
				{
					// Any other FileBackupExpt ends this file at once, after its message is logged
					// and its counted bytes are removed.
					String sMsg = FileBackupExpt.getMessageText( ioe );
					eventSink.fireLogInfoEvent( sMsg );

					uploadStats.removeTransferred( backupFile,
							lastRawReadSize, lastTotalReadSize );
					throw ioe;
				}
				catch ( TransferExpt toe )
				{
					// Transport errors are retried in the same way as a re-upload request.
					String sMsg = FileBackupExpt.getMessageText( toe );
					eventSink.fireLogInfoEvent( sMsg );

					sMsg = s_resource.getMessage(
							"BS_RETRY_SENDING_FILE",
							new Long( lRetryInterval / 1000 ) );

					StringBuffer sb = new StringBuffer();
					sb.append( sMsg )
					.append ( " (" )
					.append( backupFile.getFilePath() )
					.append ( ")" );
					sMsg = sb.toString();
					if ( iRetry != 3 )
					{
						eventSink.fireLogInfoEvent( sMsg );
					}
					uploadStats.removeTransferred( backupFile,
							lastRawReadSize, lastTotalReadSize );
				}
				catch ( Throwable exp ) {
					// Anything else is not retried. It is wrapped in RetryFailedExpt with the
					// source path and, when it differs, the upload path.
					String logmsg = FileBackupExpt.getMessageText( exp );
					eventSink.fireLogInfoEvent ( logmsg );

					uploadStats.removeTransferred( backupFile,
							lastRawReadSize, lastTotalReadSize );

					String fmsg;
					if ( sLocalLoc.equals( sDestLoc ) ) {
						fmsg = "[BackupRequestTask.uploadFiles] Unexpected exception for sFilename="
								+ sLocalLoc + " sFileType=" + sFileType;
					} else {
						fmsg = "[BackupRequestTask.uploadFiles] Unexpected exception for sFilename="
								+ sLocalLoc + " sUploadPath=" + sDestLoc + " sFileType=" + sFileType;
					}
					RetryFailedExpt rfae = new RetryFailedExpt( fmsg );
					rfae.initCause( exp );

					throw rfae;
				}

				// Only the retried cases reach this increment.
				iRetry++;
			}
		} catch ( Throwable thrown ) {
			// rethrow lets the caught Throwable, checked or not, leave unchanged even though this
			// method declares no exceptions.
			throw AbstractBackupRequestTask.<RuntimeException>rethrow( thrown );
		}
	}

	/**
	 * @throws ReUploadFileExpt
	 * @throws ChecksumIncorrectExpt
	 */
	private final void uploadFileBlocks( String sLocalLoc, String sDestLoc,
			String sAction, boolean encrypt, File deltaFile, String sBackupFileType,
			boolean noCRC, boolean isDelta, long lFileSize, long lDeltaSeq,
			String sLabel, String sSourcePath, String sPath, String sOldCryptoName,
			String sPreFilePath, String sPreDestFullPath, String sItemType, String sPreFileName,
			String sCacheFolder, long lOldFileSize, byte specialType, String encryptKey,
			String cipherIV, byte linkFile, com.ixdaria.afc.event.ProgressEvent progress
			, String sTo, String sActionString, boolean disableZip, String sExtraHeaders
			, String sProtocolHeaders) throws
	ReUploadFileExpt, ChecksumIncorrectExpt, FileExpt, IOException, InterruptedException {

		// Reset so that progress deltas and the retry handler's subtraction refer only to this
		// attempt.
		lastRawReadSize = 0;
		lastTotalReadSize = 0;

		// A cancelled task returns without sending, and sendFileWithRetries treats that return as
		// success.
		if ( stopped ) {
			return;
		}

		// Block numbers start at 1 and rise by one for each BackupFileRequest sent for the file.
		long lBlockSeq = 1;

		// Flushes anything still pending on the shared transport before this file's first block.
		transport.flush();

		// the total file size
		long lTotalFileSize;

		long lSentSize = baseTime;
		transport.getElapsedTime();

		// For types "D" and "I", the requests carry the local file's current length instead of the
		// lFileSize argument.
		if ( ( "D".equals( sBackupFileType )
				|| "I".equals( sBackupFileType ) ) ) {
			File tempFile = new File( sLocalLoc );
			lTotalFileSize = tempFile.length();
		} else {
			lTotalFileSize = lFileSize;
		}

		// For reading the block
		byte[] cache = new byte[ 64 * 1024 ];

		// Stays -1 unless an encrypted transfer with a delta file computes the real count below;
		// the value is sent in every block request.
		int numBlocks = -1; // -1 for uncalculated;

		// Special handling for symbolic link
		if ( "L".equals( sBackupFileType ) ) {
			EmptyHolder eh = new EmptyHolder();
			// The value is "T" when linkFile is 0 and "F" otherwise; this flag fills the file-type
			// slot of the request.
			String sIsFile = ( linkFile == 0 ) ? "T" : "F";

			BackupFileRequest bfreq =
					new BackupFileRequest(
							sDestLoc, this.ownerId, lDeltaSeq, "0", "400",
							lBlockSeq, 0, sIsFile,
							-1, sItemType, sLabel, sSourcePath, sPath, sOldCryptoName,
							sPreFilePath, sPreDestFullPath, sPreFileName, sCacheFolder, 0,
							sLocalLoc, specialType, encryptKey, cipherIV, linkFile,
							uploadStats.getTotalCount(), uploadStats.getFileCount(),
							uploadStats.getTotalBytes(false), uploadStats.getTotalSize(),
							sExtraHeaders );

			String sFType = getSpecialFileTypeName( specialType );

			String sAct = "[" + sFType + "]";
			String sFTypeMessage = s_resource.getMessage( "BS_GENERAL_MSG", s_resource.getMessage(
					sAction ), sAct );
			String sMessageSym = s_resource.getMessage(
					"BS_GENERAL_MSG_WITH_SYMBOL", sFTypeMessage );

			sFTypeMessage = s_resource.getMessage( "BS_GENERAL_MSG", sMessageSym,
					sTo );
			RequestParams param = new RequestParams ( "info", sFTypeMessage, sActionString, false );
			eventSink.fireLogInfoEvent( sFTypeMessage );
			eventSink.fireLogUploadEvent( progress );

			transport.send ( bfreq );
			sendBackupBlock();

			transport.flush();
			uploadStats.recordChecksum ( this.backupFile );
			return;
		} // if


		else if ( "T".equals( sBackupFileType ) ) {

			EmptyHolder eh = new EmptyHolder();
			BackupFileRequest bfreq =
					new BackupFileRequest(
							sDestLoc, this.ownerId, 0, "0", "400",
							lBlockSeq, 0, sBackupFileType, -1,
							sItemType, sLabel, sSourcePath, sPath, sOldCryptoName,
							sPreFilePath, sPreDestFullPath, sPreFileName, sCacheFolder, 0,
							sLocalLoc, specialType, encryptKey, cipherIV, linkFile,
							uploadStats.getTotalCount(), uploadStats.getFileCount(),
							uploadStats.getTotalBytes(false), uploadStats.getTotalSize(),
							sExtraHeaders );

			String sMessage = s_resource.getMessage(
					"BS_GENERAL_MSG_WITH_SYMBOL", s_resource.getMessage(
							sAction ) );
			sMessage = s_resource.getMessage( "BS_GENERAL_MSG", sMessage, sTo );
			RequestParams param = new RequestParams ( "info", sMessage, sActionString, false );
			eventSink.fireLogInfoEvent( sMessage );

			eventSink.fireLogUploadEvent( progress );
			transport.send( bfreq );
			long size = bfreq.getSerializedSize();

			sendBackupBlock();
			uploadStats.recordChecksum ( this.backupFile );

			return;
		} // if

		// temporary message file of an Exchange mail, removed after upload
		File mailFileTemp = null;

		// path the data is actually read from
		String sReadPath = sLocalLoc;

		// MAPI mail items of type "F" are first exported to a temporary message file, and that
		// file is read instead of sLocalLoc.
		if ( "Microsoft Exchange Mail (MAPI)".equals( backupSet.getTypeName() ) && "F".equals( sBackupFileType ) ) {
			File dirBackupSetDest = new File( backupSet.getDestinationRoot() + File.separator + backupSet.getBackupSetName() );
			if ( !dirBackupSetDest.exists() ) {
				NameDecoder.mkdirs( dirBackupSetDest, true );
			}

			if ( mapiBackupManager == null ) {
				throw new FileExpt( "MAPIExMessageBackupManager is not created" );
			}
			String sFolderPath = new File( sDestLoc ).getParent();
			String destPath = dirBackupSetDest.getAbsolutePath();
			String destFileName = uploadIdPrefix + "_" + Integer.toHexString( sequenceCounter.getSequence() ) + "_upload";
			mapiBackupManager.initThreadCOM();
			try {
				sReadPath = mapiBackupManager.saveToMessage( sFolderPath, sLabel, destPath, destFileName );
			} catch ( MSExMessageExpt exp ) {
				String errorMsg = "[BackupRequestTask._uploadFiles] "
						+ s_resource.getMessage("UNEXPECTED_EXCEPTION")
						+ ": " + exp.getMessage()
						+ ", " + s_resource.getMessage( "MAIL" )
						+ " = " + "\"" + getDisplayPath( this.backupFile ) + "\""
						+ ", " + s_resource.getMessage( "DESTINATION" )
						+ " = " + "\"" + destPath + File.separator + destFileName + "\"";
				if ( MAPIConstants.IGNORE_STG_FILE_EXISTS && exp instanceof MSExMessageExpt.StgFileAlreadyExistsExpt ) {
					eventSink.fireLogInfoEvent( errorMsg );
				} else {
					eventSink.fireLogWarnEvent( errorMsg );
				}// if-else
				// A failed export returns normally, before the try below, so the item is skipped
				// without retry and there is nothing to clean up.
				return;
			} finally {
				mapiBackupManager.termThreadCOM();
			}

			mailFileTemp = new File( sReadPath );
			lTotalFileSize = mailFileTemp.length();
			// Removing and re-adding the item around setFileSize replaces its old size in the
			// progress totals with the exported file's size.
			uploadStats.recordFile( this.backupFile, false );// remove the file size to recalibrate
			backupFile.setFileSize( lTotalFileSize );
			uploadStats.recordFile( this.backupFile, true );// put back the file size
			lFileSize = lTotalFileSize;
		} // if

		DataOutputStream dosTemp = null;
		// The helper is created for every upload attempt and releases sReadPath in the finally
		// block.
		ProfileHelper helper = ProfileHelper.create( backupSet );
		TransferInput input;
		String sCryptMethod;

		// With noCRC the source is read through ChecksumUploadStream and cipher code "0"; with
		// isDelta through DeltaUploadStream and "8193". Otherwise the backup set's transfer
		// pipeline is used and the cipher's name is sent.
		if ( noCRC ) {
			input =
					new ChecksumUploadStream( sReadPath, lFileSize, obcContext.getTempDir() );
			sCryptMethod = "0";
		}

		else if ( isDelta ) {
			input = new DeltaUploadStream( sReadPath, lFileSize, obcContext.getTempDir() );
			sCryptMethod = "8193";
		}
		else {
			BackupSetType.prepare();

			// Only an encrypted upload with a delta file target also writes checksum data to
			// deltaFile while uploading; it is also the only case where the block count is known
			// in advance.
			if ( encrypt && deltaFile != null )
			{
				int blockSizeCode = backupSet.getSettings().getBlockSizeCode();

				GeneratorContext ranGenInner = new GeneratorContext ( blockSizeCode );
				numBlocks = ranGenInner.getBlockCount( lFileSize );

				File parentFolder = deltaFile.getParentFile();
				if ( parentFolder != null ) {
					// As in uploadChecksumFile, a failed mkdirs is accepted when the folder exists
					// afterwards.
					boolean isLinkFolder = NameDecoder.exists( parentFolder );

					if ( !isLinkFolder ) {
						boolean madeDir = NameDecoder.mkdirs( parentFolder, true );
						if ( !madeDir ) {
							isLinkFolder = NameDecoder.exists( parentFolder );

							if ( !isLinkFolder ) {
								String msg = s_resource.getMessage( "DELTA_CHK_ERROR", parentFolder );
								eventSink.fireLogErrorEvent( msg );
								throw new IOException( msg );
							}
						}
					}
				} // if

				BufferedOutputStream buffTemp =
						new BufferedOutputStream(
								new FileOutputStream( deltaFile ),
								64 * 1024 );
				dosTemp = new DataOutputStream( buffTemp );
				input = backupSet.transfer( sReadPath, lFileSize, dosTemp, numBlocks, false, disableZip, encryptionConfig, helper, sProtocolHeaders );

			} else {
				input = backupSet.transfer(
						sReadPath, lFileSize, false, disableZip, encryptionConfig, helper, sProtocolHeaders);
			} // if-else

			// A null input throws a plain IOException. sendFileWithRetries handles it in its
			// unexpected-error branch, so the file fails without retry.
			if ( input == null ) {
				String emsg = s_resource.getMessage("FAILED_TO_GET_INPUTSTREAM", sReadPath );
				throw new IOException( emsg );
			} // if
			// actual data length of the file
			if (!"".equals(sProtocolHeaders))
			{
				BackupFileHeader bfh = new BackupFileHeader(sReadPath, sProtocolHeaders);
				lTotalFileSize = bfh.getFileSize();
				uploadStats.recordFile( this.backupFile, false );// remove the file size to recalibrate
				backupFile.setFileSize( lTotalFileSize );
				uploadStats.recordFile( this.backupFile, true );// put back the file size
				lFileSize = lTotalFileSize;
			}

			if ( DebugLog.debugEnabled ) {
				DebugLog.logDebug( "RequestGenerator", "getUserInputStream FileSize " + lFileSize );
			} // if
			sCryptMethod = backupSet.getCipher().getName();
			if ( DebugLog.debugEnabled ) {
				eventSink.fireInfoEvent(
						new StringBuffer( "[RequestGenerator]" )
						.append( " Crypto for " )
						.append( sDestLoc )
						.append( " is " )
						.append( sCryptMethod ).toString() );
			} // debug
		} // if

		try {

			// The file's first request; each later request is created when the previous block is
			// sent.
			BackupFileRequest bfreq =
					new BackupFileRequest(
							sDestLoc, this.ownerId, lDeltaSeq, sCryptMethod, "400",
							lBlockSeq, lTotalFileSize, sBackupFileType, numBlocks,
							sItemType, sLabel, sSourcePath, sPath, sOldCryptoName,
							sPreFilePath, sPreDestFullPath, sPreFileName, sCacheFolder, lOldFileSize,
							sLocalLoc, specialType, encryptKey, cipherIV, linkFile,
							uploadStats.getTotalCount(), uploadStats.getFileCount(),
							uploadStats.getTotalBytes(false), uploadStats.getTotalSize(),
							sExtraHeaders );

			// space left in the current block
			long blockRemain = baseTime - transport.getElapsedTime();

			// iCacheBlockRead counts the bytes already held in cache from short reads; readLen is
			// the space still free in the 64 KiB buffer.
			int iCacheBlockRead = 0;
			int readLen = 64 * 1024;
			// Last percentage reported; log lines and upload events fire only when it changes.
			int lastProgress = 0;

			int iRead = 0;

			if ( debugEnabled ) {
				System.out.println( LogHelper.timestamp()
						+ "[BackupRequestTask][_uploadFiles] sFileType: " + sBackupFileType
						+ ", sUploadPath: " + sDestLoc + ", lFileSize: " + lFileSize  );
			} // debug
			boolean firstBlock = true;

			// Short reads are gathered until cache holds 64 KiB. A 40000-byte read leaves readLen
			// at 25536, and a following 25536-byte read fills the buffer, so 65536 bytes are
			// appended at once.
			while ( ( iRead = input.read( cache, iCacheBlockRead, readLen ) )
					!= -1 ) {
				if ( debugEnabled ) {
					System.out.println( LogHelper.timestamp()
							+ "[BackupRequestTask][_uploadFiles] iRead: "
							+ iRead);
				} // debug

				// A cancel exits at once: the partly filled request is dropped, and the finally
				// block closes the input.
				if ( stopped ) {
					return;
				}

				// Zero-byte reads leave the buffer state untouched.
				if ( iRead == 0 ) {
					continue;
				} // if

				// While the buffered bytes plus the new ones stay below the block budget, data is
				// appended to the current request and the budget shrinks by that amount.
				if ( ( iCacheBlockRead + iRead ) < blockRemain ) {
					if ( iRead < readLen ) {
						// buffer not full yet, keep reading
						iCacheBlockRead += iRead;
						readLen = readLen - iRead;
						continue;
					}
					bfreq.appendData( cache, 0, ( iCacheBlockRead + iRead ) );
					bfreq.setCompressedSize( input.getTotalReadSize() );
					blockRemain -= ( iCacheBlockRead + iRead );
				} else {
					// block full: send it and start the next one with the data read
					lastProgress = sendBlockAndUpdate( bfreq, input, progress, sAction, sDestLoc, sTo, lastProgress, disableZip, firstBlock );
					// After the first send, later progress messages are logged with firstBlock
					// false.
					firstBlock = false;
					// Data that does not fit opens the next request. With a budget of 100000
					// bytes, the first 65536-byte buffer is appended (34464 left); the second does
					// not fit, so block 1 is sent and those bytes start block 2.
					lBlockSeq++;
					bfreq = new BackupFileRequest(
							sDestLoc, this.ownerId, lDeltaSeq, sCryptMethod,
							"400", lBlockSeq, lTotalFileSize,
							sBackupFileType, numBlocks,
							sItemType, sLabel, sSourcePath, sPath, sOldCryptoName,
							sPreFilePath, sPreDestFullPath, sPreFileName, sCacheFolder, lOldFileSize,
							sLocalLoc, specialType, encryptKey, cipherIV, linkFile,
							uploadStats.getTotalCount(), uploadStats.getFileCount(),
							uploadStats.getTotalBytes(false), uploadStats.getTotalSize(),
							sExtraHeaders );

					bfreq.appendData( cache, 0, ( iCacheBlockRead + iRead ) );
					bfreq.setCompressedSize( input.getTotalReadSize() );
					// The new block's budget is taken afresh from baseTime and the transport.
					blockRemain = baseTime - transport.getElapsedTime();
				}
				// The buffer is empty again after every append.
				iCacheBlockRead = 0;
				readLen = 64 * 1024;
				if ( debugEnabled ) {
					System.out.println( LogHelper.timestamp()
							+ "[BackupRequestTask][_uploadFiles] RawReadSize=" + input.getRawReadSize()
							+ ", TotalReadSize=" + input.getTotalReadSize() );
				} // if
			} // while

			// Discards the completed read and forces the file to be uploaded again until
			// blockRetryCount reaches maxBlockRetries. With 2, the first two full reads end in
			// ReUploadFileExpt and the third proceeds. A value of 4 or more uses up all four
			// attempts of sendFileWithRetries on the first file.
			if ( blockRetryCount < maxBlockRetries ) {
				blockRetryCount++;
				throw new ReUploadFileExpt();
			}

			// For "VMware Virtualization" sets, the raw bytes read must equal the expected size;
			// otherwise the file is re-uploaded.
			long rawReadSize = input.getRawReadSize();
			if ( "VMware Virtualization".equals( backupSet.getTypeName() ) && lFileSize != rawReadSize )
			{
				String sMsg = s_resource.getMessage( "BS_UPLOADED_FILE_SIZE_INCORRECT",
						sDestLoc, new Long( lFileSize ), new Long( rawReadSize ));
				eventSink.fireLogErrorEvent( sMsg );
				sMsg = s_resource.getMessage("EXPECTED_SIZE_NOT_EQUAL_UPLOAD_SIZE");
				throw new ReUploadFileExpt( sMsg );
			}

			// The last block receives the bytes gathered by short reads before end of input,
			// possibly none, plus the checksum of all data read.
			bfreq.appendData( cache, 0, iCacheBlockRead );
			bfreq.setCompressedSize( input.getTotalReadSize() );
			bfreq.setChecksum(input.getChecksumValue());

			// The final block is sent even when it carries no data, so the server always receives
			// the checksum.
			sendBlockAndUpdate(bfreq, input, progress, sAction, sDestLoc, sTo, lastProgress, disableZip, firstBlock );

			// check if we need to send the last block once more
			if ( retrySendLastBlock )
			{
				// The last block is sent and confirmed a second time, without updating the
				// progress statistics.
				eventSink.fireLogInfoEvent(
						"[Debug] retry sending the last block of file \"" + sTo + "\"" );

				eventSink.fireLogUploadEvent( progress );

				transport.send( bfreq );
				sendBackupBlock();

				transport.flush();
			}

			// The item is recorded as complete only after its final block is confirmed.
			uploadStats.recordChecksum( this.backupFile );
		} // try
		finally {

			// Runs on every exit from the try, including cancel and forced re-upload: it closes
			// the input, releases the helper's hold on the read path, closes the delta output and
			// deletes any temporary mail file.
			if ( input != null ) {
				input.close();
			}

			if (helper != null) {
				helper.release(sReadPath);
			}

			if ( dosTemp != null ) {
				dosTemp.close();
			}// if

			if ( mailFileTemp != null ) {
				if ( NameDecoder.exists( mailFileTemp ) ) {
					NameDecoder.delete( mailFileTemp );
				}// if
			} // if
		} // finally
	} // uploadFileBlocks

	private
	int sendBlockAndUpdate ( BackupFileRequest bfreq, TransferInput input,
			com.ixdaria.afc.event.ProgressEvent progress, String sResAction, String sDestLoc
			, String sTo, int lastProgress, boolean disableZip, boolean firstBlock ) throws FileExpt
	{
		// With disableZip, percentages above 100 are capped at 100.
		int percent = input.getProgress();

		if ( disableZip )
		{
			if ( percent > 100 )
			{
				percent = 100;
			} // if
		}
		if ( DebugLog.debugEnabled ) {
			DebugLog.logDebugFiltered( "RequestGenerator", "uploading " + sDestLoc,
					Integer.toString( percent ) );
		} // if
		// Progress is logged only when the percentage has changed since the previous block;
		// firstBlock is passed through to the log event.
		if ( lastProgress != percent )
		{
			String sMessage = s_resource.getMessage( sResAction );

			sMessage = s_resource.getMessage( "BS_GENERAL_PROCESS_SMSG",
					sMessage, new Integer( percent ), sTo );

			eventSink.fireLogInfoEvent( sMessage, firstBlock );
		}

		// Sending, confirming and flushing all happen before the statistics change, so a failed
		// block leaves uploadStats untouched.
		transport.send( bfreq );
		sendBackupBlock();

		transport.flush();

		// Clears the request once the server has confirmed it.
		bfreq.clear();

		// count the newly transferred raw and total sizes
		long rawReadSize = input.getRawReadSize();
		long totalReadSize = input.getTotalReadSize();
		// Only the growth since the previous block is added; raw totals of 100000 and then 165536
		// add 65536.
		long rawSize = rawReadSize - lastRawReadSize;
		long totalSize = totalReadSize - lastTotalReadSize;

		uploadStats.addTransferred ( this.backupFile, rawSize, totalSize );
		lastRawReadSize = rawReadSize;
		lastTotalReadSize = totalReadSize;

		if ( lastProgress != percent )
		{
			eventSink.fireLogUploadEvent( progress );
		}

		// The returned value becomes lastProgress for the next block.
		return percent;
	} // sendBlockAndUpdate

	protected final
	void sendBackupBlock() throws FileExpt {
		try {
			// Check for the no send flag.
			if ( BackupJobSettings.noSendBackupJobBlock ) {
				return;
			}

			long lRetryInterval = 60000L;

			long lTime = 0;

			// SEQ is the job sequence unless the transport has a current request, whose own
			// sequence replaces it.
			transport.putParam( "SEQ", sequenceCounter.getSequence() );
			BackupFileRequest current = transport.getCurrentRequest();
			if ( current != null ) {
				transport.putParam( "SEQ", current.getSeq() );
			}// if

			int iRetry = 0;
			for ( ; ; ) {

				if ( stopped ) {
					throw new CancelledExpt();
				} // if

				// Retries are bounded by total waiting time, not by count. Waits grow through 60,
				// 120, 180, 240 and 300 seconds, then stay at 300. With the 30-minute default,
				// nine sends are tried, and the tenth pass throws ReUploadFileExpt, which restarts
				// the whole file.
				if ( lTime >= blockRetryTimeoutMillis ) {
					// No more retries.
					throw new ReUploadFileExpt();
				} // if

				if ( iRetry != 0 ) {
					// If this was retry, we need to wait before trying again.
					String sMsg = s_resource.getMessage(
							"BS_RETRY_SENDING_BLOCK", new Long( lRetryInterval / 1000) );

					StringBuffer sb = new StringBuffer();
					sb.append( sMsg ).
					append( " (" ).
					append( backupFile.getFullPath() ).
					append( ")" );

					sMsg = sb.toString();

					// Logs the retry with the full path and fires a backup event for the file
					// before sleeping.
					eventSink.fireRetryLogInfoEvent( sMsg );
					com.ixdaria.afc.event.FileEvent event = new com.ixdaria.afc.event.FileEvent();
					event.path = backupFile.getFilePath();
					eventSink.fireLogBackupEvent( event );

					// Wait.
					sleeper.sleep(lRetryInterval);

					// Consider total elapsed time.
					lTime += lRetryInterval;

					// The wait time grows by one minute, up to five minutes.
					if ( lRetryInterval < 300000L ) { // 5 mins
						lRetryInterval += 60000L;
					} // if
				} // if

				try {

					// The time taken to open the reply stream, together with the transport's
					// elapsed time, is fed to the shared RateMonitor.
					RateMonitor cm = RateMonitor.getInstance();
					long lStart = System.currentTimeMillis();
					RetryingRequestSender sender = new RetryingRequestSender(transport);

					InputStream _400Request = sender.openStream();

					// A null reply stream is taken as success without any parsing.
					if ( _400Request == null ) {
						return;
					}

					try {
						long lStop = System.currentTimeMillis();

						cm.addSample(
								transport.getElapsedTime(), lStart, lStop );

						BufferedReader reader =
								new BufferedReader( new InputStreamReader( _400Request ) );
						try {
							// parseReply either returns for an accepted block or throws to signal
							// what happens next.
							parseReply( reader );
						} finally {
							reader.close();
						} // try
					} finally {
						if ( _400Request != null ) {
							_400Request.close();
						}
					} // try

					return;

				} // try
				catch ( IOException exio ) {
					// Will be retried.
					String sMsg = FileBackupExpt.getMessageText( exio );
					// I/O errors and a RETRY reply both resend the same block after the next wait.
					eventSink.fireLogInfoEvent( sMsg );
				}
				catch ( ReUploadBlockExpt rbe ) {
					// Will be retried.
					String sMsg = FileBackupExpt.getMessageText( rbe );
					eventSink.fireLogInfoEvent( sMsg );
				}
				catch ( FileBackupExpt ex ) {
					String sMsg = FileBackupExpt.getMessageText( ex );
					eventSink.fireLogInfoEvent( sMsg );

					if (debugEnabled)
					{
						System.out.println( LogHelper.timestamp() +
								"[BackupRequestTask][sendBackupBlock]"+
								"Fail to upload (" +
								backupFile.getFullPath() +
								") caused by FileBackupException, reason=" + ex.getMessage() );
					}
					// Any FileBackupExpt other than ReUploadBlockExpt leaves unchanged, and
					// sendFileWithRetries decides whether the file is retried.
					throw ex;
				} // FileBackupExpt
				catch (Throwable exp)
				{
					String logMsg = FileBackupExpt.getMessageText( exp );
					eventSink.fireLogInfoEvent ( logMsg );

					if (debugEnabled)
					{
						System.out.println( LogHelper.timestamp() +
								"[BackupRequestTask][sendBackupBlock]"+
								"Fail to upload (" +
								backupFile.getFullPath() +
								") caused by Throwable, reason=" + exp.getMessage());
					}

					// Any other error, such as a runtime exception while reading the reply,
					// becomes ReUploadFileExpt so that the file is sent again.
					ReUploadFileExpt almostCertainLy = new ReUploadFileExpt( "[BackupRequestTask.sendBackupBlock] Unexpected throwable" );
					almostCertainLy.initCause( exp );

					throw almostCertainLy;
				}
				// Retry is performed.
				iRetry++;
			} // for
		} catch ( Throwable thrown ) {
			// As in sendFileWithRetries, rethrow passes checked exceptions on unchanged.
			throw AbstractBackupRequestTask.<RuntimeException>rethrow( thrown );
		}
	} // sendBackupBlock

	private
	void parseReply( BufferedReader reader )
			throws JobInterruptedExpt, QuotaExceededExpt, ReUploadBlockExpt, ReUploadFileExpt,
			ServerStoppedExpt, UserLockedExpt, UserNotExistExpt, UserSuspendedExpt
			, ChecksumIncorrectExpt, GroupQuotaExceededExpt, GroupTotalQuotaExceededExpt, IOException
	{
		// Only the first reply line decides the outcome, matched exactly against fixed reply
		// strings; the remaining lines are read only for unrecognized replies.
		String sReceivedData = reader.readLine();
		if ("<Reply><OK/></Reply>".equals(sReceivedData))
		{
			return;
		}

		if (debugEnabled) {
			System.out.println( LogHelper.timestamp() +
					"[BackupRequestTask][parseReply]" + sReceivedData );
		} // if

		// RETRY resends the same block, while CHECKSUM_INCORRECT makes sendFileWithRetries restart
		// the whole file.
		if ("<Reply><RETRY/></Reply>".equals( sReceivedData )) {
			throw new ReUploadBlockExpt();

		} // if

		if ("<Reply><CHECKSUM_INCORRECT/></Reply>".equals( sReceivedData )) {
			throw new ChecksumIncorrectExpt();

		} // if

		// SKIP_OVERWRITE is logged and then treated like OK.
		if ("<Reply><SKIP_OVERWRITE/></Reply>".equals( sReceivedData )) {

			String sMessage = s_resource.getMessage( "SKIP_OVERWRITE", this.backupFile.getFilePath() );
			this.eventSink.fireLogInfoEvent( sMessage );
			return;
		}

		// Each quota reply notifies the sink twice, once with the localized message and once with
		// the raw reply, before throwing.
		if ("<Reply><QUOTA_EXCEEDED/></Reply>".equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "BS_QUOTA_EXCEEDED" );
			eventSink.fireInterruptedByQuotaEvent( sMessage );
			eventSink.fireQuotaExceededEvent( "<Reply><QUOTA_EXCEEDED/></Reply>" );

			throw new QuotaExceededExpt();
		} // if

		if ("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals( sReceivedData ))
		{
			String sMessage = s_resource.getMessage( "BS_GROUP_QUOTA_EXCEEDED" );
			eventSink.fireInterruptedByQuotaEvent( sMessage );
			eventSink.fireQuotaExceededEvent( "<Reply><GROUP_QUOTA_EXCEEDED/></Reply>" );

			throw new GroupQuotaExceededExpt();
		} // group quota exceeded

		if ("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals( sReceivedData ))
		{
			String sMessage = s_resource.getMessage( "GROUP_TOTAL_QUOTA_EXCEEDED" );
			eventSink.fireInterruptedByQuotaEvent( sMessage );
			eventSink.fireQuotaExceededEvent( "<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>" );

			throw new GroupTotalQuotaExceededExpt();
		} // total group quota exceeded

		// Job, server and account replies fire a stop event and then throw.
		if ("<Reply><JOB_INTERRUPTED/></Reply>"
				.equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "JOB_INTERRUPTED" );
			eventSink.fireStopByJobInterruptedEvent( sMessage );
			throw new JobInterruptedExpt();
		} // if

		if ("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>"
				.equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "SERVER_STOPPED" );
			eventSink.fireStopByServerStoppedEvent( sMessage );
			throw new ServerStoppedExpt();
		} // if

		if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>"
				.equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "USER_NOT_EXIST" );
			eventSink.fireStopByDeleteUserEvent( sMessage );
			throw new UserNotExistExpt();
		} // if

		if ("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>"
				.equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "USER_LOCKED" );
			eventSink.fireStopByLockUserEvent( sMessage );
			throw new UserLockedExpt();
		} // if

		if ("<ROOT><USER ERROR=\"USER_SUSPENDED\"/></ROOT>"
				.equals( sReceivedData )) {
			String sMessage = s_resource.getMessage( "USER_SUSPENDED" );
			eventSink.fireStopByUserSuspendedEvent( sMessage );
			throw new UserSuspendedExpt();
		} // if

		// A reply that neither starts with <Reply> nor contains <ROOT> is logged as a local error,
		// line by line to the end of the stream, and then the file is re-uploaded.
		if ( !sReceivedData.startsWith( "<Reply>" ) &&
				sReceivedData.indexOf( "<ROOT>" ) < 0 ) {
			String sMsg = sReceivedData;
			do {
				this.eventSink.fireLogLocalErrorEvent( sMsg );
			} while ( (sMsg = reader.readLine()) != null );

			throw new ReUploadFileExpt();
		} // if

		// Pass the server side error message to the client
		String sWarn = com.ixdaria.afc.cloud.ServerReply.extractErrorMessage( sReceivedData );
		// Otherwise the server's error message is extracted; when none is found, the raw reply
		// line is logged and used as the message.
		if ( "".equals( sWarn ) ) {
			sWarn = sReceivedData;
		}
		eventSink.fireLogLocalInfoEvent( sWarn );
		throw new ReUploadFileExpt( sWarn );
	} // parseReply

	/**
	 * Sets the <code>overwrite</code> field to <code>true</code> and asks the
	 * server to overwrite.
	 */
	public
	void setOverwrite() {
		overwrite = true;

		// Without a transport, only the field changes.
		if ( transport != null ) {
			transport.setParam("OVERWRITE", "Y");
		}
	} // setOverwrite

	/**
	 * Returns the full path of the backup file.
	 */
	public
	String getFullPath2() {
		return fullPath;
	}

	public static
	boolean hasBackupPrivilege() {
		// Returns true in both branches; the privilege is enabled only when a Windows helper is
		// available.
		RegistryReader regist = ProjectInfo.getWindowsUtil( );
		if ( regist != null ) {
			regist.enableBackupPrivilege( );
			return true;
		} else {
			return true;
		}
	} //


	public static
	boolean enableImpersonation ( BackupSetType backupSet, BackupSetEvent eventSink ){
		// Outside Windows no impersonation is needed, so true is returned. On Windows, a missing
		// helper, login name or password gives false.
		if ( !AppConfig.IS_WINDOWS ) {
			return true;
		}

		RegistryReader wu = ProjectInfo.getWindowsUtil();
		if ( wu == null ) {
			return false;
		}

		String sLanLoginName = backupSet.getLanLoginName();
		if ( sLanLoginName == null || "".equals(sLanLoginName) ) {
			return false;
		}

		String sLanPassword = backupSet.getLanPassword();
		if ( sLanPassword == null || "".equals(sLanPassword) ) {
			return false;
		}
		// The domain may be null or empty; it is passed through as is.
		String sLanDomain = backupSet.getLanDomain();

		try {
			wu.impersonateUser( sLanDomain, sLanLoginName, sLanPassword );
			return true;
		} catch ( Throwable ex3 ) {
			// A failure is reported as a warning naming the domain and login, without the
			// password, and the method returns false.
			if ( eventSink != null ) {
				StringBuffer sb = new StringBuffer();
				sb.append( "[BackupRequestTask.enableImpersonateUser] " )
				.append( "sLanDomain:" ).append( sLanDomain )
				.append( " sLanLoginName=" ).append( sLanLoginName )
				.append( " Error: " ).append( ex3.getMessage() );
				eventSink.fireWarnEvent( sb.toString() );
			}// if
		} // try

		return false;
	} // enableImpersonation

	/**
	 * Post an error message to the event sink.
	 * @param info
	 */
	protected final
	void logError ( Object info ) {
		eventSink.fireLogErrorEvent( info );
	} // logError

	/**
	 * Returns the thread group associated with <code>BackupRequestTask</code>
	 * objects.
	 * @return A <code>ThreadGroup</code> object instance associated with
	 * <code>BackupRequestTask</code> objects.
	 */
	static
	ThreadGroup getThreadGroup() {
		return threadGroup;
	} // getThreadGroup

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
		// The cast to T is unchecked and erased, so the original Throwable is thrown unchanged.
		// Callers write throw rethrow(...) so the compiler sees the statement end the method.
		throw (T) thrown;
	}

} // class BackupRequestTask
