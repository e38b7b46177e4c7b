/*
 * Creates a folder "notes" under dir holding an empty nnotes.dll and a notes.ini whose Directory
 * line names data, then publishes that folder and version 9.0 through two system properties. clear
 * removes both properties. The properties are JVM-wide, so a test that calls install must call
 * clear afterwards, or later tests in the same JVM still see them.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.io.File;
import java.io.IOException;

/** The Notes C API stand-in of a test: a program folder under dir and a notes.ini naming the data folder. */
public final class NotesStandIn
{
	private NotesStandIn()
	{
	}

	/** Names the stand-in (version 9.0) in the settings and returns its notes.ini. */
	public static File install(File dir, File data) throws IOException
	{
		File home = new File(dir, "notes");
		FileBackupFixture.write(new File(home, "nnotes.dll"), "");
		File ini = new File(home, "notes.ini");
		FileBackupFixture.write(ini, "[Notes]\nDirectory=" + data.getPath() + "\n");
		System.setProperty("com.ixdaria.afc.lotus.home", home.getPath());
		System.setProperty("com.ixdaria.afc.lotus.version", "9.0");
		return ini;
	}

	public static void clear()
	{
		System.clearProperty("com.ixdaria.afc.lotus.home");
		System.clearProperty("com.ixdaria.afc.lotus.version");
	}
}
