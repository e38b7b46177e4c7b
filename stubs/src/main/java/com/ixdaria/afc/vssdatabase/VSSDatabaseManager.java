package com.ixdaria.afc.vssdatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the VSS (Volume Shadow Copy, Windows native) library under the application backup
 * managers: the writer's world is the folder the setting {@code com.ixdaria.afc.vssdatabase.<writer>.dir}
 * names (each folder holding files is a component, its path the folder's path below it with
 * backslashes, its files the component's files). Loading the writer reports each component to the
 * subclass (addShadowBackupNode); a backup asks the backup option which components it takes and
 * hands it their files; there is no snapshot, so files are read from the folder itself.
 */
public abstract class VSSDatabaseManager implements IVSSBasic
{
	public static boolean vssDebug = Boolean.getBoolean("com.ixdaria.afc.vssdatabase.debug");

	/** The ext type of a staged part of a file (a differential range). */
	public static String appType = "VSS_PARTIAL_FILE_TYPE";

	/** The name ending of a staged part of a file. */
	public static String fileSuffix = ".vss";

	protected String version;
	protected boolean dllLoaded = false;

	private final String writerName;
	private final Map<String, List<VSSNode>> children = new HashMap<String, List<VSSNode>>();

	protected VSSDatabaseManager(String appName, String version, String writerName)
	{
		this.version = version;
		this.writerName = writerName;
	}

	/** Starts a new component tree for the given version. */
	protected void renew(String appName, String version, String writerName)
	{
		this.version = version;
		synchronized (children)
		{
			children.clear();
		}
		backupNodes.clear();
		if (dllLoaded) enumerate(getWriterDir(), "");
	}

	/** The writer's folder, or null when the setting names none. */
	private File getWriterDir()
	{
		String dir = System.getProperty("com.ixdaria.afc.vssdatabase." + writerName + ".dir");
		return dir == null ? null : new File(dir);
	}

	/**
	 * @throws UnsatisfiedLinkError when the writer's folder is not set: there is no VSS here
	 */
	protected void loadDLL()
	{
		File dir = getWriterDir();
		if (dir == null || !dir.isDirectory())
			throw new UnsatisfiedLinkError("The VSS writer '" + writerName + "' is unavailable on this platform");
		dllLoaded = true;
		enumerate(dir, "");
	}

	private void enumerate(File dir, String path)
	{
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) return;
		boolean component = false;
		for (File f : files)
		{
			if (f.isDirectory()) enumerate(f, path.length() == 0 ? f.getName() : path + "\\" + f.getName());
			else component = true;
		}
		if (component && path.length() > 0) addShadowBackupNode("\\" + path, path, "");
	}

	private File componentDir(String componentPath)
	{
		String p = componentPath.startsWith("\\") ? componentPath.substring(1) : componentPath;
		return new File(getWriterDir(), p.replace('\\', File.separatorChar));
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

	/**
	 * The components chosen so far, by component path; before any is chosen, every component the
	 * writer offers (the leaves of its tree: a backup option still picks by selectNode when their
	 * files are asked for).
	 */
	public HashMap getBackupComponentList()
	{
		if (!backupNodes.isEmpty()) return new HashMap(backupNodes);
		HashMap offered = new HashMap();
		synchronized (children)
		{
			for (List<VSSNode> nodes : children.values())
				for (VSSNode n : nodes)
					if (!children.containsKey(n.getPath())) offered.put(n.getPath(), n);
		}
		return offered;
	}

	/** The selection path of a chosen component (the path itself when it is not chosen). */
	public String getSelectionPath(String componentPath)
	{
		Object node = backupNodes.get(componentPath);
		return node instanceof IVSSBasic.Node ? ((IVSSBasic.Node) node).getSelectionPath() : componentPath;
	}

	/** Hands the option every file of the component. */
	public void getFileList(String componentPath, IVSSBasic.BackupOption option)
	{
		if (!option.selectNode(componentPath.startsWith("\\") ? componentPath.substring(1) : componentPath)) return;
		File[] files = componentDir(componentPath).listFiles();
		if (files == null) return;
		java.util.Arrays.sort(files);
		for (File f : files)
			if (f.isFile()) option.convertFileToBackupFile(componentPath, "", f.getAbsolutePath(), "", "", false);
	}

	/** The volume a path is on (no snapshot here: the path's root). */
	public String ShadowPathToVolume(String path)
	{
		File f = new File(path).getAbsoluteFile();
		while (f.getParentFile() != null) f = f.getParentFile();
		return f.getPath();
	}

	/** The chosen components' descriptions. */
	public void saveComponentXML(String xmlName, VSSDatabaseEvent event)
	{
		StringBuilder sb = new StringBuilder("<Components writer=\"" + writerName + "\">\n");
		for (Iterator it = backupNodes.values().iterator(); it.hasNext(); )
			sb.append(' ').append(((IVSSBasic.Node) it.next()).generateXML()).append('\n');
		write(xmlName, sb.append("</Components>\n").toString(), event);
	}

	/** The writer's description. */
	public void saveWriterXML(String xmlName, VSSDatabaseEvent event)
	{
		write(xmlName, "<Writer name=\"" + writerName + "\" version=\"" + (version == null ? "" : version) + "\"/>\n", event);
	}

	private static void write(String name, String text, VSSDatabaseEvent event)
	{
		try (Writer w = new FileWriter(name))
		{
			w.write(text);
		}
		catch (IOException e)
		{
			event.fireErrorEvent(e.getMessage());
		}
	}

	/**
	 * Tells the writer a restore of the component in writersXml begins (the caller then puts the
	 * data and log files in place).
	 */
	public void restore(String dataPath, String logPath, String movePaths, String writersXml, IVSSBasic.RestoreOption option, boolean withRecover,
		VSSDatabaseEvent event)
	{
		if (!dllLoaded) throw new InvalidPlatformException("The VSS writer '" + writerName + "' is not loaded");
		if (option.isAborted()) throw new InvalidPlatformException("The restore of " + writersXml + " was aborted");
	}

	/** Tells the writer the restore is complete. */
	public void finishRestore(VSSDatabaseEvent event)
	{
	}

	public abstract void addBackupComponent(String sComponentPath, String sNodePath, String sExtType);

	/** The node the writer backs up for a chosen component node. */
	protected abstract IVSSBasic.Node resolveNode(IVSSBasic.Node node);

	public abstract String getUploadType(String sBackupPath, boolean isVirtual);

	public abstract void addShadowBackupNode(String sComponentPath, String sNodePath, String sExtType);

	protected abstract void onEvent(VSSNode event);
}
