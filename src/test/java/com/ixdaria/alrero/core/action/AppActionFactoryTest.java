/*
 * Turns the example profile's set into a Windows system backup set by rewriting its type in
 * settings.sys, asks AppActionFactory for the profile's action, and checks that it is a
 * SystemBackupRestoreAction. The action's restore context is then filled in by hand with a restore
 * set and a raw restore location, and a listener records info and error events. run stops at the
 * licence check with one error. Calling restoreDatabases directly goes past that check into the
 * restore command, which logs its start, meets its own licence check, and writes nothing to the
 * target.
 */
package com.ixdaria.alrero.core.action;

import static org.junit.jupiter.api.Assertions.*;

import com.ixdaria.afc.util.Job;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obx.core.restore.RestoreJobListUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A profile whose set is a Windows system backup gets the system backup restore, which restores through the program's restore command (behind its licence check). */
class AppActionFactoryTest
{
	@TempDir
	File dir;

	@Test
	void aSystemBackupProfileIsRestoredByItsActionThroughTheRestoreCommand() throws Exception
	{
		FileBackupFixture f = new FileBackupFixture(dir, null);
		File settings = new File(f.userHome, "config/settings.sys");
		// The set type is stored as a data attribute; swapping FILE for the system backup name
		// before project() reads the file is what makes the factory pick the system backup action.
		FileBackupFixture.write(settings, Files.readString(settings.toPath()).replace("data=\"FILE\"", "data=\"Microsoft Windows System Backup\""));
		ProjectInfo core = f.project();

		Job job = new AppActionFactory(core.getProfile(), null, null, null, null, null, null).createAction();
		assertEquals(SystemBackupRestoreAction.class, job.getClass());

		SystemBackupRestoreAction action = (SystemBackupRestoreAction) job;
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		action.restoreContext.restoreSet = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		action.restoreContext.setSession(new RestoreLocation(RestoreLocation.RAW, new File(dir, "target").getPath()));
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		// Records each event with its kind in front, which the assertions match by prefix; the
		// list is synchronized in case events arrive from other threads.
		action.restoreContext.eventDispatcher.addListener(new java.util.EventListener()
		{
			public void onInfoEvent(Object m) { log.add("info " + m); }
			public void onErrorEvent(Object m) { log.add("error " + m); }
		});

		// this installation has no licence: the action stops at the check
		action.run();
		assertEquals(1, log.size(), log.toString());
		assertTrue(log.get(0).startsWith("error LICENSE_IS_INVALID_WITH_REASON_MSG"), log.toString());

		// behind that check the restore command runs for the set (and keeps its own check)
		log.clear();
		action.restoreDatabases(new RestoreJobListUtil(action.restoreContext.restoreSet));
		assertTrue(log.stream().anyMatch(l -> l.startsWith("info START [")), log.toString());
		assertTrue(log.stream().anyMatch(l -> l.startsWith("error LICENSE_IS_INVALID_WITH_REASON_MSG")), log.toString());
		assertFalse(new File(dir, "target").exists());
	}
}
