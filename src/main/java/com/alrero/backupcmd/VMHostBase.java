/*
 * Base for a vSphere connection used as a backup source: connect() logs on through vim25 and is
 * needed before inventory lookups, cookie-authenticated file reads or snapshot calls, and close()
 * logs off and clears the session. Datastore paths "[ds] dir/file" become URLs on the server's
 * /folder interface, with the datacenter found by walking the inventory, and are read with plain
 * HTTP HEAD and GET. Subclasses supply datacenter and VM paths, event reporting and question
 * handling; path mappings per managed entity sit in one synchronized map that translateName
 * consults.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Connection to a vSphere server through the vim25 web service: logs on, reads datastore files
 * over the server's "/folder" HTTP interface, takes and removes the backup snapshot of a VM and
 * keeps the path mappings of the backup set per entity.
 */
public abstract class VMHostBase implements ResourceSource
{
	protected static final boolean DEFAULT_QUIESCE = true;

	protected final String path;
	protected final String userID;
	protected final String password;
	protected final String customerID;
	protected final String accountName;
	protected final BackupSetEvent event;
	protected final BackupSetContext backupSetContext;

	/**
	 * Null before connect() and after close(); getInventoryNavigator and openConnection check for
	 * that.
	 */
	protected ServiceInstance serviceInstance;
	protected String serverName;
	protected boolean skipSnapshot = false;

	/**
	 * Key is "type:value" of the entity's managed object reference, "" for a null entity; value
	 * holds parallel lists, [0] source prefixes and [1] replacements. All access synchronizes on
	 * the map itself.
	 */
	private final HashMap<String, ArrayList[]> pathMappings = new HashMap<String, ArrayList[]>();

	protected VMHostBase(String path, String userID, String password, String customerID, String accountName,
			BackupSetEvent event, BackupSetContext backupSetContext)
	{
		this.path = path;
		this.userID = userID;
		this.password = password;
		this.customerID = customerID;
		this.accountName = accountName;
		this.event = event;
		this.backupSetContext = backupSetContext;
	}

	/**
	 * Logs on to the server's SDK URL (self-signed certificates accepted) and runs onConnect().
	 */
	public final void connect() throws IOException
	{
		// The ServiceInstance constructor does the logon; if it throws, onConnect is not run and
		// serverName stays unset.
		serviceInstance = new ServiceInstance(new URL(getUrl()), userID, password, true);
		onConnect();
	}

	protected void onConnect()
	{
		// Only the host part, without port or path, of the URL built from path.
		serverName = getHostName();
	}

	public void close()
	{
		if (serviceInstance != null)
		{
			// logout sits in try/finally so the field is cleared even when logout throws; that
			// exception still reaches the caller, and a second close does nothing.
			try
			{
				serviceInstance.getServerConnection().logout();
			}
			finally
			{
				serviceInstance = null;
			}
		}
	}

	protected abstract void setEvent(String path, String zipPath, GeneralEvent event);

	protected abstract boolean supportsVddk();

	protected abstract String getDatacenterPath(Datacenter dc);

	protected abstract String getVmPath(VirtualMachine vm);

	public abstract boolean handleQuestion(VirtualMachine vm, String eventName, String description);

	public final ServiceInstance getServiceInstance()
	{
		return serviceInstance;
	}

	public final String getPath()
	{
		return path;
	}

	public final String getUser()
	{
		return userID;
	}

	public final String getPassword()
	{
		return password;
	}

	/** The path is a host name, host:port or a full URL; a host gets the standard SDK URL. */
	public final String getUrl()
	{
		if (path.startsWith("http://") || path.startsWith("https://"))
			return path;
		return "https://" + path + "/sdk";
	}

	private String getHostName()
	{
		try
		{
			return new URL(getUrl()).getHost();
		}
		catch (IOException e)
		{
			// A path that does not form a URL falls back to the raw path.
			return path;
		}
	}

