package com.ixdaria.AlreRo.uicomponent.explorer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alrero.backupcmd.LotusNotesBackupSet;
import com.ixdaria.afc.lotus.NotesStandIn;
import com.ixdaria.obc.core.action.cloud.AppSetFixture;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obc.core.profile.BackupSetType;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Lotus explorer of a Lotus Notes set (under Xvfb), on the Notes C API's stand-in: the
 * data folder named by the set's notes.ini, its folders in the tree and a folder's folders and
 * databases beside it.
 */
class JLotusTreeExplorerTest
{
	@TempDir
	File dir;

	@AfterEach
	void clearStandIn()
	{
		NotesStandIn.clear();
	}

	@Test
	void listsTheDataFolderOfTheSetsNotesIni() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		File data = new File(dir, "notesdata");
		FileBackupFixture.write(new File(data, "names.nsf"), "db");
		FileBackupFixture.write(new File(data, "mail/user.nsf"), "db");
		FileBackupFixture.write(new File(data, "mail/mail85.ntf"), "template");
		// This file is neither a database nor a template, so it must appear nowhere.
		FileBackupFixture.write(new File(data, "notes.log"), "not a database");
		File ini = NotesStandIn.install(dir, data);

		AppSetFixture app = new AppSetFixture(dir, "Lotus Notes", "LotusNotesSettings",
			"    <Value name=\"version\" type=\"string\" data=\"\" />\n    <Value name=\"notes-ini-path\" type=\"string\" data=\"" + ini.getPath() + "\" />\n",
			"\\Lotus\\names.nsf");
		BackupSetType set = app.f.project().getProfile().getBackupSet(FileBackupFixture.SET_ID);
		// The handler comes from the set itself, so it uses the set's notes.ini path.
		LotusNotesBackupSet handler = (LotusNotesBackupSet) set.createHandler();

		JLotusTreeExplorer[] explorer = new JLotusTreeExplorer[1];
		// Swing components are built and loaded on the event thread; the array carries the
		// explorer out to the test thread.
		SwingUtilities.invokeAndWait(() -> {
			explorer[0] = new JLotusTreeExplorer(() -> set, handler.getHandler());
			explorer[0].reloadTree();
		});
		TreeNode root = (TreeNode) explorer[0].jExplorerTree.getModel().getRoot();
		assertEquals("Lotus Notes", root.toString());
		TreeNode dataNode = root.getChildAt(0);
		assertEquals("Data", dataNode.toString());
		// Only folders go into the tree, so mail is the data node's only child.
		assertEquals(List.of("mail"), children(dataNode), "the tree holds the folders");

		// The data folder lists mail and names.nsf and leaves out notes.log.
		assertEquals(List.of("mail", "names.nsf"), shown(explorer[0], new TreePath(new Object[] {root, dataNode})));
		// Inside mail both the template and the database are listed, in name order.
		assertEquals(List.of("mail85.ntf", "user.nsf"), shown(explorer[0], new TreePath(new Object[] {root, dataNode, dataNode.getChildAt(0)})));
	}

	/**
	 * Returns the display names of a node's direct children, in the model's order.
	 */
	static List<String> children(TreeNode node)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++)
			names.add(node.getChildAt(i).toString());
		return names;
	}

	/** What the explorer shows beside the tree once the folder is chosen. */
	private static List<String> shown(JLotusTreeExplorer explorer, TreePath path) throws Exception
	{
		List<String> names = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// Selecting the path and reading the list in the same event-thread task means the list
			// must already hold the chosen folder's entries.
			explorer.jExplorerTree.setSelectionPath(path);
			for (int i = 0; i < explorer.contentModel.size(); i++)
				names.add(explorer.contentModel.get(i).toString());
		});
		return names;
	}
}
