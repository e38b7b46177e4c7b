/*
 * Drives the quick start from the type choice through the Exchange account step to the Office 365
 * source page and on to Backup Now, then checks what the stored profile keeps. The tests share
 * toSourceStep and backupNow. The frame's edition decides which source page appears; backupNow
 * waits out the launched backup while dismissing any messages it raises. The Microsoft 365 test
 * points Office365Manager at a local GraphDriveStub through system properties, and stop clears
 * them again. The last test builds the page straight from a saved set, skipping the wizard steps.
 */
package com.ixdaria.alrero.ui.backupsets;

import static com.ixdaria.alrero.ui.backupsets.QuickStartWizardTest.waitFor;
import static com.ixdaria.alrero.ui.backupsets.QuickStartWizardTest.find;
import static com.ixdaria.alrero.ui.backupsets.QuickStartWizardTest.openOnEmptyProfile;
import static com.ixdaria.alrero.ui.backupsets.QuickStartWizardTest.waitUntil;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.ixdaria.afc.cloud.office365.Office365Manager;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.ProjectContext;
import com.ixdaria.alrero.uicomponent.ConfirmDialog;
import com.ixdaria.alrero.uicomponent.IconCheckBox;
import com.ixdaria.alrero.uicomponent.ShortcutCheckBox;
import com.ixdaria.alrero.uicomponent.ShortcutGroupToggle;
import com.ixdaria.alrero.uicomponent.JMessagePanel;
import com.ixdaria.obcs.RadioButton;
import com.ixdaria.obx.cxp.cloud.BackupSet;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GraphDriveStub;

/**
 * The source page of an Office 365 set where the quick start opens it (under Xvfb): the
 * Microsoft 365 page in the CBK Go frame, whose users come from the tenant (Graph stand-in), and
 * the Exchange Online page in the standard frame; Backup Now stores the chosen sources in the
 * profile.
 */
class Office365SourcePageTest
{
	@TempDir
	Path home;

	private GraphDriveStub graph;

	@AfterEach
	void stop() throws Exception
	{
		// Only the test that started graph set the URL properties, so they are cleared only in
		// that case; the static contexts are cleared after every test.
		if (graph != null)
		{
			graph.stop();
			System.clearProperty(Office365Manager.SERVICE_URL_PROPERTY);
			System.clearProperty(Office365Manager.TOKEN_URL_PROPERTY);
		}
		AppContextHolder.set(null);
		ProjectContext.setProjectInfo(null);
	}

	/** The quick start up to its source step for an Office 365 set of the given account. */
	private QuickStartWizard toSourceStep(com.ixdaria.obc.ui.JMainFrame frame, String user, String password) throws Exception
	{
		frame.showQuickStart();
		QuickStartWizard wizard = (QuickStartWizard) waitFor(frame, QuickStartWizard.class);
		List<JRadioButton> types = DeduplicationPanelTest.find((Container) waitFor(frame, BackupSetTypePanel.class), JRadioButton.class);
		// The second type radio button is the one that leads to the account page at step 2, as the
		// wait below proves.
		SwingUtilities.invokeAndWait(() -> types.get(1).setSelected(true));
		wizard.onNext();
		waitUntil(() -> wizard.step == 2);
		ExchangeSettingsPanel exchange = (ExchangeSettingsPanel) waitFor(frame, ExchangeSettingsPanel.class);
		SwingUtilities.invokeAndWait(() -> {
			// Field 0 takes the user name and field 1 the password; onNext checks the account
			// before step 3 can be reached.
			DeduplicationPanelTest.find(exchange, JTextField.class).get(0).setText(user);
			DeduplicationPanelTest.find(exchange, JTextField.class).get(1).setText(password);
		});
		wizard.onNext();
		// The wait also needs the source panel to be showing, not just the step number, so callers
		// can cast and search it at once.
		waitUntil(() -> wizard.step == 3 && wizard.sourcePanel != null && wizard.sourcePanel.isShowing());
		return wizard;
	}

