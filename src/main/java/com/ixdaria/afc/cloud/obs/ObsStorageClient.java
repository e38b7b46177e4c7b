/*
 * Gives the rest of the program one object for remote storage and user-service requests. When a
 * runner is present, each routed method builds the matching ObsStorageClient$ task from this
 * client, the cached serviceId and its own arguments in their given order. It passes that task to
 * runner.run under the label "ObsStorageService." plus the method name, and the four job start and
 * end log methods also pass the caller's requestTask. Every task reaches back through its client
 * field to the same remoteStorage and userService used by the direct branch. Seven methods skip
 * the runner entirely.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudServiceException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.cache.CacheRunner;
import com.ixdaria.afc.cloud.local.IConstant.LogType;
import com.ixdaria.afc.cloud.restclient.RestClientException;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Calls go straight to the storage or user service when no cache runner is set,
 * otherwise they are wrapped in a task and run through the runner.
 */
public class ObsStorageClient
{
	/**
	 * Package-private so the task classes can reach it through their client field; this class and
	 * every task call the same instance.
	 */
	final ObsRemoteStorage remoteStorage;
	/**
	 * Package-private for the same reason; callers must supply a non-null value for any method
	 * that uses it, since no check is made.
	 */
	final ObsService userService;
	
	/**
	 * When null, every routed method takes its direct branch. It is final, so that choice is fixed
	 * for the client's lifetime.
	 */
	private final CacheRunner runner;
	/**
	 * Read once from the remote storage's service info in the constructor and passed to every
	 * task's constructor; nothing in this class reassigns it afterwards.
	 */
	private String serviceId;

	public ObsStorageClient(ObsRemoteStorage remoteStorage, CacheRunner runner, ObsService userService)
	{
		this.remoteStorage = remoteStorage;
		this.runner = runner;
		// Dereferences remoteStorage here, so a null remoteStorage fails construction with a
		// NullPointerException, while runner and userService are stored without any check.
		this.serviceId = remoteStorage.getServiceInfo().getId();
		this.userService = userService;
	}

	/**
	 * Both branches reach remoteStorage.uploadFile with the same seven arguments, so the stream,
	 * length, checksum string and block size are not altered here.
	 */
	public boolean uploadFile(String path, InputStream in, long len, String md5, long blockSize, Map<String, Object> options, boolean isCompressed)
	throws CloudException, RestClientException
	{
		boolean result;
		// Each routed method repeats this check. A new routed method needs the same branch and its
		// own task class to keep both paths in step.
		if (runner == null)
		{
			result = remoteStorage.uploadFile(path, in, len, md5, blockSize, options, isCompressed);
		}
		else
		{
			result = runner.run("ObsStorageService.uploadFile",
				new ObsStorageClient$UploadFile(this, serviceId, path, in, len, md5, blockSize, options, isCompressed));
		}
		return result;
	}

	/**
	 * Only RestClientException is declared here, matching what the direct remoteStorage call and
	 * the task's execute() both declare.
	 */
	public FileAttribute getResumableFileAttribute(String path, Map<String, Object> options)
	throws RestClientException
	{
		FileAttribute result;
		if (runner == null)
		{
			result = remoteStorage.getResumableFileAttribute(path, options);
		}
		else
		{
			result = runner.run("ObsStorageService.getResumableFileAttribute",
				new ObsStorageClient$GetResumableFileAttribute(this, serviceId, path, options));
		}
		return result;
	}

