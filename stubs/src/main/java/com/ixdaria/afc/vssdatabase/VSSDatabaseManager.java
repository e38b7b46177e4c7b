package com.ixdaria.afc.vssdatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the base of the VSS (Volume Shadow Copy, Windows native) application backup
 * managers. It keeps the component tree the subclass builds with addNode; the native VSS library
 * cannot be loaded on this platform.
 */
public abstract class VSSDatabaseManager implements IVSSBasic
{
	public static boolean vssDebug = Boolean.getBoolean("com.ixdaria.afc.vssdatabase.debug");

	protected String version;
	protected boolean dllLoaded = false;

	private final Map<String, List<VSSNode>> children = new HashMap<String, List<VSSNode>>();

	protected VSSDatabaseManager(String appName, String version, String writerName)
	{
		this.version = version;
	}

	/** Starts a new component tree for the given version. */
	protected void renew(String appName, String version, String writerName)
	{
		this.version = version;
		synchronized (children)
		{
			children.clear();
		}
	}

	/**
	 * @throws UnsatisfiedLinkError always: the VSS library does not exist on this platform
	 */
	protected void loadDLL()
	{
		throw new UnsatisfiedLinkError("The VSS library is unavailable on this platform");
	}

	protected void addNode(String parentPath, VSSNode node)
	{
		synchronized (children)
		{
			children.computeIfAbsent(parentPath, k -> new ArrayList<VSSNode>()).add(node);
		}
	}

	/** The components under the given path ("" for the top). */
	public Collection list(String path)
	{
		synchronized (children)
		{
			List<VSSNode> list = children.get(path);
			return list == null ? new ArrayList<VSSNode>() : new ArrayList<VSSNode>(list);
		}
	}

	/** The components chosen for the backup, by component path. */
	protected final Map<String, Object> backupNodes = new HashMap<String, Object>();

	public abstract void addBackupComponent(String sComponentPath, String sNodePath, String sExtType);

	/** The node the writer backs up for a chosen component node. */
	protected abstract IVSSBasic.Node resolveNode(IVSSBasic.Node node);

	public abstract String getUploadType(String sBackupPath, boolean isVirtual);

	public abstract void addShadowBackupNode(String sComponentPath, String sNodePath, String sExtType);

	protected abstract void onEvent(VSSNode event);
}
