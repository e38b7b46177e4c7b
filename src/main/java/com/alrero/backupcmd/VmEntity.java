/*
 * Wraps a vSphere virtual machine as an inventory node and builds its child disk and file entries.
 * The public constructor attaches the VM and reads two connection lookups into name and path, and
 * create rejects the node when either is empty, or hands off to VddkVmConfig when VDDK conditions
 * hold. loadCustomValues fills the version, template flag, vmx path and three entity references
 * that writeData serializes. listDisks turns file-backed disk and floppy devices into
 * VmDriveConfig children, and listFiles turns a VmFileLister's files and disks into VmFile2
 * entries. Both listings share a device map, file set and disk set that exportCache fills and
 * importCache replaces, so later listings reuse them. The powerOnPending flag keeps the node
 * read-only until the VM reports power on.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;

public class VmEntity extends InventoryNode {
	private static final ObjectType type = ObjectType.VirtualMachine;
	private String version = null;
	private String vmxPath = null;
	private EntityReference resourcePool = null;
	private EntityReference host = null;
	private EntityReference parentFolder = null;
	private boolean template = false;
	/**
	 * Decides whether independent disks become children in listDisks and whether their files are
	 * kept by listFiles.
	 */
	private boolean includeIndependentDisks = true;
	/**
	 * Recomputed by listFiles, listDisks and updateDiskFlags; whichever ran last decides the
	 * value.
	 */
	private boolean hasIndependentDisks = false;
	private boolean hasRawDisks = false;
	private boolean powerOnPending = false;
	protected VirtualMachine vm = null;
	private String name = null;
	private String path = null;
	/**
	 * Set by the first getFiles2 call. A null listing is not remembered, so it is tried again on
	 * the next call.
	 */
	private ArrayList cachedFiles = null;
	private String snapshotName = null;
	private String snapshotDescription = null;
	/**
	 * Once true, listings reuse any non-null cached set or map instead of asking the lister or
	 * building a new map.
	 */
	private boolean cacheImported = false;
	private SortedSet cachedFileSet = null;
	private SortedSet cachedDiskSet = null;
	/**
	 * Maps a device key such as "1000_0" to the VmFile registered for that device.
	 */
	private Map cachedDeviceMap = null;

	protected VmEntity(ConnectionContext vmwareConnectionContext,
			VirtualMachine vmVirtualMachine, ListingContext listingContext) {
		this(vmwareConnectionContext, (short) 0, 0, 0, "<INIT>",
				EMPTY_BYTES);
		// vm is assigned before init and before the two lookups, which both read it.
		vm = vmVirtualMachine;
		init(listingContext);
		// Either lookup may yield null or empty; create then discards the node through
		// isBuildBytesValid.
		name = (getContext().getConnection().getVmInstanceUuid(vm));
		path = (getContext().getConnection().getInstanceUuidOrUuid(vm));
	}

	private VmEntity(ConnectionContext vmwareConnectionContext, short bVersion,
			int dwSerialVersionUID, int nBitwiseFlag, String strone,
			byte[] nSelectMode) {
		super(vmwareConnectionContext, (short) 0, 0, 0, strone,
				nSelectMode);
	}

	/**
	 * Returns null for a null context or VM. With useVddk, a non-template VM is built by
	 * VddkVmConfig.create only when the connection reports VDDK available and ready and
	 * isNotEsxBasic holds. A null config falls through to a plain VmEntity, which is null when its
	 * name or path is empty.
	 */
	public static VmEntity create(ConnectionContext vmwareConnectionContext,
			VirtualMachine vmVirtualMachine, ListingContext listingContext,
			boolean useVddk) {
		if ((vmwareConnectionContext == null) || (vmVirtualMachine == null))
			return null;
		if (useVddk) {
			VirtualMachineConfigInfo config = vmVirtualMachine.getConfig();

			if ((config != null) && (!config.isTemplate())
					&& (vmwareConnectionContext.getConnection().isVddkAvailable()) && (
							vmwareConnectionContext.getConnection()
									.isVddkReady())
					&& (vmwareConnectionContext.getConnection().isNotEsxBasic()))
				return VddkVmConfig.create(vmwareConnectionContext,
						vmVirtualMachine, listingContext);
		}
		VmEntity vmVmEntity2 = new VmEntity(vmwareConnectionContext,
				vmVirtualMachine, listingContext);
		if (!vmVmEntity2.isBuildBytesValid())
			vmVmEntity2 = null;
		return vmVmEntity2;
	}

	/**
	 * Rejects a null context, a null or empty reference value, or a null connection. It builds a
	 * "VirtualMachine" reference, resolves it through MorUtil, and calls create with false, so the
	 * result is a plain VmEntity or null whatever useVddk says.
	 */
	public static VmEntity createFromMoRef(
			ConnectionContext vmwareConnectionContext, String vmMoRef,
			ServerConnection vmvcConnection, ListingContext vmListingContext,
			boolean useVddk) {
		if ((vmwareConnectionContext == null) || (vmMoRef == null)
				|| ("".equals(vmMoRef)) || (vmvcConnection == null))
			return null;
		ManagedObjectReference vmMor = new ManagedObjectReference();
		vmMor.setType("VirtualMachine");
		vmMor.setVal(vmMoRef);
		return create(vmwareConnectionContext,
				(VirtualMachine) MorUtil.createExactManagedEntity(
						vmvcConnection, vmMor),
				vmListingContext, false);
	}

	/**
	 * Both name and path must be non-null and non-empty.
	 */
	protected final boolean isBuildBytesValid() {
		if ((this.name == null) || ("".equals(this.name))
				|| (this.path == null) || ("".equals(this.path)))
			return false;
		return true;
	}

	/**
	 * Returns the managed object reference value, not a datastore path. It is null when no VM is
	 * attached.
	 */
	public final String getVmPath() {
		if (vm != null) {
			return vm.getMOR().getVal();
		}
		return null;
	}

	@Override
	public ObjectType getType2() {
		return type;
	}

	@Override
	public String getTypeName() {
		// template is set only by loadCustomValues, so before that runs the kind is always Vm.
		if (this.template)

			return EntityKind.VmTemplate.toString();
		return EntityKind.Vm.toString();
	}

	@Override
	public final String getDisplayType() {
		return "VirtualMachine";
	}

	public final VirtualMachine getVirtualMachine() {
		return vm;
	}

	@Override
	protected final ArrayList loadChildren(boolean isSelected2) {
		try {
			return listDisks(isSelected2, false);
		} catch (SerializationException ex) {
		}
		return null;
	}

	public final boolean isPoweredOn() {
		return getState() == ConnectionState.PowerOn;
	}

	@Override
	public final boolean isRefreshable() {
		// Gates both listings: without a VM, or with a connection state other than connected, they
		// return null.
		if ((this.vm == null)
				|| (this.vm.getRuntime().getConnectionState() != VirtualMachineConnectionState.connected))
			return false;
		return true;
	}

	@Override
	public final boolean isReadOnly() {
		// Read-only only while a power-on is pending and getState does not yet report PowerOn.
		if ((this.powerOnPending) && (!isPoweredOn()))
			return true;
		return false;
	}

	@Override
	public final ConnectionState getState() {
		if (vm != null) {
			VirtualMachineConnectionState vmConnectionStatus = vm.getRuntime()
					.getConnectionState();

			if (vmConnectionStatus == VirtualMachineConnectionState.connected) {
				VirtualMachinePowerState vmPowerStatus = vm.getRuntime()
						.getPowerState();
				if (vmPowerStatus == VirtualMachinePowerState.poweredOn)
					return ConnectionState.PowerOn;
				if (vmPowerStatus == VirtualMachinePowerState.poweredOff)
					return ConnectionState.PowerOff;
				if (vmPowerStatus == VirtualMachinePowerState.suspended)
					return ConnectionState.Suspended;
				return ConnectionState.Connected;
			}

			if (vmConnectionStatus == VirtualMachineConnectionState.disconnected)
				return ConnectionState.Disconnected;
			if (vmConnectionStatus == VirtualMachineConnectionState.orphaned)
				return ConnectionState.Orphaned;
			if (vmConnectionStatus == VirtualMachineConnectionState.inaccessible)
				return ConnectionState.InAccessible;
			if (vmConnectionStatus == VirtualMachineConnectionState.invalid) {
				return ConnectionState.InValid;
			}
			return ConnectionState.Unknown;
		}

		return super.getState();
	}

	@Override
	@lombok.SneakyThrows
	public final void loadCustomValues() {
		super.loadCustomValues();
		VirtualMachineConfigInfo vmConfig = vm.getConfig();
		this.version = (vmConfig.getVersion());
		this.template = (vmConfig.isTemplate());
		this.vmxPath = (vmConfig.getFiles().getVmPathName());
		this.resourcePool = new EntityReference(getContext(),
				vm.getResourcePool());
		this.host = new EntityReference(getContext(),
				vm.getRuntime().getHost());
		this.parentFolder = new EntityReference(getContext(),
				getContext().findDatacenter(vm));
	}

	@Override
	public final void writeData(DataOutput nVersionId) {
		// Layout: superclass data, one string encoding version, name and path under "1.0",
		// template flag, includeIndependentDisks, translated vmx path, then the three references.
		// The references are only set by loadCustomValues, so writeData depends on it having run.
		super.writeData(nVersionId);
		writeString(nVersionId, ListingContext.encodeValues("1.0",
				new String[] { this.version, this.name, this.path }));
		writeBoolean(nVersionId, this.template);
		writeBoolean(nVersionId, this.includeIndependentDisks);
		writeString(nVersionId, getContext().translateName(this.vmxPath));
		this.resourcePool.writeTo(nVersionId);
		this.host.writeTo(nVersionId);
		this.parentFolder.writeTo(nVersionId);
	}

	@Override
	public final String getLabel2() {
		return this.name;
	}

	@Override
	protected final void setResolvedPath(String strResolvedPath) {
		super.setResolvedPath(VMHostVCenter.getVmHiddenFolderPath() + "/"
				+ this.name);
	}

	@Override
	public boolean equals(Object bduessKey) {
		if (bduessKey == null)
			return false;
		if (!(bduessKey instanceof VmEntity))
			return false;
		VmEntity vm2 = (VmEntity) bduessKey;
		if (getChecksum() == vm2.getChecksum())
			return true;
		return false;
	}

	@Override
	public final String getDescription() {
		return this.version;
	}

	/**
	 * Disks are listed first, which creates and stores the device map. Files are listed second,
	 * which stores the file and disk sets. Both throw on error. cacheImported is then set so later
	 * listings reuse these objects.
	 */
	public final FileCache exportCache(boolean isFilesIncluded2)
			throws SerializationException {
		listDisks(true, true);

		listFiles(true, true);
		this.cacheImported = true;
		return new FileCache(this.cachedFileSet, this.cachedDiskSet,
				this.cachedDeviceMap);
	}

	/**
	 * A null cache is ignored. Otherwise all three caches are replaced, and any null part is
	 * rebuilt on the next listing.
	 */
	public final void importCache(FileCache cache) {
		if (cache != null) {
			this.cacheImported = true;
			this.cachedFileSet = cache.getFileSet();
			this.cachedDiskSet = cache.getDiskSet();
			this.cachedDeviceMap = cache.getDeviceMap();
		}
	}

	/**
	 * Hook for listings: a true result drops the entry. Here nothing is dropped.
	 */
	protected boolean isFileExcluded(VmFile objectId2) {
		return false;
	}

	/**
	 * Hook for listFiles: a true result keeps the entry but marks it delete-on-finish. Here
	 * nothing is marked.
	 */
	protected boolean isDiskExcluded(VmFile cf) {
		return false;
	}

	/**
	 * A raw mapping backing returns RawDisc without reading a mode. Flat and sparse v1 or v2
	 * backings whose mode is independent persistent or nonpersistent give IndependentDisc. Other
	 * backings keep the empty mode and give NormalDisc.
	 */
	private static ConnectionState getDiskType(VirtualDeviceBackingInfo vdbiInfo) {
		String strMode = "";
		if ((vdbiInfo instanceof VirtualDiskFlatVer1BackingInfo))
			strMode = ((VirtualDiskFlatVer1BackingInfo) vdbiInfo).getDiskMode();
		else if ((vdbiInfo instanceof VirtualDiskFlatVer2BackingInfo))
			strMode = ((VirtualDiskFlatVer2BackingInfo) vdbiInfo).getDiskMode();
		else if ((vdbiInfo instanceof VirtualDiskRawDiskMappingVer1BackingInfo))
			return ConnectionState.RawDisc;
		else if ((vdbiInfo instanceof VirtualDiskSparseVer1BackingInfo))
			strMode = ((VirtualDiskSparseVer1BackingInfo) vdbiInfo)
					.getDiskMode();
		else if ((vdbiInfo instanceof VirtualDiskSparseVer2BackingInfo)) {
			strMode = ((VirtualDiskSparseVer2BackingInfo) vdbiInfo).getDiskMode();
		}
		if ((strMode.equals(VirtualDiskMode.independent_nonpersistent
				.toString()))
				|| (strMode.equals(VirtualDiskMode.independent_persistent
								.toString()))) {
			return ConnectionState.IndependentDisc;
		}
		return ConnectionState.NormalDisc;
	}

	/**
	 * Controller key 1000 and unit 0 give "1000_0", the key used in the cached device map.
	 */
	public static String getDeviceKey(VirtualDevice vdDevice) {
		return vdDevice.getControllerKey() + "_"
				+ vdDevice.getUnitNumber();
	}

	/**
	 * Matches the device's own key, not its controller key. Returns null for a null key, no VM, or
	 * no match.
	 */
	protected final VirtualDevice findDevice(Integer iKey) {
		if ((iKey != null) && (vm != null)) {
			VirtualDevice[] vdaDeviceArray = vm.getConfig().getHardware()
					.getDevice();

			for (int i = 0; (vdaDeviceArray != null)
					&& (i < vdaDeviceArray.length); i++) {
				if (vdaDeviceArray[i].getKey() == iKey.intValue()) {
					return vdaDeviceArray[i];
				}
			}
		}

		return null;
	}

	private ArrayList listFiles(boolean includeDisk, boolean throwOnError)
			throws SerializationException {


		try {
			// independent disk files are excluded unless they are included and the VM is not powered on
			boolean includeIndependentFiles = this.includeIndependentDisks
					&& !isPoweredOn();
			// Fixed at true, so the listing context is enabled and every disk entry below is
			// created.
			boolean blnSelected = true;
			if ((this.vm != null) && (isRefreshable())) {
				ListingContext listingContext = ListingContext.create();
				listingContext.setEnabled(blnSelected);
				getContext().fillMappings(listingContext, this.includeList,
						this.excludeList, this.vm);
				String rootVmPath = this.vm.getConfig().getFiles()
						.getVmPathName();
				ArrayList fileList = new ArrayList();
				VmFileLister vmFileLister = new VmFileLister(rootVmPath,
						getContext().getConnection(), this.vm,
						getContext().getEvent());
				ArrayList vmFileListOfIndependeDisks;
				// A non-empty result from getFileList sets hasIndependentDisks. The same list is
				// the exclusion list unless independent files are included.
				if ((vmFileListOfIndependeDisks = vmFileLister.getFileList()) != null && vmFileListOfIndependeDisks.size() > 0)
					this.hasIndependentDisks = true;
				else
					this.hasIndependentDisks = false;
				// An empty list here means the lister excludes nothing.
				if (includeIndependentFiles)
					vmFileLister
							.setExcluded(new ArrayList(1));
				else
					vmFileLister
							.setExcluded(vmFileListOfIndependeDisks);
				this.hasRawDisks = vmFileLister.hasRawDiskFiles();
				SortedSet vmDiskSetFiles = null;
				// Imported files are reused only after an import or export. Otherwise the lister's
				// files are stored in cachedFileSet for exportCache.
				if ((this.cacheImported) && (this.cachedFileSet != null))
					vmDiskSetFiles = this.cachedFileSet;
				if (vmDiskSetFiles == null) {
					vmDiskSetFiles = vmFileLister.getFiles();
					this.cachedFileSet = vmDiskSetFiles;
				}
				for (Iterator i = vmDiskSetFiles.iterator(); i.hasNext();) {
					VmFile strEntity = (VmFile) i.next();

					if (!isFileExcluded(strEntity)) {
						// The final argument is true for entries from the file set and false for
						// entries from the disk set below.
						VmFile2 connVmFile = VmFile2.create(
								getContext(), strEntity,
								listingContext,
								getFolderName(rootVmPath), "", this, true);
						connVmFile.setDeleteOnFinish(isDiskExcluded(strEntity));
						getContext().logDebug(
								"[VmConfig.listAll] " + connVmFile.getDisplayName() + " : "
										+ connVmFile.buildIdentifier() + " : "
										+ connVmFile.getName2() + "\t["
										+ strEntity.getPath() + "]");
						fileList.add(connVmFile);
					}
				}
				SortedSet vmDiskSetDisks = null;
				if ((cacheImported) && (cachedDiskSet != null))
					vmDiskSetDisks = cachedDiskSet;
				if (vmDiskSetDisks == null) {
					vmDiskSetDisks = vmFileLister.getDisks();
					this.cachedDiskSet = vmDiskSetDisks;
				}
				for (Iterator j = vmDiskSetDisks.iterator(); j.hasNext();) {
					VmFile strValue = (VmFile) j.next();
					// Disk entries go through isFileExcluded as well, not isDiskExcluded.
					if (!isFileExcluded(strValue)) {
						VmFile2 connVmFile = null;
						if (blnSelected) {
							connVmFile = VmFile2.create(
									getContext(), strValue,
									listingContext,
									getFolderName(rootVmPath), "", this, false);

							getContext().logDebug(
									"[VmConfig.listAll] " + connVmFile.getDisplayName() + " : "
											+ connVmFile.buildIdentifier() + " : "
											+ connVmFile.getName2() + "\t["
											+ strValue.getPath() + "]");
						}
						fileList.add(connVmFile);
					}
				}
				// An empty result becomes null, the same value as for a VM that is not connected.
				if (fileList.size() > 0)
					return fileList;
				return null;
			}

			return null;
		} catch (Exception ex) {
			String msg = "List VM Files";

			String strMsg = ex.getMessage();
			if ((strMsg != null) && (!"".equals(strMsg))) {
				msg = msg + " (" + strMsg + ")";
			}

			if (throwOnError) {
				throw new SerializationException(msg);
			}

			getContext().logMessage("accessFail", getUniqueId(), null,
					new String[] { msg });
			return null;
		}
	}

	private ArrayList listDisks(boolean blnSelected,
			boolean throwOnError) throws SerializationException {


		try {
			if ((this.vm != null) && (isRefreshable())) {
				ListingContext listingContext = ListingContext.create();
				listingContext.setEnabled(blnSelected);
				getContext().fillMappings(listingContext, this.includeList,
						this.excludeList, this.vm);
				String vmRootPath = this.vm.getConfig().getFiles()
						.getVmPathName();
				ArrayList fileList = new ArrayList();
				VmFileLister vmFileLister = new VmFileLister(vmRootPath,
						getContext().getConnection(), this.vm,
						getContext().getEvent());
				// Cleared first so the flags reflect only the devices kept in this pass.
				this.hasRawDisks = false;
				this.hasIndependentDisks = false;

				VirtualDevice[] vdaDeviceArray = this.vm.getConfig()
						.getHardware().getDevice();

				Map drm = null;
				// An imported map is reused. Otherwise a new map is created and stored, so
				// exportCache can hand it on.
				if ((cacheImported) && (cachedDeviceMap != null))
					drm = cachedDeviceMap;
				if (drm == null) {
					drm = new HashMap();
					cachedDeviceMap = drm;
				}

				for (int i = 0; (vdaDeviceArray != null)
						&& (i < vdaDeviceArray.length); i++) {
					// Only disks and floppies with a file backing are considered; other devices
					// are skipped.
					if ((((vdaDeviceArray[i] instanceof VirtualDisk)) || ((vdaDeviceArray[i] instanceof VirtualFloppy)))
							&& ((vdaDeviceArray[i].getBacking() instanceof VirtualDeviceFileBackingInfo))) {
						VirtualDeviceFileBackingInfo deviceBacking = (VirtualDeviceFileBackingInfo) vdaDeviceArray[i]
								.getBacking();
						ConnectionState deviceType = getDiskType(deviceBacking);
						// Independent disks are skipped unless included, and raw disks are always
						// kept. The flags are set only for kept devices, so hasIndependentDisks
						// stays false here when independent disks are excluded.
						if ((this.includeIndependentDisks)
								|| (deviceType != ConnectionState.IndependentDisc)) {
							if (deviceType == ConnectionState.RawDisc) {
								this.hasRawDisks = true;
							} else if (deviceType == ConnectionState.IndependentDisc) {
								this.hasIndependentDisks = true;
							}
							String deviceKey = getDeviceKey(vdaDeviceArray[i]);

							// The first sighting of a device key registers the backing file with
							// the lister. Later passes, or an imported map, reuse the same VmFile.
							VmFile strEntity = (VmFile) drm
									.get(deviceKey);
							if (strEntity == null) {
								strEntity = vmFileLister
										.addFile(new VmFileName(deviceBacking
												.getFileName()));
								drm.put(deviceKey, strEntity);
							}

							// The shared context carries the label into VmDriveConfig.create, so
							// it is set again for each device.
							listingContext.setLabel(vdaDeviceArray[i]
									.getDeviceInfo().getLabel());
							VmDriveConfig localVmDriveConfig = VmDriveConfig
									.create(getContext(), strEntity,
											listingContext, this,
											getFolderName(vmRootPath),
											deviceType, vdaDeviceArray[i]);

							getContext().logDebug(
									"[VmConfig.listDisks] "
											+ localVmDriveConfig
													.getDisplayName() + " : "
											+ localVmDriveConfig.getState()
											+ "\t[" + strEntity.getPath()
											+ "]");

							fileList.add(localVmDriveConfig);
						}
					}
				}
				if (fileList.size() > 0)
					return fileList;
				return null;
			}

			return null;
		} catch (Exception ex) {
			// Same handling as in listFiles, with the prefix "List VM Disks".
			String vmFilePath = "List VM Disks";

			String errMsg = ex.getMessage();
			if ((errMsg != null) && (!"".equals(errMsg))) {
				vmFilePath = vmFilePath + " (" + errMsg + ")";
			}

			if (throwOnError) {
				throw new SerializationException(vmFilePath);
			}

			getContext().logMessage("accessFail", getUniqueId(), null,
					new String[] { vmFilePath });
			return null;
		}
	}

	public final boolean isTemplate() {
		return this.template;
	}

	public final String getName4() {
		return this.name;
	}

	public final String getPath2() {
		return this.path;
	}

	public final String getStoragePath() {
		return getContext().getConnection().getDatastorePath(this.name,
				this.vmxPath);
	}

	@Override
	public final boolean isContainer() {
		return true;
	}

	@Override
	protected final ArrayList fetchItems() {
		ArrayList items = new ArrayList();

		ArrayList filesList = getFiles2(false);

		for (int i = 0; (filesList != null) && (i < filesList.size()); i++) {
			BackupFile2 f = (BackupFile2) filesList.get(i);
			if (VmFileType.VmConfigFile == f.buildIdentifier()) {
				items.add(f);
			}
		}

		if (items.size() > 0) {
			return items;
		}

		return null;
	}

	/**
	 * The argument is not used. The listing runs once; a null result is retried later, and errors
	 * are already logged by listFiles.
	 */
	public final ArrayList getFiles2(boolean isGet) {
		if (this.cachedFiles == null)
			try {
				this.cachedFiles = listFiles(true, false);
			} catch (SerializationException ex) {
			}
		return this.cachedFiles;
	}

	/**
	 * Same classification as listDisks, without building children. Independent disks set the flag
	 * even when includeIndependentDisks is false.
	 */
	protected final void updateDiskFlags() {
		if (this.vm != null) {
			this.hasRawDisks = false;
			this.hasIndependentDisks = false;
			VirtualDevice[] vdaDeviceArray = this.vm.getConfig().getHardware()
					.getDevice();
			for (int i = 0; (vdaDeviceArray != null)
					&& (i < vdaDeviceArray.length); i++) {
				if ((((vdaDeviceArray[i] instanceof VirtualDisk)) || ((vdaDeviceArray[i] instanceof VirtualFloppy)))
						&& ((vdaDeviceArray[i].getBacking() instanceof VirtualDeviceFileBackingInfo))) {
					VirtualDeviceFileBackingInfo deviceBacking = (VirtualDeviceFileBackingInfo) vdaDeviceArray[i]
							.getBacking();
					ConnectionState deviceType = getDiskType(deviceBacking);
					if (deviceType == ConnectionState.RawDisc)
						this.hasRawDisks = true;
					else if (deviceType == ConnectionState.IndependentDisc)
						this.hasIndependentDisks = true;
				}
			}
		}
	}

	public final boolean hasIndependentDisksFlag() {
		return this.hasIndependentDisks;
	}

	public final boolean hasRawDisksFlag() {
		return this.hasRawDisks;
	}

	/**
	 * Returns the text before the first "/" of the datastore name, so "ds1/vm/x.vmx" gives "ds1".
	 * A name without "/" makes substring throw; the listing methods catch this.
	 */
	private String getFolderName(String DUID) {
		String datastoreName = getContext().getConnection().getDatastoreName(DUID);
		return datastoreName.substring(0, datastoreName.indexOf("/"));
	}

	public final void setPowerOnPending() {
		this.powerOnPending = true;
	}

	/**
	 * A VM whose power-on is pending has changed state on the server since it was listed.
	 */
	public final boolean needsReset() {
		return this.powerOnPending;
	}

	/**
	 * Reloads the VM's properties from the server before the snapshot is taken.
	 */
	public final void reset() throws java.rmi.RemoteException {
		// The flag is cleared only after reload succeeds, so a RemoteException leaves the node
		// marked pending.
		this.vm.reload();
		this.powerOnPending = false;
	}

	/**
	 * The snapshot failed: the VM is reloaded again before the next attempt.
	 */
	public final void rollback() {
		// Sets the same flag as setPowerOnPending, so needsReset is true and isReadOnly applies
		// until the VM powers on.
		this.powerOnPending = true;
	}

	public final boolean isAvailable() {
		return getContext().getConnection().isResourcePoolNode(this);
	}

	/**
	 * A null description lets getSnapshot match on the name alone.
	 */
	public final void setSnapshot(String localName, String localDescription) {
		this.snapshotName = localName;
		this.snapshotDescription = localDescription;
	}

	public final String getSnapshotName() {
		return this.snapshotName;
	}

	public final String getSnapshotDescription() {
		return this.snapshotDescription;
	}

	/**
	 * Returns null when there is no VM, no snapshot info, no stored name, or no match.
	 */
	public final VirtualMachineSnapshot getSnapshot() {
		if (this.vm == null)
			return null;
		VirtualMachineSnapshotInfo list = this.vm.getSnapshot();
		if (list == null)
			return null;
		return findSnapshot(list.getRootSnapshotList(),
				this.snapshotName, this.snapshotDescription);
	}

	/**
	 * Searches depth-first: each node is tested before its children, and an earlier sibling's
	 * whole subtree before later siblings. The first match wins when names repeat.
	 */
	private VirtualMachineSnapshot findSnapshot(
			VirtualMachineSnapshotTree[] list, String strName,
			String strDescription) {
		if ((list == null) || (strName == null))
			return null;
		for (VirtualMachineSnapshotTree snapshot : list) {
			if ((strName.equals(snapshot.getName()))
					&& (
							(strDescription == null) || 
							(strDescription.equals(snapshot.getDescription())))) {
				return (VirtualMachineSnapshot) MorUtil
						.createExactManagedObject(
								getServiceInstance().getServerConnection(),
								snapshot.getSnapshot());
			}
			VirtualMachineSnapshot cs = findSnapshot(
					snapshot.getChildSnapshotList(), strName,
					strDescription);
			if (cs != null) {
				return cs;
			}
		}
		return null;
	}

	public boolean isRemovable() {
		return false;
	}

	@Override
	public final String getCategory() {
		if (this.template) {
			return "";
		}
		return this.name + " * " + this.path;
	}

	@Override
	public final ManagedEntity getEntity() {
		return this.vm;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		return this.vm;
	}
}
