/*
 * Stand-in for the Notes C API of a Windows host with Lotus Notes or Domino installed: the
 * LotusJNI native library behind LotusBackupManager's native methods, the LotusBM tool its API
 * crash test runs, and the registry entry of the installation. The setting
 * com.ixdaria.afc.lotus.home names a folder that stands for the installation's program folder
 * (Notes counts as installed when it holds nnotes.dll); with it set, the Lotus managers are
 * these. A notes.ini is read as Notes reads it: its first line "[Notes]", "Directory=" the data
 * folder, any other "key=value" an environment value (written back by the setters). The data
 * folder on disk is the world: its folders list as $DIR entries, its .nsf/.ntf/.box files as
 * databases ($NOTEFILE), a ".dir" file as a directory link ($DIRLINK; its first line the linked
 * folder). The version is the setting com.ixdaria.afc.lotus.version. Backing up or copying a
 * database copies the file; its integrity check reads it whole. Nothing else of Notes
 * (transaction logs, database information, recovery, restore, the Domino server process) is
 * served: those native methods stay unlinked.
 */
package com.ixdaria.afc.lotus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public final class NotesCApi
{
	private static final String SUCCESS = "AFC_LOTUS_SUCCESS";

	private NotesCApi()
	{
	}

	/** The folder standing for the installation, or null when the setting is not given. */
	static File home()
	{
		String home = System.getProperty("com.ixdaria.afc.lotus.home");
		return home == null || home.isEmpty() ? null : new File(home);
	}

	public static boolean isSet()
	{
		return home() != null;
	}

	static LotusBackupManager newNotes(String notesIni, boolean b64)
	{
		return new Notes(notesIni, b64);
	}

	static LotusBackupManager newDomino(String notesIni, boolean b64)
	{
		return new Domino(notesIni, b64);
	}

	// --- notes.ini ----------------------------------------------------------------------------

	/** The ini a manager works on: the one it was opened with, else the installation's own. */
	static String iniPath(String notesIni)
	{
		return notesIni == null || notesIni.isEmpty() ? new File(home(), "notes.ini").getPath() : notesIni;
	}

	private static List<String> readIni(String ini)
	{
		try
		{
			return Files.readAllLines(new File(ini).toPath(), StandardCharsets.ISO_8859_1);
		}
		catch (IOException e)
		{
			return new ArrayList<String>();
		}
	}

	static String getEnv(String ini, String key)
	{
		for (String line : readIni(ini))
		{
			int eq = line.indexOf('=');
			if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(key))
			{
				return line.substring(eq + 1).trim();
			}
		}
		return "";
	}

	static boolean setEnv(String ini, String key, String value)
	{
		List<String> lines = readIni(ini);
		if (lines.isEmpty())
		{
			return false;
		}
		boolean found = false;
		for (int i = 0; i < lines.size(); i++)
		{
			int eq = lines.get(i).indexOf('=');
			if (eq > 0 && lines.get(i).substring(0, eq).trim().equalsIgnoreCase(key))
			{
				lines.set(i, key + "=" + value);
				found = true;
			}
		}
		if (!found)
		{
			lines.add(key + "=" + value);
		}
		try
		{
			Files.write(new File(ini).toPath(), lines, StandardCharsets.ISO_8859_1);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	static String dataDir(String ini)
	{
		return getEnv(ini, "Directory");
	}

	static String appDir()
	{
		return home().getPath();
	}

	static String version()
	{
		return System.getProperty("com.ixdaria.afc.lotus.version", "");
	}

	static boolean isInstalled()
	{
		return new File(home(), "nnotes.dll").isFile();
	}

	/** The API answers once it can read the ini and its data folder. */
	static String checkInit(String ini)
	{
		String dir = dataDir(ini);
		if (dir.isEmpty() || !new File(dir).isDirectory())
		{
			return "Unable to open the data directory of " + ini;
		}
		return SUCCESS;
	}

	// --- the data folder ----------------------------------------------------------------------

	/**
	 * The entries of a folder of the data folder (by its logical path), six strings each: logical
	 * path, type, file, physical path, date, time (the date field is the time in milliseconds
	 * without this zone's offsets, the time field 0).
	 */
	static String[] list(String ini, String dbDir, boolean databasesOnly)
	{
		String data = dataDir(ini);
		if (data.isEmpty())
		{
			return new String[0];
		}
		String logical = dbDir == null ? "" : dbDir;
		File dir = resolve(new File(data), logical);
		File[] files = dir.listFiles();
		if (files == null)
		{
			return new String[0];
		}
		Arrays.sort(files);
		Calendar cal = Calendar.getInstance();
		long offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
		List<String> out = new ArrayList<String>();
		for (File f : files)
		{
			String name = f.getName();
			String path = logical.isEmpty() ? name : logical + "\\" + name;
			String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			String type;
			String target = f.getPath();
			if (f.isDirectory())
			{
				type = "$DIR";
			}
			else if (ext.equals("nsf") || ext.equals("ntf") || ext.equals("box"))
			{
				type = "$NOTEFILE";
			}
			else if (ext.equals("dir"))
			{
				type = "$DIRLINK";
				List<String> link = readIni(f.getPath());
				target = link.isEmpty() ? "" : link.get(0).trim();
			}
			else
			{
				continue;
			}
			if (databasesOnly && !"$NOTEFILE".equals(type))
			{
				continue;
			}
			out.addAll(Arrays.asList(path, type, target, f.getPath(), Long.toString(f.lastModified() - offset), "0"));
		}
		return out.toArray(new String[0]);
	}

	/** A folder below the data folder; a directory link on the way leads to its linked folder. */
	private static File resolve(File data, String logical)
	{
		File dir = data;
		for (String part : logical.split("[\\\\/]"))
		{
			if (part.isEmpty())
			{
				continue;
			}
			File next = new File(dir, part);
			if (next.isFile() && part.toLowerCase().endsWith(".dir"))
			{
				List<String> link = readIni(next.getPath());
				next = link.isEmpty() ? next : new File(link.get(0).trim());
			}
			dir = next;
		}
		return dir;
	}

	/** Copies a database (a path of the data folder, or a file) to the destination. */
	static String copy(String ini, String src, String dest)
	{
		File from = new File(src);
		if (!from.isAbsolute())
		{
			from = resolve(new File(dataDir(ini)), src);
		}
		try
		{
			File to = new File(dest);
			if (to.getParentFile() != null)
			{
				to.getParentFile().mkdirs();
			}
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return SUCCESS;
		}
		catch (IOException e)
		{
			return "Unable to copy " + from + ": " + e.getMessage();
		}
	}

	/** A database file passes the integrity check when it can be read whole. */
	static String checkFile(String path)
	{
		File f = new File(path);
		try
		{
			Files.readAllBytes(f.toPath());
			return SUCCESS;
		}
		catch (IOException e)
		{
			return "Unable to read " + f + ": " + e.getMessage();
		}
	}

	// --- the managers -------------------------------------------------------------------------

	/** A Notes client manager on the stand-in. */
	static final class Notes extends LotusBackupManager.Notes
	{
		Notes(String notesIni, boolean b64)
		{
			super(notesIni, b64);
		}

		public String getNotesIniPath() { return iniPath(notesIniPath); }
		protected String getNotesDataDir(String ini) { return dataDir(iniPath(ini)); }
		protected String getNotesAppDir(String ini) { return appDir(); }
		protected String getNotesVersion(String ini) { return version(); }
		protected String getNotesServerVersion() { return version(); }
		protected String[] listNotesFiles(String ini, String mountPoint, String dbDir) { return list(iniPath(ini), dbDir, false); }
		protected String[] listNotesDBFiles(String ini, String mountPoint, String dbDir) { return list(iniPath(ini), dbDir, true); }
		protected String getNotesEnvironmentString(String ini, String key) { return getEnv(iniPath(ini), key); }
		protected boolean setNotesEnvironmentVariable(String ini, String key, String value) { return setEnv(iniPath(ini), key, value); }
		protected boolean setNotesEnvironmentInt(String ini, int value, String key) { return setEnv(iniPath(ini), key, Integer.toString(value)); }
		protected boolean isNotesInstalled(String ini) { return isInstalled(); }
		protected boolean isDominoInstalled(String ini) { return false; }
		protected String checkInitNotes(String ini) { return checkInit(iniPath(ini)); }
		protected String backupNotesDB(String ini, String file, String dest) { return copy(iniPath(ini), file, dest); }
		protected String copyNotesFile(String src, String dest) { return copy(getNotesIniPath(), src, dest); }
		protected String checkNotesBackupFile(String ini, String file) { return checkFile(file); }

		/** There is no LotusBM tool to crash. */
		public void checkAPICrash() { }

		/** The installation is the stand-in's folder, not a registry entry. */
		public void checkInstallType() { }
	}

	/** A Domino server manager on the stand-in. */
	static final class Domino extends LotusBackupManager.Domino
	{
		Domino(String notesIni, boolean b64)
		{
			super(notesIni, b64);
		}

		public String getNotesIniPath() { return iniPath(notesIniPath); }
		protected String getDominoDataDir(String ini) { return dataDir(iniPath(ini)); }
		protected String getDominoAppDir(String ini) { return appDir(); }
		protected String getDominoVersion(String ini) { return version(); }
		protected String getDominoServerVersion() { return version(); }
		protected String[] listDominoFiles(String ini, String mountPoint, String dbDir) { return list(iniPath(ini), dbDir, false); }
		protected String[] listDominoDBFiles(String ini, String mountPoint, String dbDir) { return list(iniPath(ini), dbDir, true); }
		protected String getDominoEnvironmentString(String ini, String key) { return getEnv(iniPath(ini), key); }
		protected boolean setDominoEnvironmentVariable(String ini, String key, String value) { return setEnv(iniPath(ini), key, value); }
		protected boolean setDominoEnvironmentInt(String ini, int value, String key) { return setEnv(iniPath(ini), key, Integer.toString(value)); }
		protected boolean isDominoInstalled(String ini) { return isInstalled(); }
		protected boolean isNotesInstalled(String ini) { return false; }
		protected String checkInitDomino(String ini) { return checkInit(iniPath(ini)); }
		protected String backupDominoDB(String ini, String file, String dest) { return copy(iniPath(ini), file, dest); }
		protected String copyDominoFile(String src, String dest) { return copy(getNotesIniPath(), src, dest); }
		protected String checkDominoBackupFile(String ini, String file) { return checkFile(file); }

		public void checkAPICrash() { }

		public void checkInstallType() { }
	}
}
