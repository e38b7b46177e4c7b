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
	private final LinkedHashMap parameters = new LinkedHashMap();

	/** A request whose fields are set by the caller. */
	protected BackupRequest()
	{
		super(null);
	}

	/** A request of a backup set's job (job sequence). */
	protected BackupRequest(String clientVersion, String loginName, String backupSetId, int jobSeq, ProjectInfo context)
	{
		super(loginName, "", jobSeq, context);
		putString("CLIENT_VERSION", clientVersion);
		putString("BACKUP_SET_ID", backupSetId);
	}

	/** A request for an index of a backup set (index type, job sequence). */
	protected BackupRequest(String clientVersion, String loginName, String backupSetId, String indexType, int jobSeq, ProjectInfo context)
	{
		this(clientVersion, loginName, backupSetId, jobSeq, context);
		setParameter("INDEX_TYPE", indexType);
	}

	/** A request ending a backup job, with the job's final message. */
	protected BackupRequest(String clientVersion, String loginName, String backupSetId, String jobId, int jobSeq, String message, ProjectInfo context)
	{
		this(clientVersion, loginName, backupSetId, jobSeq, context);
		putString("BACKUP_JOB", jobId);
		putString("MESSAGE", message == null ? "" : message);
	}

	/** A request about a job of a backup set in a mode. */
	protected BackupRequest(String clientVersion, String loginName, String backupSetId, String jobId, long seq, String mode, ProjectInfo context)
	{
		super(loginName, "", seq, context);
		putString("CLIENT_VERSION", clientVersion);
		putString("BACKUP_SET_ID", backupSetId);
		putString("BACKUP_JOB", jobId);
		setParameter("MODE", mode);
	}

	/** A request of a backup set of a user profile, sent directly or impersonated. */
	protected BackupRequest(String clientVersion, String loginName, String profileId, String backupSetId, RequestType requestType, long seq, ProjectInfo context)
	{
		super(loginName, "", seq, context);
		putString("CLIENT_VERSION", clientVersion);
		putString("PROFILE_ID", profileId);
		putString("BACKUP_SET_ID", backupSetId);
		putString("REQUEST_TYPE", requestType == null ? RequestType.DIRECT.name() : requestType.name());
	}

	/** A request about one file of a backup job, with the user's login. */
	protected BackupRequest(String backupSetId, String fileId, String loginName, String password, String backupJob, String fileName,
		ProjectInfo context, String encryptedName)
	{
		super(loginName, password, 0L, context);
		putString("BACKUP_SET_ID", backupSetId);
		putString("FILE_ID", fileId);
		putString("BACKUP_JOB", backupJob);
		putString("FILE_NAME", fileName);
		putString("EDN", encryptedName == null ? "" : encryptedName);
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
			if (sb.length() > 1) sb.append('&');
			sb.append(BackupUtil.urlEncode((String) e.getKey())).append('=').append(BackupUtil.urlEncode((String) e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Sends the request and returns the server's reply.
	 */
	public final InputStream openStream() throws IOException
	{
		return openRequestStream();
	}
}
