/*
 * Backs up a source folder with two databases and a log through the fixture, tagging every entry
 * but the log, then opens a restore set on that backup with the original location. The restore
 * tree loads the backup job on the event thread, which also counts the databases on the location.
 * The test then selects the mail folder and checks that the restorer expands it into the database
 * inside. Finally checkRestorable must refuse the log in place and accept it into a raw location.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ixdaria.AlreRo.ui.restore.RestoreContext;
import com.ixdaria.AlreRo.ui.restore.RestoreSelectionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.FilePermissionTag;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Lotus restore tree (under Xvfb) on what a Lotus Notes set backed up to its destination:
 * the chosen job's databases below the path its entries name, the ones the restore set selects.
 */
class JLotusTreeRestorerTest
{
	@TempDir
	File dir;

	@Test
	void listsTheJobsDatabasesAndTheSelectedOnes() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		AppSetFixture app = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
			"    <Value name=\"notes-ini-path\" type=\"string\" data=\"\" />\n", new File(dir, "source").getPath());
		// The data folder sits inside the fixture's source folder, so every backed-up path starts
		// with the source path.
		File data = new File(app.f.source, "data");
		FileBackupFixture.write(new File(data, "names.nsf"), "db");
		FileBackupFixture.write(new File(data, "mail/user.nsf"), "db");
		FileBackupFixture.write(new File(data, "notes.log"), "log");
		// as the Lotus backup stores them: the databases and folders tagged with their Notes names
		app.f.backup("2026-01-01-10-00-00", bf -> {
			// The log stays untagged, so the restorer treats it as neither a folder nor a
			// database.
			if (!bf.getFullPath().endsWith(".log"))
				bf.setFilePermission(FilePermissionTag.build("9", bf.getFullPath(), null, null, null, null, false, null, null, null, null, null, null));
			return bf;
		});
		ProjectInfo core = app.f.project();
		BackupSetType set = core.getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// The set's name is passed twice, as its name and as the last value of the info record.
		RestoreSet rs = new RestoreSet(core, new BackupSetInfo(set.getId(), set.getName(), set.getType(), set.getName()), FileBackupFixture.DEST_ID);
		// ORIGINAL location with an empty path: the restore goes back in place.
		LotusRestoreLocation location = new LotusRestoreLocation(RestoreLocation.ORIGINAL, "");
		RestoreContext context = new RestoreContext(set, rs, location);

		JLotusTreeRestorer restorer = new JLotusTreeRestorer(() -> set, context);
		// loadBackupJob throws a checked exception, which a Runnable cannot, so it is rethrown
		// unchecked; invokeAndWait wraps it again, which is why the test method throws Throwable.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				restorer.loadBackupJob("2026-01-01-10-00-00");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Only names.nsf and user.nsf count; the untagged log does not.
		assertEquals(2, location.getObjectCount(), "the two databases");
		TreeNode root = (TreeNode) restorer.jExplorerTree.getModel().getRoot();
		assertEquals(List.of("Lotus Notes"), JLotusTreeExplorerTest.children(root));
		// The tree mirrors the backed-up source path, so the source folder's name appears under
		// the top node.
		assertEquals(List.of("source"), JLotusTreeExplorerTest.children(root.getChildAt(0)), "the set's source, as backed up");

		RestoreFile mail = new RestoreFile();
		mail.setFullPath(new File(data, "mail").getPath());
		// The selection names the mail folder, not the database in it.
		mail.setBackupJob("ALL");
		ArrayList selected = new ArrayList();
		selected.add(mail);
		rs.setSelectedFiles(selected);
		List<String> chosen = new ArrayList<String>();
		for (RestoreFile f : restorer.getSelectedFiles())
			chosen.add(f.getFullPath());
		// The folder selection is expanded into the single database under it, and no entry for the
		// folder itself is returned.
		assertEquals(List.of(new File(data, "mail/user.nsf").getPath()), chosen);

		RestoreFile log = new RestoreFile();
		log.setFullPath(new File(data, "notes.log").getPath());
		// With the original location and the last argument true, the untagged log is refused.
		assertThrows(RestoreSelectionException.class, () -> JLotusTreeRestorer.checkRestorable(context, log, true), "only folders and databases in place");
		// The same log passes with a RAW location to a folder and the last argument false; no
		// exception is expected.
		JLotusTreeRestorer.checkRestorable(new RestoreContext(set, rs, new LotusRestoreLocation(RestoreLocation.RAW, dir.getPath())), log, false);
	}
}
