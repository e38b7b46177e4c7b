/*
 * Talks to a backup server named by ServerSettings, with an optional login. mirror downloads a
 * server folder to disk by reading the server's tab-separated listing. The upload methods walk a
 * local folder with send(), picking files through BiPredicate filters built from job-log names,
 * file lists and name patterns. Each public operation builds a new ObsStorageClient through
 * client(), which first sets a process-wide system property for the scheme. mirror reports
 * failures as IOException, and the other operations report them as CloudException.
 */
package com.ixdaria.afc.cloud.obs;

import com.ixdaria.afc.cloud.FileNameFilter;
import com.ixdaria.afc.cloud.ObsAccessInfo;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.SoftwareVersion;
import com.ixdaria.obx.cxp.cloud.ServerSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

/**
 * Reaches the backup server over the network, at the server that the profile names, with the
 * profile's login (the OBS client's storage calls).
 */
public class RemoteObsManager implements ObsManager
{
	private final ServerSettings server;
	private final String loginName;
	private final String password;

	public RemoteObsManager(ServerSettings server)
	{
		// Without a login, the client is created with a null login name and password.
		this(server, null, null);
	}

	public RemoteObsManager(ServerSettings server, String loginName, String password)
	{
		this.server = server;
		this.loginName = loginName;
		this.password = password;
	}

	public final ServerSettings getServer()
	{
		return server;
	}

