package com.ixdaria.afc.cloud.obs;

/**
 * The way a client reaches its backup server's data: through the server over the network
 * (RemoteObsManager).
 */
public interface ObsManager extends ObsTransport
{
	/**
	 * Sends the logs of the local folder (localHome, or its sub-folder) changed after the time to
	 * &lt;folder&gt;/&lt;remoteHome&gt;[/&lt;subFolder&gt;] on the server: the job logs (named by a job's
	 * start time) and the other (system) logs as asked.
	 */
	void uploadLogs(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, long modifiedAfter, boolean backupLogs,
		boolean systemLogs) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** As uploadLogs, only the files of the list (their paths below the folder, one a line) whose names match the pattern. */
	void uploadSelectedLogs(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, boolean deleteLocal, boolean overwrite,
		String fileList, String namePattern, long modifiedAfter, boolean backupLogs, boolean systemLogs) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** Sends the files of the local folder changed after the time to &lt;folder&gt;/&lt;remoteName&gt;. */
	void uploadFolder(String localPath, String folder, String remoteName, long modifiedAfter, boolean recursive) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** Sends the files of localHome/subFolder changed after the time to &lt;folder&gt;/&lt;remoteHome&gt;/&lt;subFolder&gt;. */
	void uploadSubFolder(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, long modifiedAfter) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** Sends the files of localHome/subPath whose names match the pattern (and that the list names, when one is given). */
	void uploadMatchingFiles(String localHome, String folder, String remoteHome, String subPath, boolean recursive, boolean deleteLocal, boolean overwrite,
		String fileList, String namePattern, long modifiedAfter) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** As uploadMatchingFiles; jobLogsOnly false also takes the files not named by a job's start time. */
	void uploadMatchingFilesWithFlag(String localHome, String folder, String remoteHome, String subPath, boolean recursive, boolean deleteLocal,
		boolean overwrite, String fileList, String namePattern, long modifiedAfter, boolean jobLogsOnly) throws com.ixdaria.afc.bfs.cloud.CloudException;

	/** Tells the server the progress of a job; a server that no longer takes the session gives CloudSessionException. */
	void sendProgress(ProgressInfo progress) throws com.ixdaria.afc.bfs.cloud.CloudException;
}
