/*
 * Turns the FileBackupFixture's settings.sys into an application backup set by text replacement in
 * the constructor, then runs and restores it. backup runs one job through RunBackupSetCmd, while
 * backupBehindLicenceCheck builds CloudBackupSetCommand directly with its licence flag already
 * set. Both send the job's lines to log with a level prefix. restore runs FileSetRoundTrip over
 * the fixture's project and fails with the collected log on any error event. The constructor must
 * run before any f.project() call, since the project is read from the rewritten settings file.
 */
package com.ixdaria.obc.core.action.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.alrero.backup.FileSetRoundTrip;
import com.alrero.backupcmd.RunBackupSetCmd;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Test helper: the FileBackupFixture's profile turned into an application backup set (its type, its
 * application settings key and its selected sources), run by RunBackupSetCmd as the scheduler
 * starts it (or as it builds the job, entered just behind the licence check of the job's
 * destination backup), then restored from the local destination by the program's restore path.
 */
public final class AppSetFixture
{
	public final FileBackupFixture f;
	/**
	 * log is a synchronized list, and restore's failure message includes its lines.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public AppSetFixture(File dir, String type, String settingsKey, String values, String... sources) throws Exception
	{
		f = new FileBackupFixture(dir, null);
		File settings = new File(f.userHome, "config/settings.sys");
		// Every data="FILE" in the settings becomes the given type, and the first SelectedSource
		// key is replaced with the given sources followed by a key named settingsKey holding
		// values. The lazy, dot-all pattern stops at that key's first "</Key>" line.
		String xml = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		StringBuilder src = new StringBuilder();
		for (String s : sources)
			src.append("   <Key name=\"com.ixdaria.obx.cxp.cloud.SelectedSource\" allow-multiple=\"Y\">\n    <Value name=\"path\" type=\"string\" data=\"")
				.append(s).append("\" />\n   </Key>\n");
		xml = xml.replace("data=\"FILE\"", "data=\"" + type + "\"")
			.replaceFirst("(?s)   <Key name=\"com\\.ixdaria\\.obx\\.cxp\\.cloud\\.SelectedSource\".*?</Key>\n", java.util.regex.Matcher.quoteReplacement(src.toString()
				+ "   <Key name=\"com.ixdaria.obx.cxp.cloud." + settingsKey + "\">\n" + values + "   </Key>\n"));
		FileBackupFixture.write(settings, xml);
	}

	/** One job of the set as RunBackupSetCmd runs it; the job's lines go to log. */
	void backup(String job, String type) throws Exception
	{
		ProjectInfo core = f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// run returns whether the job succeeded, and a false result fails the test; the adapter's
		// lines go to log.
		assertTrue(new RunBackupSetCmd(core, set, job, type).run(new BackupSetEventAdapter() {
			public void onLogInfo(Object m) { log.add("[info] " + m); }
			public void onLogWarn(Object m) { log.add("[warn] " + m); }
			public void onLogError(Object m) { log.add("[error] " + m); }
		}));
	}

	/** One job of the set as RunBackupSetCmd builds it (the set's handler, the backup type), entered just behind the licence check. */
	public void backupBehindLicenceCheck(String job, String type) throws Exception
	{
		ProjectInfo core = f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// The command takes a raw list of events; here it holds one, for the fixture's
		// destination, which writes to log.
		ArrayList events = new ArrayList();
		events.add(event());
		// The handler comes from the set itself, and the job start time is the current clock.
		CloudBackupSetCommand cmd = new CloudBackupSetCommand(set.createHandler(), set, job, type, events, "", false, System.currentTimeMillis(), null);
		cmd.flag = Boolean.TRUE;  // the job's licence check has been passed
		cmd.run();
	}

	/** An event of the set's destination whose lines go to log. */
	BackupSetEvent event()
	{
		BackupSetEvent event = new BackupSetEvent(FileBackupFixture.DEST_ID);
		event.addListener(new BackupSetEventAdapter() {
			public void onLogInfo(Object m) { log.add("[info] " + m); }
			public void onLogWarn(Object m) { log.add("[warn] " + m); }
			public void onLogError(Object m) { log.add("[error] " + m); }
		});
		return event;
	}

	/** Restores the backed-up paths (newest version) into target; fails on a restore error. */
	void restore(File target, String... paths) throws Exception
	{
		// Each path is restored at the "Current" version into target; every error event is
		// recorded, and any recorded error fails the test with the backup log attached.
		List<String> errors = Collections.synchronizedList(new ArrayList<String>());
		List<File> selected = new ArrayList<File>();
		for (String p : paths) selected.add(new File(p));
		FileSetRoundTrip.restore(FileSetRoundTrip.context(f, f.project(), selected, "Current", "", target, new java.util.EventListener() {
			public void onErrorEvent(Object m) { errors.add(String.valueOf(m)); }
		}));
		assertTrue(errors.isEmpty(), errors + " backup log: " + log);
	}

	/** Every file under expected is under actual with the same bytes. */
	static void assertSameTree(File expected, File actual) throws Exception
	{
		List<java.nio.file.Path> files;
		// Only regular files are compared, and an empty expected tree fails, so a run that
		// restored nothing cannot pass by default.
		try (Stream<java.nio.file.Path> s = Files.walk(expected.toPath())) { files = s.filter(Files::isRegularFile).collect(java.util.stream.Collectors.toList()); }
		assertFalse(files.isEmpty());
		for (java.nio.file.Path p : files)
		{
			// Each file's path relative to expected is looked up under actual and must hold the
			// same bytes; extra files under actual are not checked.
			File r = new File(actual, expected.toPath().relativize(p).toString());
			assertTrue(r.isFile(), r + " restored");
			assertArrayEquals(Files.readAllBytes(p), Files.readAllBytes(r.toPath()), p.toString());
		}
	}

}
