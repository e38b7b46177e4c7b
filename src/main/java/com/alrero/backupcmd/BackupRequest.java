/*
 * Builds a backup-server request in two parts: fields written into the binary body through the
 * parent's putString and putLong, and parameters kept in insertion order and rendered by
 * getQueryString for the subclass's getCommand. Each constructor fills the fields that one kind of
 * call needs, taking the password and client version from the context's profile when there is one.
 * A file change handed to send or submit is written after the request's own fields by
 * getSerializedSize and writeTo until flush drops it. openStream sends the whole request and
 * records how long it took.
 */
package com.alrero.backupcmd;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request of a backup job to the backup server. The request fields (client version, login,
 * backup set, job) travel in the binary request body; the command names the server action and
 * carries the request parameters as its query string.
 */
public abstract class BackupRequest extends AbstractAuthenticatedRequest
{
	/**
	 * Insertion order is kept, so the query string lists parameters in the order they were first
	 * set; setting a name again replaces its value but keeps its place.
	 */
	private final LinkedHashMap parameters = new LinkedHashMap();

	/** A request whose fields are set by the caller. */
	protected BackupRequest()
	{
		super(null);
	}

	/** A request of a backup set's job (job sequence). */
	protected BackupRequest(String loginName, String userKey, String backupSetId, int jobSeq, ProjectInfo context)
	{
		// When the context has no profile password, the user key is sent as the password.
		super(loginName, passwordOf(context, userKey), jobSeq, context);
		putString("CLIENT_VERSION", clientVersionOf(context));
		putString("USER_KEY", userKey);
		putString("BACKUP_SET_ID", backupSetId);
	}

	/** A request for an index of a backup set (index type, job sequence). */
	protected BackupRequest(String loginName, String userKey, String backupSetId, String indexType, int jobSeq, ProjectInfo context)
	{
		this(loginName, userKey, backupSetId, jobSeq, context);
		// The index type goes into the query string, not the body.
		setParameter("INDEX_TYPE", indexType);
	}

	/** A request ending a backup job, with the job's final message. */
	protected BackupRequest(String loginName, String userKey, String backupSetId, String jobId, int jobSeq, String message, ProjectInfo context)
	{
		this(loginName, userKey, backupSetId, jobSeq, context);
		putString("BACKUP_JOB", jobId);
		// A null message is sent as an empty one.
		putString("MESSAGE", message == null ? "" : message);
	}

	/** A request about a job of a backup set in a mode. */
	protected BackupRequest(String loginName, String userKey, String backupSetId, String jobId, long seq, String mode, ProjectInfo context)
	{
		// Unlike the job-sequence constructors, the sequence is a long here and MODE is a query
		// parameter.
		super(loginName, passwordOf(context, userKey), seq, context);
		putString("CLIENT_VERSION", clientVersionOf(context));
		putString("USER_KEY", userKey);
		putString("BACKUP_SET_ID", backupSetId);
		putString("BACKUP_JOB", jobId);
		setParameter("MODE", mode);
	}

	/** A request of a backup set of a user profile, sent directly or impersonated. */
	protected BackupRequest(String loginName, String userKey, String profileId, String backupSetId, RequestType requestType, long seq, ProjectInfo context)
	{
		super(loginName, passwordOf(context, userKey), seq, context);
		putString("CLIENT_VERSION", clientVersionOf(context));
		putString("USER_KEY", userKey);
		putString("PROFILE_ID", profileId);
		putString("BACKUP_SET_ID", backupSetId);
		// A missing request type is sent as DIRECT.
		putString("REQUEST_TYPE", requestType == null ? RequestType.DIRECT.name() : requestType.name());
	}

	/** A request about one file of a backup job, with the user's login. */
	protected BackupRequest(String backupSetId, String fileId, String loginName, String password, String backupJob, String fileName,
		ProjectInfo context, String encryptedName)
	{
		// Sequence 0, the given password as is, and no CLIENT_VERSION or USER_KEY field.
		super(loginName, password, 0L, context);
		putString("BACKUP_SET_ID", backupSetId);
		putString("FILE_ID", fileId);
		putString("BACKUP_JOB", backupJob);
		putString("FILE_NAME", fileName);
		putString("EDN", encryptedName == null ? "" : encryptedName);
	}

