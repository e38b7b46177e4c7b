/*
 * Sends each storage and job-log call to the backup server and turns its XML reply into a result
 * or an exception. A public method builds the query with query(), which merges the caller's
 * options with its own named arguments, then call() sends it with fresh login headers through
 * performRequest. The reply then goes through check(), which parses it with JDOM and throws on an
 * Error child. ok() and answer() narrow check's CloudException to CloudServiceException, and log()
 * turns it into a RestClientException, so each public method keeps to its declared exceptions.
 * Only uploads take the PUT path in createRequest.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudRequestException;
import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.cloud.cache.CacheRunner;
import com.ixdaria.afc.cloud.local.IConstant.LogType;
import com.ixdaria.afc.cloud.restclient.Constant.RestRequest;
import com.ixdaria.afc.cloud.restclient.RestServiceRequest;
import com.ixdaria.afc.cloud.restclient.RestClientException;
import com.ixdaria.obcs.SoftwareVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.MediaType;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The storage half of the backup server (OBS) client: the user's storage objects (upload, list,
 * download, move, delete, shrink, segments), the backup job logs (start, end, warning, error,
 * changes) and the job progress and status. Each call is a request under
 * "&lt;path prefix&gt;/storage/&lt;call&gt;" with the user's login in the headers and the
 * arguments in the query; an upload is a PUT of the object's bytes, every other call a POST. The
 * server answers a call with &lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt; or
 * &lt;Reply&gt;&lt;Error code="…" …/&gt;&lt;/Reply&gt;; the code QUOTA_EXCEEDED (with the space used and
 * the quota) is the quota answer, thrown as a QuotaExceededException.
 */
public class ObsRemoteStorage extends ObsService
{
	/** The error code of the server's quota answer. */
	public static final String QUOTA_EXCEEDED = "QUOTA_EXCEEDED";

	public ObsRemoteStorage(ObsClient client, ObsAccessInfo accessInfo, SoftwareVersion softwareVersion)
	{
		super(client, accessInfo, softwareVersion);
	}

	/**
	 * The client of the backup server named by the access info, calling it directly (no runner) or
	 * through the runner.
	 */
	public static ObsStorageClient createClient(ObsAccessInfo accessInfo, SoftwareVersion softwareVersion, CacheRunner runner)
	{
		// One ObsClient is shared by this storage and a plain ObsService, so both send through the
		// same HTTP client. ObsStorageClient receives both of them plus the runner, which may be
		// null.
		ObsClient client = new ObsClient();
		return new ObsStorageClient(new ObsRemoteStorage(client, accessInfo, softwareVersion), runner,
			new ObsService(client, accessInfo, softwareVersion));
	}

	/** The service this storage reaches: its access info, whose ID is the login at the server. */
	public ObsAccessInfo getServiceInfo()
	{
		// The cast relies on the access info passed to the constructor, which is declared as
		// ObsAccessInfo.
		return (ObsAccessInfo) getAccessInfo();
	}

	@Override
	protected RestServiceRequest createRequest(RestRequest command, String path, String name,
		Map<String, Object> query, Map<String, Object> headers, InputStream body, MediaType contentType, File file)
	{
		// Only PUT, which uploadFile uses, is handled here: its headers are prepared and it is
		// sent as a PutRequest. Every other command goes to ObsService unchanged.
		if (command == RestRequest.PUT)
		{
			// This rewrites the given map in place, dropping null values and URL-encoding the
			// X-RSW-custom-encode- login headers. uploadFile passes a fresh map from
			// loginHeaders(), so no shared map is changed.
			HeaderUtils.prepareHeaders(headers);
			return new PutRequest(this, command, path, name, query, headers, body, contentType);
		}
		return super.createRequest(command, path, name, query, headers, body, contentType, file);
	}

	// ---- storage objects

