/*
 * Implements CloudManager over one SSH session. The constructor logs in with the access info's
 * user and password and creates the top folder; every later operation opens its own exec channel
 * on that session. Paths are built by path under the top folder and single-quoted by escapePath
 * before they reach the host's shell. Transfers go through ScpInputStream and ScpOutputStream,
 * which use the package-level exec, buildRemoteArg, readResponse and logException helpers.
 * Listings come from GNU find output parsed by attributes, and close ends the session.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.bfs.cloud.CloudException;
import com.ixdaria.afc.cloud.AuthenticationException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudSettings;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileSystemObjectType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.InvalidCredentialException;
import com.ixdaria.afc.cloud.ScpAccessInfo;
import com.ixdaria.afc.io.CloseableSink;
import com.ixdaria.afc.util.FileCacheFactory;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A destination on an SSH host reached by scp: files go up and down through "scp -t"/"scp -f"
 * (ScpOutputStream, ScpInputStream) on exec channels of one session; listing, folders, deletes,
 * renames and times are shell commands run on the host, under the access info's top folder.
 */
public final class ScpManager extends CloudManager
{
	/** Size of each part a stream of unknown length is sent in. */
	final int m_lBufferSize = 8 * 1024 * 1024;
	/** Mode of the files created. */
	final String m_sFileMode = "0644";
	Session m_Session;

	private final ScpAccessInfo accessInfo;

	public ScpManager(ScpAccessInfo accessInfo, File tempDir, FileCacheFactory fileCacheFactory, CloudSettings settings, CloseableSink closeables) throws CloudException
	{
		super(tempDir, fileCacheFactory, settings, closeables);
		this.accessInfo = accessInfo;
		try {
			m_Session = new JSch().getSession(accessInfo.getUsername(), accessInfo.getHost(), accessInfo.getPort());
			// ScpAccessInfo carries no host key to check the host against
			m_Session.setConfig("StrictHostKeyChecking", "no");
			m_Session.setPassword(accessInfo.getPassword());
			m_Session.connect();
		} catch (JSchException e) {
			// A JSch message starting with "Auth fail" means the host rejected the login and is
			// reported as invalid credentials; any other connect failure becomes an
			// AuthenticationException naming the host.
			if (e.getMessage() != null && e.getMessage().startsWith("Auth fail"))
				throw new InvalidCredentialException(accessInfo, e);
			throw new AuthenticationException("[ScpManager] Failed to access " + accessInfo.getHost(), e);
		}
		// Creates the top folder up front ("." when none is set), so a host that refuses it makes
		// the constructor fail with a CloudException.
		exec("mkdir -p " + escapePath(path(null, null)));
	}

	public IAccessInfo getAccessInfo()
	{
		return accessInfo;
	}

	public String getSeparator()
	{
		return "/";
	}

	public void close()
	{
		if (m_Session != null)
			m_Session.disconnect();
		super.close();
	}

	/** The remote path of a name in a folder under the top folder (either may be null). */
	private String path(String parent, String name)
	{
		// Starts from the top folder. With top folder "/backup", parent a\b and name "c.txt" the
		// result is "/backup/a/b/c.txt": backslashes become slashes, empty segments are dropped,
		// and a slash is added only where the builder does not already end in one.
		StringBuilder sb = new StringBuilder(accessInfo.getTopDir() == null ? "" : accessInfo.getTopDir());
		for (String part : new String[] { parent, name }) {
			if (part == null)
				continue;
			for (String s : part.replace('\\', '/').split("/")) {
				if (s.length() > 0)
					sb.append(sb.length() == 0 || sb.charAt(sb.length() - 1) == '/' ? "" : "/").append(s);
			}
		}
		// With no top folder and no parts the result is ".", so commands act on the login folder.
		// Without a top folder, a leading slash of the parent is dropped, making the path relative
		// to that folder.
		return sb.length() == 0 ? "." : sb.toString();
	}