	/**
	 * A file transport of the backup engine, as its reflective loader builds it (user name, domain,
	 * password, owner = backup set ID, sequence): each file change is sent, with the request's
	 * parameters, as the current BackupFileRequest after the request's own fields.
	 */
	protected BackupRequest(String userName, String userDomain, String userPassword, String ownerId, long seq, ProjectInfo context)
	{
		// A non-empty given password wins; otherwise the profile's password is used, or "" when
		// there is no profile.
		super(userName, userPassword != null && !"".equals(userPassword) ? userPassword : passwordOf(context, ""), seq, context);
		putString("CLIENT_VERSION", clientVersionOf(context));
		putString("DOMAIN", userDomain == null ? "" : userDomain);
		putString("BACKUP_SET_ID", ownerId);
	}

	/**
	 * The pending file change; null means only the request's own fields are sent.
	 */
	private BackupFileRequest current;
	/**
	 * Set in openStream's finally block, so it is updated even when sending fails.
	 */
	private long elapsed;

	/** The password the request logs in with: the profile's, else the one given. */
	private static String passwordOf(ProjectInfo context, String given)
	{
		String p = context != null && context.getProfile() != null ? context.getProfile().getPassword() : null;
		// The profile's password comes first; for example, no profile and a null given value yield
		// "".
		return p != null ? p : given == null ? "" : given;
	}

	private static String clientVersionOf(ProjectInfo context)
	{
		// Without a context or profile, the version field is sent as "".
		return context != null && context.getProfile() != null ? context.getProfile().getClientVersion() : "";
	}

	/** A request parameter (sent in the query string), e.g. PATH or OVERWRITE. */
	public final void setParam(String name, String value)
	{
		setParameter(name, value);
	}

	/** A request field (sent in the body), e.g. SEQ. */
	public final void putParam(String name, long value)
	{
		putLong(name, value);
	}

	/** Makes the file change the one sent by the next openStream. */
	public final void send(BackupFileRequest request)
	{
		current = request;
	}

	public final void submit(BackupFileRequest request)
	{
		send(request);
	}

	public final BackupFileRequest getCurrentRequest()
	{
		return current;
	}

	/** Drops the file change already sent. */
	public final void flush()
	{
		current = null;
	}

	/** Milliseconds the last openStream took until the reply began. */
	public final long getElapsedTime()
	{
		return elapsed;
	}

	public int getSerializedSize()
	{
		// Must match writeTo: both add the pending file change after the parent's part.
		return super.getSerializedSize() + (current == null ? 0 : current.getSerializedSize());
	}

	public int writeTo(java.io.OutputStream out) throws IOException
	{
		// The pending change is not cleared here, so a second write sends it again until flush.
		return super.writeTo(out) + (current == null ? 0 : current.writeTo(out));
	}

	/**
	 * The server command: request path, action, product code and query string.
	 */
	public abstract String getCommand();

	public String getRequestType()
	{
		return getCommand();
	}

	protected final void setParameter(String name, String value)
	{
		// Null values are stored as "", so every parameter renders as name=value.
		parameters.put(name, value == null ? "" : value);
	}

	/**
	 * "?name=value&..." with URL-encoded values, "" when there are no parameters.
	 */
	protected final String getQueryString()
	{
		if (parameters.isEmpty()) return "";
		StringBuffer sb = new StringBuffer("?");
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			// A length above 1 means an entry already follows the leading '?', so '&' only goes
			// between entries; for example, PATH then OVERWRITE gives "?PATH=...&OVERWRITE=...".
			if (sb.length() > 1) sb.append('&');
			sb.append(BackupUtil.urlEncode((String) e.getKey())).append('=').append(BackupUtil.urlEncode((String) e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Sends the request and returns the server's reply; IOException when the profile names no
	 * backup server.
	 */
	public final InputStream openStream() throws IOException
	{
		long start = System.currentTimeMillis();
		try
		{
			// A null from openRequestStream stands for no backup server in the profile and is
			// turned into an IOException.
			InputStream in = openRequestStream();
			if (in == null) throw new IOException("[BackupRequest.openStream] No backup server is set in the profile");
			return in;
		}
		finally
		{
			// Measured in finally, so a failed send also reports its time.
			elapsed = System.currentTimeMillis() - start;
		}
	}
}