	public boolean uploadFile(String path, InputStream in, long len, String md5, long blockSize, Map<String, Object> options, boolean isCompressed)
		throws CloudException, RestClientException
	{
		// len, md5, blockSize and compressed travel as URL-encoded query values. A null md5 is
		// left out of the query rather than sent as the text "null".
		Map<String, Object> q = query(options, "path", path, "len", len, "md5", md5, "blockSize", blockSize, "compressed", isCompressed);
		// check throws on an Error reply, and a quota answer becomes a QuotaExceededException. The
		// URL is the base URL, then the path prefix, then /storage, with uploadFile as the name
		// segment.
		check(executeRequest(RestRequest.PUT, String.class, null, getBaseUrl() + getServiceInfo().getPathPrefix() + "/storage",
			new String[] {"uploadFile"}, q, loginHeaders(), in, MediaType.WILDCARD_TYPE), path);
		// This method only ever returns true, so a failure shows only as an exception.
		return true;
	}

	/** The stored object's attributes (its size so far, for a resumed upload), null when there is none. */
	public FileAttribute getResumableFileAttribute(String path, Map<String, Object> options) throws RestClientException
	{
		Element e;
		try
		{
			// This method declares only RestClientException, so any CloudException from check is
			// rewrapped, including a quota answer.
			e = check(call("getFileAttribute", query(options, "path", path), null), path);
		}
		catch (CloudException ce)
		{
			throw new RestClientException("[ObsRemoteStorage.getResumableFileAttribute] " + ce.getMessage(), ce);
		}
		Element f = e.getChild("File");
		// A reply with no File child means no stored object, and null is returned.
		return f == null ? null : attribute(f);
	}

	public boolean createFolder(String path, Map<String, Object> options) throws RestClientException, CloudServiceException
	{
		// Here and in the next two calls, the path is used only in the error message. ok() makes
		// every refusal a CloudServiceException.
		return ok(call("createFolder", query(options, "path", path), null), path);
	}

	public boolean moveStorageObject(String sourcePath, String targetPath, Map<String, Object> options)
		throws RestClientException, CloudServiceException
	{
		// Any error message names the source path, not the target.
		return ok(call("moveStorageObject", query(options, "path", sourcePath, "target", targetPath), null), sourcePath);
	}

	public boolean deleteStorageObject(String path, Map<String, Object> options) throws RestClientException, CloudServiceException
	{
		return ok(call("deleteStorageObject", query(options, "path", path), null), path);
	}

	public InputStream getDownloadInputStream(String path, long start, boolean isWindows, Map<String, Object> options)
		throws RestClientException, CloudServiceException
	{
		// This reply comes back as a raw stream and does not go through check. start and windows
		// are passed as query values.
		return performRequest(InputStream.class, getServiceInfo().getPathPrefix() + "/storage", "download",
			loginHeaders(), query(options, "path", path, "start", start, "windows", isWindows), null);
	}