	/** Runs a command on the host and returns what it wrote; a non-zero exit status throws. */
	String exec(String command) throws CloudException
	{
		ChannelExec channel = null;
		try {
			// Each command gets a fresh exec channel on the shared session, and the finally block
			// always disconnects it.
			channel = (ChannelExec) m_Session.openChannel("exec");
			channel.setCommand(command);
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setErrStream(err);
			InputStream in = channel.getInputStream();
			channel.connect();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Standard output is read to its end first, while stderr collects into err at the same
			// time.
			for (int n; (n = in.read(buf)) != -1;)
				out.write(buf, 0, n);
			// The exit status is known only once the channel has closed, so this polls every 10 ms
			// after the output ends.
			while (!channel.isClosed())
				Thread.sleep(10);
			// A non-zero exit throws with the host's stderr text, so callers never receive output
			// from a failed command.
			if (channel.getExitStatus() != 0)
				throw new CloudException("[ScpManager.exec] " + command + " failed (" + channel.getExitStatus() + "): " + err.toString("UTF-8").trim());
			return out.toString("UTF-8");
		} catch (JSchException | IOException | InterruptedException e) {
			// Connection, read and interrupt failures are all wrapped as CloudException, with the
			// command in the message.
			throw new CloudException("[ScpManager.exec] " + command + " failed: " + e.getMessage(), e);
		} finally {
			if (channel != null)
				channel.disconnect();
		}
	}

	public InputStream getInputStream(String parent, String name)
	{
		return new ScpInputStream(this, path(parent, name));
	}

	public OutputStream getOutputStream(String parent, String name)
	{
		// The stream gets the folder and the name separately, starting at part 0. Part files are
		// named from the entry's name in the same folder (see buildRemoteArg and ScpAppender).
		return new ScpOutputStream(this, path(parent, null), name, 0);
	}

	public boolean mkdirs(String path) throws CloudException
	{
		// mkdir -p also succeeds when the folder already exists, so this either returns true or
		// throws.
		exec("mkdir -p " + escapePath(path(path, null)));
		return true;
	}

	public boolean deleteFile(String parent, String name) throws CloudException
	{
		// rm -f exits 0 even when nothing is there, and a failing rm makes exec throw. So a
		// missing file still returns true, and a failed removal throws rather than returning
		// false.
		return exec("rm -f " + escapePath(path(parent, name)) + " && echo ok").startsWith("ok");
	}

	public boolean deleteFolder(String parent, String name) throws CloudException
	{
		// rm -rf removes the folder together with everything in it.
		return exec("rm -rf " + escapePath(path(parent, name)) + " && echo ok").startsWith("ok");
	}

	public boolean move(String parent, String name, String newParent, String newName) throws CloudException
	{
		// mv -f overwrites an existing target without asking.
		return exec("mv -f " + escapePath(path(parent, name)) + " " + escapePath(path(newParent, newName)) + " && echo ok").startsWith("ok");
	}

	public long getModifiedTime(String parent, String name)
	{
		FileAttribute attr = getFileAttribute(parent, name);
		// 0 when the entry is not there.
		return attr == null ? 0L : attr.getLastModified();
	}

	public void setModifiedTime(String parent, String name, long time) throws CloudException
	{
		// Milliseconds become whole seconds for touch's @ form, so 1500 becomes @1; -c stops touch
		// from creating a file that is missing.
		exec("touch -c -d @" + (time / 1000L) + " " + escapePath(path(parent, name)));
	}

	/** One entry as "type size seconds name" (GNU find), or null when it is not there. */
	protected FileAttribute getFileAttribute(String parent, String name, FileSystemObjectType type, boolean compressed, boolean encrypted) throws CloudException
	{
		String p = path(parent, name);
		// The existence test keeps find from failing, and exec from throwing, on a missing entry:
		// the output is then empty and null is returned. -maxdepth 0 prints the entry itself, not
		// its contents.
		List<FileAttribute> found = attributes(exec("if [ -e " + escapePath(p) + " ]; then find " + escapePath(p) + " -maxdepth 0 -printf '%y %s %T@ %f\\n'; fi"), compressed, encrypted);
		return found.isEmpty() ? null : found.get(0);
	}