	public long mirror(Map<String, Object> context, String message, String remotePath, boolean recursive, boolean deleteRemote,
		String localPath, boolean overwrite, boolean deleteExtra, BiConsumer<String, Long> listener, boolean upload, FileNameFilter filter)
		throws IOException
	{
		// Only downloads are handled; an upload request fails before any server call.
		if (upload)
		{
			throw new IOException(message + ": only a copy from the server is supported");
		}
		ObsStorageClient client = client();
		// A trailing slash is ensured so the prefix cut below leaves no leading slash: "logs"
		// becomes "logs/", and a listed "logs/a.txt" then becomes "a.txt".
		String root = remotePath.endsWith("/") ? remotePath : remotePath + "/";
		File local = new File(localPath);
		// Holds the canonical paths of every accepted server file, including those skipped because
		// they already exist; deleteExtra keeps exactly these.
		Set<String> copied = new HashSet<String>();
		long size = 0;
		try
		{
			// one line an entry: type, size, last modified, path below the user's storage
			BufferedReader list = new BufferedReader(new InputStreamReader(client.listFiles(remotePath, context, recursive, null), StandardCharsets.UTF_8));
			for (String line; (line = list.readLine()) != null;)
			{
				String[] f = line.split("\t", 4);
				// A listed path outside the requested folder keeps its full path as the relative
				// name.
				String rel = f[3].startsWith(root) ? f[3].substring(root.length()) : f[3];
				String name = rel.substring(rel.lastIndexOf('/') + 1);
				// Folders ("D") and names the filter rejects are neither copied nor recorded, so
				// deleteExtra may remove a local file at the same path.
				if (!"F".equals(f[0]) || (filter != null && !filter.accept(name)))
				{
					continue;
				}
				File target = new File(local, rel.replace('/', File.separatorChar));
				// Recorded before the overwrite check, so an existing file that is kept is also
				// protected from deleteExtra.
				copied.add(target.getCanonicalPath());
				if (target.exists() && !overwrite)
				{
					// A kept file is not counted in the returned size, is not reported to the
					// listener, and its server copy stays even with deleteRemote.
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = client.getDownloadInputStream(f[3], 0, false, context))
				{
					// REPLACE_EXISTING lets an allowed overwrite replace the old file in place.
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				// The local file takes the server's last-modified time from the listing's third
				// field.
				target.setLastModified(Long.parseLong(f[2]));
				size += target.length();
				if (listener != null)
				{
					listener.accept(rel, target.length());
				}
				// The server object is removed only after its local copy was written and timed.
				if (deleteRemote)
				{
					client.deleteStorageObject(f[3], context);
				}
			}
		}
		catch (IOException e)
		{
			// An IOException keeps its type; any other exception is wrapped with the transfer
			// message.
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(message + ": " + e.getMessage(), e);
		}
		// Runs only after the whole listing succeeded, so a failure above leaves local extras in
		// place.
		if (deleteExtra)
		{
			deleteExtra(local, copied);
		}
		return size;
	}

	/** A client of the profile's server (the OBS client takes its scheme from the setting alone: the profile's server says it). */
	private ObsStorageClient client()
	{
		// The property is process-wide, so the manager that most recently built a client decides
		// its value.
		System.setProperty("com.ixdaria.afc.cloud.obs.https", Boolean.toString(server.isSsl()));
		return ObsRemoteStorage.createClient(new ObsAccessInfo(server.getHost(), server.getPort(), loginName, password, "", server.isSsl(), null, null),
			new SoftwareVersion(GlobalConfig.getVersion()), null);
	}

	/** A log named by the start time of a job (yyyy-MM-dd-HH-mm-ss...). */
	private static boolean isJobLog(String name)
	{
		// Matches the whole name: four digits, then five groups of a dash and two digits, then
		// anything. For example, "1234-56-78-90-12-34.log" matches.
		return name.matches("\\d{4}(-\\d{2}){5}.*");
	}

	/**
	 * Sends the files below the local folder (at any depth when recursive) changed after the time
	 * that the filter takes (by path below the folder and name) to the remote folder.
	 */
	private void send(File local, String remote, String relative, boolean recursive, long modifiedAfter, BiPredicate<String, String> filter, boolean deleteLocal,
		ObsStorageClient client) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// listFiles returns null for a missing or unreadable folder, which the loop treats as
		// empty.
		File[] files = local.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			File f = files[i];
			// The relative path starts with a slash: a file "a.log" in sub-folder "x" gives
			// "/x/a.log".
			String rel = relative + "/" + f.getName();
			if (f.isDirectory())
			{
				if (recursive)
				{
					// The recursion extends both the remote and the relative path. Folders
					// themselves are never filtered or time-checked, and when recursive is false,
					// sub-folders are skipped entirely.
					send(f, remote + "/" + f.getName(), rel, true, modifiedAfter, filter, deleteLocal, client);
				}
				continue;
			}
			// Files modified at or before modifiedAfter are skipped; -1 admits every file, since
			// lastModified is never below 0.
			if (f.lastModified() <= modifiedAfter || !filter.test(rel, f.getName()))
			{
				continue;
			}
			try (InputStream in = new java.io.FileInputStream(f))
			{
				// Each upload gets a fresh, empty context.
				client.uploadFile(remote + "/" + f.getName(), in, f.length(), null, 0, ObsTransport.defaultContext(), false);
			}
			catch (com.ixdaria.afc.bfs.cloud.CloudException e)
			{
				throw e;
			}
			catch (IOException e)
			{
				// A local read error becomes a CloudException that names the file.
				throw new com.ixdaria.afc.bfs.cloud.CloudException("[RemoteObsManager] Failed to send \"" + f + "\": " + e.getMessage(), e);
			}
			// The local file is deleted only after its upload finished without an exception.
			if (deleteLocal)
			{
				f.delete();
			}
		}
	}

	private static String remote(String folder, String remoteHome, String subFolder)
	{
		// For example, folder "f", home "h" and sub-folder "a\b" give "f/h/a/b".
		String path = folder + "/" + remoteHome;
		return subFolder == null || "".equals(subFolder) ? path : path + "/" + subFolder.replace('\\', '/');
	}

	private static File local(String localHome, String subFolder)
	{
		// A null or empty sub-folder means the home folder itself.
		return subFolder == null || "".equals(subFolder) ? new File(localHome) : new File(localHome, subFolder);
	}

	private static BiPredicate<String, String> logFilter(final boolean backupLogs, final boolean systemLogs)
	{
		// Job logs are taken when backupLogs is set, and all other files when systemLogs is set.
		return (rel, name) -> isJobLog(name) ? backupLogs : systemLogs;
	}

	/**
	 * With a null list, any path passes. Otherwise the list is split on newlines, blank lines are
	 * dropped and backslashes turn into slashes. A path must then equal an entry exactly, leading
	 * slash included as send builds it, such as "/x/a.log". A null pattern matches every name, and
	 * a given pattern must match the whole name.
	 */
	private static BiPredicate<String, String> listFilter(String fileList, String namePattern)
	{
		final Set<String> listed = new HashSet<String>();
		if (fileList != null)
		{
			for (String line : fileList.split("\n"))
			{
				if (!"".equals(line))
				{
					listed.add(line.replace('\\', '/'));
				}
			}
		}
		// Compiled once here, so an invalid pattern throws PatternSyntaxException before any file
		// is sent.
		final java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(namePattern == null ? ".*" : namePattern);
		return (rel, name) -> (fileList == null || listed.contains(rel)) && pattern.matcher(name).matches();
	}

	public void uploadLogs(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, long modifiedAfter, boolean backupLogs,
		boolean systemLogs) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// Files are chosen by time and by log kind, and deleteLocal is false, so local files stay.
		send(local(localHome, subFolder), remote(folder, remoteHome, subFolder), "", recursive, modifiedAfter, logFilter(backupLogs, systemLogs), false, client());
	}

	public void uploadSelectedLogs(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, boolean deleteLocal, boolean overwrite,
		String fileList, String namePattern, long modifiedAfter, boolean backupLogs, boolean systemLogs) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		BiPredicate<String, String> listed = listFilter(fileList, namePattern);
		// A file is sent only if both the list-and-pattern filter and the log-kind filter accept
		// it.
		send(local(localHome, subFolder), remote(folder, remoteHome, subFolder), "", recursive, modifiedAfter, listed.and(logFilter(backupLogs, systemLogs)),
			deleteLocal, client());
	}

	public void uploadFolder(String localPath, String folder, String remoteName, long modifiedAfter, boolean recursive) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// Every file newer than modifiedAfter goes to folder/remoteName.
		send(new File(localPath), remote(folder, remoteName, null), "", recursive, modifiedAfter, (rel, name) -> true, false, client());
	}

	public void uploadSubFolder(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, long modifiedAfter) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		send(local(localHome, subFolder), remote(folder, remoteHome, subFolder), "", recursive, modifiedAfter, (rel, name) -> true, false, client());
	}

	public void uploadMatchingFiles(String localHome, String folder, String remoteHome, String subPath, boolean recursive, boolean deleteLocal, boolean overwrite,
		String fileList, String namePattern, long modifiedAfter) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		send(local(localHome, subPath), remote(folder, remoteHome, subPath), "", recursive, modifiedAfter, listFilter(fileList, namePattern), deleteLocal, client());
	}

	public void uploadMatchingFilesWithFlag(String localHome, String folder, String remoteHome, String subPath, boolean recursive, boolean deleteLocal,
		boolean overwrite, String fileList, String namePattern, long modifiedAfter, boolean jobLogsOnly) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		BiPredicate<String, String> matching = listFilter(fileList, namePattern);
		// With jobLogsOnly, a matching file is sent only if its name is also in the job-log form.
		send(local(localHome, subPath), remote(folder, remoteHome, subPath), "", recursive, modifiedAfter,
			jobLogsOnly ? matching.and((rel, name) -> isJobLog(name)) : matching, deleteLocal, client());
	}

	/** The logs of the scheduler service (its folder) sent with the given executor. */
	public void uploadServiceFolder(java.util.concurrent.Executor executor, String localHome, String folder, String remoteHome, String subFolder, boolean recursive,
		long modifiedAfter, boolean backupLogs, boolean deleteLocal) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// The send runs on the executor's thread while this thread blocks on get, so the call
		// stays synchronous for the caller.
		java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<Void>(() -> {
			send(local(localHome, subFolder), remote(folder, remoteHome, subFolder), "", recursive, modifiedAfter, (rel, name) -> true, deleteLocal, client());
			return null;
		});
		executor.execute(task);
		try
		{
			task.get();
		}
		catch (Exception e)
		{
			// ExecutionException is unwrapped, so a CloudException thrown by send reaches the
			// caller unchanged; interruption and other failures are wrapped.
			Throwable cause = e instanceof java.util.concurrent.ExecutionException ? e.getCause() : e;
			throw cause instanceof com.ixdaria.afc.bfs.cloud.CloudException ? (com.ixdaria.afc.bfs.cloud.CloudException) cause
				: new com.ixdaria.afc.bfs.cloud.CloudException("[RemoteObsManager.uploadServiceFolder] " + cause.getMessage(), cause);
		}
	}

	/** The files of the service's folder whose names match the pattern. */
	public void uploadServiceFiles(String localHome, String folder, String remoteHome, String subFolder, boolean recursive, boolean deleteLocal, boolean overwrite,
		String fileList, String namePattern) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		// A modifiedAfter of -1 sets no time limit.
		send(local(localHome, subFolder), remote(folder, remoteHome, subFolder), "", recursive, -1L, listFilter(fileList, namePattern), deleteLocal, client());
	}

	/** A reply naming an unknown user or session means the server no longer takes this client. */
	public void sendProgress(ProgressInfo progress) throws com.ixdaria.afc.bfs.cloud.CloudException
	{
		try
		{
			String reply = client().updateProgress(progress, ObsTransport.defaultContext());
			// A reply holding either marker anywhere ends in CloudSessionException, while a null
			// reply counts as success.
			if (reply != null && (reply.contains("USER_NOT_EXIST") || reply.contains("SESSION")))
			{
				throw new com.ixdaria.afc.cloud.CloudSessionException("[RemoteObsManager.sendProgress] " + reply);
			}
		}
		catch (com.ixdaria.afc.cloud.restclient.RestClientException e)
		{
			// A REST client failure becomes a CloudException tagged with this method.
			throw new com.ixdaria.afc.bfs.cloud.CloudException("[RemoteObsManager.sendProgress] " + e.getMessage(), e);
		}
	}

	/**
	 * Walks sub-folders at any depth and deletes each file whose canonical path was not recorded;
	 * folders are left in place, even when emptied.
	 */
	private static void deleteExtra(File dir, Set<String> kept) throws IOException
	{
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteExtra(files[i], kept);
			}
			else if (!kept.contains(files[i].getCanonicalPath()))
			{
				files[i].delete();
			}
		}
	}
}
