/*
 * Runs a six-step wizard that creates one new backup set: type (1), Exchange settings (2), sources
 * (3), destination (4), encryption (5) and a review page (6) from which the set is saved and a
 * backup started. open calls reset to build a fresh set and return to step 1, while onNext and
 * close do their work on new threads. goNext checks the current step through leaveStep, skips
 * steps that do not apply and reloads the next panel; goPrevious mirrors those skips without
 * reloading. Edits requested from the review page set finished, so the following goNext jumps
 * straight back to step 6.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.alrero.AppSettings;
import com.ixdaria.alrero.core.bset.file.MailClientDetector;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.BackupSetUtil;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.ui.ProfileStore;
import com.ixdaria.alrero.ui.backupsets.verifyManager.AbstractVerifyManager;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.ixdaria.alrero.uicomponent.WizardPanel;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.BackupLauncher;
import com.ixdaria.obcs.EncryptionKeyPanel;
import com.ixdaria.obcs.EncryptionPanel;
import com.ixdaria.obcs.GlobalConfig;
import com.ixdaria.obcs.PrivilegeUtil;
import com.ixdaria.obcs.StackTraceFormatter;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.Office365ExchangeOnlineSettings;
import com.ixdaria.obx.cxp.cpf.IConstant;
import com.ixdaria.obx.cxp.cpf.policy.backupSetSettings.BackupSetTypeSettings;
import com.ixdaria.obx.cxp.cpf.policy.guiSettings.PrivilegeConstant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class QuickStartWizard extends WizardPanel implements BackupSetProvider {
	/**
	 * Current step, 1 to 6; goNext and goPrevious clamp it to that range and showStep maps each
	 * value to a panel.
	 */
	protected int step = 1;

	/**
	 * Type used by reset to create the set; leaveStep replaces it with the type chosen in step 1.
	 */
	protected String backupSetType = "FILE";
	private BackupSetTypePanel typeSelectPanel;
	private ExchangeSettingsPanel exchangePanel;
	protected BackupSourcePanel sourcePanel;
	private BackupDestinationPanel destinationPanel;
	private EncryptionPanel encryptionPanel;
	private QuickStartReviewPanel summaryPanel;

	/**
	 * Set by the review listener when the user goes back to edit one part; while true, goNext
	 * jumps to step 6 and the Previous button stays hidden.
	 */
	boolean finished = false;
	/**
	 * True when the freshly created set came with no destinations; only then can the destination
	 * step be shown.
	 */
	private boolean noDestinations = false;

	/**
	 * Paths added as recommended sources, handed to the review panel when it is built.
	 */
	private ArrayList<String> selectedSources = new ArrayList<String>();

	protected BackupSet backupSet;
	private AppConfig projectInfo;
	private UserProfile userProfile;
	/**
	 * Clone of userProfile taken in reset; the encryption and review steps are given this copy,
	 * and saveSettings copies its password back onto userProfile.
	 */
	private UserProfile originalProfile;

	/**
	 * Sets saved by this wizard; addBackupSet appends to it and saveSettings restores it when
	 * saving fails.
	 */
	private ArrayList<BackupSet> backupSets;

	/**
	 * Panel last passed to showPanel, enabled and disabled together with the buttons.
	 */
	private JPanel currentPanel = null;

	private ProgressListener busyLock;

	/**
	 * While false, the Exchange check calls the verify overload without the trailing null
	 * argument.
	 */
	private boolean verifyBeforeSave = false;

	public QuickStartWizard(AppFrame context) {
		super(context);
		busyLock = new ProgressListener(context);
		// Builds the review panel before open has run reset, so backupSet and originalProfile are
		// still null at this point.
		showSummary(AppSettings.shouldLoadSummary());
		init();
	}

	private void init() {
		try {
			removeNavigation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeNavigation() {
		// Removes the inherited navigation bar from the footer; setButtonsEnabled still toggles
		// it.
		footerPanel.remove(navigationBar);
	}

	public void reset() {
		finished = false;
		selectedSources.clear();
		backupSets = new ArrayList<BackupSet>(1);
		backupSet = BackupSetUtil.createBackupSet(backupSetType);

		// Each of the three checks here stops with a RuntimeException instead of continuing with a
		// missing set, project info or profile.
		if (backupSet == null) {
			throw new RuntimeException("[JQuickStartWizard.reset] Cannot create new backup set.");
		}

		projectInfo = backupSet.getProjectInfo() == null ? null : new AppConfig(backupSet.getProjectInfo());
		if (projectInfo == null) {
			throw new RuntimeException("[JQuickStartWizard.reset] ProjectInfo not found.");
		}

		userProfile = projectInfo.getUserProfile();
		if (userProfile == null) {
			throw new RuntimeException("[JQuickStartWizard.reset] UserProfile not found.");
		}

		// Recorded before any source is added, and used by goNext and goPrevious to decide whether
		// step 4 is shown.
		noDestinations = backupSet.getDestinationSettings().getDestinationList().isEmpty();

		// Recommended sources are added only when the configuration is unmanaged or neither source
		// policy list exists for this set type and version, so policy-defined sources are left
		// untouched.
		if (!projectInfo.isManaged() || (PrivilegeUtil.getPolicyValue("com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList", backupSet.getType(), backupSet.getApplicationVersion()) == null
				&& PrivilegeUtil.getPolicyValue("com.ixdaria.obx.cxp.cpf.policy.values.source.AdvancedSettingsList", backupSet.getType(), backupSet.getApplicationVersion()) == null)) {
			// add recommended backup sources
			addRecommendedSources(backupSet);
		}

		// keep a copy of the user settings (password)
		originalProfile = userProfile.clone();

		// always go to first step
		resetToFirstStep();
	}

	private void addRecommendedSources(BackupSet set) {
		if ("FILE".equalsIgnoreCase(backupSetType)) {
			addRecommendedBackupSources(set);
		}
	}

	private void addRecommendedBackupSources(BackupSet set) {
		AbstractApplicationSettings appSettings = set != null ? set.getApplicationSettings() : null;
		// A null set yields null settings and fails this check too, so a FILE set without
		// FileSettings is refused.
		if (!(appSettings instanceof FileSettings)) {
			throw new RuntimeException("[JQuickStartWizard.addRecommendedBackupSources] File settings is invalid.");
		}

		FileSettings fSettings = (FileSettings) appSettings;
		// Windows uses the built-in folder flags; other systems add the six standard folder groups
		// when useDefaultSources is set, else only the home directory.
		if (GlobalConfig.isWindows) {
			setWindowsSources(fSettings);
		} else if (GlobalConfig.useDefaultSources) {
			addDefaultSources(set);
		} else {
			addLegacySources(set);
		}
	}

	private void setWindowsSources(FileSettings fSettings) {
		if (WindowsSource.desktop().isEnabled()) {
			fSettings.setWindowsDesktop(true);
		}
		if (WindowsSource.myDocuments().isEnabled()) {
			fSettings.setWindowsMyDocuments(true);
		}
		if (WindowsSource.favourites().isEnabled()) {
			fSettings.setWindowsFavourites(true);
		}
		if (WindowsSource.outlook().isEnabled()) {
			fSettings.setWindowsOutlook(true);
		}
		// At most one of Outlook Express and Windows Mail is selected, Outlook Express first when
		// both are detected.
		if (WindowsSource.mail().isEnabled()) {
			if (MailClientDetector.hasOutlookExpress()) {
				fSettings.setWindowsOutlookExpress(true);
			} else if (MailClientDetector.hasWindowsMail()) {
				fSettings.setWindowsMail(true);
			}
		}
		if (WindowsSource.liveMail().isEnabled()) {
			if (MailClientDetector.hasWindowsLiveMail()) {
				fSettings.setWindowsLiveMail(true);
			}
		}
	}

	private void addDefaultSources(BackupSet set) {
		addSourceGroup(set, SourceGroup.desktop());
		addSourceGroup(set, SourceGroup.documents());
		addSourceGroup(set, SourceGroup.downloads());
		addSourceGroup(set, SourceGroup.music());
		addSourceGroup(set, SourceGroup.pictures());
		addSourceGroup(set, SourceGroup.movies());
	}

	private void addLegacySources(BackupSet set) {
		addSourceGroup(set, SourceGroup.homeDirectory());
	}

	@Override
	protected void close() {
		// Saving runs on its own thread; super.close is called only after it returns, and also
		// after a failure that was reported with showMessage.
		Thread t = new Thread() {
			@Override
			public void run() {
				if (6 == step) {
					setButtonsEnabled(false);
					try {
						saveSettings();
					} catch (Throwable e) {
						String errMsg = e.getMessage();
						// An exception with no message is reported with its formatted stack trace
						// instead.
						if (errMsg == null || "".equals(errMsg)) {
							errMsg = StackTraceFormatter.format(e);
						}
						showMessage(0, errMsg);
					} finally {
						setButtonsEnabled(true);
					}
				}
				// call back the super close() after done the saving
				QuickStartWizard.super.close();
			}
		};
		t.start();
	}

	private void addSourceGroup(BackupSet set, SourceGroup group) {
		// Disabled groups add nothing; otherwise each path is selected in the set and recorded in
		// selectedSources for the review page.
		if (!group.isEnabled()) {
			return;
		}

		ArrayList paths = group.getPaths();
		if (paths != null && !paths.isEmpty()) {
			Iterator iter = paths.iterator();
			while (iter.hasNext()) {
				String path = (String) iter.next();
				selectSourcePath(set, path);
				selectedSources.add(path);
			}
		}
	}

	private void selectSourcePath(BackupSet set, String path) {
		if (path == null) {
			return;
		}

		// A partly selected path is widened to a full selection, an unselected one is selected,
		// and a fully selected one is left as is.
		boolean selected = set.isSelected(path);

		if (set.isPartial(path)) {
			// reset the partial selection
			set.selectAll(path, null);
		} else if (!selected) {
			// no previous selection
			set.doUserSelect(path, null, true);
		}
	}

	protected void resetToFirstStep() {
		// Buttons are disabled while step 1 is built; a failure there is only printed and the
		// buttons are enabled again.
		setButtonsEnabled(false);
		step = 1;
		try {
			showStep(step, true);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		setButtonsEnabled(true);
		updateButtons(step);
	}

	protected synchronized void goNext() throws Exception {
		// validate and apply user settings
		if (!leaveStep(step)) {
			// A false result from leaveStep keeps the wizard on the current step; an exception
			// propagates to onNext, which shows it.
			return;
		}

		// go to next step
		step++;

		if (1 == step) {
			BackupSetTypeSettings backupSetTypeSettings = AppContextHolder.getCurrentConfig().isManaged() ? PrivilegeUtil.getBackupSetTypeSettings(AppContextHolder.getCurrentConfig()) : null;
			if (backupSetTypeSettings != null && !backupSetTypeSettings.isBackupSetTypeEnabled(IConstant.Module.OFFICE365_EXCHANGE_ONLINE)) {
				step++;
			}
		}
		// Skip trace: leaving step 1 with type FILE gives step 2, which is pushed to 3, so the
		// Exchange page is only seen for other types.
		if (2 == step && "FILE".equals(backupSetType)) {
			step++;
		}
		// Step 4 is shown only when the user may read new destinations and the new set had none;
		// otherwise it moves to 5, which a managed setup skips as well, so 4 can become 6.
		if (4 == step) {
			if (!PrivilegeUtil.isReadAllowed(PrivilegeConstant.Privilege.NewBackupSetDestination.getID())) {
				step++;
			} else if (!noDestinations) {
				step++;
			}
		}
		if (5 == step && projectInfo.isManaged()) {
			step++;
		}
		// After an edit from the review page, leaving any step returns straight to the review.
		if (finished) {
			step = 6;
		}

		if (step > 6) {
			step = 6;
		}

		// Moving forward reloads the destination, encryption and review panels from the current
		// set and profile.
		showStepAndLoad(step);
		updateButtons(step);
	}

	protected synchronized void goPrevious() {
		// go to previous step
		step--;

		// Applies goNext's skips in reverse: from 6 in a managed setup whose set has destinations,
		// 5 becomes 4 then 3, and from 3 with a FILE type, 2 becomes 1.
		if (5 == step && projectInfo.isManaged()) {
			step--;
		}
		if (4 == step) {
			if (!PrivilegeUtil.isReadAllowed(PrivilegeConstant.Privilege.NewBackupSetDestination.getID())) {
				step--;
			} else if (!noDestinations) {
				step--;
			}
		}
		if (2 == step && "FILE".equalsIgnoreCase(backupSetType)) {
			step--;
		}

		if (step < 1) {
			step = 1;
		}

		setButtonsEnabled(false);
		try {
			// Going back shows panels without reloading, so values already entered in steps 4 and
			// 5 stay in place.
			showStepOnly(step);
		} catch (Throwable e) {
			showMessage(0, e.getMessage());
		} finally {
			setButtonsEnabled(true);
		}
		updateButtons(step);
	}

	private boolean showStepAndLoad(int step) {
		return showStep(step, true);
	}

	private boolean showStepOnly(int step) {
		return showStep(step, false);
	}

	private boolean showStep(int step, boolean toReload) {
		// Returns false only for a step outside 1 to 6; toReload matters only for steps 4 and 5,
		// and the review page always reloads.
		switch (step) {
			case 1:
				showTypeStep();
				break;
			case 2:
				showExchangeStep();
				break;
			case 3:
				showSourceStep();
				break;
			case 4:
				showDestinationStep(toReload);
				break;
			case 5:
				showEncryptionStep(toReload);
				break;
			case 6:
				showSummary(true);
				refresh();
				break;
			default:
				return false;
		}
		return true;
	}

	protected void showSummary(boolean load) {
		if (summaryPanel == null) {
			summaryPanel = new QuickStartReviewPanel(appFrame, getThemeColor(), selectedSources, noDestinations, originalProfile);
			summaryPanel.addListener(wizardListener);
			summaryPanel.setOpaque(true);
			summaryPanel.setBackground(panelBackground);
		}

		if (load) {
			summaryPanel.setUserProfile(originalProfile);
			summaryPanel.setBackupSet(backupSet);
		}

		showPanel(summaryPanel);
	}

	protected void showExchangeStep() {
		if (exchangePanel == null) {
			exchangePanel = new ExchangeSettingsPanel(appFrame, getThemeColor(), backupSet) {
				@Override
				protected void onBusy() {
					QuickStartWizard.this.setEnabled(false);
				}

				@Override
				protected void onIdle() {
					QuickStartWizard.this.setEnabled(true);
				}
			};
			exchangePanel.initialize();
		}
		showPanel(exchangePanel);
	}

	private boolean verifyExchangeSettings() throws Exception {
		AbstractApplicationSettings appSettings0 = backupSet.getApplicationSettings();
		// Non-Exchange settings are replaced by an empty Office365ExchangeOnlineSettings, so the
		// comparison below always has an Exchange object on the old side.
		if (!(appSettings0 instanceof Office365ExchangeOnlineSettings)) {
			appSettings0 = new Office365ExchangeOnlineSettings();
			backupSet.setApplicationSettings(appSettings0);
		}
		AbstractApplicationSettings oldSettings = appSettings0;

		AbstractApplicationSettings newSettings = exchangePanel.getApplicationSettings();

		if (oldSettings == null || newSettings == null) {
			return false;
		}
		// Unchanged settings need no new verification.
		if (newSettings.equals(oldSettings)) {
			return true;
		}

		// Clone a new backup set to verify:
		//    -- Set exchange settings to it
		//    -- Do not verify bucket location
		BackupSet tmpBackupSet = (BackupSet) backupSet.clone();

		// The check runs against a clone, so an exception from verify leaves the real set as it
		// was.
		tmpBackupSet.setApplicationSettings(newSettings);
		tmpBackupSet.setVerifyBucketLocationInLogin(false);
		tmpBackupSet.setEnsureTopDirExistenceInLogin(false);

		AbstractVerifyManager.Type action = AbstractVerifyManager.Type.Create_BackupSet;
		AbstractVerifyManager verifyManager = AbstractVerifyManager.create(tmpBackupSet);
		if (verifyManager == null) {
			throw new Exception("Failed to create the verify manager");
		} else {
			if (verifyBeforeSave)
				verifyManager.verify(appFrame, verifyOwner, action, tmpBackupSet, null);
			else
				verifyManager.verify(appFrame, verifyOwner, action, tmpBackupSet);
		}

		// Only after verification are the new settings and login flags copied to the real set,
		// applied by the panel and reported to the listener.
		backupSet.setApplicationSettings(newSettings);

		backupSet.setVerifyBucketLocationInLogin(false);
		backupSet.setEnsureTopDirExistenceInLogin(false);

		exchangePanel.applySettings();
		backupSetListener.backupSetChanged(backupSet);
		return true;
	}

	protected void showTypeStep() {
		if (typeSelectPanel == null) {
			typeSelectPanel = new BackupSetTypePanel();
			typeSelectPanel.setSelectedType("FILE");
			typeSelectPanel.setOpaque(true);
			typeSelectPanel.setBackground(panelBackground);
			typeSelectPanel.initialize();
		}
		showPanel(typeSelectPanel);

		// hide navigation
		previousButton.setVisible(false);
	}

	private boolean leaveStep(int step) throws Exception {
		switch (step) {
			case 1: // file system backup type
				// When the chosen type equals the current set's type, the existing set and its
				// sources are kept.
				this.backupSetType = typeSelectPanel.getSelectedType();
				// generate the new backup set if the backup set type has been changed
				if (!StringUtil.isEqual(backupSet.getType(), backupSetType)) {
					backupSet = BackupSetUtil.createBackupSet(backupSetType);

					// For a managed configuration with a source policy, the new set gets no
					// recommended sources.
					if (projectInfo.isManaged() && (PrivilegeUtil.getPolicyValue("com.ixdaria.obx.cxp.cpf.policy.values.source.FileSettingsList", backupSet.getType(), backupSet.getApplicationVersion()) != null
							|| PrivilegeUtil.getPolicyValue("com.ixdaria.obx.cxp.cpf.policy.values.source.AdvancedSettingsList", backupSet.getType(), backupSet.getApplicationVersion()) != null)) {
						break; // do nothing in case of policy settings
					}

					// add recommended backup sources
					addRecommendedSources(backupSet);
				}
				break;
			case 2: // exchange
				// verify before go to next step
				return verifyExchangeSettings();
			case 3: // source
				// Steps 2 to 4 return the panel's own verdict; step 5 continues unless
				// applySettings throws.
				return sourcePanel.save();
			case 4: // destination
				return destinationPanel.applySettings();
			case 5: // encryption
				encryptionPanel.applySettings();
				break;
			case 6: // summary
				break;
			default:
				return true;
		}

		return true;
	}

	protected void showSourceStep() {
		// The source panel is rebuilt on the current backupSet when missing or when it reports
		// itself outdated; onShown runs after it is on screen.
		if (sourcePanel == null || sourcePanel.isOutdated()) {
			sourcePanel = BackupSourcePanel.create(appFrame, backupSet);
			sourcePanel.setThemeColor(getThemeColor());
			sourcePanel.setOpaque(true);
			sourcePanel.setBackground(panelBackground);
			sourcePanel.setBackupSet(backupSet);
			sourcePanel.initSources();
			sourcePanel.initTree();
		}
		showPanel(sourcePanel);
		sourcePanel.onShown();
	}

	protected void showDestinationStep(boolean load) {
		if (destinationPanel == null) {
			destinationPanel = new BackupDestinationPanel(appFrame, getThemeColor(), this);
			destinationPanel.setOpaque(true);
			destinationPanel.setBackground(panelBackground);
		}
		// Without load the panel keeps what it already shows, which goPrevious relies on.
		if (load) {
			destinationPanel.setBackupSet(backupSet);
		}
		showPanel(destinationPanel);
	}

	protected void showEncryptionStep(boolean load) {
		if (encryptionPanel == null) {
			encryptionPanel = new EncryptionPanel(appFrame, getThemeColor()) {
				// The key panel is created once with the encryption panel and reused each time
				// encryption is switched on.
				private EncryptionKeyPanel authPanel = new EncryptionKeyPanel(QuickStartWizard.this.appFrame, QuickStartWizard.this.getThemeColor());

				@Override
				public void loadSettings() {
					if (isEncryptionEnabled()) {
						authPanel.setUserProfile(profile);
						setEncryptionComponent(authPanel.getContentPanel());
					} else {
						resetEncryption();
					}
				}

				// Return true when the next step may be performed
				@Override
				public boolean applySettings() throws Exception {
					// Returning false without a profile keeps the wizard on this step;
					// validateInput throws on bad input, which onNext reports.
					if (profile == null) {
						return false;
					} else {
						if (isEncryptionEnabled()) {
							authPanel.validateInput(); // Validate auth panel before next step
							authPanel.applySettings(); // Apply the change
						} else {
							// With encryption off the profile's password is set to empty, so a key
							// entered earlier is not kept.
							profile.setPassword(""); // clear any previous selection
						}
						return true; // Allow to perform next step
					}
				}

				@Override
				protected void updateState() {}
			};
			encryptionPanel.setOpaque(true);
			encryptionPanel.setBackground(panelBackground);
			encryptionPanel.setEditMode(false);
			encryptionPanel.initialize();
		}
		if (load) {
			// The panel works on originalProfile, not userProfile; saveSettings later copies its
			// password across.
			encryptionPanel.setUserProfile(originalProfile);
		}
		showPanel(encryptionPanel);
	}

	protected void updateButtons(int step) {
		// Step 1 and the review hide Previous, the review relabels Next as Backup Now, and Close
		// is shown only on step 6.
		switch (step) {
			case 1:
				previousButton.setVisible(false);
				closeButton.setVisible(isLastStep(step));
				nextButton.setButtonText(UiMessages.bundle.getMessage("NEXT"));
				if (closeButton.isVisible()) {
					closeButton.setButtonText(UiMessages.bundle.getMessage("CLOSE"));
				}
				break;
			case 6:
				previousButton.setVisible(false);
				closeButton.setVisible(isLastStep(step));
				nextButton.setButtonText(UiMessages.bundle.getMessage("BACKUP_NOW"));
				if (closeButton.isVisible()) {
					closeButton.setButtonText(UiMessages.bundle.getMessage("CLOSE"));
				}
				break;
			default:
				// Previous is hidden after a review edit, so the user can only move forward back
				// to the review.
				previousButton.setVisible(!finished);
				closeButton.setVisible(isLastStep(step));
				nextButton.setButtonText(UiMessages.bundle.getMessage("NEXT"));
				if (closeButton.isVisible()) {
					closeButton.setButtonText(UiMessages.bundle.getMessage("CLOSE"));
				}
		}
	}

	protected boolean isLastStep(int step) {
		return 6 == step;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setButtonsEnabled(enabled);
	}

	/**
	 * Also toggles the shown panel so it follows the buttons while onNext or close works in the
	 * background.
	 */
	protected void setButtonsEnabled(boolean enabled) {
		previousButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		closeButton.setEnabled(enabled);
		navigationBar.setEnabled(enabled);
		if (currentPanel != null) {
			currentPanel.setEnabled(enabled);
		}

	}

	protected void showPanel(JPanel panel) {
		currentPanel = panel;
		panel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0, 0));
		setContent(panel);
	}

	@Override
	protected void onPrevious() {
		// On step 1 Previous does nothing.
		switch (step) {
			case 1:
				break;
			default:
				goPrevious();
		}
	}

	@Override
	protected void onNext() {
		// Work runs off the calling thread; buttons are disabled for its duration and re-enabled
		// in finally, even after an error.
		Thread t = new Thread() {
			@Override
			public void run() {
				setButtonsEnabled(false);
				try {
					switch (step) {
						case 6: // save and start the backup
							// On the review page Next saves, launches the backup and closes the
							// wizard in that order; a failed save stops before the backup starts.
							saveSettings();
							startBackup();
							quit();
							break;
						default:
							goNext();
							break;
					}
				} catch (Throwable e) {
					String errMsg = e.getMessage();
					if (errMsg == null || "".equals(errMsg)) {
						errMsg = StackTraceFormatter.format(e);
					}
					showMessage(0, errMsg);

					if (StackTraceFormatter.debug) {
						e.printStackTrace();
					}
				} finally {
					setButtonsEnabled(true);
				}
			}
		};
		t.start();
	}

	/**
	 * save the backup set
	 *
	 * @throws IOException
	 */
	final void saveSettings() throws IOException {

		// clone all backup set in this array
		ArrayList clonedArr = backupSets.size() > 0 ? (ArrayList) backupSets.clone() : null;

		// keep all stored backup sets
		List<BackupSet> fileBackupSets = BackupSetUtil.loadBackupSets();
		// The list snapshot and the sets loaded from storage are the rollback state: if appending,
		// copying the password or saving the profile fails, the list is restored, the stored sets
		// are written back and the error is rethrown.
		try {
			// append the new set
			addBackupSet(backupSet);

			// restore the password when store user profile
			userProfile.setPassword(originalProfile.getPassword());

			performSave();
		} catch (Throwable e) {
			// restore the array when exception occurs
			backupSets.clear();
			if (clonedArr != null && clonedArr.size() > 0) {
				backupSets.addAll(clonedArr);
			}
			BackupSetUtil.saveBackupSets(fileBackupSets);
			throw e;
		}

		// Managed settings are written only after the save succeeded.
		if (projectInfo.isManaged()) {
			userProfile.writeBackupSetSettings(projectInfo, backupSet.getID(), true, false, true, true, true, false, false, false);
		}
	}

	private void performSave() throws IOException {
		// lock yourself
		busyLock.lock();
		// busyLock is held for the whole profile save and released in finally even when it throws.
		try {
			ProfileStore.save();
		} finally {
			// free yourself
			busyLock.unlock();
		}
	}

	final void startBackup() throws Exception {
		BackupLauncher.start(appFrame, backupSet, getThemeColor());
	}

	protected void clearPanels() {
		// Detaches the set and profile from each panel built so far and forgets the current panel
		// before the wizard quits.
		if (sourcePanel != null) {
			sourcePanel.setBackupSet((BackupSet) null);
		}
		if (destinationPanel != null) {
			destinationPanel.setBackupSet((BackupSet) null);
		}
		if (encryptionPanel != null) {
			encryptionPanel.setUserProfile(null);
		}
		if (summaryPanel != null) {
			summaryPanel.setBackupSet((BackupSet) null);
		}
		currentPanel = null;
	}

	@Override
	protected void quit() {
		clearPanels();
		super.quit();
	}

	public void goToDestination() {
		// Setting step to 4 and then stepping back lands on step 3, the source page, because
		// goPrevious decrements first.
		step = 4;
		onPrevious();
	}

	public void goToEncryption() {
		// Stepping back from 5 lands on the destination page only when step 4 applies; otherwise
		// it continues to step 3.
		step = 5;
		onPrevious();
	}

	public void goBack() {
		// From the review page (step 6) this lands on encryption, or further back when a managed
		// setup skips that step.
		onPrevious();
	}

	@Override
	public void open() {
		// reset runs before the frame opens, so each opening starts a new set at step 1.
		reset();
		super.open();
	}

	/**
	 * Each edit link on the review page sets finished first, so once the user leaves the edited
	 * step goNext returns directly to step 6.
	 */
	private QuickStartReviewListener wizardListener = new QuickStartReviewAdapter() {
		/**
		 * Invoked when the backup source is changed.
		 */
		@Override
		public void onWhatToBackupChange() {
			finished = true;
			goToDestination();
		}

		/**
		 * Invoked when the backup destination is changed.
		 */
		@Override
		public void onDestinationChange() {
			finished = true;
			goToEncryption();
		}

		/**
		 * Invoked when the backup encryption is changed.
		 */
		@Override
		public void onPrivacyLockChange() {
			finished = true;
			goBack();
		}
	};

	@Override
	public ArrayList<BackupSet> getBackupSets() {
		return backupSets;
	}

	@Override
	public void setDestination(AbstractDestination destination) {}

	public void addBackupSet(BackupSet set) {
		if (set == null) {
			return;
		}

		// re-assign the default compression in case of local only destination
		if ("GzipBestSpeedCompression".equals(set.getCompressType())) {
			// A single local destination switches the default Gzip compression to Snappy; sets
			// with more destinations keep Gzip.
			List dList = set.getDestinationSettings().getDestinationList();

			if (dList.size() == 1 && dList.get(0) instanceof LocalDestination) {
				set.setCompressType("SnappyDefaultCompression");
			}
		}

		// The schedule is updated only when open direct is not enabled for the set.
		if (!set.isOpenDirectEnabled()) {
			BackupSetUtil.updateSchedule(appFrame, getThemeColor(), set);
		}
		// change the ownership of the account
		set.takeOwnership();
		// then clone and add it into the array
		backupSets.add(set.copy(new BackupSet(set.getProjectInfo())));

		// The whole list, including the entry just added, is persisted here, before saveSettings
		// saves the profile.
		storeBackupSets();
	}

	public void storeBackupSets() {
		// A null or empty list is not written.
		if (backupSets != null && !backupSets.isEmpty()) {
			BackupSetUtil.saveBackupSets(backupSets);
		}
	}
}
