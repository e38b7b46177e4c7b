/*
 * Builds a Lotus Notes backup set over a data folder holding two databases, points it at the
 * notes.ini that NotesStandIn.install writes, and opens the quick start's source step for it
 * inside the real AppFrame. All Swing work runs in one invokeAndWait block, so opening the wizard,
 * assigning the set and showing the page happen in order on the event thread. The listed names are
 * copied out of that block and compared afterwards. clear resets NotesStandIn and both static
 * contexts after each test.
 */
package com.ixdaria.alrero.ui.backupsets;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.lotus.NotesStandIn;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Lotus Notes set's source page as the quick start opens it (under Xvfb), on the Notes C API's
 * stand-in: the page is the Lotus explorer of the set, listing the data folder of its notes.ini.
 */
class LotusSourcePanelTest
{
	@TempDir
	File dir;

	@AfterEach
	void clear()
	{
		NotesStandIn.clear();
		AppContextHolder.set(null);
		ProjectContext.setProjectInfo(null);
	}

	@Test
	void sourceStepOfALotusNotesSetShowsItsDataFolder() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		File data = new File(dir, "notesdata");
		// The data folder gets two top-level entries: a file and, through mail/user.nsf, a
		// subfolder; only these two names should appear once Data is selected.
		FileBackupFixture.write(new File(data, "names.nsf"), "db");
		FileBackupFixture.write(new File(data, "mail/user.nsf"), "db");
		File ini = NotesStandIn.install(dir, data);
		// AppSetFixture writes the set's application settings, with an empty version and the
		// notes-ini-path of the installed ini.
		AppSetFixture app = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"notes-ini-path\" type=\"string\" data=\"" + ini.getPath() + "\" />\n",
			"/Lotus");
		ProjectInfo info = app.f.project();
		ProjectContext.setProjectInfo(info);
		AppContextHolder.set(new AppConfig(info));

		AppFrame frame = new AppFrame();
		try
		{
			List<String> shown = new ArrayList<String>();
			SwingUtilities.invokeAndWait(() -> {
				frame.setVisible(true);
				QuickStartWizard wizard = new QuickStartWizard(frame);
				wizard.open();
				// The set is assigned after open and before showSourceStep, which then has to
				// produce a LotusSourcePanel for it, as asserted next.
				wizard.backupSet = info.getProfile().getBackupSet(FileBackupFixture.SET_ID);
				wizard.showSourceStep();
				assertTrue(wizard.sourcePanel instanceof LotusSourcePanel);
				assertTrue(wizard.sourcePanel.isShowing());
				// the explorer is the page's only tree (no file tree over it)
				List<JTree> trees = DeduplicationPanelTest.find(wizard.sourcePanel, JTree.class);
				assertEquals(1, trees.size());
				assertEquals("Lotus Notes", trees.get(0).getModel().getRoot().toString());
				// Row 0 is the root. The contents list is read in the same event-thread block, so
				// the selection itself must fill it.
				trees.get(0).setSelectionRow(1);   // "Data"
				JList<?> contents = DeduplicationPanelTest.find(wizard.sourcePanel, JList.class).get(0);
				for (int i = 0; i < contents.getModel().getSize(); i++)
					shown.add(contents.getModel().getElementAt(i).toString());
			});
			// The expected order puts the mail folder before names.nsf.
			assertEquals(List.of("mail", "names.nsf"), shown);
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
