/*
 * Drives the source page that QuickStartWizard shows for a file backup set while the user profile
 * carries a file-source policy. open builds the fixture project and publishes it through
 * ProjectContext and AppContextHolder. It then writes the policy key into the user profile and
 * opens the wizard on the event thread, pointed at the fixture's set. The APPEND case checks that
 * the policy's source joins the set's own, can be unticked, and is left out of the set on save.
 * The OVERRIDE case checks a locked page whose save is refused; clear resets both static holders
 * after every test.
 */
package com.ixdaria.alrero.ui.backupsets;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.alrero.backupcmd.AppConfig;
import com.ixdaria.afc.cxp.Key;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.FileBackupFixture;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.StringReader;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source page of a file set whose sources the account's policy gives, as the quick start
 * opens it (under Xvfb): the policy's values beside the set's own, an override saved into the set.
 */
class ValueSettingsPanelTest
{
	/**
	 * Each test gets a fresh directory, under which the fixture builds its project, settings and
	 * source folder.
	 */
	@TempDir
	File dir;

	@AfterEach
	void clear()
	{
		// Both holders are static, so without this reset the next test would start with this
		// test's project and configuration.
		AppContextHolder.set(null);
		ProjectContext.setProjectInfo(null);
	}

	/** The quick start's source step over the fixture's set, under a policy of the given mode and sources. */
	private QuickStartWizard open(AppFrame frame, String mode, String sources) throws Exception
	{
		FileBackupFixture f = new FileBackupFixture(dir, null);
		ProjectInfo info = f.project();
		ProjectContext.setProjectInfo(info);
		AppConfig config = new AppConfig(info);
		AppContextHolder.set(config);
		// The policy is a PolicyList key holding one FileSettingsList entry: its Key value is
		// FILE, its Mode is the given mode, and its "default" child key carries the source keys
		// built by source.
		config.getUserProfile().setSubKey(Key.fromElement(new SAXBuilder().build(new StringReader(
			"<Key name=\"com.ixdaria.obx.cxp.cpf.PolicyList\"><Key name=\"com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList\">"
			+ "<Value name=\"Key\" type=\"string\" data=\"FILE\"/><Value name=\"Mode\" type=\"string\" data=\"" + mode + "\"/>"
			+ "<Key name=\"default\">" + sources + "</Key></Key></Key>")).getRootElement()));
		QuickStartWizard wizard = new QuickStartWizard(frame);
		// Swing components are touched only on the event thread; backupSet is assigned after open
		// and before showSourceStep, so the step builds its panel over the fixture's set.
		SwingUtilities.invokeAndWait(() -> {
			frame.setVisible(true);
			wizard.open();
			wizard.backupSet = info.getProfile().getBackupSet(FileBackupFixture.SET_ID);
			wizard.showSourceStep();
		});
		return wizard;
	}

	/**
	 * One source key whose class suffix is the given type (SelectedSource or DeselectedSource
	 * here) and whose path value is the file's path string.
	 */
	private static String source(String type, File path)
	{
		return "<Key name=\"com.ixdaria.obx.cxp.cloud." + type + "\"><Value name=\"path\" type=\"string\" data=\"" + path + "\"/></Key>";
	}

	@Test
	void appendedPolicyValueIsOverriddenInTheSet() throws Exception
	{
		// Without a display the test is skipped rather than failed, since AppFrame cannot be
		// shown.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		// "source" is the set's own selected folder from the fixture, which the list assertion
		// below expects first; "extra" is the policy's appended source.
		File own = new File(dir, "source"), extra = new File(dir, "extra");
		AppFrame frame = new AppFrame();
		try
		{
			QuickStartWizard wizard = open(frame, "APPEND", source("SelectedSource", extra));
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(wizard.sourcePanel instanceof ValueSettingsPanel);
				BackupSet set = wizard.backupSet;
				// the quick start's own check finds the policy too (it adds no recommended sources then)
				assertNotNull(com.ixdaria.obcs.PrivilegeUtil.getPolicyValue("com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList",
					set.getType(), set.getApplicationVersion()));
				// the policy's source is appended to the set's own
				assertEquals(List.of(own.getPath(), extra.getPath()), set.getSelectedSourceList());
				// The table lists only the policy's sources (one row, not the set's own folder);
				// column 0 holds the path, column 1 the policy's selection and column 2 the set's
				// own choice, which stays editable under APPEND.
				JTable table = DeduplicationPanelTest.find(wizard.sourcePanel, JTable.class).get(0);
				assertEquals(1, table.getRowCount());
				assertEquals(extra.getPath(), table.getValueAt(0, 0));
				assertTrue(table.isCellEditable(0, 2));
				table.setValueAt(false, 0, 2);   // the set leaves the policy's source out
				// save declares a checked exception that the lambda cannot throw, so a failure is
				// reported through fail instead.
				try
				{
					assertTrue(wizard.sourcePanel.save());
				}
				catch (Exception e)
				{
					fail(e);
				}
				assertFalse(set.isSelected(extra.getPath()));
				assertTrue(set.isSelected(own.getPath()));
				// After saving, column 2 shows the set's override as false while column 1 still
				// shows the policy's value as true.
				assertEquals(false, table.getValueAt(0, 2));
				assertEquals(true, table.getValueAt(0, 1));
			});
		}
		finally
		{
			// Disposing in finally, on the event thread, closes the frame even when an assertion
			// inside the lambdas has failed.
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void overridingPolicyLocksThePageAndLeavesNoSource() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		File own = new File(dir, "source");
		AppFrame frame = new AppFrame();
		try
		{
			// Under OVERRIDE the policy's one deselected source replaces the set's sources, so the
			// set has nothing selected.
			QuickStartWizard wizard = open(frame, "OVERRIDE", source("DeselectedSource", own));
			SwingUtilities.invokeAndWait(() -> {
				BackupSet set = wizard.backupSet;
				assertTrue(set.isNoSrcSelected());
				JTable table = DeduplicationPanelTest.find(wizard.sourcePanel, JTable.class).get(0);
				// Under OVERRIDE the set's column is locked and the ValueEditor's button is
				// disabled, so the page offers no way to add a source.
				assertFalse(table.isCellEditable(0, 2));
				ValueEditor editor = DeduplicationPanelTest.find(wizard.sourcePanel, ValueEditor.class).get(0);
				assertFalse(DeduplicationPanelTest.find(editor, JButton.class).get(0).isEnabled());
				// With no source selected, save throws instead of returning false; the message is
				// the NO_BACKUP_SOURCE_SELECTED key.
				Exception e = assertThrows(Exception.class, () -> wizard.sourcePanel.save());
				assertEquals("NO_BACKUP_SOURCE_SELECTED", e.getMessage());
			});
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}