	/**
	 * Returns the Boolean from remoteStorage.createFolder directly, or whatever runner.run yields
	 * for the CreateFolder task.
	 */
	public boolean createFolder(String path, Map<String, Object> options)
	throws RestClientException, CloudServiceException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.createFolder(path, options);
		}
		else
		{
			result = runner.run("ObsStorageService.createFolder",
				new ObsStorageClient$CreateFolder(this, serviceId, path, options));
		}
		return result;
	}

	/**
	 * sourcePath and targetPath become the task's source and target fields, so their order is kept
	 * on both paths.
	 */
	public boolean moveStorageObject(String sourcePath, String targetPath, Map<String, Object> options)
	throws RestClientException, CloudServiceException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.moveStorageObject(sourcePath, targetPath, options);
		}
		else
		{
			result = runner.run("ObsStorageService.moveStorageObject",
				new ObsStorageClient$MoveStorageObject(this, serviceId, sourcePath, targetPath, options));
		}
		return result;
	}

	/**
	 * This class does not copy the option map on either path; the same map object reaches the
	 * remote call.
	 */
	public boolean deleteStorageObject(String path, Map<String, Object> options)
	throws RestClientException, CloudServiceException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.deleteStorageObject(path, options);
		}
		else
		{
			result = runner.run("ObsStorageService.deleteStorageObject",
				new ObsStorageClient$DeleteStorageObject(this, serviceId, path, options));
		}
		return result;
	}

	/**
	 * On the runner path the caller's requestTask goes to runner.run as a third argument; on the
	 * direct path it is unused. The fourteen other values are forwarded by position, so the task's
	 * differently named fields receive them in this order.
	 */
	public boolean logStartBackup(String login, String deviceId, String appVer, String jobId, boolean isVersion9, String jobName, String jobDate,
								  String hostName, String encKey, String checksum, boolean isUploading, String osName,
								  boolean isOverride, Map<String, Object> options, Callable requestTask)
	throws RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logStartBackup(login, deviceId, appVer, jobId, isVersion9, jobName, jobDate,
									 hostName, encKey, checksum, isUploading, osName, isOverride, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logStartBackup",
				new ObsStorageClient$LogStartBackup(this, serviceId, login, deviceId, appVer, jobId, isVersion9, jobName, jobDate,
													hostName, encKey, checksum, isUploading, osName, isOverride, options), requestTask);
		}
		return result;
	}

	/**
	 * As with logStartBackup, requestTask matters only when a runner is set; fileCount and
	 * byteCount travel as longs and stat as an int on both paths.
	 */
	public boolean logEndBackup(String login, String deviceId, String appVer, String jobId, boolean isVersion9, String jobName, String jobDate,
								long fileCount, long byteCount, int stat, boolean isOverride, Map<String, Object> options, Callable requestTask)
	throws RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logEndBackup(login, deviceId, appVer, jobId, isVersion9, jobName, jobDate,
									 fileCount, byteCount, stat, isOverride, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logEndBackup",
				new ObsStorageClient$LogEndBackup(this, serviceId, login, deviceId, appVer, jobId, isVersion9, jobName, jobDate,
												  fileCount, byteCount, stat, isOverride, options), requestTask);
		}
		return result;
	}

	/**
	 * No requestTask here, so the runner receives only the label and the task; errMsg ends up in
	 * the task's message field.
	 */
	public boolean logBackupError(String login, String deviceId, String jobName, String jobDate, String errMsg, Map<String, Object> options)
	throws CloudException, RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logBackupError(login, deviceId, jobName, jobDate, errMsg, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logBackupError",
				new ObsStorageClient$LogBackupError(this, serviceId, login, deviceId, jobName, jobDate, errMsg, options));
		}
		return result;
	}

	/**
	 * requestTask goes only to the runner; checksum lands in the task's jobId field and jobId in
	 * its jobName field, matching the order of the direct call.
	 */
	public boolean logStartInfo(String login, String deviceId, String appVer, String checksum, String jobId, String hostName, Map<String, Object> options, Callable requestTask)
	throws RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logStartInfo(login, deviceId, appVer, checksum, jobId, hostName, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logStartInfo",
				new ObsStorageClient$LogStartInfo(this, serviceId, login, deviceId, appVer, checksum, jobId, hostName, options), requestTask);
		}
		return result;
	}

	/**
	 * Takes eleven values plus requestTask; the direct call and the task receive status,
	 * fileCount, byteCount and stat in the same positions.
	 */
	public boolean logEndInfo(String login, String deviceId, String appVer, String checksum, String jobId, String jobName, String status, long fileCount, long byteCount, int stat, Map<String, Object> options, Callable requestTask)
	throws RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logEndInfo(login, deviceId, appVer, checksum, jobId, jobName, status, fileCount, byteCount, stat, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logEndInfo",
				new ObsStorageClient$LogEndInfo(this, serviceId, login, deviceId, appVer, checksum, jobId, jobName, status, fileCount, byteCount, stat, options), requestTask);
		}
		return result;
	}

	/**
	 * Five strings and the options reach remoteStorage.logBackupWarn in the same order on both
	 * paths; no requestTask is taken.
	 */
	public boolean logBackupWarn(String login, String deviceId, String appVer, String checksum, String jobId, Map<String, Object> options)
	throws CloudException, RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logBackupWarn(login, deviceId, appVer, checksum, jobId, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logBackupWarn",
				new ObsStorageClient$LogBackupWarn(this, serviceId, login, deviceId, appVer, checksum, jobId, options));
		}
		return result;
	}

	/**
	 * The ProgressInfo object itself is forwarded, with no copy made here, and on the direct path
	 * the String from remoteStorage.updateProgress comes back unchanged.
	 */
	public String updateProgress(ProgressInfo progress, Map<String, Object> options)
	throws RestClientException
	{
		String result;
		if (runner == null)
		{
			result = remoteStorage.updateProgress(progress, options);
		}
		else
		{
			result = runner.run("ObsStorageService.updateProgress",
				new ObsStorageClient$UpdateProgress(this, serviceId, progress, options));
		}
		return result;
	}

	/**
	 * separator is passed third on both paths and becomes the task's deviceId field.
	 */
	public boolean updateJobStatus(String login, String deviceId, String separator, String jobId, Map<String, Object> options)
	throws RestClientException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.updateJobStatus(login, deviceId, separator, jobId, options);
		}
		else
		{
			result = runner.run("ObsStorageService.updateJobStatus",
				new ObsStorageClient$UpdateJobStatus(this, serviceId, login, deviceId, separator, jobId, options));
		}
		return result;
	}

	/**
	 * Goes to userService.fetchUserPolicy rather than remoteStorage. loginName, password and
	 * separator are forwarded in that order, and the returned InputStream is not read here.
	 */
	public InputStream getUserPolicy(String loginName, String password, String separator)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = userService.fetchUserPolicy(loginName, password, separator);
		}
		else
		{
			result = runner.run("ObsStorageService.getUserPolicy",
				new ObsStorageClient$GetUserPolicy(this, serviceId, loginName, password, separator));
		}
		return result;
	}

	/**
	 * Six values reach userService.fetchUserProfile in order on both paths; isFullProfile becomes
	 * the task's refresh flag.
	 */
	public InputStream getUserProfile(String loginName, String password, String separator, String profName, String profVersion, boolean isFullProfile)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = userService.fetchUserProfile(loginName, password, separator, profName, profVersion, isFullProfile);
		}
		else
		{
			result = runner.run("ObsStorageService.getUserProfile",
				new ObsStorageClient$GetUserProfile(this, serviceId, loginName, password, separator, profName, profVersion, isFullProfile));
		}
		return result;
	}

	/**
	 * No value is returned: the direct path calls userService.addTrialUser, and on the runner path
	 * whatever runner.run yields is discarded.
	 */
	public void addTrialUser(String login, String password, String email, String profile, String attribute, String optionalInput)
	throws CloudException, RestClientException
	{
		if (runner == null)
		{
			userService.addTrialUser(login, password, email, profile, attribute, optionalInput);
		}
		else
		{
			runner.run("ObsStorageService.addTrialUser", new ObsStorageClient$AddTrialUser(this, serviceId, login, password, email, profile, attribute, optionalInput));
		}
	}

	/**
	 * Has the same void shape as addTrialUser, with a single login argument forwarded to
	 * userService.resetUserPassword.
	 */
	public void resetUserPassword(String login)
	throws CloudException, RestClientException
	{
		if (runner == null)
		{
			userService.resetUserPassword(login);
		}
		else
		{
			runner.run("ObsStorageService.resetUserPassword", new ObsStorageClient$ResetUserPassword(this, serviceId, login));
		}
	}

	/**
	 * Never uses the runner, even when one is set: the three arguments go straight to
	 * userService.setUserProfile, and any exception propagates unchanged.
	 */
	public void writeStorageObject(String path, String obsKey, InputStream obsContent)
	throws CloudException, RestClientException
	{
		userService.setUserProfile(path, obsKey, obsContent);
	}

	/**
	 * Also bypasses the runner; all six arguments, including the stream, are forwarded to
	 * userService.setEncryptionSettings in the order given.
	 */
	public void writeBlock(String path, String obsKey, String expectedChecksum, String expectedSize, String region, InputStream netData)
	throws CloudException, RestClientException
	{
		userService.setEncryptionSettings(path, obsKey, expectedChecksum, expectedSize, region, netData);
	}

	/**
	 * options is a String here, not a map. It is forwarded third to userService.locateBackupServer
	 * or stored as the LocateObs task's deviceId.
	 */
	public InputStream locateObs(String login, String obsKey, String options)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = userService.locateBackupServer(login, obsKey, options);
		}
		else
		{
			result = runner.run("ObsStorageService.locateObs",
				new ObsStorageClient$LocateObs(this, serviceId, login, obsKey, options));
		}
		return result;
	}

	/**
	 * Two strings are forwarded in order; the task stores login and password as its userId and
	 * serverId.
	 */
	public String getUserBackupDestinationOptions(String login, String password)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.getUserBackupDestinationOptions(login, password);
		}
		else
		{
			result = runner.run("ObsStorageService.getUserBackupDestinationOptions",
				new ObsStorageClient$GetUserBackupDestinationOptions(this, serviceId, login, password));
		}
		return result;
	}

	/**
	 * Has the same two-argument shape as getUserBackupDestinationOptions and returns the
	 * InputStream from userService.getAdInfoList unread.
	 */
	public InputStream getAdInfoList(String login, String password)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = userService.getAdInfoList(login, password);
		}
		else
		{
			result = runner.run("ObsStorageService.getAdInfoList",
				new ObsStorageClient$GetAdInfoList(this, serviceId, login, password));
		}
		return result;
	}

	/**
	 * password comes first in the parameter list and is forwarded first on both paths, so it
	 * becomes the task's userId.
	 */
	public InputStream getAdFile(String password, String login, String fileName)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = userService.getAdFile(password, login, fileName);
		}
		else
		{
			result = runner.run("ObsStorageService.getAdFile",
				new ObsStorageClient$GetAdFile(this, serviceId, password, login, fileName));
		}
		return result;
	}

	/**
	 * This and the next four stream methods never use the runner. Each hands its stream straight
	 * to a different userService method and returns that method's InputStream as is.
	 */
	public InputStream encodeStream(InputStream secret)
	throws RestClientException, CloudServiceException
	{
		return userService.updateBackupSet(secret);
	}

	public InputStream decodeStream(InputStream secret)
	throws RestClientException, CloudServiceException
	{
		return userService.updateHostInfo(secret);
	}

	public InputStream compressStream(InputStream secret)
	throws RestClientException, CloudServiceException
	{
		return userService.isRemoteActionSupported(secret);
	}

	public InputStream decompressStream(InputStream secret)
	throws RestClientException, CloudServiceException
	{
		return userService.interruptRemoteAction(secret);
	}

	public InputStream getRawStream(InputStream secret)
	throws RestClientException, CloudServiceException
	{
		return userService.doRemoteAction(secret);
	}

	/**
	 * wait is the only boolean and goes last on both paths; the task stores it as useSms.
	 */
	public String sendMfaPasscode(String type, String password, String salt, String check, boolean wait)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.sendMfaPasscode(type, password, salt, check, wait);
		}
		else
		{
			result = runner.run("ObsStorageService.sendMfaPasscode",
				new ObsStorageClient$SendMfaPasscode(this, serviceId, type, password, salt, check, wait));
		}
		return result;
	}

	/**
	 * All six strings are forwarded in order; the task stores cloudUrl, the last of them, in its
	 * token field.
	 */
	public String verifyMfaPasscode(String type, String password, String token, String plain, String wait, String cloudUrl)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.verifyMfaPasscode(type, password, token, plain, wait, cloudUrl);
		}
		else
		{
			result = runner.run("ObsStorageService.verifyMfaPasscode",
				new ObsStorageClient$VerifyMfaPasscode(this, serviceId, type, password, token, plain, wait, cloudUrl));
		}
		return result;
	}

	/**
	 * Two strings are forwarded in order to userService.recoverMfaPhoneNumber on both paths.
	 */
	public String recoverMfaPhoneNumber(String login, String password)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.recoverMfaPhoneNumber(login, password);
		}
		else
		{
			result = runner.run("ObsStorageService.recoverMfaPhoneNumber",
				new ObsStorageClient$RecoverMfaPhoneNumber(this, serviceId, login, password));
		}
		return result;
	}

	/**
	 * start is a long on both paths and isWindows becomes the task's compressed flag; the returned
	 * stream is not read here.
	 */
	public InputStream getDownloadInputStream(String path, long start, boolean isWindows, Map<String, Object> options)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = remoteStorage.getDownloadInputStream(path, start, isWindows, options);
		}
		else
		{
			result = runner.run("ObsStorageService.getDownloadInputStream",
				new ObsStorageClient$GetDownloadInputStream(this, serviceId, path, start, isWindows, options));
		}
		return result;
	}

	/**
	 * isWindows is passed third, in the slot the task names recursive, and the filter object is
	 * forwarded as given.
	 */
	public InputStream listFiles(String path, Map<String, Object> options, boolean isWindows, FileNameFilter filter)
	throws RestClientException, CloudServiceException
	{
		InputStream result;
		if (runner == null)
		{
			result = remoteStorage.listFiles(path, options, isWindows, filter);
		}
		else
		{
			result = runner.run("ObsStorageService.listFiles",
				new ObsStorageClient$ListFiles(this, serviceId, path, options, isWindows, filter));
		}
		return result;
	}

	/**
	 * The LogType value and both long time values are forwarded unchanged. No requestTask is
	 * taken, unlike the four job start and end log calls.
	 */
	public boolean logChanges(String path, long timestamp, LogType logType, String cloudUrl, String token, long lastLogin, String jobId, Map<String, Object> options)
	throws RestClientException, CloudServiceException
	{
		boolean result;
		if (runner == null)
		{
			result = remoteStorage.logChanges(path, timestamp, logType, cloudUrl, token, lastLogin, jobId, options);
		}
		else
		{
			result = runner.run("ObsStorageService.logChanges",
				new ObsStorageClient$LogChanges(this, serviceId, path, timestamp, logType, cloudUrl, token, lastLogin, jobId, options));
		}
		return result;
	}

	/**
	 * type and lastLogin pass through as the task's deviceType and timestamp.
	 */
	public String updateLastLoginStatus(String login, String password, String cloudUrl, IConstant.DeviceType type, long lastLogin)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.updateLastLoginStatus(login, password, cloudUrl, type, lastLogin);
		}
		else
		{
			result = runner.run("ObsStorageService.updateLastLoginStatus",
				new ObsStorageClient$UpdateLastLoginStatus(this, serviceId, login, password, cloudUrl, type, lastLogin));
		}
		return result;
	}

	public String getMobileAppInfo(String login, String password)
	throws RestClientException, CloudServiceException
	{
		String result;
		if (runner == null)
		{
			result = userService.getMobileAppInfo(login, password);
		}
		else
		{
			result = runner.run("ObsStorageService.getMobileAppInfo",
				new ObsStorageClient$GetMobileAppInfo(this, serviceId, login, password));
		}
		return result;
	}

	/**
	 * The input stream is forwarded with the path and segment index, and both flags keep their
	 * order.
	 */
	public InputStream getConcatenatedSegmentStream(InputStream in, String path, int segIndex, boolean isRestore, boolean isWindows, Map<String, Object> options)
	throws RestClientException
	{
		InputStream result;
		if (runner == null)
		{
			result = remoteStorage.getConcatenatedSegmentStream(in, path, segIndex, isRestore, isWindows, options);
		}
		else
		{
			result = runner.run("ObsStorageService.getConcatenatedSegmentStream",
				new ObsStorageClient$GetConcatenatedSegmentStream(this, serviceId, in, path, segIndex, isRestore, isWindows, options));
		}
		return result;
	}

	/**
	 * The int bounds are forwarded as given on both paths; this method does not check them against
	 * each other.
	 */
	public InputStream shrinkBlockFile(String path, String blockName, int start, int end, Map<String, Object> options)
	throws CloudException, RestClientException
	{
		InputStream result;
		if (runner == null)
		{
			result = remoteStorage.shrinkBlockFile(path, blockName, start, end, options);
		}
		else
		{
			result = runner.run("ObsStorageService.shrinkBlockFile",
				new ObsStorageClient$ShrinkBlockFile(this, serviceId, path, blockName, start, end, options));
		}
		return result;
	}

}