	protected FolderIterator<FileAttribute> openIterator(String parent, boolean compressed, boolean encrypted) throws CloudException
	{
		String p = path(parent, null);
		// Only the folder's direct children are listed, sorted on the name field; a missing folder
		// gives an empty listing and so an empty iterator. The listing is read at once, so the
		// iterator makes no further calls to the host.
		final List<FileAttribute> entries = attributes(exec("if [ -d " + escapePath(p) + " ]; then find " + escapePath(p) + " -mindepth 1 -maxdepth 1 -printf '%y %s %T@ %f\\n' | sort -k4; fi"), compressed, encrypted);
		return new FolderIterator<FileAttribute>() {
			private int index;

			public boolean hasNext()
			{
				return index < entries.size();
			}

			public FileAttribute next()
			{
				if (index >= entries.size())
					throw new java.util.NoSuchElementException("[ScpManager.list] no more elements");
				return entries.get(index++);
			}
		};
	}

	private List<FileAttribute> attributes(String listing, boolean compressed, boolean encrypted)
	{
		List<FileAttribute> result = new ArrayList<FileAttribute>();
		// Each line is "type size seconds name", and the limit of 4 keeps spaces inside the name.
		// For example, "f 2048 12.25 a b.txt" gives name "a b.txt", size 2048 and time 12250 ms.
		for (String line : listing.split("\n")) {
			String[] f = line.split(" ", 4);
			// Skips lines with fewer fields, such as the single empty string that an empty listing
			// splits into.
			if (f.length < 4)
				continue;
			boolean dir = "d".equals(f[0]);
			FileAttribute fa = null;
			// Only files of a compressed destination go through parseZipName; if it fails, the
			// error is reported and the entry is kept under its plain name.
			if (compressed && !dir) {
				try {
					fa = parseZipName(f[3]);
				} catch (CloudException e) {
					settings.fireErrorEvent("[ScpManager.list] Failed to parseZipName, " + f[3] + ". Treating it file as not gzipped ...");
				}
			}
			if (fa == null)
				fa = new FileAttribute(f[3], dir ? FileSystemObjectType.DIRECTORY : FileSystemObjectType.FILE, (long) (Double.parseDouble(f[2]) * 1000), Long.parseLong(f[1]), 0, false, encrypted);
			result.add(fa);
		}
		return result;
	}

	/** Quotes a path for the host's shell. */
	static String escapePath(String path)
	{
		// Single quotes stop the shell from expanding anything. An embedded quote closes the
		// quoting, adds an escaped quote and reopens it, so it's becomes 'it'\''s'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/** The name a part is sent under: the entry's own name for the first, a part file for the others. */
	static String buildRemoteArg(ScpManager manager, String name, int part)
	{
		// Part 0 is the entry itself; part 3 of "a.bak" is "a.bak.part3".
		return part == 0 ? name : name + ".part" + part;
	}

	/** Reads the status byte of an scp exchange: 0 or the next protocol byte; 1 and 2 (error) throw with the host's message. */
	static int readResponse(ScpManager manager, InputStream in) throws IOException
	{
		int b = in.read();
		// Status 1 and 2 are followed by the host's message up to the newline, which becomes the
		// text of the IOException.
		if (b == 1 || b == 2) {
			StringBuilder sb = new StringBuilder();
			for (int c; (c = in.read()) != -1 && c != '\n';)
				sb.append((char) c);
			throw new IOException("[ScpManager] scp: " + sb);
		}
		// End of stream before any status byte means the host closed the channel.
		if (b == -1)
			throw new IOException("[ScpManager] scp: connection closed");
		return b;
	}

	static void logException(ScpManager manager, String module, String method, Throwable t, String path)
	{
		// Reported through the settings' error event rather than thrown.
		manager.settings.fireErrorEvent("[" + module + "." + method + "] " + path + ": " + t);
	}
}