	public final InventoryNavigator getInventoryNavigator()
	{
		if (serviceInstance == null)
			return null;
		// A fresh navigator from the root folder on every call; null before connect().
		return new InventoryNavigator(serviceInstance.getRootFolder());
	}

	public void setOption(String name, String value)
	{
		// Only "true", in any case, turns skipping on; other values turn it off and other option
		// names are ignored.
		if ("skipSnapshot".equals(name))
			skipSnapshot = Boolean.parseBoolean(value);
	}

	public boolean isVddkCapable()
	{
		return supportsVddk();
	}

	public String toDsPath(String path)
	{
		return path;
	}

	public String getVmInstanceUuid(VirtualMachine vm)
	{
		if (vm == null || vm.getConfig() == null)
			return null;
		return vm.getConfig().getInstanceUuid();
	}

	/**
	 * Characters that cannot stand in an inventory name ("%" first, so the result decodes back)
	 * are written as %XX.
	 */
	public static String encodeName(String name)
	{
		if (name == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
		{
			// Example: "a/b%c" becomes "a%2Fb%25c"; characters outside the list, non-ASCII ones
			// included, pass unchanged.
			if ("%:#*=|?{}\\/\"".indexOf(c) >= 0)
				sb.append('%').append(String.format("%02X", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Applies the path mappings of the backup set (first matching prefix wins) to a name.
	 */
	public String translateName(String name)
	{
		if (name == null)
			return null;
		// Order between entities follows HashMap iteration, which is not defined, so overlapping
		// prefixes of two entities have no set winner; within one entity list order decides.
		synchronized (pathMappings)
		{
			for (ArrayList[] lists : pathMappings.values())
			{
				// Bounded by both list sizes, so extra entries of the longer list are ignored.
				for (int i = 0; i < lists[0].size() && i < lists[1].size(); i++)
				{
					String from = (String) lists[0].get(i);
					// Empty prefixes are skipped so they cannot match every name; from "/vm/a" to
					// "/b" turns "/vm/a/x.vmdk" into "/b/x.vmdk".
					if (from.length() > 0 && name.startsWith(from))
						return lists[1].get(i) + name.substring(from.length());
				}
			}
		}
		return name;
	}

	public final void getPathMappings(ManagedEntity entity, ArrayList fromPaths, ArrayList toPaths)
	{
		synchronized (pathMappings)
		{
			// Appends to the caller's lists without clearing them; nothing is added when the
			// entity has no mappings.
			ArrayList[] lists = pathMappings.get(entityKey(entity));
			if (lists != null)
			{
				fromPaths.addAll(lists[0]);
				toPaths.addAll(lists[1]);
			}
		}
	}

	public final void updatePathMappings(ManagedEntity entity, ArrayList fromPaths, ArrayList toPaths)
	{
		synchronized (pathMappings)
		{
			// Copies the caller's lists, so later changes to them leave the stored mapping alone,
			// and replaces any earlier mapping of the same entity.
			pathMappings.put(entityKey(entity), new ArrayList[] { new ArrayList(fromPaths), new ArrayList(toPaths) });
		}
	}

	private static String entityKey(ManagedEntity entity)
	{
		// Every null entity shares the "" key.
		return entity == null ? "" : entity.getMOR().getType() + ":" + entity.getMOR().getVal();
	}

	/** "[datastore] folder/file" to the datastore name. */
	public final String getDatastoreName(String dsPath)
	{
		int end = dsPath.indexOf(']');
		// Example: "[ds1] vm/vm.vmx" gives "ds1/vm/vm.vmx"; a path without a leading "[" or with
		// no "]" after it comes back unchanged.
		if (dsPath.startsWith("[") && end > 0)
			return dsPath.substring(1, end).trim() + "/" + dsPath.substring(end + 1).trim();
		return dsPath;
	}

	/** Datastore path of a VM: the vmx path, or its name when the vmx path is unknown. */
	public final String getDatastorePath(String name, String vmxPath)
	{
		if (vmxPath == null || vmxPath.length() == 0)
			return name;
		int slash = vmxPath.lastIndexOf('/');
		// Example: "[ds1] vm/vm.vmx" gives "[ds1] vm"; with no slash, or one at the start, the vmx
		// path is returned whole.
		return slash > 0 ? vmxPath.substring(0, slash) : vmxPath;
	}

	/**
	 * URL of a datastore file "[ds] dir/file" on the server's file interface; a URL stays as it
	 * is.
	 */
	protected final String toFileUrl(String dsPath) throws IOException
	{
		if (dsPath.startsWith("http://") || dsPath.startsWith("https://"))
			return dsPath;
		int end = dsPath.indexOf(']');
		// A path needs a leading "[" and a "]"; anything else is an IOException rather than a
		// guessed URL.
		if (!dsPath.startsWith("[") || end < 0)
			throw new IOException("Not a datastore path: " + dsPath);
		String ds = dsPath.substring(1, end).trim();
		String file = dsPath.substring(end + 1).trim();
		URL base = new URL(getUrl());
		// Protocol and authority come from getUrl, so "/sdk" is dropped. "[ds 1] My VM/My VM.vmx"
		// gives file "My+VM%2FMy+VM.vmx", then "/" restored and "+" turned to "%20":
		// "My%20VM/My%20VM.vmx". A literal "+" was already "%2B", so only spaces change; the query
		// values keep "+" for spaces.
		return base.getProtocol() + "://" + base.getAuthority() + "/folder/"
				+ URLEncoder.encode(file, "UTF-8").replace("%2F", "/").replace("+", "%20")
				+ "?dcPath=" + URLEncoder.encode(findDatacenterPath(ds), "UTF-8") + "&dsName=" + URLEncoder.encode(ds, "UTF-8");
	}

	/**
	 * Inventory path of the datacenter holding the datastore; a host without datacenters (ESXi)
	 * uses "ha-datacenter".
	 */
	private String findDatacenterPath(String datastoreName)
	{
		try
		{
			// Before connect() the navigator is null and the resulting NullPointerException is
			// caught below, giving the fallback.
			ManagedEntity entity = getInventoryNavigator().searchManagedEntity("Datastore", datastoreName);
			while (entity != null && !(entity instanceof Datacenter))
				entity = entity.getParent();
			if (entity != null)
			{
				String dcPath = getDatacenterPath((Datacenter) entity);
				// A trailing slash is trimmed: "dc1/" gives "dc1"; an empty path falls back.
				if (dcPath != null && dcPath.length() > 0)
					return dcPath.endsWith("/") ? dcPath.substring(0, dcPath.length() - 1) : dcPath;
			}
		}
		catch (Exception e)
		{
		}
		// Reached when no datacenter is found, the subclass gives no path, or any lookup throws.
		return "ha-datacenter";
	}

	private HttpURLConnection openConnection(String dsPath, String method) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(toFileUrl(dsPath)).openConnection();
		conn.setRequestMethod(method);
		if (serviceInstance != null)
		{
			// Reusing the vim25 session cookie authenticates the file request as the logged-on
			// user; without a session no cookie is sent.
			String cookie = serviceInstance.getServerConnection().getVimService().getWsc().getCookie();
			if (cookie != null)
				conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	/** Size of a datastore file; 0 when it cannot be read. */
	public long getSize(String path)
	{
		try
		{
			HttpURLConnection conn = openConnection(path, "HEAD");
			try
			{
				// Non-200 answers and an unknown length (-1) both give 0, as do I/O failures
				// below.
				return conn.getResponseCode() == 200 ? Math.max(conn.getContentLengthLong(), 0) : 0;
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	/** Last-modified time of a datastore file; 0 when it cannot be read. */
	public long getLastModified(String path)
	{
		try
		{
			HttpURLConnection conn = openConnection(path, "HEAD");
			try
			{
				// HttpURLConnection reports 0 when the response has no Last-Modified header,
				// matching the failure value.
				return conn.getResponseCode() == 200 ? conn.getLastModified() : 0;
			}
			finally
			{
				conn.disconnect();
			}
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public boolean exists(String path) throws IOException
	{
		HttpURLConnection conn = openConnection(path, "HEAD");
		try
		{
			// Unlike getSize, I/O failures propagate here; any status other than 200, such as 404,
			// means false.
			return conn.getResponseCode() == 200;
		}
		finally
		{
			conn.disconnect();
		}
	}

	/** IO failures propagate undeclared (the VMHostVCenter override declares none). */
	@SneakyThrows
	public InputStream openStream(String url)
	{
		HttpURLConnection conn = openConnection(url, "GET");
		// A non-200 status becomes an IOException naming the status; the caller owns and must
		// close the returned stream.
		if (conn.getResponseCode() != 200)
			throw new IOException("HTTP " + conn.getResponseCode() + " reading " + url);
		return conn.getInputStream();
	}

	public final void download(String remotePath, String localPath) throws IOException
	{
		File tmp = new File(localPath);
		// Resources open in order, so a failing openStream leaves no local file; an existing file
		// at localPath is overwritten.
		try (InputStream in = openStream(remotePath); OutputStream out = new FileOutputStream(tmp))
		{
			in.transferTo(out);
		}
	}

	private static VirtualMachineSnapshotTree findSnapshot(VirtualMachineSnapshotTree[] trees, String name)
	{
		if (trees == null)
			return null;
		// Depth-first, each node before its children; the first exact name match wins and a null
		// list gives null.
		for (VirtualMachineSnapshotTree tree : trees)
		{
			if (name.equals(tree.getName()))
				return tree;
			VirtualMachineSnapshotTree found = findSnapshot(tree.getChildSnapshotList(), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** True when the VM carries a snapshot named after the backup owner. */
	public final boolean hasSnapshot(VirtualMachine vm, String snapshotName)
	{
		return vm != null && vm.getSnapshot() != null
				&& findSnapshot(vm.getSnapshot().getRootSnapshotList(), snapshotName) != null;
	}

	public final void createSnapshot(VirtualMachine vm, String vmName, String vmLocation, String snapshotName,
			String description, boolean memory, boolean quiesce) throws SerializationException, IOException, InterruptedException
	{
		Task task = vm.createSnapshot_Task(snapshotName, description, memory, quiesce);
		// waitForTask blocks until the task ends; any state other than success throws with the
		// task's error message, or the error state when it carries none.
		if (!Task.SUCCESS.equals(task.waitForTask()))
			throw new SerializationException("[VMHost.createSnapshot] " + vmLocation + vmName + ": "
					+ (task.getTaskInfo().getError() != null ? task.getTaskInfo().getError().getLocalizedMessage() : TaskInfoState.error));
	}

	/** A failure propagates undeclared as SerializationException (VMHostVCenter.finishVm declares none). */
	@SneakyThrows
	public final void removeSnapshot(VirtualMachine vm, String vmName, String vmLocation, String snapshotName)
	{
		try
		{
			// A missing VM or a VM without snapshots is no error and nothing is removed.
			if (vm == null || vm.getSnapshot() == null)
				return;
			VirtualMachineSnapshotTree tree = findSnapshot(vm.getSnapshot().getRootSnapshotList(), snapshotName);
			if (tree != null)
			{
				// false keeps child snapshots; only the first snapshot found with the name is
				// removed.
				new VirtualMachineSnapshot(vm.getServerConnection(), tree.getSnapshot()).removeSnapshot_Task(false).waitForTask();
			}
		}
		catch (Exception e)
		{
			// Any failure, vSphere faults included, is rethrown carrying only its message.
			throw new SerializationException("[VMHost.removeSnapshot] " + vmLocation + vmName + ": " + e.getMessage());
		}
	}
}
