package com.ixdaria.AlreRo.ui.restore;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static com.ixdaria.alrero.ui.backupsets.DeduplicationPanelTest.find;

import com.ixdaria.afc.lotus.NotesStandIn;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JNotesIniPathItem;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.rset.file.LotusRestoreLocation;
import com.ixdaria.obc.core.rset.file.RestoreLocation;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The restore of Lotus Notes databases to an alternate server (under Xvfb, on the Notes C API's
 * stand-in): the notes.ini typed in names the data folder the databases are mapped into.
 */
class JRestoreLotusAlternateDBPanelTest
{
	@TempDir
	File dir;

	@AfterEach
	void clearStandIn()
	{
		NotesStandIn.clear();
	}

	@Test
	void mapsTheDatabasesIntoTheAlternateDataFolder() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		File data = new File(dir, "altdata");
		// A database already in the target folder makes the panel pick another name for the
		// restored one.
		FileBackupFixture.write(new File(data, "names.nsf"), "the alternate server's own");
		File ini = NotesStandIn.install(dir, data);

		AppSetFixture app = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
			"    <Value name=\"notes-ini-path\" type=\"string\" data=\"\" />\n", "\\Lotus");
		// The restore location is ALTERNATE with the ini path; the panel is given /Lotus as the
		// backed-up root.
		RestoreSettings settings = new RestoreSettings(app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID), null,
			new LotusRestoreLocation(RestoreLocation.ALTERNATE, ini.getPath()));
		ArrayList<RestoreFile> files = new ArrayList<RestoreFile>();
		for (String path : new String[] {"/Lotus/names.nsf", "/Lotus/mail/user.nsf"})
		{
			RestoreFile f = new RestoreFile();
			f.setFullPath(path);
			files.add(f);
		}
		List<String> errors = new ArrayList<String>();

		// A one-element array lets the event-thread lambda hand the panel back to the test thread.
		JRestoreLotusAlternateDBPanel[] panel = new JRestoreLotusAlternateDBPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new JRestoreLotusAlternateDBPanel((code, msg) -> errors.add(msg), settings, files, "/Lotus");
			// The ini text field is the first JTextField inside the first JNotesIniPathItem.
			JTextField iniField = find(find(panel[0], JNotesIniPathItem.class).get(0), JTextField.class).get(0);
			iniField.setText(ini.getPath());
			// Firing the action event makes the panel read the ini path as if Enter had been
			// pressed.
			iniField.postActionEvent();
		});
		assertEquals(List.of(), errors);
		Map<String, String> map = panel[0].getDatabasePathMap();
		// names.nsf already exists in the folder, so the restored copy is mapped to names(1).nsf
		// instead.
		assertEquals(new File(data, "names(1).nsf").getPath(), map.get("/Lotus/names.nsf"), "an existing database is not overwritten");
		assertEquals(new File(data, "mail/user.nsf").getPath(), map.get("/Lotus/mail/user.nsf"));

		SwingUtilities.invokeAndWait(() -> {
			List<JFilePathItem> items = find(panel[0], JFilePathItem.class);
			// Points the panel's last path item at the temporary folder itself rather than at the
			// data folder.
			items.get(items.size() - 1).setPath(dir.getPath());
		});
		Exception e = assertThrows(Exception.class, panel[0]::getDatabasePathMap);
		// The message starts with the error key, so the map is refused rather than built.
		assertTrue(e.getMessage().startsWith("PHYSICAL_DIRECTORY_ERROR_MSG"), e.getMessage());
	}
}
