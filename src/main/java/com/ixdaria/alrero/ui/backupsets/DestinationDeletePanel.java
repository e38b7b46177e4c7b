/*
 * Asks the user to confirm deletion of a backup set's data at each of its destinations, then runs
 * that deletion in the same confirm dialog, which becomes a progress view. confirmAndDelete asks
 * about each destination in turn; earlier ones are queued only on YES, and the last one is always
 * queued and asked about in this dialog. Starting the deletion flags the backup set for deletion
 * and walks the queue on a background thread, one DeleteJob at a time, with each job's finish
 * event moving on to the next. When the queue runs out, the subclass's executeDelete runs under a
 * busy indicator, and closing the dialog then calls onDeleteFinished.
 */
package com.ixdaria.alrero.ui.backupsets;

import com.ixdaria.afc.cloud.CloudContext;
import com.ixdaria.afc.cloud.CloudProgressListener;
import com.ixdaria.afc.cloud.IConstant;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.alrero.ui.AppContextHolder;
import com.ixdaria.alrero.ui.AppFrame;
import com.ixdaria.alrero.ui.UiMessages;
import com.ixdaria.alrero.uicomponent.ConfirmDialog;
import com.ixdaria.alrero.uicomponent.MessageDialog;
import com.ixdaria.alrero.uicomponent.ProgressListener;
import com.alrero.backupcmd.AppConfig;
import com.ixdaria.obcs.DeleteJob;
import com.ixdaria.obcs.DeleteJobFactory;
import com.ixdaria.obcs.DeleteJobListener;
import com.ixdaria.obcs.InterruptEvent;
import com.ixdaria.obcs.ListenerRegistry;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.ui.BasicConfirmController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class DestinationDeletePanel extends ConfirmDialog
{
	private ProgressListener busyIndicator;

	private boolean cancelled = false;

	private BackupSet backupSet = null;

	protected List<AbstractDestination> destinations = null;

	private int destinationIndex = -1;

	protected File deleteFlagFile = null;

	/**
	 * Set once deletion has started; from then on onCancel cancels the running job or closes the
	 * dialog instead of dropping a destination.
	 */
	boolean cancelRequested = false;

	boolean completed = false;

	protected ListenerRegistry callbacks = new ListenerRegistry();

	protected DeleteJob deleteJob = null;

	protected boolean stopped = false;

	protected CloudContext eventHub = new CloudContext();

	/**
	 * Job events arrive through callbacks. Error, status and finish events are ignored once stop()
	 * has run, and a finish event clears deleteJob and moves on to the next destination. An abort
	 * shows its warning, stops later event handling and finishes at once.
	 */
	protected DeleteJobListener jobListener = new DeleteJobListener()
	{

		@Override
		public void doError(InterruptEvent evt)
		{
			if (stopped)
			{
				return;
			}

			Object obj = evt.getData();
			if (obj instanceof String)
			{
				showError((String)obj);
			}
		}

		@Override
		public void onStatus(InterruptEvent evt)
		{
			if (stopped)
			{
				return;
			}

			Object obj = evt.getData();
			if (obj instanceof String)
			{
				setStatus((String)obj);
			}
		}

		@Override
		public void onFinished(InterruptEvent evt)
		{
			if (stopped)
			{
				return;
			}

			Object obj = evt.getData();
			if (obj instanceof String)
			{
				setProgressText((String)obj);
			}

			deleteJob = null;

			processDestinations();
		}

		@Override
		public void onAborted(InterruptEvent evt)
		{
			Object obj = evt.getData();
			if (obj instanceof String)
			{
				showWarning((String)obj);
			}

			stop();

			finish();
		}

	};

	protected CloudProgressListener progressListener = new CloudProgressListener()
	{

		@Override
		public void onProgress(InterruptEvent evt)
		{
			Object obj = evt.getData();
			if (obj instanceof String)
			{
				String fileName = StringUtil.abbreviate(obj.toString(), 3, 2);
				String deleteStatus = UiMessages.messages.getMessage("DELETING") + " ... " + fileName;

				setStatus(deleteStatus);
			}
		}

		@Override
		public void onError(InterruptEvent evt)
		{
			Object obj = evt.getData();
			if (obj instanceof String)
			{
				String deleteError = ObcRes.resources.getMessage("DELETE_FILE_ERROR", obj.toString());
				showError(deleteError);
			}
		}

	};

	public DestinationDeletePanel(AppFrame owner, BackupSet backupSet)
	{
		super(owner);

		busyIndicator = new ProgressListener(owner);
		this.backupSet = backupSet;
		deleteFlagFile = new File(backupSet.getWorkingDir(), backupSet.getID() + "-Delete");
		destinations = new ArrayList<AbstractDestination>();
		registerListeners();

		setColor(themeColor);
	}

	private void registerListeners()
	{
		callbacks.removeAllListeners();
		callbacks.addListener(jobListener);
		eventHub.removeAllListeners();
		eventHub.addListener(progressListener);
	}

	@Override
	protected void onConfirm()
	{
		// cancelDelete starts the deletion; running it on a new thread keeps the caller from
		// blocking while jobs are created.
		new Thread()
		{

			@Override
			public void run()
			{
				cancelDelete();
			}

		}.start();
	}

	@Override
	protected void onCancel()
	{

		new Thread()
		{

			@Override
			public void run()
			{

				// Before deletion starts, cancelling declines the destination shown in this
				// dialog, which confirmAndDelete added last. If nothing else is queued the dialog
				// closes and only executeDelete and onDeleteFinished run; otherwise the
				// destinations confirmed earlier are still deleted. After deletion has started,
				// this cancels the job while it runs and closes the dialog once it has completed.
				if (!cancelRequested)
				{
					if (destinations.size() > 0)
					{
						destinations.remove(destinations.size() - 1);
					}

					if (destinations.isEmpty())
					{
						DestinationDeletePanel.super.onCancel();
						runLocked();
						onDeleteFinished();
						return;
					}

					cancelDelete();
				}
				else
				{
					if (!completed)
					{
						cancel();
					}
					else
					{
						DestinationDeletePanel.super.onCancel();
						onDeleteFinished();
					}
				}

			}

		}.start();
	}

	/**
	 * Hides the busy indicator even if the subclass's executeDelete throws.
	 */
	protected void runLocked()
	{
		busyIndicator.show();

		try
		{
			executeDelete();
		}
		finally
		{
			busyIndicator.hide();
		}

	}

	protected void startDelete()
	{
		backupSet.setDelete(true);

		processDestinations();
	}

	/**
	 * Execute delete logic by sub-class.
	 */
	protected abstract void executeDelete();

	protected abstract void onDeleteFinished();

	/**
	 * Marks deletion as started and replaces the two dialog buttons with one action button
	 * labelled Cancel, which finish() later relabels Close.
	 */
	protected void cancelDelete()
	{

		cancelRequested = true;
		primaryButton.setVisible(false);
		secondaryButton.setVisible(false);

		actionButton.setVisible(true);
		actionButton.setLabel(UiMessages.messages.getMessage("CANCEL"));

		startDelete();

	}

	/**
	 * Loops while processNext returns false, which happens only when a job could not be created,
	 * so a failing destination is skipped and the next one is tried.
	 */
	protected void processDestinations()
	{
		while (!processNext())
		{
			continue;
		}
	}

	/**
	 * Example with two destinations: index -1 moves to 0 and starts its job; the first finish
	 * event moves it to 1; the second finish finds 1 >= 2 - 1 and calls finish. A cancel or stop
	 * takes the same finish path on the next call.
	 */
	protected boolean processNext()
	{
		if (cancelled || stopped || (backupSet == null) || (destinations == null) || destinationIndex >= (destinations.size() - 1))
		{
			finish();

			return true;
		}

		destinationIndex++;

		AbstractDestination destination = destinations.get(destinationIndex);

		return startDeleteJob(destination);
	}

	/**
	 * Any failure, including a missing application config, is shown as an error and returned as
	 * false instead of being thrown.
	 */
	protected boolean startDeleteJob(AbstractDestination destination)
	{
		try
		{
			AppConfig appConfig = AppContextHolder.get();

			if (appConfig == null)
			{
				throw new RuntimeException("[JBSetDeleteProgressPanel.startDeleteJob] Project info cannot be null.");
			}

			deleteJob = DeleteJobFactory.create(appConfig, backupSet, destination.getId(), callbacks, appConfig.getEndpoint(), appConfig.getOptions());

			return true;
		}
		catch (Throwable t)
		{
			showError(t.getMessage());
			return false;
		}
	}

	protected void cancel()
	{
		cancelled = true;
		if (deleteJob != null)
		{
			deleteJob.cancel();
		}
	}

	/**
	 * Marking completion makes a later onCancel close the dialog and call onDeleteFinished; the
	 * subclass deletion then runs under the busy indicator.
	 */
	protected void finish()
	{
		actionButton.setLabel(UiMessages.messages.getMessage("CLOSE"));

		completed = true;

		runLocked();
	}

	private List<AbstractDestination> getDestinations(BackupSet backupSet)
	{
		if (backupSet == null)
		{
			return null;
		}

		DestinationSettings destinationSettings = backupSet.getDestinationSettings();

		if (destinationSettings == null)
		{
			return null;
		}

		return destinationSettings.getDestinationList();
	}

	public void setStatus(String status)
	{
		setStatusText(1, status);
	}

	public void setProgressText(String progress)
	{
		setStatusText(1, progress);
	}

	public void showWarning(String warning)
	{
		setStatusText(2, warning);
	}

	public void showError(String error)
	{
		setStatusText(0, error);
	}

	/**
	 * Synchronized so that messages from different threads do not interleave. Null or blank text
	 * is ignored and the previous message stays. Callers use type 0 for errors, 1 for status and
	 * progress, and 2 for warnings.
	 */
	private synchronized void setStatusText(int messageType, String statusText)
	{
		if (statusText == null || "".equals(statusText.trim()))
		{
			return;
		}

		setMessageType(messageType);
		statusLabel.setText(statusText);
		statusLabel.invalidate();
		statusPanel.validate();
	}

	/**
	 * With no destinations it skips the questions and runs executeDelete and onDeleteFinished
	 * directly. An UNKNOWN answer to any question shows a cancelled message and stops asking, and
	 * destinations already queued stay queued.
	 */
	public void confirmAndDelete()
	{
		List<AbstractDestination> destinations = getDestinations(backupSet);

		if (destinations == null || destinations.isEmpty())
		{
			runLocked();

			onDeleteFinished();

			return;
		}

		for (int i = 0; i < destinations.size(); i++)
		{
			AbstractDestination destination = destinations.get(i);
			BasicConfirmController.OPTION option = BasicConfirmController.OPTION.UNKNOWN;

			if (i == destinations.size() - 1)
			{
				this.destinations.add(destination);

				option = chooseConfirm(this, destination);
			}
			else
			{
				ConfirmDialog confirm = new ConfirmDialog(owner);

				option = chooseConfirm(confirm, destination);

				if (option == BasicConfirmController.OPTION.YES)
				{
					this.destinations.add(destination);
				}
			}

			if (option == BasicConfirmController.OPTION.UNKNOWN)
			{
				MessageDialog dialog = new MessageDialog(owner);
				dialog.setColor(themeColor);
				dialog.addMessage(JOptionPane.INFORMATION_MESSAGE, UiMessages.messages.getMessage("DELETION_CANCELLED_MSG", UiMessages.messages.getMessage("BACKUP_SET")), true);

				return;
			}
		}
	}

	/**
	 * OBS-type and system destinations get a notice with only an OK button; all others get a
	 * question that can be cancelled.
	 */
	protected BasicConfirmController.OPTION chooseConfirm(ConfirmDialog confirm, AbstractDestination destination)
	{
		if (IConstant.Cloud.OBS.name().equals(destination.getTypeName()) || destination.isSystemDestination())
		{
			return confirmLocalDelete(confirm, destination);
		}
		else
		{
			return confirmCloudDelete(confirm, destination);
		}

	}

	protected BasicConfirmController.OPTION confirmLocalDelete(ConfirmDialog confirm, AbstractDestination destination)
	{
		confirm.setColor(themeColor);
		confirm.setOkText(UiMessages.messages.getMessage("OK"));
		confirm.setCancelVisible(false);
		confirm.addMessage(JOptionPane.INFORMATION_MESSAGE, UiMessages.messages.getMessage("DELETE_DEST_BACKUP_FILES_MSG", destination.getName()), true);

		return confirm.showDialog();
	}

	protected BasicConfirmController.OPTION confirmCloudDelete(ConfirmDialog confirm, AbstractDestination destination)
	{
		confirm.setColor(themeColor);
		confirm.setCancelVisible(true);
		confirm.addMessage(JOptionPane.QUESTION_MESSAGE, UiMessages.messages.getMessage("CONFIRM_DELETE_DEST_BACKUP_FILES_QUESTION", destination.getName()), true);

		return confirm.showDialog();
	}

	public void stop()
	{
		stopped = true;
	}

}
