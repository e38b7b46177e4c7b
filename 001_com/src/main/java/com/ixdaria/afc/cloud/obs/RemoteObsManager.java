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
		if (upload)
		{
			throw new IOException(message + ": only a copy from the server is supported");
		}
		// the OBS client takes its scheme from this setting alone: the profile's server says it
		System.setProperty("com.ixdaria.afc.cloud.obs.https", Boolean.toString(server.isSsl()));
		ObsStorageClient client = ObsRemoteStorage.createClient(new ObsAccessInfo(server.getHost(), server.getPort(), loginName, password, "", server.isSsl(), null, null),
			new SoftwareVersion(GlobalConfig.getVersion()), null);
		String root = remotePath.endsWith("/") ? remotePath : remotePath + "/";
		File local = new File(localPath);
		Set<String> copied = new HashSet<String>();
		long size = 0;
		try
		{
			// one line an entry: type, size, last modified, path below the user's storage
			BufferedReader list = new BufferedReader(new InputStreamReader(client.listFiles(remotePath, context, recursive, null), StandardCharsets.UTF_8));
			for (String line; (line = list.readLine()) != null;)
			{
				String[] f = line.split("\t", 4);
				String rel = f[3].startsWith(root) ? f[3].substring(root.length()) : f[3];
				String name = rel.substring(rel.lastIndexOf('/') + 1);
				if (!"F".equals(f[0]) || (filter != null && !filter.accept(name)))
				{
					continue;
				}
				File target = new File(local, rel.replace('/', File.separatorChar));
				copied.add(target.getCanonicalPath());
				if (target.exists() && !overwrite)
				{
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = client.getDownloadInputStream(f[3], 0, false, context))
				{
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				target.setLastModified(Long.parseLong(f[2]));
				size += target.length();
				if (listener != null)
				{
					listener.accept(rel, target.length());
				}
				if (deleteRemote)
				{
					client.deleteStorageObject(f[3], context);
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException(message + ": " + e.getMessage(), e);
		}
		if (deleteExtra)
		{
			deleteExtra(local, copied);
		}
		return size;
	}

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
