/*
 * Runs the backup of a set of virtual machines for a VmBackupAction and answers the host library's
 * callbacks for messages, choice prompts, spool progress and interruption. backupVmwareSet first
 * checks run-direct support and prepares the local copy. It then builds the node tree and matches
 * already-uploaded files to nodes (backupLocalFiles, then walkTree and processTreeNode, then
 * collectLocalFiles), spools, uploads, and queues every unskipped VM for retryPendingVms. For each
 * ready VM, backupVm takes a snapshot, walks that VM's own tree, spools and uploads it, then
 * removes the snapshot. The localFiles list carries held files between attachLocalFile and
 * findLocalFile or detachLocalFile, and each step returns early once the task is interrupted.
 */
package com.ixdaria.alrero.core.action;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupFileKey;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.vmware.HostLicenseInfo;
import com.ixdaria.afc.vmware.IConstants;
import com.ixdaria.afc.vmware.NoSnapshotException;
import com.ixdaria.afc.vmware.VMHost;
import com.ixdaria.afc.vmware.VSphereHost;
import com.ixdaria.afc.vmware.VmDatastoreInfo;
import com.ixdaria.afc.vmware.VmPoweredOnException;
import com.ixdaria.afc.vmware.VmwareException;
import com.ixdaria.afc.vmware.attrib.VddkVirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VirtualDiskItem;
import com.ixdaria.afc.vmware.attrib.VirtualMachineItem;
import com.ixdaria.afc.vmware.attrib.VmChoiceOption;
import com.ixdaria.afc.vmware.attrib.VmChoicePrompt;
import com.ixdaria.afc.vmware.attrib.VmErrorUtil;
import com.ixdaria.afc.vmware.attrib.VmFileItem;
import com.ixdaria.afc.vmware.attrib.VmMessage;
import com.ixdaria.afc.vmware.attrib.VmProgress;
import com.ixdaria.afc.vmware.attrib.VmPrompt;
import com.ixdaria.afc.vmware.attrib.VmSpoolProgress;
import com.ixdaria.afc.vmware.attrib.VmwareCallback;
import com.ixdaria.afc.vmware.attrib.VmwareItem;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.alrero.ChoiceItem;
import com.ixdaria.alrero.HostRunDirectChecker;
import com.ixdaria.alrero.LocalizedMessage;
import com.ixdaria.alrero.MessageRegistry;
import com.ixdaria.alrero.RetryEntry;
import com.ixdaria.alrero.ServerRunDirectChecker;
import com.ixdaria.alrero.VmBackupFileHandler;
import com.ixdaria.alrero.VmFileBackupRunner;
import com.ixdaria.alrero.VmNode;
import com.ixdaria.alrero.VmNodeTree;
import com.ixdaria.alrero.VmwareRes;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obx.core.backup.hotUpload.HotUploadTask;
import com.ixdaria.obx.core.action.ActionStopException;
import com.ixdaria.obx.core.backup.file.FileBackup;
import com.ixdaria.obx.core.backup.hotUpload.FileHandler;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obx.core.profile.VmSnapshotProfile;
import com.ixdaria.obx.cxp.cloud.ObsDestination;
import com.ixdaria.obx.ui.ChoiceDialog;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.HostSystem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class VmBackupHelper implements IConstants, VmwareCallback
{
	/**
	 * Owning action. Shared state such as backupManager, vmHost, backupSet and checkedHosts is
	 * read through it, and backupManager also serves as the lock for the datastore cache, local
	 * copy preparation and spooling.
	 */
	final VmBackupAction task;
	
	/**
	 * Uploaded files that attachLocalFile held back because they carry a target canonical path.
	 * Each stays here until findLocalFile removes a matching entry or detachLocalFile with a null
	 * path moves all that remain to a node.
	 */
	private ArrayList<BackupFileLocal> localFiles;

	VmBackupHelper(VmBackupAction v)
	{
		task = v;
		localFiles = new ArrayList();
	}

	@Override
	public String getMessage(VmMessage a_info)
	{
		// Builds the same localized message as showMessage, using the application's locale and the
		// resources loaded from its home, but returns the text instead of logging it.
		return LocalizedMessage.create(task.appInfo.getLocale(), a_info, VmwareRes.load(task.appInfo.getAppHome())).getText();
	}

	@Override
	public void showMessage(VmMessage a_info)
	{
		LocalizedMessage m = LocalizedMessage.create(task.appInfo.getLocale(), a_info, VmwareRes.load(task.appInfo.getAppHome()));
		String type = m.getLevel();
		String msg = m.getText();

		// Only the levels INFO, WARN, ERRO and HIDE are routed to a log; a message with any other
		// level is not logged at all.
		if ("INFO".equals(type))
		{
			task.logInfo(msg, false);
		}
		else if ("WARN".equals(type))
		{
			task.logWarning(msg, false);
		}
		else if ("ERRO".equals(type))
		{
			task.logError(msg, false);
		}
		else if ("HIDE".equals(type))
		{
			task.logHidden(msg);
		}
	}

	@Override
	public boolean prompt(VmPrompt a_prompt)
	{
		// A prompt is answered only when it is a choice prompt and the backup manager provides a
		// dialog. It returns true only after the user picks an item and that item's id is written
		// back into the prompt; every other path returns false.
		if (a_prompt instanceof VmChoicePrompt)
		{
			VmChoicePrompt h = (VmChoicePrompt) a_prompt;

			ChoiceDialog backupDialog = task.backupManager.getChoiceDialog();

			if (backupDialog != null)
			{
				ArrayList<VmChoiceOption> li = h.getOptions();
				ArrayList<ChoiceItem> al = new ArrayList();
				// Defaults to the first option, so if no option id equals the selected id, index 0
				// is preselected. getSelectedId is dereferenced on every option, so it must be
				// non-null whenever options exist.
				int selIndex = 0;
				String id = h.getSelectedId();

				for (int i = 0; i < li.size(); i++)
				{
					VmChoiceOption ii = li.get(i);
					al.add(new ChoiceItem(ii.getId(), ii.getLabel()));

					// No break here, so if two options share the selected id the later index wins;
					// for ids [a, b, a] with selected a, selIndex ends at 2.
					if (id.equals(ii.getId()))
					{
						selIndex = i;
					}
				}

				backupDialog.showChoices(3, VmwareRes.format(h.getKey(), h.getArgument(), h.getDefaultText()), al.toArray(new ChoiceItem[0]), selIndex);

				if (backupDialog.getSelectedItem() != null)
				{
					h.setSelectedId(backupDialog.getSelectedItem().getId());
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void updateProgress(VmProgress a_info)
	{
		// Only spool progress is logged, as the file name followed by the VDDK label and
		// percentage, for example "disk.vmdk (label 40%)"; any other progress type is ignored.
		if (a_info instanceof VmSpoolProgress)
		{
			VmSpoolProgress info = (VmSpoolProgress) a_info;
			task.logInfo(ObcRes.messages.getMessage("VMWARE_SPOOLING_FILE", info.getFileName() + " (" + ObcRes.messages.getMessage("VMWARE_VDDK_LABLE") + " " + info.getPercent() + "%)"), false);
		}
	}

	@Override
	public boolean isInterrupted()
	{
		return task.isInterrupted();
	}

	private VSphereHost getVmHost()
	{
		return task.vmHost;
	}

	/**
	 * Entry point for the whole set. It returns without backing anything up if run-direct checks
	 * fail, if the tree is null, or if the root is skipped.
	 */
	void backupVmwareSet(VmBackupFileHandler aVmBackupFileHandler) throws Exception
	{
		// When run-direct is enabled, the host must pass its check and, for an OBS destination,
		// the server must pass too. Either failure logs one error and ends the set.
		if (task.backupSet.isRunDirectEnabled(task.destination))
		{
			try
			{
				HostRunDirectChecker.check((VMHost) getVmHost());
			} catch (Throwable e)
			{
				String msg = ObcRes.messages.getMessage("HOST_UNABLE_TO_SUPPORT_RUN_DIRECT", task.vmHost.getHostName()) + " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + VmErrorUtil.getMessage(e) + "\"";
				task.logError(msg, false);
				return;
			}

			if (task.destination instanceof ObsDestination)
			{
				try
				{
					ServerRunDirectChecker.check(task.appInfo);
				} catch (Throwable e)
				{
					String msg = ObcRes.messages.getMessage("RUN_DIRECT_IS_NOT_SUPPORTED") + " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + VmErrorUtil.getMessage(e) + "\"";
					task.logError(msg, false);
					return;
				}
			}
		}

		// With a local copy, it is prepared on the host for this job; without one, the spooling
		// message naming the host is logged instead.
		LocalCopyBackup lcb = task.getLocalCopyBackup();

		if (lcb != null)
		{
			lcb.prepare(getVmHost(), task.backupJob);
		}
		else
		{
			task.logInfo(ObcRes.messages.getMessage("VMWARE_SPOOLING_SERVER", task.vmHost.getHostName()), false);
		}

		VmNodeTree v = aVmBackupFileHandler.buildTree(true, true);

		VmNodeTree[] vmNodes = null;

		// A null tree or an interruption here ends the set with nothing collected.
		if (!isInterrupted() && v != null)
		{
			// First pass with aVsphere false: the tree is both the walk root and the target, VM
			// objects are not expanded, and collection stays out of VM nodes.
			backupLocalFiles(aVmBackupFileHandler, task.fileBackup, v, v, false);

			if (!isInterrupted() && !v.isSkipped())
			{
				vmNodes = v.getVmNodes();

				if (vmNodes != null)
				{
					for (VmNodeTree nt : vmNodes)
					{
						detachLocalFile(nt.getNode(), nt.getNode().getPath());
					}
				}

				detachLocalFile(v.getNode(), null);

				for (String msg : aVmBackupFileHandler.getSkippedVms())
				{
					task.logError(ObcRes.messages.getMessage("VMWARE_BACKUP_SKIP", msg), false);
				}

				// Spools and uploads what the first pass gathered before any VM is processed one
				// by one.
				spoolVmFiles(v, false);

				runHotUpload(aVmBackupFileHandler, task.fileBackup, v);

				// Without VM nodes there is nothing to queue, so the set ends after the first
				// upload.
				if (vmNodes == null)
				{
					return;
				}

				// Locking on the shared backup manager keeps local copy preparation from
				// overlapping the spooling and datastore cache work that lock on the same object.
				synchronized (task.backupManager)
				{
					if (lcb != null && task.backupManager.isLocalCopyEnabled())
					{
						ArrayList<String> al = new ArrayList();

						for (VmNodeTree nt : vmNodes)
						{
							if (!nt.isSkipped())
							{
								VirtualMachineItem vm = nt.getVm();
								al.add(lcb.getVmPath(getVmHost(), vm));
							}
						}

						lcb.prepareVms(al, null);
					}
				}

				// Each unskipped VM gets a retry entry seeded with its own ready timeout; skipped
				// VMs are never retried.
				ArrayList<RetryEntry> al = new ArrayList();

				for (VmNodeTree nt : vmNodes)
				{
					if (!nt.isSkipped())
					{
						VirtualMachineItem vm = nt.getVm();
						al.add(new RetryEntry(nt, vm.getReadyTimeout()));
					}
				}

				retryPendingVms(aVmBackupFileHandler, al);
			}
			else
			{
				return;
			}

		}
	}

	/**
	 * Cycles over the pending list until it is empty or the task is interrupted. An entry leaves
	 * the list only when isBackup is set: on expiry, after a backup attempt, or after a failed
	 * check. When an entry is neither expired nor due, the thread sleeps only if it is the sole
	 * entry left; with several pending, the loop keeps cycling through them without sleeping.
	 */
	private void retryPendingVms(VmBackupFileHandler aVmBackupFileHandler, ArrayList<RetryEntry> aPendingList)
	{
		while (aPendingList.size() > 0 && !isInterrupted())
		{
			Iterator<RetryEntry> itr = aPendingList.iterator();

			while (itr.hasNext() && !isInterrupted())
			{
				RetryEntry entry = itr.next();
				VmNodeTree nt = (VmNodeTree) entry.getNode();
				VirtualMachineItem vm = nt.getVm();
				boolean isBackup = false;

				try
				{
					if (entry.isExpired())
					{
						String msg = ObcRes.messages.getMessage("SKIP_BACKUP_VM", vm.getPath()) + " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + ObcRes.messages.getMessage("VMWARE_VM_NOT_READY", vm.getPath()) + "\"";
						task.logError(msg, false); // give up and mark it as incomplete
						isBackup = true;
					}
					else if (entry.isDue())
					{
						boolean isReady = true;
						// A failure from isVmReady is kept rather than thrown, and isReady stays
						// true, so the VM moves on to the backup branch where that error is
						// checked and reported.
						Exception vddkErr = null;

						try
						{
							isReady = task.isVmReady(vm);
						} catch (Exception e)
						{
							vddkErr = e;
						}

						if (!isReady)
						{
							// A VM that is not ready has its limit and interval reset so it is
							// polled again. The retry hint, the interval divided by 1000 to give
							// seconds, is added only when this is the last VM pending.
							entry.setRetryLimit(RetryEntry.RETRY_LIMIT);
							entry.setRetryInterval(RetryEntry.RETRY_INTERVAL);

							String msg = ObcRes.messages.getMessage("VMWARE_VM_NOT_READY", vm.getPath());

							if (aPendingList.size() == 1)
							{
								msg += " " + ObcRes.messages.getMessage("RETRY", RetryEntry.RETRY_INTERVAL / 1000);
							}

							task.logInfo(msg, false);
						}
						else
						{
							isBackup = true;

							try
							{
								// If checkVm throws, the outer catch logs the VM as not ready, and
								// since isBackup is already true the entry is dropped rather than
								// retried.
								getVmHost().checkVm(vm.getVirtualMachine(), vm.getPath(), vm.getDisplayName());

								try
								{
									// A failure other than ActionStopException is logged inside
									// prepareVmSnapshot before it throws, so that VM is skipped
									// with that single message.
									VmSnapshotProfile snapshotProfile = prepareVmSnapshot(vm);

									// The VDDK check runs when there was no readiness error or the
									// error was a VddkException, so the cast holds. Any other
									// exception type skips the check and is reported as it is.
									if (vddkErr == null || vddkErr instanceof VddkException)
									{
										try
										{
											checkVddkSupport(nt, (VddkException) vddkErr);
											vddkErr = null;
										} catch (Exception e)
										{
											vddkErr = e;
										}
									}

									if (vddkErr == null)
									{
										backupVmSafely(aVmBackupFileHandler, task.fileBackup, nt, snapshotProfile);
									}
									else
									{
										String msg;	
										// A VM rejected for being powered on gets its own message;
										// every other error is logged as a generic skip with the
										// reason appended when it is non-empty.
										if (vddkErr instanceof VmPoweredOnException)
										{								
											msg = ObcRes.messages.getMessage("VM_SKIP_BACKUP_POWERED_ON_VM", vm.getPath());
										}
										else
										{
											msg = ObcRes.messages.getMessage("SKIP_BACKUP_VM", vm.getPath());
										}

										String errMsg = vddkErr.getMessage();

										if (errMsg != null && !"".equals(errMsg))
										{
											msg += " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + errMsg + "\"";
										}

										task.logError(msg, false);
									}
								} catch (Exception e)
								{
								}
							} catch (Exception e)
							{
								String msg = ObcRes.messages.getMessage("SKIP_BACKUP_VM", vm.getPath()) + " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + ObcRes.messages.getMessage("VMWARE_VM_NOT_READY", vm.getPath()) + "\"";
								task.logError(msg, false);
							}
						}
					}
					else if (aPendingList.size() == 1)
					{
						Sleeper s = new Sleeper();
						s.sleep(RetryEntry.RETRY_INTERVAL);
					}

					if (isBackup)
					{
						itr.remove();
					}
				} finally
				{
					// Runs on every pass, so the VM status is cleared even when the entry stays
					// pending for another round.
					task.setVmStatus(vm, null);
				}
			}
		}
	}

	/**
	 * Returns null when there is no local copy. An ActionStopException passes through unchanged,
	 * so a stop request is not turned into a per-VM skip. Any other failure is logged and rethrown
	 * as a plain Exception carrying the same text.
	 */
	private VmSnapshotProfile prepareVmSnapshot(VirtualMachineItem aVm) throws Exception
	{
		LocalCopyBackup lcb = task.getLocalCopyBackup();

		if (lcb != null)
		{
			try
			{
				String vmLcb = lcb.getVmPath(getVmHost(), aVm);

				return lcb.getSnapshotProfile(task.destination, vmLcb);
			} catch (ActionStopException e)
			{
				throw e;
			} catch (Throwable e)
			{
				String msg = ObcRes.messages.getMessage("SKIP_BACKUP_VM", aVm.getPath()) + " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + e.getMessage() + "\"";
				task.logError(msg, false);
				throw new Exception(msg);
			}
		}

		return null;
	}

	/**
	 * Exceptions from backupVm are logged with the VM name and, if non-empty, the reason, and they
	 * are not rethrown, so retryPendingVms goes on to the next entry. Null, skipped and non-VM
	 * nodes are ignored.
	 */
	private void backupVmSafely(VmBackupFileHandler aVmBackupFileHandler, FileBackup aFileBackup, VmNodeTree aVm, VmSnapshotProfile aVmSnapshotProfile)
	{
		if (aVm != null && !aVm.isSkipped())
		{
			if (isInterrupted())
			{
				return;
			}

			VmNode n = aVm.getNode();

			if (n != null && n.isVm())
			{
				try
				{
					backupVm(aVmBackupFileHandler, aFileBackup, aVm, aVmSnapshotProfile);
				} catch (Exception e)
				{
					String msg = ObcRes.messages.getMessage("VMWARE_VM_BACKUP_ERROR") + " " + ObcRes.messages.getMessage("VIRTUAL_MACHINE") + " = " + "\"" + n.getName() + "\"";
					String errMsg = VmErrorUtil.getMessage(e);

					if (errMsg != null && !"".equals(errMsg))
					{
						msg += " " + ObcRes.messages.getMessage("REASON") + " = " + "\"" + errMsg + "\"";
					}

					task.logError(msg, false);
				}
			}
		}
	}

	private void backupVm(VmBackupFileHandler aVmBackupFileHandler, FileBackup aFileBackup, VmNodeTree aVm, VmSnapshotProfile aVmSnapshotProfile) throws Exception
	{
		VirtualMachineItem vm = aVm.getVm();

		String vmName = vm.getPath();

		task.updateVmSnapshot(vm, true, false);

		String msg = ObcRes.messages.getMessage("BS_BACKUP_VM");

		// The VDDK label takes precedence, so a VDDK template is labelled VDDK rather than
		// template.
		if (vm instanceof VddkVirtualMachineItem)
		{
			msg += " (" + ObcRes.messages.getMessage("VMWARE_VDDK_LABLE") + ")";
		}
		else if (vm.isTemplate())
		{
			msg += " (" + ObcRes.messages.getMessage("VMWARE_TEMPLATE") + ")";

		}

		msg += ": ";

		if (aVmSnapshotProfile != null)
		{
			msg += aVmSnapshotProfile.getDescription(false);
		}
		else
		{
			msg += vm.getDisplayName();

			String inventoryPath = vm.getPath();

			if (inventoryPath != null && !"".equals(inventoryPath))
			{
				msg += " (" + ObcRes.messages.getMessage("VMWARE_INVENTORY_PATH") + ": " + inventoryPath + ")";
			}
		}

		task.logInfo(msg, false);

		// The snapshot profile is recorded under the VM's tree path, with an empty string when
		// there is none.
		aVmBackupFileHandler.setSnapshotProfile(vm.getTreePath(), aVmSnapshotProfile != null ? aVmSnapshotProfile.toString() : "");

		msg = "vminfo: ";

		HostSystem hs = vm.getHostSystem();
		ManagedObjectReference h = hs.getMOR();

		// checkedHosts holds host references across all VMs, so license details are logged once
		// per host. For two VMs on the same host, only the first logs. A failure to read the
		// license is logged in place of the details.
		if (!task.checkedHosts.contains(h))
		{
			task.checkedHosts.add(h);

			try
			{
				HostLicenseInfo v = getVmHost().getLicenseInfo(hs);
				msg += v.getProductName() + " ";	

				if (v.isFree())
				{
					msg += "(Free)";
				}
				else if (v.isEval())
				{
					msg += "(Eval)";
				}
				else if (v.isPaid())
				{
					msg += "(Paid)";
				}
				else
				{
					msg += "(Unknown)";
				}

			} catch (Throwable e)
			{
				msg += VmErrorUtil.getMessage(e);
			}

			task.logHidden(msg);
		}

		// Debug detail lists the VM, datacenter, host and datastore ids. If any lookup throws, the
		// line keeps the ids gathered so far plus the error text.
		if (getVmHost().getLog().isDebugEnabled(null))
		{
			msg = "BackupVm - " + vm.getName();

			try
			{
				msg += ", vm=" + vm.getVirtualMachine().getMOR().getVal();
				msg += ", dc=" + vm.getDatacenter().getReference().getVal();
				msg += ", ht=" + vm.getHost().getReference().getVal();
				msg += ", ds=" + vm.getDatastore().getMOR().getVal();
			} catch (Throwable e)
			{
				msg += ", err=" + e.getMessage();
			}

			getVmHost().logDebug(msg);
		}

		try
		{
			if (vm instanceof VddkVirtualMachineItem)
			{
				getVmHost().openVddk((VddkVirtualMachineItem) vm);
			}

			try
			{
				String uuid = vm.getUuid();

				// Datastore info is cached per VM uuid under the manager lock. The first VM with a
				// uuid fetches and stores it, and later VMs with that uuid reuse the cached value.
				// If the datastore requires VDDK and the VM is not a VDDK item, the backup fails,
				// naming the datastore type or "Unknown" when there is no summary.
				synchronized (task.backupManager)
				{
					VmDatastoreInfo dd = task.backupManager.getDatastoreInfo(uuid);

					if (dd != null)
					{
						vm.setDatastoreValue(dd.getValue());
					}
					else
					{
						dd = vm.getDatastoreInfo();
						task.backupManager.putDatastoreInfo(uuid, dd.getValue());
					}

					if (dd.isVddkRequired() && !(vm instanceof VddkVirtualMachineItem))
					{
						DatastoreSummary ds = vm.getDatastore().getSummary();
						String type = (ds != null) ? ds.type : "Unknown";
						throw new Exception(MessageRegistry.messages.getMessage("VMWARE_DATASTORE_TYPE_REQUIRES_VDDK", type));
					}
				}

				// Second pass for this VM alone. A fresh tree is rooted at a newly created node
				// for the VM's parent, which is then expanded. backupLocalFiles with aVsphere true
				// fills vt, whose VM nodes are then moved under v.
				VmNodeTree v = aVmBackupFileHandler.createTree();

				VmNode pn = aVm.getParent().getNode();
				VmNodeTree vt = aVmBackupFileHandler.createTree();

				if (isInterrupted())
				{
					return;
				}

				VmNodeTree rt = aVmBackupFileHandler.createNode(pn);
				aVmBackupFileHandler.expand(rt, false, false);
				VmNodeTree root = aVmBackupFileHandler.createTree();
				root.addChild(rt);

				backupLocalFiles(aVmBackupFileHandler, aFileBackup, root, vt, true);

				if (isInterrupted())
				{
					return;
				}

				if (vt.isSkipped())
				{
					return;
				}

				// An unskipped walk that yields no VM nodes throws, and backupVmSafely reports it
				// as a VM backup error.
				VmNodeTree[] vmNodes = vt.getVmNodes();

				if (vmNodes == null)
				{
					throw new RuntimeException("VM node is NULL");
				}

				for (VmNodeTree nt : vmNodes)
				{
					v.addChild(nt);
				}

				spoolVmFiles(v, true);

				if (isInterrupted())
				{
					return;
				}

				boolean removeSnapshot = false;
				boolean backupSnapshot = true;

				if (vm.isTemplate())
				{
					backupSnapshot = false;
				}

				if (vm.isSnapshotUnsupported())
				{
					backupSnapshot = false;
				}

				// just take a snapshot on Vddk backup set
				if (vm.isVddkSnapshotOnly())
				{
					backupSnapshot = vm instanceof VddkVirtualMachineItem;
				}

				if (backupSnapshot)
				{
					// removeSnapshot is true only when createSnapshot reports a snapshot that must
					// be removed afterwards.
					removeSnapshot = task.createSnapshot(vm);
				}

				try
				{
					// A non-template running without a snapshot logs a reminder. If the VM is
					// powered on, NoSnapshotException stops the upload, though the finally blocks
					// still run.
					if (!vm.isTemplate())
					{
						if (!removeSnapshot)
						{
							task.logInfo(ObcRes.messages.getMessage("VM_REMIND_NOT_POWER_ON_VM_NO_SNAPSHOT", vmName), false);

							if (vm.isPoweredOn())
							{
								throw new NoSnapshotException(ObcRes.messages.getMessage("VM_POWERED_ON_WHILE_NO_SNAPSHOT", vmName));
							}
						}
					}

					// Files matched to the VM's node in the first pass are added to the new tree's
					// node before the upload reads them.
					moveLocalFiles(aVm.getNode(), v.getNode());

					runHotUpload(aVmBackupFileHandler, aFileBackup, v);

				} finally
				{			
					try
					{
						// A failed removal is only a warning. An exception here is printed only
						// when DEBUG is set, so it never replaces an exception thrown from the try
						// block.
						if (removeSnapshot)
						{
							if (!task.updateVmSnapshot(vm, false, false))
							{
								String failureMsg = ObcRes.messages.getMessage("VMWARE_SNAPSHOT_REMOVE_FAILED") + " " + ObcRes.messages.getMessage("VIRTUAL_MACHINE") + " = \"" + vmName + "\"";
								task.logWarning(failureMsg, false);
							}
						}
					} catch (Exception e)
					{
						if (DEBUG)
						{
							e.printStackTrace();
						}
					}
				}
			} finally
			{
				if (vm instanceof VddkVirtualMachineItem)
				{
					getVmHost().closeVddk((VddkVirtualMachineItem) vm);
				}
			}
		} finally
		{
			// The completion line is logged on every exit from backupVm, including early returns
			// on interruption and failures.
			msg = MessageRegistry.messages.getMessage("BS_GENERAL_MSG", ObcRes.messages.getMessage("VMWARE_UPLOAD_VM", vm.getPath()), MessageRegistry.messages.getMessage("BS_COMPLETE"));
			task.logInfo(msg, false);
		}
	}

	/**
	 * Does nothing when interrupted or when there is no file backup. Otherwise it runs the file
	 * runner over the set's selected sources with the task's filter, then waits for the hot upload
	 * to finish. A null hotUploadTask fails the instanceof test, so no wait occurs.
	 */
	private void runHotUpload(FileHandler aHu, FileBackup aFileBackup, VmNodeTree aVm) throws Exception
	{
		if (isInterrupted())
		{
			return;
		}

		if (aFileBackup != null)
		{
			VmFileBackupRunner myFiles = new VmFileBackupRunner(task.appInfo, aFileBackup, aHu, task.backupJob, false, aVm);
			myFiles.run(task.backupSet, task.backupSet.getSelectedSourceList(), task.getFileFilter());

			if (task.hotUploadTask instanceof HotUploadTask)
			{
				HotUploadTask hotUpload = task.hotUploadTask;
				waitForUpload(hotUpload);
			}
		}
	}

	/**
	 * Returns normally for a VddkVirtualMachineItem with no error passed in and for a VM of a
	 * non-VDDK set that needs no VDDK. A VM that only VDDK can take outside a VDDK set, a VDDK VM
	 * with an error, and a VM with a VDDK error of its own (appended to the message) throw.
	 */
	private void checkVddkSupport(VmNodeTree aVm, VddkException aErr) throws VmwareException, VddkException
	{
		VmwareItem v = aVm.getNode().getItem();

		if (!(v instanceof VirtualMachineItem))
		{
			throw new VmwareException("It is not a virtual machine");
		}

		boolean needCheck = false;

		if (((VirtualMachineItem) v).isVddkSnapshotOnly())
		{
			needCheck = true;
		}

		if (needCheck)
		{
			if (!(v instanceof VddkVirtualMachineItem))
			{
				// for non-vddk backup set
				throw new VmwareException(ObcRes.messages.getMessage("VMWARE_VDDK_NOT_ENABLE"));
			}
			else if (aErr != null)
			{
				// for vddk backup set
				throw aErr;
			}
		}
		else if (((VirtualMachineItem) v).getVddkError() != null)
		{
			String errMsg = ObcRes.messages.getMessage("VMWARE_VDDK_BACKUP_NOT_SUPPORT");

			Throwable cause = ((VirtualMachineItem) v).getVddkError();

			String causeMsg = null; 

			if (cause != null)
			{
				causeMsg = cause.getMessage();
			}

			if (causeMsg != null && !"".equals(causeMsg))
			{
				errMsg += " (" + causeMsg + ")";
			}

			throw new VmwareException(errMsg);
		}
	}

	/**
	 * Returns true when walkTree may go on into the node's children and false when it must stop. A
	 * null node returns false, while a node without an item returns true. A load failure marks the
	 * node in error and returns false. A non-file item that is not attachable returns true without
	 * being added.
	 */
	private boolean processTreeNode(VmNodeTree aNode, VmNodeTree aTarget, boolean aVsphere) throws Exception
	{
		if (aNode != null && aNode.getNode() != null)
		{
			VmwareItem input = aNode.getNode().getItem();

			if (input == null)
			{
				return true;
			}

			try
			{
				input.load();
			} catch (Exception e)
			{
				// all exception from load is fatal, just stop and return

				aNode.setError(e, false);

				return false;
			}

			if (!(input instanceof VmFileItem) && !input.isAttachable())
			{
				// file or folder doesn't allow attach or real path exist

				return true;
			}

			boolean isVmObject = false;

			String path = input.getPath();
			String errMsg = null;

			if (input instanceof VirtualMachineItem)
			{
				try
				{
					// Any non-empty value from checkVmUuid is reported as a UUID error, and a
					// failure to read it becomes an access error; either one keeps the VM from
					// being backed up.
					String uuid = aNode.checkVmUuid();

					if (uuid != null && !"".equals(uuid))
					{
						errMsg = ObcRes.messages.getMessage("VMWARE_ERROR_VM_UUID") + " \"" + uuid + "\"";
					}
				} catch (Exception e)
				{
					// do not backup VM and log error
					errMsg = ObcRes.messages.getMessage("VMWARE_ACCESS_FAILED", path) + " " + ObcRes.messages.getMessage("VIRTUAL_MACHINE") + " UUID";
				}

				isVmObject = true;
			}
			else if (input instanceof VirtualDiskItem)
			{
				VirtualDiskItem vd = (VirtualDiskItem) input;

				vd.loadDiskInfo();

				// Disk checks apply only in the vSphere pass. Raw, independent and unsupported
				// disks are marked skipped and return true, so none of them is reported as an
				// error.
				if (aVsphere)
				{
					//Raw Disk and Independent Disk are currently not supported. Mark them as skipped to prevent false incomplete.
					IConstants.ConnStatusType connStatus = vd.getConnStatus();

					if (connStatus == IConstants.ConnStatusType.RawDisc)
					{
						task.logInfo(ObcRes.messages.getMessage("VMWARE_RAW_DISK_SKIPPED", path), false);
						aNode.markSkipped();
						return true;
					}
					else if (connStatus == IConstants.ConnStatusType.IndependentDisc)
					{
						task.logInfo(ObcRes.messages.getMessage("VMWARE_INDEP_DISK_SKIPPED", path), false);
						aNode.markSkipped();
						return true;
					}

					if (!((VirtualDiskItem) input).isSupported())
					{
						String label = ObcRes.messages.getMessage("VMWARE_VDDK_VDISK");					
						String condMsg = ObcRes.messages.getMessage("ORA_VERSION_NOT_SUPPORTED", label);
						errMsg = ObcRes.messages.getMessage("SKIP_BACKUP", label, path) + " (" + condMsg + ")";

						// mark the node as incomplete/hide then skip
						task.logWarning(errMsg, false);
						aNode.markSkipped();
						return true;
					}

				}

				isVmObject = true;
			}

			VmNodeTree output = aNode;

			// Items with a tree path are added to the target tree. When the item also has a real
			// path, the source node is moved under the new node, and later errors and file lists
			// land on that new node.
			if (input.getTreePath() != null)
			{
				VmNodeTree vt = aTarget.addNode(input.getTreePath(), input, false);

				if (input.getRealPath() != null)
				{
					aNode.detach();
					vt.attach(aNode);

					output = vt;
				}
			}

			if (isVmObject)
			{
				if (errMsg != null)
				{
					output.setError(new Exception(errMsg), aVsphere == false);
					return false;
				}
				else if (input instanceof VirtualMachineItem)
				{
					VirtualMachineItem vm = ((VirtualMachineItem) input); 
					
					// A VM whose NFS datastore is disconnected from its host is marked in error
					// and not descended into.
					if (VSphereHost.isNfsDisconnected((HostSystem) vm.getHost().getEntity(), vm.getDatastore()))
					{
						output.setError(new Exception(ObcRes.messages.getMessage("VMWARE_NFS_NETWORK_ERROR")), aVsphere == false);
						return false;
					}
				}
				
				// In the first pass, VM and disk objects stop the descent; their files are listed
				// only in each VM's own vSphere pass.
				if (aVsphere == false)
				{
					// no need to retrieve sub items
					return false;
				}
			}

			ArrayList li = null;
			// The spool path is computed once per item. Every listed file that needs spooling is
			// pointed at it and then added, selected, under its real path.
			String fn = task.getSpoolPath(input);

			if (input instanceof VmFileItem)
			{
				li = new ArrayList();
				li.add((VmFileItem) input);
			}
			else
			{
				// A listing failure marks the output node in error and stops the descent, leaving
				// the rest of the tree untouched.
				try
				{
					li = input.listFiles();
				} catch (Exception e)
				{
					output.setError(e, aVsphere == false);

					return false;
				}
			}

			if (li != null)
			{
				for (VmFileItem a_file : (ArrayList<VmFileItem>) li)
				{
					if (isInterrupted())
					{
						break;
					}

					if (a_file.needsSpooling())
					{
						a_file.setSpoolTarget(fn, null, null);
					}

					a_file.setSelected(true);

					aTarget.addNode(a_file.getRealPath(), a_file, true);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Depth-first walk. Only children whose status is "normal" and that have an item are
	 * considered. Unselected children are neither processed nor descended into, and a selected
	 * child is descended into only when processTreeNode returns true. Both arguments must be
	 * non-null.
	 */
	private void walkTree(VmNodeTree aTarget, VmNodeTree aTargetTree, boolean aVsphere) throws Exception
	{
		if (aTarget == null || aTargetTree == null)
		{
			throw new IllegalArgumentException("Tree node is NULL");
		}

		VmNodeTree[] list = aTarget.getChildTrees();

		if (list == null || (list != null && list.length == 0))
		{
			return;
		}

		for (VmNodeTree nt : list)
		{
			if (isInterrupted())
			{
				return;
			}

			VmNode n = nt.getNode();

			if (n.getStatus().equals("normal") && n.getItem() != null)
			{
				if (!nt.isSelected(task.backupSet) || processTreeNode(nt, aTargetTree, aVsphere))
				{
					if (nt.isSelected(task.backupSet))
					{
						walkTree(nt, aTargetTree, aVsphere);
					}
				}
			}
		}
	}

	/**
	 * Skips files the handler has already dealt with. A file with no target path is attached to
	 * the node at once, together with any held file whose target path equals this file's canonical
	 * path, and that held file is removed from localFiles. A file with a target path is held in
	 * localFiles.
	 */
	private void attachLocalFile(VmBackupFileHandler aVmBackupFileHandler, VmNode aTarget, BackupFileLocal aFile)
	{
		if (aFile == null || aTarget == null)
		{
			return;
		}

		if (aVmBackupFileHandler.isHandled(aFile.getFullPath()))
		{
			return;
		}

		String path = aFile.getFileSystemObjectTargetCanonicalPath();

		if (path == null || "".equals(path))
		{
			aTarget.addLocalFile(aFile);

			BackupFileLocal bf = findLocalFile(aFile.getCanonicalPath());

			if (bf != null)
			{
				aTarget.addLocalFile(bf);
			}
		}
		else
		{
			localFiles.add(aFile);
		}
	}

	/**
	 * Reads the listing for the node's path twice. The first read gathers VDDK-type files. The
	 * second walks the child nodes and the listing in step, comparing each child's current file
	 * with the next listing entry by directory path. Unmatched entries are attached to this node.
	 */
	private void collectLocalFiles(VmBackupFileHandler aVmBackupFileHandler, FileBackup aFileBackup, VmNodeTree aTarget, boolean aReverse) throws VmwareException
	{
		if (aFileBackup == null || aTarget == null)
		{
			return;
		}

		VmNode vn = aTarget.getNode();

		if (vn == null)
		{
			return;
		}

		// The non-reverse pass never reads a VM node's files, and the reverse (vSphere) pass does.
		if (!aReverse && vn.isVm())
		{
			return;
		}

		List<BackupFileLocal> vddkFiles = new LinkedList();

		BackupFileIterator hBackupFile = aFileBackup.listBackupFiles(vn.getPath());
		
		try
		{
			while (true)
			{
				BackupFileLocal bf = null;

				// toLocalFile returns null for filtered entries, so this loop skips them until it
				// finds a usable file or the listing ends.
				while (bf == null && hBackupFile != null && hBackupFile.hasNext())
				{
					bf = toLocalFile((BackupFile) hBackupFile.next());
				}

				if (bf == null)
				{
					break;
				}

				if (IConstants.Type.VddkFile.toString().equals(bf.getExtType()))
				{
					vddkFiles.add(bf);
				}
			}
		}
		finally
		{
			if (hBackupFile != null)
			{
				hBackupFile.close();
				hBackupFile = null;
			}			
		}

		try
		{
			hBackupFile = aFileBackup.listBackupFiles(vn.getPath());
		
			BackupFileLocal bf = null;

			VmNodeTree[] vmNodes = aTarget.getChildTrees();

			for (int i = 0; vmNodes != null && i < vmNodes.length; i++)
			{
				if (isInterrupted())
				{
					return;
				}

				VmNodeTree vmNode = vmNodes[i];
				VmNode n = vmNode.getNode();

				if (aVmBackupFileHandler.shouldCollect(vmNode))
				{
					// skip VDDK files, they are attached to the parent node below
					while (true)
					{
						while (bf == null && hBackupFile != null && hBackupFile.hasNext())
						{
							bf = toLocalFile((BackupFile) hBackupFile.next());
						}

						if (bf == null || !IConstants.Type.VddkFile.toString().equals(bf.getExtType()))
						{
							break;
						}

						bf = null;
					}

					BackupFileLocal bfCurrent = aVmBackupFileHandler.getCurrentFile(vmNode);

					if (bfCurrent != null)
					{
						BackupFileKey key = new BackupFileKey("Current", bfCurrent);

						// If the listing is exhausted or its next entry sorts after this child,
						// the child has no stored current file. The entry is kept for the next
						// child.
						if (bf == null || key.compareDirPath((BackupFileKey) bf.getKey()) < 0)
						{
							// current file doesn't exist in local file system object

							n.setCurrentFile(null);
						}
						else if (key.compareDirPath((BackupFileKey) bf.getKey()) > 0)
						{
							// dangling file

							n.setCurrentFile(null);

							attachLocalFile(aVmBackupFileHandler, vn, bf);

							// The entry sorts before this child, so it is attached to the parent.
							// Decrementing i repeats the same child with the next entry. For a
							// child at dir "b" with entries "a" then "b", "a" is attached and the
							// repeat matches "b".
							i--;
							bf = null;
							continue;
						}
						else
						{
							// file in local file system object must be fetched by iterator

							n.setCurrentFile(bf);
							bf = null;
						}

						// Recursion into a child happens only when that child has a current file
						// and the comparison did not take the dangling-file branch.
						collectLocalFiles(aVmBackupFileHandler, aFileBackup, vmNode, aReverse);
					}
				}
			}

			// VDDK files are added to the node directly, bypassing the handled check and the hold
			// list in attachLocalFile.
			for (BackupFileLocal bb : vddkFiles)
			{
				vn.addLocalFile(bb);
			}

			// The entry left over from the merge and every remaining listing entry go through
			// attachLocalFile.
			if (bf != null)
			{
				attachLocalFile(aVmBackupFileHandler, vn, bf);
			}

			while (hBackupFile != null && hBackupFile.hasNext())
			{
				bf = toLocalFile((BackupFile) hBackupFile.next());

				if (bf != null)
				{
					attachLocalFile(aVmBackupFileHandler, vn, bf);
				}
			}				
		}
		finally
		{
			if (hBackupFile != null)
			{
				hBackupFile.close();
				hBackupFile = null;
			}			
		}			
	}

	/**
	 * Walks the tree to fill the target, then collects uploaded files, framed by start and
	 * complete step messages; the complete message is logged even if collection throws. In the
	 * vSphere pass, collection starts from the target's top node.
	 */
	private void backupLocalFiles(VmBackupFileHandler aVmBackupFileHandler, FileBackup aFileBackup, VmNodeTree aTargetTree, VmNodeTree aTarget, boolean aVsphere) throws Exception
	{
		walkTree(aTargetTree, aTarget, aVsphere);

		if (isInterrupted())
		{
			return;
		}

		String step = MessageRegistry.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", MessageRegistry.messages.getMessage("BS_START_READ_LOCAL_FILES"));
		task.logStep(step, false, false);

		try
		{
			VmNodeTree target = aTarget;

			if (aVsphere)
			{
				target = aTarget.getTopNode();
			}

			collectLocalFiles(aVmBackupFileHandler, aFileBackup, target, aVsphere);

		} finally
		{
			step = MessageRegistry.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", MessageRegistry.messages.getMessage("BS_START_READ_LOCAL_FILES"));
			step = MessageRegistry.messages.getMessage("BS_GENERAL_MSG", step, MessageRegistry.messages.getMessage("BS_COMPLETE"));
			task.logStep(step, false, false);
		}
	}

	/**
	 * Recursively spools every selected, unskipped, undeleted file item under the tree. A failure
	 * is recorded on that node, and spooling goes on with its siblings.
	 */
	private void spoolVmFiles(VmNodeTree aVm, boolean aVsphere) throws Exception
	{
		if (aVm == null)
		{
			return;
		}

		VmNodeTree[] children = aVm.getChildTrees();

		if (children == null || children.length == 0)
		{
			return;
		}

		for (VmNodeTree vt : children)
		{
			if (isInterrupted())
			{
				return;
			}

			if (!vt.isSelected(task.backupSet))
			{
				continue;
			}
			else if (vt.isSkipped() || vt.isDeleted())
			{
				continue;
			}

			VmwareItem item = vt.getNode().getItem();

			if (item instanceof VmFileItem)
			{
				VmFileItem f = ((VmFileItem) item);

				if (f.needsSpooling())
				{
					String msg = ObcRes.messages.getMessage("VMWARE_SPOOLING_FILE", f.getPath());
					task.logInfo(MessageRegistry.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", msg), false);

					// Spooling is done under the backup manager lock, so only one spool runs at a
					// time among the threads that share that manager.
					synchronized (task.backupManager)
					{
						try
						{
							f.spool();
						} catch (Exception e)
						{
							String errMsg = ObcRes.messages.getMessage("VMWARE_SPOOLING_FAILED") + " " + "\"" + f.getPath() + "\"";
							String err = e.getMessage();

							if (err != null && !"".equals(err))
							{
								errMsg += " (" + err + ")";
							}

							vt.setError(new Exception(errMsg), aVsphere == false);
						}
					}
				}
			}
			else
			{
				spoolVmFiles(vt, aVsphere);
			}
		}
	}

	/**
	 * Returns the first held file whose target canonical path equals the given path, removing it
	 * from the list so it is handed out at most once; returns null when none matches.
	 */
	private BackupFileLocal findLocalFile(String aPath)
	{
		BackupFileLocal file = null;

		ArrayList<BackupFileLocal> al = localFiles;

		for (BackupFileLocal bf : al)
		{
			if (bf.getFileSystemObjectTargetCanonicalPath().equals(aPath))
			{
				file = bf;
				break;
			}
		}

		if (file != null)
		{
			al.remove(file);
		}

		return file;
	}

	/**
	 * A non-null path hands over at most one matching held file. A null path hands over every held
	 * file and empties the list.
	 */
	private void detachLocalFile(VmNode aVm, String aPath)
	{
		if (aPath != null)
		{
			BackupFileLocal bf = findLocalFile(aPath);

			if (bf != null)
			{
				aVm.addLocalFile(bf);
			}
		}
		else
		{
			for (BackupFileLocal bf : localFiles)
			{
				aVm.addLocalFile(bf);
			}

			localFiles.clear();
		}
	}

	/**
	 * Copies each of the source node's local files onto the target node; this method does not
	 * clear the source's list.
	 */
	private void moveLocalFiles(VmNode aSource, VmNode aTarget)
	{
		if (aSource == null || aTarget == null)
		{
			return;
		}

		for (BackupFileLocal bf : aSource.getLocalFiles())
		{
			aTarget.addLocalFile(bf);
		}
	}

	final FileHandler createHotUploadTask()
	{
		// Builds the file handler for this set, job, options, host and destination id.
		VmBackupFileHandler uf = new VmBackupFileHandler(task.appInfo, task.backupSet, task.backupJob, task.jobOptions, getVmHost(), task.destination.getID());

		return uf;
	}

	/**
	 * Waits 2 seconds, then polls once a second until the task is interrupted or the upload
	 * reports completion. An InterruptedException from sleep does not end the wait.
	 */
	private void waitForUpload(HotUploadTask aTask) throws SQLException
	{
		if (aTask != null)
		{
			try
			{
				Thread.sleep(2000);
			} catch (InterruptedException e)
			{
			}

			while (true)
			{
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
				}

				if (isInterrupted())
				{
					return;
				}
				else
				{
					if (aTask.isCompleted())
					{
						return;
					}
				}
			}
		}
	}

	private BackupFileLocal toLocalFile(BackupFile bf)
	{
		// Returns null for a null entry, an incomplete file, a checksum pair file, or a full
		// backup file whose checksum is "-2"; every other entry is wrapped as a local file.
		if (bf == null || (bf.isFullBackupFile() && "-2".equals(bf.getChecksum())) || bf.isChecksumPairFile() || !bf.isCompleted())
		{
			return null;
		}
		else
		{
			return new BackupFileLocal(bf);
		}
	}
}