	/** Destination, encryption, summary and Backup Now; the set as the stored profile keeps it. */
	private BackupSet backupNow(AppFrame frame, QuickStartWizard wizard) throws Exception
	{
		// Steps 4 to 6 are destination, encryption and summary; only the destination needs input,
		// a folder under the temp home typed into the first showing text field.
		wizard.onNext();
		waitUntil(() -> wizard.step == 4);
		JTextField folder = (JTextField) waitFor(frame, JTextField.class);
		SwingUtilities.invokeAndWait(() -> folder.setText(home.resolve("dest").toString()));
		wizard.onNext();
		waitUntil(() -> wizard.step == 5);
		wizard.onNext();
		waitUntil(() -> wizard.step == 6);
		wizard.onNext();
		waitUntil(() -> !wizard.isOpen());
		// After the wizard closes, a thread named with the [BackupLauncher] prefix runs the
		// backup; the loop ends once no such thread remains or 60 seconds pass, dismissing any
		// message panel shown meanwhile.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("[BackupLauncher]")))
			{
				break;
			}
			Component[] m = new Component[1];
			// find runs on the event thread, and the one-element array carries its result out of
			// the lambda.
			SwingUtilities.invokeAndWait(() -> m[0] = find(frame.getLayers(), JMessagePanel.class));
			if (m[0] != null)
			{
				((JMessagePanel) m[0]).dismiss();
			}
		}
		// the profile as the quick start stored it (a reload leaves the set out: no edition here offers Office 365)
		List<?> sets = ProjectContext.getProjectInfo().getProfile().getBackupSets();
		// Exactly one set is expected, the one the wizard created, since the profile started
		// without sets.
		assertEquals(1, sets.size());
		return (BackupSet) sets.get(0);
	}

	@Test
	void microsoft365PageSavesTheChosenUsersMailbox() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		graph = new GraphDriveStub(home.resolve("graph").toFile());
		graph.start();
		// The third user, the only one added with false as the last argument, is the one the users
		// dialog is expected to leave out.
		graph.addUser("admin@contoso.com", "Admin", "pw", true);
		graph.addUser("alice@contoso.com", "Alice", "a1", true);
		graph.addUser("bob@contoso.com", "Bob", "b1", false);
		// The two properties redirect Office365Manager's service and token URLs to the local
		// server; they must be set before the frame opens.
		System.setProperty(Office365Manager.SERVICE_URL_PROPERTY, graph.getServiceUrl());
		System.setProperty(Office365Manager.TOKEN_URL_PROPERTY, graph.getTokenUrl());
		// Edition cbkgo opens the cloudbackogo JMainFrame, whose source step is
		// JBSetOffice365NewBuSrcPanel.
		com.ixdaria.cloudbackogo.ui.JMainFrame frame = openOnEmptyProfile(home, "cbkgo", com.ixdaria.cloudbackogo.ui.JMainFrame::new);
		try
		{
			QuickStartWizard wizard = toSourceStep(frame, "admin@contoso.com", "pw");
			JBSetOffice365NewBuSrcPanel page = (JBSetOffice365NewBuSrcPanel) wizard.sourcePanel;
			// After the radio button captioned MS365_SELECT_SPECIFIC is selected, a synthetic
			// MOUSE_CLICKED event sent to usersSelectLink opens the users dialog.
			RadioButton specific = DeduplicationPanelTest.find(page, RadioButton.class).stream()
				.filter(r -> "MS365_SELECT_SPECIFIC".equals(r.getText())).findFirst().get();
			SwingUtilities.invokeAndWait(() -> {
				specific.setSelected(true);
				page.usersSelectLink.dispatchEvent(new MouseEvent(page.usersSelectLink, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			});
			JBSetOffice365UsersSelectionPanel users = (JBSetOffice365UsersSelectionPanel) waitFor(frame, JBSetOffice365UsersSelectionPanel.class);
			// Each box is named after the source path the set would store for that user.
			List<JCheckBox> boxes = DeduplicationPanelTest.find(users, JCheckBox.class);
			// unlicensed users are excluded by default: the tenant's licensed users are offered
			assertEquals(List.of("Office 365/Users/admin@contoso.com", "Office 365/Users/alice@contoso.com"), boxes.stream().map(Component::getName).toList());
			SwingUtilities.invokeAndWait(() -> {
				// Index 1 is the second offered user; the ok button is found by its component name
				// and clicked in the same event-thread task.
				boxes.get(1).setSelected(true);
				DeduplicationPanelTest.find(users, JButton.class).stream().filter(b -> "ok".equals(b.getName())).findFirst().get().doClick();
			});

			// Teams Chat needs an application in the tenant: it is registered, the administrator grants it, the set keeps it
			ShortcutCheckBox teamsChat = DeduplicationPanelTest.find(page, ShortcutCheckBox.class).stream()
				.filter(c -> "MS365_TEAMS_CHAT".equals(c.getCaption())).findFirst().get();
			// Checking Teams Chat must raise a ConfirmDialog; if another panel appears, the
			// assertion message shows that panel's text.
			SwingUtilities.invokeAndWait(() -> teamsChat.setChecked(true));
			JMessagePanel shown = (JMessagePanel) waitFor(frame, JMessagePanel.class);
			assertTrue(shown instanceof ConfirmDialog, () -> DeduplicationPanelTest.find(shown, com.ixdaria.afc.uicomponent.JIxdariaTextParagraph.class).get(0).getText());
			ConfirmDialog grant = (ConfirmDialog) shown;
			// onConfirm is not public, so it is invoked by reflection; the wait then polls the
			// working set until its Exchange Online destination holds an app client id.
			java.lang.reflect.Method confirm = ConfirmDialog.class.getDeclaredMethod("onConfirm");
			confirm.setAccessible(true);
			confirm.invoke(grant);
			waitUntil(() -> !page.workingSet.getOffice365ExchangeOnlineDestination().getAppClientId().isEmpty());
			// The first application registered on the server must be the one the saved set keeps.
			String appId = graph.getApplications().get(0).getString("appId");

			BackupSet set = backupNow(frame, wizard);
			List<?> sources = set.getSelectedSources();
			// The chosen user is saved while the Users root is not; Groups and Site Collections
			// stay whole, and the shortcuts path lists every chosen data type, Teams Chat
			// included, in exactly this order.
			assertEquals(appId, set.getOffice365ExchangeOnlineDestination().getAppClientId());
			assertTrue(teamsChat.isChecked());
			assertTrue(sources.contains("Office 365/Users/alice@contoso.com"), sources.toString());
			assertFalse(sources.contains("Office 365/Users"));
			assertTrue(sources.contains("Office 365/Groups") && sources.contains("Office 365/Site Collections"));
			assertTrue(sources.contains(BackupSet.INCLUDE_SHORTCUTS_PATH + "OUTLOOK,ONEDRIVE,PERSONAL_SITE,TEAMS_CHAT,GROUP_MAIL,GROUP_SITE"), sources.toString());
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void exchangePageKeepsTheAccountsMailboxAndWarnsWithoutData() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		// Edition cbp opens the standard frame, whose source step is Office365ExchangeSourcePanel;
		// no server is started for this test.
		com.ixdaria.obc.ui.JMainFrame frame = openOnEmptyProfile(home, "cbp", com.ixdaria.obc.ui.JMainFrame::new);
		try
		{
			QuickStartWizard wizard = toSourceStep(frame, "admin@example.com", "secret");
			Office365ExchangeSourcePanel page = (Office365ExchangeSourcePanel) wizard.sourcePanel;
			List<IconCheckBox> types = DeduplicationPanelTest.find(page, IconCheckBox.class);   // Outlook, OneDrive, Personal Site, Public Folders, Teams Chat
			// Outlook comes checked by default once the page has loaded, so the wait lets the page
			// fill in before every box is cleared.
			waitUntil(() -> types.get(0).isChecked());
			SwingUtilities.invokeAndWait(() -> types.forEach(t -> t.setChecked(false)));

			wizard.onNext();   // no data type: warned, the page stays
			NoDataWarningDialog warning = (NoDataWarningDialog) waitFor(frame, NoDataWarningDialog.class);
			SwingUtilities.invokeAndWait(warning::dismiss);
			// The half-second pause gives the wizard time to move on, if it wrongly would, before
			// step 3 is asserted.
			Thread.sleep(500);
			assertEquals(3, wizard.step);

			SwingUtilities.invokeAndWait(() -> {
				// Indices 0 and 3 are Outlook and Public Folders. Public Folders is stored as its
				// own path, Outlook goes into the shortcuts list, and the account's own mailbox is
				// added as a user path.
				types.get(0).setChecked(true);
				types.get(3).setChecked(true);
			});
			List<?> sources = backupNow(frame, wizard).getSelectedSources();
			assertTrue(sources.containsAll(List.of("Office 365/Public Folders", "Office 365/Users/admin@example.com",
				BackupSet.INCLUDE_SHORTCUTS_PATH + "OUTLOOK")), sources.toString());
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void microsoft365PageShowsTheSetsSavedChoices() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (CI starts Xvfb)");
		// The set is built in memory: the whole Users section is selected and then one user
		// deselected, Groups is selected whole, and three data types are set as shortcuts.
		BackupSet set = new BackupSet();
		set.setType("Office 365 Exchange Online");
		set.setApplicationSettings(new com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings("", "admin@contoso.com", "pw"));
		set.doUserSelect("Office 365/Users");
		set.doUserSelect("Office 365/Users/bob@contoso.com", null, false);
		set.doUserSelect("Office 365/Groups");
		set.updateIncludeShortcuts("OUTLOOK,PERSONAL_SITE,GROUP_MAIL");
		AppFrame frame = new AppFrame();
		JBSetOffice365NewBuSrcPanel page = new JBSetOffice365NewBuSrcPanel(frame, set,
			new com.ixdaria.obx.core.backup.office365.Office365BackupManager(set.getAccessInfo(set.getOffice365ExchangeOnlineDestination())));
		SwingUtilities.invokeAndWait(() -> {
			// setBackupSet followed by onShown, on the event thread, loads the saved choices into
			// the page's controls.
			page.setBackupSet(set);
			page.onShown();
		});
		List<RadioButton> specific = DeduplicationPanelTest.find(page, RadioButton.class).stream().filter(r -> "MS365_SELECT_SPECIFIC".equals(r.getText())).toList();
		assertTrue(specific.get(0).isSelected());   // users: the whole section less a deselected user
		List<ShortcutGroupToggle> sections = DeduplicationPanelTest.find(page, ShortcutGroupToggle.class);   // groups, sites, public folders
		// The toggles come in the order groups, sites, public folders, and only groups was saved.
		assertEquals(List.of(true, false, false), sections.stream().map(ShortcutGroupToggle::isToggleSelected).toList());
		List<ShortcutCheckBox> types = DeduplicationPanelTest.find(page, ShortcutCheckBox.class);
		// Seven checkboxes, three of them on to match the three saved shortcut types, the rest
		// off.
		assertEquals(List.of(true, false, true, false, true, false, false), types.stream().map(ShortcutCheckBox::isChecked).toList());
		SwingUtilities.invokeAndWait(frame::dispose);
	}
}