	/**
	 * The folder's entries, one a line ("F" or "D", size, last modified, name, separated by tabs),
	 * only those whose name the filter takes; the whole tree below it when recursive.
	 */
	public InputStream listFiles(String path, Map<String, Object> options, boolean recursive, FileNameFilter filter)
		throws RestClientException, CloudServiceException
	{
		// answer() turns an Error reply into a CloudServiceException before any entry is read.
		Element e = answer(call("listFiles", query(options, "path", path, "recursive", recursive), null), path);
		StringBuilder sb = new StringBuilder();
		for (Object o : e.getChildren("File"))
		{
			Element f = (Element) o;
			String name = f.getAttributeValue("name");
			// A null filter keeps every entry. The filter runs here on the client, so the server
			// still sends the entries it drops.
			if (filter == null || filter.accept(name))
			{
				// For example, <File type="F" size="12" mtime="1000" name="a.txt"/> becomes the
				// line "F\t12\t1000\ta.txt\n". A missing attribute appears as the text "null".
				sb.append(f.getAttributeValue("type")).append('\t').append(f.getAttributeValue("size")).append('\t')
					.append(f.getAttributeValue("mtime")).append('\t').append(name).append('\n');
			}
		}
		// The whole listing is built in memory before the stream is returned, so a large recursive
		// tree is held in full.
		return new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The given stream followed by the segment of the object (the object "&lt;path&gt;.&lt;segIndex&gt;"). */
	public InputStream getConcatenatedSegmentStream(InputStream in, String path, int segIndex, boolean isRestore, boolean isWindows, Map<String, Object> options)
		throws RestClientException
	{
		InputStream segment;
		try
		{
			// Segment 3 of "a/b.dat" is fetched as the object "a/b.dat.3", always from offset 0.
			segment = getDownloadInputStream(path + "." + segIndex, 0, isWindows, options);
		}
		catch (CloudServiceException e)
		{
			throw new RestClientException("[ObsRemoteStorage.getConcatenatedSegmentStream] " + e.getMessage(), e);
		}
		// A null input returns the segment alone, so a chain can start from null and grow one
		// segment per call. SequenceInputStream reads in to its end, then the segment.
		return in == null ? segment : new SequenceInputStream(in, segment);
	}

	/** Cuts the bytes from start to end (exclusive) out of the block file; the server's reply names the new size. */
	public InputStream shrinkBlockFile(String path, String blockName, int start, int end, Map<String, Object> options)
		throws CloudException, RestClientException
	{
		// The block is addressed as a single path value: folder "x" and block "5" give "x/5".
		String reply = call("shrinkBlockFile", query(options, "path", path + "/" + blockName, "start", start, "end", end), null);
		// The reply is checked first, then returned as raw UTF-8 bytes, so the caller parses the
		// new size from the XML itself.
		check(reply, path);
		return new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8));
	}

	// ---- job logs, progress and status

	public boolean logStartBackup(String login, String deviceId, String appVer, String jobId, boolean isVersion9, String jobName, String jobDate,
		String hostName, String encKey, String checksum, boolean isUploading, String osName, boolean isOverride, Map<String, Object> options)
		throws RestClientException
	{
		// Booleans and numbers are sent as their String.valueOf text, for example version9=true. A
		// null string such as a missing encKey is left out of the query entirely.
		return log("logStartBackup", query(options, "login", login, "deviceId", deviceId, "appVer", appVer, "jobId", jobId,
			"version9", isVersion9, "jobName", jobName, "jobDate", jobDate, "hostName", hostName, "encKey", encKey,
			"checksum", checksum, "uploading", isUploading, "osName", osName, "override", isOverride));
	}

	public boolean logEndBackup(String login, String deviceId, String appVer, String jobId, boolean isVersion9, String jobName, String jobDate,
		long fileCount, long byteCount, int stat, boolean isOverride, Map<String, Object> options) throws RestClientException
	{
		return log("logEndBackup", query(options, "login", login, "deviceId", deviceId, "appVer", appVer, "jobId", jobId,
			"version9", isVersion9, "jobName", jobName, "jobDate", jobDate, "fileCount", fileCount, "byteCount", byteCount,
			"stat", stat, "override", isOverride));
	}

	public boolean logBackupError(String login, String deviceId, String jobName, String jobDate, String errMsg, Map<String, Object> options)
		throws CloudException, RestClientException
	{
		// Unlike the calls that go through log(...), this uses ok(), so a refusal surfaces as a
		// CloudServiceException naming the job name.
		return ok(call("logBackupError", query(options, "login", login, "deviceId", deviceId, "jobName", jobName,
			"jobDate", jobDate, "message", errMsg), null), jobName);
	}

	public boolean logBackupWarn(String login, String deviceId, String appVer, String checksum, String jobId, Map<String, Object> options)
		throws CloudException, RestClientException
	{
		return ok(call("logBackupWarn", query(options, "login", login, "deviceId", deviceId, "appVer", appVer,
			"checksum", checksum, "jobId", jobId), null), jobId);
	}

	public boolean logStartInfo(String login, String deviceId, String appVer, String checksum, String jobId, String hostName, Map<String, Object> options)
		throws RestClientException
	{
		return log("logStartInfo", query(options, "login", login, "deviceId", deviceId, "appVer", appVer,
			"checksum", checksum, "jobId", jobId, "hostName", hostName));
	}

	public boolean logEndInfo(String login, String deviceId, String appVer, String checksum, String jobId, String jobName, String status,
		long fileCount, long byteCount, int stat, Map<String, Object> options) throws RestClientException
	{
		return log("logEndInfo", query(options, "login", login, "deviceId", deviceId, "appVer", appVer, "checksum", checksum,
			"jobId", jobId, "jobName", jobName, "status", status, "fileCount", fileCount, "byteCount", byteCount, "stat", stat));
	}

	public boolean logChanges(String path, long timestamp, LogType logType, String cloudUrl, String token, long lastLogin, String jobId, Map<String, Object> options)
		throws RestClientException, CloudServiceException
	{
		// logType goes through String.valueOf, so the value sent is the enum's toString text.
		return ok(call("logChanges", query(options, "path", path, "timestamp", timestamp, "logType", logType,
			"cloudUrl", cloudUrl, "token", token, "lastLogin", lastLogin, "jobId", jobId), null), path);
	}

	/** Sends the job's progress; the server's reply (its record of the job's progress) comes back. */
	public String updateProgress(ProgressInfo p, Map<String, Object> options) throws RestClientException
	{
		// All the counts and sizes come from the ProgressInfo getters. A null value among them is
		// left out of the query.
		String reply = call("updateProgress", query(options, "backupSetId", p.getBackupSetId(), "destinationId", p.getDestinationId(),
			"jobId", p.getBackupJobId(), "jobType", p.getJobType(), "step", p.getStep(),
			"totalFileCount", p.getTotalFileCount(), "backupFileCount", p.getBackupFileCount(), "uploadedFileCount", p.getUploadedFileCount(),
			"totalFileSize", p.getTotalFileSize(), "backupFileSize", p.getBackupFileSize(), "uploadedFileSize", p.getUploadedFileSize()), null);
		// The reply is checked before it is returned, so an Error reply becomes a
		// RestClientException and the caller only ever receives a reply without an Error child.
		log(reply);
		return reply;
	}

	public boolean updateJobStatus(String login, String deviceId, String status, String jobId, Map<String, Object> options)
		throws RestClientException
	{
		return log("updateJobStatus", query(options, "login", login, "deviceId", deviceId, "status", status, "jobId", jobId));
	}

	// ---- helpers

	/** The arguments and the caller's options as the query of a call (null values left out). */
	private static Map<String, Object> query(Map<String, Object> options, Object... args)
	{
		// A TreeMap keeps the parameters sorted by name, so the same arguments always produce the
		// same query order.
		Map<String, Object> q = new TreeMap<String, Object>();
		if (options != null)
		{
			// The options are copied first, so a named argument with the same key overrides the
			// caller's option. The option values are not URL-encoded here.
			q.putAll(options);
		}
		// args must alternate a String name and its value. With an odd length, the last name's
		// value lookup goes past the end of the array.
		for (int i = 0; i < args.length; i += 2)
		{
			if (args[i + 1] != null)
			{
				// Each value is URL-encoded once here, before it reaches the request layer.
				q.put((String) args[i], com.ixdaria.afc.codec.UrlEncoder.encode(String.valueOf(args[i + 1])));
			}
		}
		return q;
	}

	private Map<String, Object> loginHeaders()
	{
		// A new map is built for each call because the PUT path rewrites it in place through
		// prepareHeaders.
		Map<String, Object> h = new TreeMap<String, Object>();
		// The X-RSW-custom-encode- prefix marks these values for URL-encoding, so a username or
		// password outside ASCII can travel in a header.
		h.put("X-RSW-custom-encode-username", getServiceInfo().getUsername());
		h.put("X-RSW-custom-encode-password", getServiceInfo().getPassword());
		return h;
	}

	private String call(String name, Map<String, Object> query, InputStream body) throws RestClientException
	{
		try
		{
			return performRequest(String.class, getServiceInfo().getPathPrefix() + "/storage", name, loginHeaders(), query, body);
		}
		catch (CloudRequestException e)
		{
			// The call name is added to the message, for example "[ObsRemoteStorage.listFiles] …",
			// so each failure names its operation.
			throw new RestClientException("[ObsRemoteStorage." + name + "] " + e.getMessage(), e);
		}
	}

	/** A log call's answer: true when the server took it, a RestClientException when it refused. */
	private boolean log(String name, Map<String, Object> query) throws RestClientException
	{
		// This only ever returns true, because a refused call throws from log(reply).
		log(call(name, query, null));
		return true;
	}

	private void log(String reply) throws RestClientException
	{
		try
		{
			// A null path leaves the error message without a path suffix. A quota answer arrives
			// as a RestClientException whose cause is the QuotaExceededException.
			check(reply, null);
		}
		catch (CloudException e)
		{
			throw new RestClientException(e.getMessage(), e);
		}
	}

	private boolean ok(String reply, String path) throws CloudServiceException
	{
		// The parsed root is discarded. Only the absence of an Error child matters here.
		answer(reply, path);
		return true;
	}

	private Element answer(String reply, String path) throws CloudServiceException
	{
		try
		{
			return check(reply, path);
		}
		catch (CloudServiceException e)
		{
			// A CloudServiceException passes through unchanged. Any other CloudException is
			// wrapped below, keeping its message and cause.
			throw e;
		}
		catch (CloudException e)
		{
			throw new CloudServiceException(e.getMessage(), e);
		}
	}

	/** The reply's root; an error reply is thrown (the quota answer as a QuotaExceededException). */
	private Element check(String reply, String path) throws CloudException
	{
		Element root;
		try
		{
			// Any parse failure, including a null reply rejected by StringReader, becomes a
			// CloudServiceException that carries the raw reply.
			root = new SAXBuilder().build(new StringReader(reply)).getRootElement();
		}
		catch (Exception e)
		{
			throw new CloudServiceException("[ObsRemoteStorage] Unreadable reply: " + reply, e);
		}
		// Only a direct Error child of the root counts as a refusal, so <Reply><OK/></Reply>
		// returns the root.
		Element error = root.getChild("Error");
		if (error == null)
		{
			return root;
		}
		String code = error.getAttributeValue("code");
		if (QUOTA_EXCEEDED.equals(code))
		{
			// When the used or total attributes are absent, an empty string is passed in their
			// place.
			throw new QuotaExceededException(getServiceInfo().getUsername(), path,
				error.getAttributeValue("used", ""), error.getAttributeValue("total", ""), null);
		}
		// Any other code ends here. For example, code="E1" message="gone" on path "a" gives
		// "[ObsRemoteStorage] E1: gone (a)", and a missing code prints as null.
		throw new CloudServiceException("[ObsRemoteStorage] " + code + ": " + error.getAttributeValue("message", "") + (path == null ? "" : " (" + path + ")"));
	}

	private static FileAttribute attribute(Element f)
	{
		// Type "D" gives a directory and anything else a file. mtime and size must be numeric, or
		// Long.parseLong throws NumberFormatException. For example, type="F" size="4096"
		// mtime="1000" gives a 4096-byte file.
		return new FileAttribute(f.getAttributeValue("name"),
			"D".equals(f.getAttributeValue("type")) ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE,
			Long.parseLong(f.getAttributeValue("mtime")), Long.parseLong(f.getAttributeValue("size")), 0);
	}
}
