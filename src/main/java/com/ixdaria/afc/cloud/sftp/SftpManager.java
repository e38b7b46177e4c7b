/*
 * Gives the cloud layer file access to an SFTP server through JSch, with paths resolved against a
 * configured top folder. The constructor normalizes that folder, sets up an optional HTTP proxy
 * and logs in, keeping one session whose channels are pooled. openChannel takes an idle channel or
 * opens a new one, releaseChannel returns it, and discardChannel disconnects one after a failure.
 * Short operations such as lstat, mkdir, rename, rm and ls take and return a channel within the
 * call. getInputStream and getOutputStream borrow a channel that stays in activeChannels until the
 * returned stream closes. Attributes found by path go into a shared cache that the existence
 * checks, rename and delete read or update.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudAuthenticationException;
import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudPathResolver;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.HostKeyChangedException;
import com.ixdaria.afc.cloud.HostKeyRejectedException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.SftpAccessInfo;
import com.ixdaria.afc.io.BufferedStreamAdapter;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.io.EncryptedOutputStream;
import com.ixdaria.afc.util.DateTimeUtil;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.AttributeCache;
import com.alrero.backup.ByteBufferImpl;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Proxy;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SftpManager
	extends CloudManager
{

	private SftpAccessInfo accessInfo;
	private String host;
	private String user;
	private String password;
	/**
	 * Top folder on the server after the constructor's normalization. It is package-private and
	 * read afresh by the path resolver's getRootPath, so every resolved path follows the current
	 * value.
	 */
	String topDir;
	private int port;

	/**
	 * FileAttribute objects keyed by resolved path. getFileAttributeInternal and renameTo fill it,
	 * and delete and renameTo remove entries.
	 */
	private AttributeCache buffer;
	private JSch jsch;
	private Session session;
	private Proxy proxy;

	/**
	 * Channel opened by login. It is never put in either pool list and is only disconnected by
	 * shutdown.
	 */
	private ChannelSftp sftpChannel;
	/**
	 * Channels lent to open streams. It is package-private because SftpInputStream and
	 * SftpOutputStream remove their own channel on close, and shutdown waits for this list to
	 * empty.
	 */
	List<ChannelSftp> activeChannels;
	/**
	 * Connected channels ready for reuse. openChannel takes from the front and releaseChannel
	 * appends.
	 */
	private List<ChannelSftp> idleChannels;
	/**
	 * Channels opened by openChannel, minus those discardChannel actually disconnected. shutdown
	 * resets it to zero, and it is only used in log messages.
	 */
	private volatile int channelCount;

	private CloudPathResolver pathBuilder;

	private static final String PATH_SEPARATOR = "/";

	/**
	 * Selector values passed to checkType.
	 */
	private static final int EXISTS = 0;
	private static final int IS_FILE = 1;
	private static final int IS_DIR = 2;

	public SftpManager(SftpAccessInfo accessInfo, File tempfolder, FileCacheFactory fileCacheFactory, CloudSettings cloudSettings, CloseableSink closeableSink)
		throws CloudException
	{
		super(tempfolder, fileCacheFactory, cloudSettings, closeableSink);
		this.accessInfo = accessInfo;
		host = accessInfo.getHost();
		port = accessInfo.getPort();
		user = accessInfo.getUsername();
		password = accessInfo.getPassword();
		topDir = accessInfo.getTopDir() == null ? "." : accessInfo.getTopDir();

		// The trailing separator is removed once: "data/" becomes "data", and "/" alone becomes an
		// empty top folder.
		if (topDir.endsWith(PATH_SEPARATOR))
		{
			topDir = topDir.substring(0, topDir.length() - 1);
		}

		// Map a home based top dir to a path relative to the login directory
		if (topDir.equals("~"))
		{
			topDir = ".";
		}
		else if (topDir.length() > 1 && topDir.startsWith("~"))
		{
			// For example, "~/backup" becomes "./backup".
			topDir = "." + topDir.substring(1, topDir.length());
		}
		// A "./" prefix is dropped only when another dot follows it: "./.cache" becomes ".cache",
		// while "./backup" stays as it is.
		if (topDir.startsWith("." + PATH_SEPARATOR + "."))
		{
			topDir = topDir.substring(1 + PATH_SEPARATOR.length(), topDir.length());
		}

		jsch = null;
		session = null;
		sftpChannel = null;
		channelCount = 0;

		// Every resolvePath call below goes through this resolver. It reports itself as remote and
		// takes its root from topDir each time.
		pathBuilder = new CloudPathResolver(this, SftpManager.class.getSimpleName())
		{
			private final SftpManager manager = SftpManager.this;

			@Override
			public final boolean isRemote()
			{
				return true;
			}

			@Override
			public final String getRootPath()
			{
				return manager.topDir;
			}
		};

		// A proxy exists only when the access info carries proxy settings. login attaches it to
		// the session before connecting.
		if (accessInfo.getProxyInfo() != null)
		{
			ProxyInfo proxyInfo = accessInfo.getProxyInfo();
			proxy = new ProxyHTTP(proxyInfo.getHost(), Integer.valueOf(proxyInfo.getPort()));
		}
		else
		{
			proxy = null;
		}

		activeChannels = new ArrayList<ChannelSftp>();
		idleChannels = new LinkedList<ChannelSftp>();
		buffer = new ByteBufferImpl(16384);

		// Logging in here means a constructed manager already holds a connected session. Any
		// failure leaves the constructor as one of login's exceptions.
		String sInfo = login(user, password, host, port);
		if (infoEnabled)
		{
			System.out.println(sInfo);
		}
	}

	private String login(String user, String password, final String host, final int port)
		throws CloudException
	{
		final String FAILED = "[SFtpManager.login] Failed to access SFTP";

		SftpHostKeyRepository hostKeyRepository = new SftpHostKeyRepository(host, accessInfo.getPrivateKeyPath());
		try
		{
			// Existing JSch and session objects are kept, so a repeated login reuses them and only
			// connects a session that is not connected.
			if (jsch == null)
			{
				jsch = new JSch();
				jsch.setHostKeyRepository(hostKeyRepository);

			}
			if (session == null)
			{
				session = jsch.getSession(user, host, port);
			}
			if (!session.isConnected())
			{
				if (null != proxy)
				{
					session.setProxy(proxy);
				}
				// With strict checking, JSch refuses a host key that the repository does not
				// already accept, instead of adding it.
				session.setConfig("StrictHostKeyChecking", "yes");
				session.setPassword(password);
				session.connect();
			}

			// Opens the channel stored in sftpChannel. The returned text only confirms the login
			// and names the user.
			final Channel channel = session.openChannel("sftp");
			channel.connect();
			sftpChannel = (ChannelSftp)channel;

			final StringBuilder loginMsg = new StringBuilder("Login successfully, Account ID: ");
			loginMsg.append("\n");
			loginMsg.append(sftpChannel.getSession().getUserName());
			return loginMsg.toString();
		}
		catch(final JSchException jsche)
		{
			// JSch failures are sorted by message prefix. Too many authentication failures means
			// bad credentials. A changed or rejected host key is reported with fingerprints
			// computed by SftpHostKeyRepository. Anything else becomes an AuthenticationException.
			final String message = jsche.getMessage();
			if(null != message && message.startsWith("SSH_MSG_DISCONNECT: 2 Too many authentication failures"))
			{
				throw new InvalidCredentialException(accessInfo, jsche);
			}
			else if(null != message && message.startsWith("HostKey has been changed"))
			{
				throw new HostKeyChangedException(accessInfo.getPrivateKeyPath(),hostKeyRepository.getHostKey(),
						SftpHostKeyRepository.fingerprintOf(jsch, host, accessInfo.getPrivateKeyPath()),
						SftpHostKeyRepository.fingerprintOf(jsch, host, hostKeyRepository.getHostKey()));
			}
			else if(null != message && message.startsWith("reject HostKey"))
			{
				throw new HostKeyRejectedException(hostKeyRepository.getHostKey(),
						SftpHostKeyRepository.fingerprintOf(jsch, host, hostKeyRepository.getHostKey()));
			}
			else
			{
				throw new AuthenticationException(FAILED, jsche);
			}
		}
		catch(final Exception e)
		{
			// Exceptions thrown from the JSchException branch above are not caught here. This
			// branch only wraps other failures raised during login.
			throw new CloudAuthenticationException(FAILED, e);
		}
	}

	protected final AttributeCache getBuffer()
	{
		return buffer;
	}

	/**
	 * Like openChannel, but it also records the channel in activeChannels. It is used for channels
	 * whose release is left to a stream's close().
	 */
	private synchronized ChannelSftp borrowChannel()
		throws JSchException
	{
		final ChannelSftp channel = openChannel();
		activeChannels.add(channel);
		return channel;
	}

	/**
	 * Synchronized so that the idle list and channelCount change for one caller at a time. Errors
	 * while opening or connecting a new channel are logged and rethrown to the caller.
	 */
	private synchronized ChannelSftp openChannel()
		throws JSchException
	{
		final ChannelSftp channelSftp;
		// reuse an idle channel before opening a new one
		if(!idleChannels.isEmpty())
		{
			logDebug("SFtpManager.getChannelSftp", idleChannels.size() + " # of available channels are found.");
			channelSftp = idleChannels.remove(0);
		}
		else
		{
			final Channel channel;
			try
			{
				channel = session.openChannel("sftp");
				++channelCount;
				logDebug("SFtpManager.getChannelSftp", channelCount + " # of channels are opened.");
			}
			catch (final JSchException e)
			{
				logError("SFtpManager.getChannelSftp", "Session.openChannel", e, null);
				throw e;
			}

			try
			{
				channel.connect();
				logDebug("SFtpManager.getChannelSftp", "Channel # " + channelCount + " is successfully connected.");
			}
			catch (final JSchException e)
			{
				logError("SFtpManager.getChannelSftp", "Channel.connect", e, null);
				throw e;
			}
			channelSftp = (ChannelSftp) channel;
		}
		return channelSftp;
	}

	synchronized void releaseChannel(ChannelSftp channelSftp)
	{
		// The contains check keeps a channel from being listed twice, which would let two callers
		// take the same channel.
		if(idleChannels.contains(channelSftp))
		{
			return;
		}
		logDebug("SFtpManager.releaseChannelSftp", "Channel is released.");
		idleChannels.add(channelSftp);
	}

	/**
	 * An already disconnected channel returns early, so channelCount drops only for channels this
	 * call disconnects, and never below zero. Disconnect errors are ignored. The channel is not
	 * removed from either list, so a caller holding a borrowed channel removes it from
	 * activeChannels itself.
	 */
	void discardChannel(ChannelSftp channelSftp)
	{
		logDebug("SFtpManager.discardChannelSftp", "Channel is discarded.");
		if(!channelSftp.isConnected())
		{
			return;
		}
		try
		{
			channelSftp.disconnect();
		}
		catch(final Exception e)
		{
			// ignore, the channel is not usable.
		}
		finally
		{
			synchronized (this)
			{
				if(channelCount > 0)
				{
					--channelCount;
				}
			}
		}
	}

	@Override
	public final IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	public final String getSeparator()
	{
		return PATH_SEPARATOR;
	}

	@Override
	public final synchronized void shutdown()
	{
		// A null session means the manager was already shut down, so a repeated call does nothing.
		if(session == null)
		{
			return;
		}
		try
		{
			super.shutdown();

			// wait up to 10 seconds for the I/O channels to be closed
			int waitCount = 10;
			// wait(1000) releases the manager's monitor, which lets stream close() calls,
			// synchronized on the manager, remove their channels while shutdown waits. waitCount
			// starts at ten and drops once per round of up to one second each. The loop ends as
			// soon as activeChannels is empty or the count reaches zero.
			while(true)
			{
				logDebug("SFtpManager.shutdown", activeChannels.size() > 0? "There are still " + activeChannels.size() + " I/O channels opened.": "All I/O channels have been closed.");
				if(activeChannels.size() <= 0)
				{
					break;
				}
				logDebug("SFtpManager.shutdown", "Wait for channel(s) to be closed...");
				try
				{
					// An interrupt only cuts one wait short, and the round is still counted.
					wait(1000);
				}
				catch(InterruptedException e)
				{
				}
				--waitCount;
				if(!(activeChannels.size() > 0 && waitCount > 0))
				{
					break;
				}
			}

			if(waitCount == 0)
			{
				logDebug("SFtpManager.shutdown", "Time is up. Force closing all I/O channels...");
			}
			// Channels still borrowed after the wait are disconnected anyway; errors are only
			// logged.
			for(ChannelSftp channel : activeChannels)
			{
				try
				{
					if(channel.isConnected())
					{
						channel.disconnect();
					}
				}
				catch(Exception e)
				{
					logError("SFtpManager.shutdown", "disconnect", e, null);
				}
			}
			logDebug("SFtpManager.shutdown", idleChannels.size() > 0? "There are still " + idleChannels.size() + " available channels opened.": "All available channels have been closed.");
			for(ChannelSftp channel : idleChannels)
			{
				try
				{
					if(channel.isConnected())
					{
						channel.disconnect();
					}
				}
				catch(Exception e)
				{
					// ignore, the channel is not usable.
				}
			}
			try
			{
				if(null != sftpChannel && sftpChannel.isConnected())
				{
					sftpChannel.disconnect();
				}
			}
			catch(Exception e)
			{
				// ignore, sftp channel is not usable
			}
			channelCount = 0;
		}
		finally
		{
			// Runs even if super.shutdown() or the channel cleanup throws, so the session is
			// always disconnected and cleared.
			try
			{
				session.disconnect();
			}
			catch(Exception e)
			{
				// ignore, the session is not usable
			}
			session = null;
		}
		logDebug("SFtpManager.shutdown", "Completed successfully.");
	}

	public final synchronized InputStream getInputStream( String sParent, String sName)
		throws CloudException
	{
		final long timing = this.performEnabled ? System.nanoTime(): 0;
		// isFile goes through the attribute cache or an lstat, so a missing path or a folder fails
		// before any channel is borrowed.
		if (isFile( sParent, sName) == false)
		{
			String sMsg = " Target is not a file, sParent=" + sParent + ", sName=" + sName;
			logDebug("SFtpManager.getInputStream", sMsg);
			throw new CloudException("SFtpManager.getInputStream" + sMsg);
		}

		String sPath = pathBuilder.resolvePath(sParent, sName);
		if( infoEnabled)
		{
			System.out.println("[SFtpManager.getInputStream] " + sPath);
		}

		ChannelSftp channel = null;
		try
		{
			// the channel is released when the returned stream is closed
			channel = borrowChannel();
			InputStream in = channel.get( sPath);
			final SftpInputStream inSftp = new SftpInputStream( this, channel, in, sPath);

			// Without encryption the caller reads the SFTP stream directly. With it,
			// BufferedStreamAdapter is given the key and wrapped in a 256 KiB BufferedInputStream.
			return (isEncrypted() == false) ? inSftp : new BufferedInputStream(new BufferedStreamAdapter(inSftp, getEncryptKey()), 262144);
		}
		catch( JSchException e)
		{
			logError("SFtpManager.getInputStream", "getChannelSftpIO", e, "Path: " + sPath);
			throw new CloudException( "[SFtpManager.getInputStream] " + sPath + " caused JSchException, " + "error: " + e.getMessage(), e);
		}
		catch( SftpException e)
		{
			// If get fails, the channel is taken back out of activeChannels and disconnected, so a
			// failed open leaves no borrowed channel behind.
			if(channel != null)
			{
				activeChannels.remove(channel);
				discardChannel(channel);
			}
			logError("SFtpManager.getInputStream", "Channel.get", e, "Path: " + sPath);
			throw new CloudException( "[SFtpManager.getInputStream] " + sPath + " caused SftpException, " + "error: " + e.getMessage(), e);
		}
		finally
		{
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.getInputStream] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}


	public final synchronized OutputStream getOutputStream( String sParent, String sName)
		throws CloudException
	{
		final long timing = this.performEnabled ? System.nanoTime(): 0;
		String sPath = pathBuilder.resolvePath(sParent, sName);
		// A null or empty resolved path is refused before a channel is borrowed.
		if(sPath == null)
		{
			String sMsg = " null target file name";
			logDebug("SFtpManager.getOutputStream", sMsg);
			throw new CloudException("SFtpManager.getOutputStream" + sMsg);
		}
		if("".equals(sPath))
		{
			String sMsg = " empty target file name";
			logDebug("SFtpManager.getOutputStream", sMsg);
			throw new CloudException("SFtpManager.getOutputStream" + sMsg);
		}

		if(infoEnabled)
		{
			System.out.println("[SFtpManager.getOutputStream] " + sPath);
		}

		ChannelSftp channel = null;
		try
		{
			// the channel is released when the returned stream is closed
			channel = borrowChannel();
			OutputStream os;
			try
			{
				// OVERWRITE replaces any existing file at the path.
				os = channel.put(sPath, ChannelSftp.OVERWRITE);
			}
			catch( SftpException e)
			{
				// a file in a folder not made yet (a new set's): the folder first
				if(e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
					throw e;
				// There is only one retry: if the put fails again after the parent folder is
				// created, the SftpException reaches the outer handler, which discards the
				// channel. mkdirs re-enters this object's lock, which Java allows.
				mkdirs(sParent);
				os = channel.put(sPath, ChannelSftp.OVERWRITE);
			}
			final SftpOutputStream oss = new SftpOutputStream( this, os, sPath, channel);

			// Same choice as in getInputStream, with EncryptedOutputStream doing the encryption
			// and a 256 KiB BufferedOutputStream on top.
			return (isEncrypted() == false) ? oss : new BufferedOutputStream(new EncryptedOutputStream(oss, getEncryptKey()), 262144);
		}
		catch( JSchException e)
		{
			logError("SFtpManager.getOutputStream", "getChannelSftpIO", e, "Path: " + sPath);
			throw new CloudException( "[SFtpManager.getOutputStream] " + sPath + " caused JSchException, " + "error: " + e.getMessage(), e);
		}
		catch( SftpException e)
		{
			if(channel != null)
			{
				activeChannels.remove(channel);
				discardChannel(channel);
			}
			logError("SFtpManager.getOutputStream", "put", e, "Path: " + sPath);
			throw new CloudException( "[SFtpManager.getOutputStream] " + sPath + " caused SftpException, " + "error: " + e.getMessage(), e);
		}
		finally
		{
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.getOutputStream] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}

	// Creates the top dir together with its missing parents
	private void makeTopDir(final String topDir)
		throws CloudException
	{
		// Recursion ends at a null or empty parent (the login folder) or at "~", so the outermost ancestor is handled first
		// and each mkdir targets a path whose parent already exists. Each level takes and returns
		// its own pooled channel.
		if(topDir == null || "".equals(topDir) || "~".equals(topDir))
		{
			return;
		}
		String parent = PathUtil.getParent(topDir);
		makeTopDir(parent);
		try
		{
			// Uses openChannel rather than borrowChannel, so this channel never enters
			// activeChannels and is returned by the finally below.
			ChannelSftp channel = openChannel();
			try
			{
				try
				{
					SftpATTRS attrs = channel.lstat(topDir);
					if(null != attrs && attrs.isDir())
					{
						return;
					}
				}
				catch(SftpException se)
				{
					// the path does not exist yet, create it below
				}
				// An error from mkdir itself goes to the outer SftpException handler, which
				// discards the channel and wraps the error.
				channel.mkdir(topDir);
				// A second lstat confirms the folder now exists. Its failures become a
				// CloudException, which passes the outer SftpException handler, so the finally
				// still releases the channel unless it was discarded.
				try
				{
					SftpATTRS attrs = channel.lstat(topDir);
					if(attrs == null)
					{
						throw new CloudException("[SFtpManager.mkTopDir] Failed to mkdir '" + topDir + "'");
					}

				}
				catch(SftpException se)
				{
					// Status 2 or "No such file" only reports a missing path, so the channel is
					// kept for reuse. Any other status discards it.
					if(se.id != 2 && !se.getMessage().equals("No such file") && channel != null)
					{
						logDebug("SFtpManager.mkTopDir", "Discarding channel...");
						discardChannel(channel);
						channel = null;
					}
					throw new CloudException("[SFtpManager.mkTopDir] Failed to mkdir '" + topDir + "'", se);
				}
			}
			catch(SftpException sftpx)
			{
				logDebug("SFtpManager.mkTopDir", "Discarding channel...");
				discardChannel(channel);
				channel = null;
				logError("SFtpManager.mkTopDir", "ChannelSftp.mkdir", sftpx, "Path: " + topDir);
				throw new CloudException("[SFtpManager.mkTopDir] '" + topDir + "'", sftpx);
			}
			finally
			{
				if(null != channel)
				{
					releaseChannel(channel);
				}
			}
		}
		catch(JSchException jex)
		{
			throw new CloudException("[SFtpManager.mkTopDir] Failed to open sftp session for '" + topDir + "'", jex);
		}
	}

	/**
	 * Creates sPath and every missing ancestor, parents first. It returns at once when the path
	 * exists, otherwise calls itself on the parent and then runs mkdir. It returns true when the
	 * folder can be found afterwards or mkdir reports status 4. It returns false when mkdir raised
	 * no error but the folder's attribute still comes back null.
	 */
	public final synchronized boolean mkdirs( String sPath)
		throws CloudException
	{
		if( infoEnabled)
		{
			System.out.println("[SFtpManager.mkdirs] " + sPath);
		}

		if(sPath == null || "".equals(sPath))
		{
			// A null or empty path means the top folder itself, and makeTopDir creates its whole
			// chain.
			makeTopDir(getFullPath(sPath));
			return true;
		}
		else if(".".equals(sPath))
			return true;

		final long timing = this.performEnabled? System.nanoTime(): 0;

		String		sParent = PathUtil.getParent(sPath);
		String		sName = PathUtil.getName(sPath);

		// nothing to do if the path already exists
		if(exists(sParent, sName) == true)
		{
			return true;
		}

		// The recursion stops at a parent that exists, at ".", or at a null or empty parent.
		mkdirs(sParent);
		// Example with topDir "data": "/a/b/" is trimmed to "a/b" and sent as "data/a/b". A path
		// that already starts with the topDir folder is sent as is.
		sPath = CloudPathResolver.normalize(sPath);

		// The server root, and a path equal to a top folder of ".", need no mkdir.
		if(PATH_SEPARATOR.equals(sPath) || (topDir != null && topDir.equals(sPath) && topDir.equals(".")))
		{
			logDebug("SFtpManager.mkdirs", "No need to create this path: " + sPath);
			return true;
		}

		if(sPath.endsWith(PATH_SEPARATOR))
		{
			sPath = sPath.substring(0, sPath.length() - 1);
		}
		if(sPath.startsWith(PATH_SEPARATOR))
		{
			sPath = sPath.substring(1, sPath.length());
		}
		if(!(topDir.isEmpty() || sPath.equals(topDir) || sPath.startsWith(topDir + PATH_SEPARATOR)))
		{
			sPath = topDir + PATH_SEPARATOR + sPath;
		}

		logDebug("SFtpManager.mkdirs", "Target path \"" + sPath + "\"");

		if(infoEnabled)
		{
			System.out.println("[SFtpManager.mkdirs] " + sPath);
		}

		ChannelSftp channel = null;
		try
		{
			// Taken from the pool and returned by the finally unless it is discarded on an error.
			channel = openChannel();
			channel.mkdir(sPath);
			// Reads the attribute back through the parent and name to confirm the folder now
			// exists.
			FileAttribute fa = getFileAttribute(sParent, sName);
			if(fa != null)
			{
				return true;
			}
			else
			{
				logDebug("SFtpManager.mkdirs", "getFileAttribute() return null after ChannelSftp.mkdir(), " + "path: " + sPath);
			}

		}
		catch( JSchException e)
		{
			if(channel != null)
			{
				logDebug("SFtpManager.mkdirs", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			logError("SFtpManager.mkdirs", "getChannelSftp", e, "Path: " + sPath);
			throw new CloudException( "[SFtpManager.mkdirs] " + sPath + " cause JSchException, " + "error: " + e.getMessage(), e);
		}

		catch(SftpException e)
		{
			// Any status other than 4 discards the channel and fails the call. Status 4 counts as
			// success.
			int reason = e.id;
			// SftpException: Failure
			if(reason != 4)
			{
				if(channel != null)
				{
					logDebug("SFtpManager.mkdirs", "Discarding channel...");
					discardChannel(channel);
					channel = null;
				}
				logError("SFtpManager.mkdirs", "ChannelSftp.mkdir", e, "Path: " + sPath);
				throw new CloudException( "[SFtpManager.mkdirs] " + sPath + " cause SftpException, " + "error: " + e.getMessage(), e);
			}
			else
				return true;
		}
		finally
		{
			if(null != channel)
			{
				releaseChannel(channel);
			}
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.mkdirs] takes " + duration / 1000000L + "ms to complete.");
			}
		}
		return false;
	}

	public final boolean exists( String sParent, String sName)
		throws CloudException
	{
		// 0 is the EXISTS selector.
		return checkType( sParent, sName, 0);
	}

	/**
	 * Answers exists, is-file or is-dir for one path from a single attribute lookup, so the three
	 * checks share the cache and the root rule. The timing print runs only for EXISTS, because
	 * isFile and isDir time themselves.
	 */
	private boolean checkType( String sParent, String sName, int iType)
		throws CloudException
	{
		final long timing = this.performEnabled && iType == EXISTS? System.nanoTime(): 0;
		// Any selector other than the three constants is rejected with a CloudException.
		if( (iType != EXISTS) && (iType != IS_FILE) && (iType != IS_DIR))
		{
			String sMsg = " Unknown file type checking of " + iType;
			logDebug("SFtpManager.exists", sMsg);
			throw new CloudException("SFtpManager.exists" + sMsg);
		}

		String sFullPath = pathBuilder.resolvePath(sParent, sName);
		if( infoEnabled)
		{
			switch (iType)
			{
				case EXISTS:
					System.out.println("[SFtpManager.exists] " + sFullPath);
					break;
				case IS_FILE:
					System.out.println("[SFtpManager.isFile] " + sFullPath);
					break;
				case IS_DIR:
					System.out.println("[SFtpManager.isDir] " + sFullPath);
					break;
			}
		}

		if( sFullPath == null)
		{
			String sMsg = " null file name.";
			logDebug("SFtpManager.exists", sMsg);
			throw new CloudException("SFtpManager.exists" + sMsg);
		}

		// the root always exists as a directory
		if("".equals(sFullPath) || (topDir != null && topDir.equals(sFullPath) && topDir.equals((".")))) 
		{
			// For example, with topDir "." and a resolved path of ".", EXISTS and IS_DIR give true
			// and IS_FILE gives false, without a server call.
			if( iType == EXISTS) return true;
			else if( iType == IS_DIR) return true;
			else
				return false;
		}

		boolean isExists = false;
		boolean isDir = false;

		try
		{
			// look up the attribute cache before querying the server
			FileAttribute fa = (FileAttribute) buffer.get(sFullPath);
			// A cache hit answers without contacting the server. On a miss the server is asked
			// through getFileAttribute, and a null result means the path does not exist.
			if(fa != null)
			{
				isExists = true;
				isDir = fa.getFileSystemObjectType().equals( FileSystemObjectType.DIRECTORY);
			}
			else
			{
				fa = getFileAttribute(sParent, sName);
				if(fa != null)
				{
					isExists = true;
					isDir = fa.getFileSystemObjectType().equals( FileSystemObjectType.DIRECTORY);
				}
			}
			switch( iType)
			{
				case EXISTS:
					return isExists;
				case IS_FILE:
					// A file must exist and not be a folder. IS_DIR needs no existence test
					// because isDir stays false for a missing path.
					return isExists & !isDir;
				case IS_DIR:
					return isDir;
			}
		}
		finally
		{
			if(this.performEnabled && iType == EXISTS)
			{
				final long duration = System.nanoTime()-timing;
				System.out.println("[SFtpManager.exists] takes "+(duration/1000000)+"ms to complete.");
			}
		}

		return false;
	}

	private boolean isFile( String sParent, String sName)
		throws CloudException
	{
		long timing = performEnabled? System.nanoTime(): 0;
		try
		{
			return checkType( sParent, sName, IS_FILE);
		}
		finally
		{
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.isFile] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}


	public final boolean isDir( String sParent, String sName)
		throws CloudException
	{
		long timing = performEnabled? System.nanoTime(): 0;
		try
		{
			return checkType( sParent, sName, IS_DIR);
		}
		finally
		{
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.isDir] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * Renames a file or an empty folder and moves its cached attribute to the new path. A folder
	 * whose listing has entries is refused with a CloudException before rename is called.
	 */
	public final boolean renameTo(String sParent1, String sName1, String sParent2, String sName2)
		throws CloudException
	{
		if(infoEnabled)
		{
			System.out.println("[SFtpManager.renameTo] from " + getFullPath(sParent1, sName1) + " to " + getFullPath(sParent2, sName2));
		}
		long timing = performEnabled? System.nanoTime(): 0;
		String sFromPath = pathBuilder.resolvePath(sParent1, sName1);
		String sToPath = pathBuilder.resolvePath(sParent2, sName2);
		FileAttribute fa = null;
		ChannelSftp channel = null;
		try
		{
			try
			{
				Vector vector = null;
				if(exists(sParent1, sName1))
				{
					// fa is taken only from the cache, not from the server. When it is null this
					// is logged, and the rename is still attempted.
					fa = (FileAttribute) buffer.get(sFromPath);
				}
				if(fa == null)
				{
					logDebug("SFtpManager.renameTo", "Source path not exist: " + sFromPath);
				}
				else if(fa.getFileSystemObjectType() != FileSystemObjectType.FILE)
				{
					// The channel opened for the listing is kept and reused for the rename below.
					channel = openChannel();
					vector = channel.ls(sFromPath);
					// a listing always contains "." and ".."
					if(vector.size() > 2)
					{
						String sMsg = "Source path is a non-empty directory: " + sFromPath;
						logDebug("SFtpManager.renameTo", sMsg);
						throw new CloudException("[SFtpManager.renameTo] " + sMsg);
					}
				}
			}
			catch(SftpException e)
			{
				if(channel != null)
				{
					logDebug("SFtpManager.renameTo", "Discarding channel...");
					discardChannel(channel);
					channel = null;
				}
				logError("SFtpManager.renameTo", "ls", e, "problem with directory listing with " + "source path: " + sFromPath);
				throw new CloudException("[SFtpManager.renameTo] from: " + sFromPath + ", to: " + sToPath + ", problem with directory listing with source path", e);
			}
			try
			{
				if(channel == null)
				{
					channel = openChannel();
				}
				channel.rename(sFromPath, sToPath);
				buffer.remove(sFromPath);
				// The cache entry moves to the new key as an SFtpFileAttribute built from the old
				// one with the new path and name.
				SFtpFileAttribute sfa = new SFtpFileAttribute(sToPath, PathUtil.getName(sToPath), (SFtpFileAttribute)fa);
				buffer.put(sToPath, sfa);
			}
			catch(SftpException e)
			{
				if(channel != null)
				{
					logDebug("SFtpManager.renameTo", "Discarding channel...");
					discardChannel(channel);
					channel = null;
				}
				String sMsg = "from: " + sFromPath + ", to: " + sToPath;
				logError("SFtpManager.renameTo", "rename", e, sMsg);
				// Every SFTP error here discards the channel first. The message "Failure" is
				// reported as a possible existing destination. Status 2 or "No such file" is
				// reported as a missing source. Other errors carry the server's message.
				if(e.getMessage().equals("Failure"))
				{
					throw new CloudException("[SFtpManager.renameTo] " + sMsg + ", possible destination already exists", e);
				}
				else if(e.id == 2 || e.getMessage().equals("No such file"))
				{
					throw new CloudException("[SFtpManager.renameTo] " + sMsg + ", source file or directory does not exists", e);
				}
				else
				{
					throw new CloudException("[SFtpManager.renameTo] " + sMsg + ", SFtpException: " + e.getMessage(), e);
				}
			}
		}
		catch(JSchException e1)
		{
			if(channel != null)
			{
				logDebug("SFtpManager.renameTo", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			String sMsg = "from: " + sFromPath + ", to: " + sToPath;
			logError("SFtpManager.renameTo", "getChannelSftp", e1, sMsg);
			throw new CloudException("[SFtpManager.renameTo] " + sMsg + " cause JSchException, " + "error: " + e1.getMessage(), e1);
		}
		finally
		{
			if(null != channel)
			{
				releaseChannel(channel);
			}
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.renameTo] takes " + duration / 1000000L + "ms to complete.");
			}
		}
		return true;
	}

	/**
	 * Removes a file with rm or a folder with rmdir, then drops the path from the cache and
	 * returns true. It returns false when the path does not exist, when rmdir reports "Failure",
	 * or when rm or rmdir reports the path as missing.
	 */
	public final boolean delete(String sParent, String sName)
		throws CloudException
	{
		long timing = performEnabled? System.nanoTime(): 0;
		String sPath = pathBuilder.resolvePath(sParent, sName);
		if(infoEnabled)
		{
			System.out.println("[SFtpManager.delete] " + sPath);
		}
		if(sPath == null)
		{
			String sMsg = " null file name.";
			logDebug("SFtpManager.delete", sMsg);
			throw new CloudException("SFtpManager.delete" + sMsg);
		}
		// An empty or "/" resolved path is refused before any server call.
		if("".equals(sPath)|| PATH_SEPARATOR.equals(sPath))
		{
			String sMsg = " empty source file name, " + sName;
			logDebug("SFtpManager.delete", sMsg);
			throw new CloudException("SFtpManager.delete" + sMsg);
		}
		ChannelSftp channel = null;
		try
		{
			if(exists(sParent, sName))
			{
				// The path is marked pending in closeables before removal. JSch errors, and SFTP
				// errors other than a missing path, clear the mark again.
				closeables.markPending(sPath);
				channel = openChannel();
				// A second type check through the cache or lstat decides between rm and rmdir.
				if(isFile(sParent, sName))
				{
					channel.rm(sPath);
				}
				else
				{
					try
					{
						channel.rmdir(sPath);
					}
					catch(SftpException se)
					{
						if(se.getMessage().equals("Failure"))
						{
							// the directory may not be empty
							logError("SFtpManager.delete", "rmdir", se, "Possible non-empty directory: " + sPath);
							// Returning from inside the try still runs the finally, so the channel
							// goes back to the pool.
							return false;
						}
						logError("SFtpManager.delete", "rmdir", se, null);
						throw new CloudException("[SFtpManager.delete] sPath = " + sPath, se);
					}
				}

				buffer.remove(sPath);
				return true;
			}
			else
			{
				logDebug("SFtpManager.delete", "Target path does not exists [" + sPath + "]");
			}
		}
		catch (JSchException e)
		{
			closeables.clearPending(sPath);
			if (channel != null)
			{
				logDebug("SFtpManager.delete", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			logError("SFtpManager.delete", "getChannelSftp", e, "Path: " + sPath);
			throw new CloudException("[SFtpManager.delete] sPath: " + sPath + " cause JSchException, " + "error: " + e.getMessage(), e);
		}
		catch (SftpException e1)
		{
			// A missing path counts as already gone: its cache entry is dropped, the channel is
			// kept, and the call returns false.
			if (e1.id == 2 || e1.getMessage().equals("No such file"))
			{
				logDebug("SFtpManager.delete", "Target path does not exists [" + sPath + "]");
				buffer.remove(sPath);
			}
			else
			{
				closeables.clearPending(sPath);
				if(channel != null)
				{
					logDebug("SFtpManager.delete", "Discarding channel...");
					discardChannel(channel);
					channel = null;
				}
				logError("SFtpManager.delete", "rm", e1, "Path: " + sPath);
				throw new CloudException("[SFtpManager.delete] ", e1);
			}
		}
		finally
		{
			if(null != channel)
			{
				releaseChannel(channel);
			}
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.delete] takes " + duration / 1000000L + "ms to complete.");
			}
		}
		return false;
	}

	/**
	 * SneakyThrows lets the CloudException from the lookup escape although this signature declares
	 * none.
	 */
	@SneakyThrows
	public final long lastModified(String sParent, String sName)
	{
		return getLastModifiedInternal(sParent, sName, null, false, false);
	}

	/**
	 * The last three arguments are ignored, and a plain attribute is always requested, so no name
	 * parsing happens. A missing path gives 0.
	 */
	private long getLastModifiedInternal(String sParent, String sName, FileSystemObjectType eFSOT, boolean bIsFile, boolean bCompressed)
		throws CloudException
	{
		long timing = performEnabled? System.nanoTime(): 0;
		if(infoEnabled)
		{
			System.out.println("[SFtpManager.lastModified] " + getFullPath(sParent, sName));
		}
		try
		{
			FileAttribute fa = getFileAttribute(sParent, sName, null, false, false);
			if( fa == null)
			{
				return 0;
			}
			else
			{
				return fa.getLastModified();
			}
		}
		finally
		{
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.lastModified] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * Always throws, because modification times cannot be set through this manager.
	 */
	public final void setLastModified( String sParent, String sName, long lTimestamp)
		throws CloudException
	{
		throw new CloudException("SFtpManager.setLastModified(): function not support!");
	}


	/**
	 * When the caller marks the target as a file of type FILE, the result comes from parseZipName
	 * on the name, and no lstat runs here. If parsing fails, an error event is fired and the
	 * lookup falls back to the server with both flags cleared.
	 */
	@Override
	protected final FileAttribute getFileAttribute(String sParent, String sName, FileSystemObjectType eFSOT, boolean bIsFile, boolean bCompressed)
		throws CloudException
	{
		try
		{
			if (bIsFile && eFSOT == FileSystemObjectType.FILE)
			{
				return parseZipName(sName);
			}

		}
		catch (CloudException e)
		{
			String sMsg = new StringBuilder("[SFtpManager.getFileAttribute] Failed to parseZipName, ").append(sName).append(", in ").append(sParent).append(". ").append("Treating it file as not gzipped ...").toString();
			closeables.fireErrorEvent(sMsg);
			bIsFile = false;
			bCompressed = false;
		}

		return getFileAttributeInternal(null, sParent, sName, eFSOT, bIsFile, bCompressed);
	}

	/**
	 * Looks up one path with lstat, which describes a link itself rather than its target.
	 * sOriginalPath is null for a direct lookup and holds the link's path when this is called for
	 * the link's target. In that case the result is named after the link and is not cached under
	 * the target's path. A missing path (status 2 or "No such file") returns null. Other errors
	 * discard the channel and throw.
	 */
	private FileAttribute getFileAttributeInternal(String sOriginalPath, String sParent, String sName, FileSystemObjectType eFSOT, boolean bIsFile, boolean bCompressed)
		throws CloudException
	{
		long timing = performEnabled? System.nanoTime(): 0;
		String sPath = pathBuilder.resolvePath(sParent, sName);
		if(infoEnabled)
		{
			System.out.println("[SFtpManager.getFileAttribute] " + "sPath: " + sPath + (sOriginalPath == null? "" : ", sOriginalPath: " + sOriginalPath));
		}
		ChannelSftp channel = null;
		try
		{
			channel = openChannel();
			SftpATTRS attrs = channel.lstat(sPath);
			if(attrs == null)
			{
				return null;
			}
			FileAttribute fa;
			if(attrs.isLink())
			{
				// resolve the link and report the attribute of its target
				String sRealPath = channel.realpath(sPath);
				// The nested lookup opens its own channel while this one is still held, so
				// resolving a link uses two channels at once.
				FileAttribute toFa = getFileAttributeInternal(sPath, PathUtil.getParent(sRealPath), PathUtil.getName(sRealPath), eFSOT, bIsFile, bCompressed);
				// If the target cannot be read, the code below builds and caches the link's own
				// lstat attributes instead.
				if(toFa == null)
				{
					logDebug("SFtpManager.getFileAttribute", "Failed to obtain real attribute of link: " + sPath + ", which pointed to " + sRealPath);
				}
				else
				{
					buffer.put(sPath, toFa);
					return toFa;
				}
			}
			if(sOriginalPath != null)
			{
				fa = new SFtpFileAttribute(sOriginalPath, PathUtil.getName(sOriginalPath), attrs, bIsFile, bCompressed);
			}
			else
			{
				fa = new SFtpFileAttribute(sPath, sName, attrs, bIsFile, bCompressed);
				buffer.put(sPath, fa);
			}

			return fa;
		}
		catch(JSchException e)
		{
			if(channel != null)
			{
				logDebug("SFtpManager.getFileAttribute", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			logError("SFtpManager.getFileAttribute", "getChannelSftp", e, null);
			throw new CloudException("[SFtpManager.getFileAttribute] sPath: " + sPath + " failed. (" + e.getMessage() + ")", e);
		}
		catch(SftpException e)
		{
			if(e.id != 2 && !e.getMessage().equals("No such file"))
			{
				if(channel != null)
				{
					logDebug("SFtpManager.getFileAttribute", "Discarding channel...");
					discardChannel(channel);
					channel = null;
				}
				logError("SFtpManager.getFileAttribute", "lstat", e, "Path: " + sPath);
				throw new CloudException("[SFtpManager.getFileAttribute] sPath: " + sPath + " failed. (" + e.getMessage() + ")", e);
			}
		}
		finally
		{
			if(null != channel)
			{
				releaseChannel(channel);
			}
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.getFileAttribute] takes " + duration / 1000000L + "ms to complete.");
			}
		}
		return null;
	}

	/**
	 * Lists one folder below topDir and hands the entries to an SftpFolderIterator attached to
	 * this manager. For example, with topDir "data", "/a/b/" becomes "a/b" and is listed as
	 * "data/a/b", while an empty path lists "data" itself. Unlike in mkdirs, the topDir prefix is
	 * always added.
	 */
	@Override
	public final FolderIterator<FileAttribute> list(String sPath, boolean includeSubdir, boolean includeDir)
		throws CloudException
	{
		if( infoEnabled)
		{
			System.out.println("[SFtpManager.list] " + sPath);
		}
		long timing = performEnabled? System.nanoTime(): 0;
		sPath = CloudPathResolver.normalize(sPath);
		if(sPath.endsWith(PATH_SEPARATOR))
		{
			sPath = sPath.substring(0, sPath.length() - 1);
		}
		if(sPath.startsWith(PATH_SEPARATOR))
		{
			sPath = sPath.substring(1, sPath.length());
		}

		String temp = (sPath.length() > 0) ? topDir + PATH_SEPARATOR + sPath : topDir;
		ChannelSftp channel = null;
		try
		{
			logDebug("SFtpManager.list", "list dir: " + temp);

			channel = openChannel();
			Vector files = null;
			try
			{
				files = channel.ls(temp);
			}
			catch(SftpException sfe)
			{
				int id = sfe.id;
				String errMesg = sfe.getMessage();
				// A missing folder gives an iterator built with a null list instead of an error.
				if(id == 2 || errMesg.equals("No such file"))
				{
					// return empty iterator here
					files = null;
				}
				else
					throw sfe;
			}

			if (files == null)
			{
				SftpFolderIterator ifi = SftpFolderIterator.create(temp, false, includeSubdir, includeDir, null);
				ifi.attach(this);
				return ifi;
			}
			// drop the "." and ".." entries
			for (Iterator iter = files.iterator(); iter.hasNext();) {
				ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) iter.next();
				if (entry.getFilename().equals(".") || entry.getFilename().equals(".."))
					iter.remove();
			}

			SftpFolderIterator ifi = SftpFolderIterator.create(temp, false, includeSubdir, includeDir, files);
			ifi.attach(this);
			return ifi;
		}
		catch( JSchException e)
		{
			if(channel != null)
			{
				logDebug("SFtpManager.list", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			throw new CloudException( "[SFtpManager.list] " + temp + " caused JSchException, " + "error: " + e.getMessage(), e);
		}
		catch( SftpException se)
		{
			if (channel != null)
			{
				logDebug("SFtpManager.list", "Discarding channel...");
				discardChannel(channel);
				channel = null;
			}
			throw new CloudException( "[SFtpManager.list] " + temp + " caused SftpException, " + "error: " + se.getMessage(), se);
		}
		finally
		{
			// The channel goes back to the pool once ls has finished. It is not passed to the
			// iterator.
			if(null != channel)
			{
				releaseChannel(channel);
			}
			if(performEnabled)
			{
				final long duration = System.nanoTime() - timing;
				System.out.println("[SFtpManager.list] takes " + duration / 1000000L + "ms to complete.");
			}
		}
	}

	/**
	 * Prints only when debugEnabled is set, as a timestamp, the bracketed function tag and the
	 * message.
	 */
	protected static void logDebug(String sFunc, String sMsg)
	{
		if(debugEnabled)
		{
			StringBuilder sCombinedMsg = new StringBuilder(DateTimeUtil.getTimestamp());
			sCombinedMsg.append(" [");
			sCombinedMsg.append(sFunc);
			sCombinedMsg.append("] ");
			sCombinedMsg.append(sMsg);
			System.out.println(sCombinedMsg.toString());
		}
	}

	/**
	 * Prints only when debugEnabled is set: the tag, the service call, the exception's class and
	 * message, the details in parentheses when given, and then the stack trace.
	 */
	protected static void logError(String sFunc, String sService, Exception ex, String sDetails)
	{
		if(debugEnabled)
		{
			StringBuilder sCombinedMsg = new StringBuilder(DateTimeUtil.getTimestamp());
			sCombinedMsg.append(" [").append(sFunc).append("] ");
			sCombinedMsg.append("service:").append(sService);
			sCombinedMsg.append("(), Error Message = ");
			sCombinedMsg.append(ex.getClass().getName()).append(":").append(ex.getMessage());
			if(sDetails != null)
			{
				sCombinedMsg.append(" (").append(sDetails).append(")");
			}
			System.out.println(sCombinedMsg.toString());
			ex.printStackTrace();
		}
	}

}
