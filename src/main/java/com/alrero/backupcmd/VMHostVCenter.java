/*
 * Connects to a vSphere server through the base host class, then builds a ConnectionContext helper
 * from itself, hands it the event saved by setEvent, and records whether the server's assigned
 * license edition starts with "esxbasic". Size, last-modified and exists lookups are retried up to
 * five times before an "accessFail" message is logged. It lists the inventory, drives the snapshot
 * steps of a VM backup, answers pending VM questions through the helper, and owns a VDDK library
 * plus a list of VDDK streams that openStream checks before falling back to the base class.
 * vcHelper exists only after onConnect, and initVddk reads the edition flag that onConnect sets,
 * so connect first.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.VirtualMachine;

import lombok.SneakyThrows;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class VMHostVCenter extends VMHostBase
{
	static
	{
		String[] invalidNameChars = {":", "#", "*", "=", "|", "?", "{", "}", "\\", "/", "\""};
	}

	/**
	 * Created in onConnect and null before it; almost every method below calls through it.
	 */
	protected ConnectionContext vcHelper;
	/**
	 * Handed to vcHelper only inside onConnect, so setEvent has to be called before connecting for
	 * the helper to receive it.
	 */
	private GeneralEvent generalEvent;

	/**
	 * Set by checkEdition from the server-wide license, not from any single host.
	 */
	protected boolean esxBasic = false;

    /**
     * Created at most once by initVddk and released in close.
     */
    private com.ixdaria.afc.vmware.vddk.VddkLibrary vddkLibrary = null;
    /**
     * These three flags are captured when initVddk runs and all stay false until then, so
     * isVddkUsable is false before initialization.
     */
    private boolean vddkReady = false;
    private boolean vddkSupported = false;
    protected boolean notEsxBasic = false;
    /**
     * Holds VddkInputStream objects, which are added only while VDDK is usable and cleared only
     * once every stream has closed.
     */
    private ArrayList vddkConnections = new ArrayList();
    
    public VMHostVCenter(String path,
    		String userID, String password, 
    		String customerID, String accountName,
    		BackupSetEvent event,
    		BackupSetContext backupSetContext)
	{
		super(path, userID, password, customerID, accountName,
				event,
				backupSetContext);
	}
	
	/**
	 * Looks up the licenses assigned to the server's instance UUID; a missing license raises
	 * SerializationException, which is not caught here and so also fails onConnect.
	 */
	protected void checkEdition() {
		esxBasic = isEsxBasicEdition(getEditionKey2(getServiceInstance().getAboutInfo().getInstanceUuid()));
	}
	
	@Override
	protected final void onConnect()
	{
		// The base connect runs first, and the helper and edition check come after it.
		super.onConnect();
		vcHelper = ConnectionContext.fromSource(this);
		vcHelper.setEvent(generalEvent);
		logMessage("Connecting to " + serviceInstance.getAboutInfo().getName() + " " + serviceInstance.getAboutInfo().getVersion());
		checkEdition();
	}
	
	@Override
	public final void close() 
	{
		// The finally block makes the base close run even if cleanup throws, and nulling the
		// library stops a second close from cleaning it up again.
		try {
			if (vddkLibrary != null)
			{
				if (vddkLibrary != null)
				{
					vddkLibrary.cleanup();
					vddkLibrary = null;
				}
			}
		} finally {
			super.close();
		}
	}
	
	@Override
	protected final void setEvent(String path, String zipPath, GeneralEvent event)
	{
		generalEvent = event;
	}
	
	public final boolean isEsxBasicConnected()
	{
		return esxBasic;
	}
	
	/**
	 * The prefix is compared case-insensitively, so "ESXBASIC-x" gives true, and a null key gives
	 * false.
	 */
	protected static boolean isEsxBasicEdition(String key)
	{
		return (key != null && key.toLowerCase().startsWith("esxBasic".toLowerCase()));
	}

	/**
	 * Only the first license assignment is read. Both an empty result and any lookup failure come
	 * out as a SerializationException that carries the original message.
	 */
	@SneakyThrows
	private String getEditionKey2(String uuid)
	{
		try
		{
			LicenseManager licMgrObj = getServiceInstance().getLicenseManager();
			LicenseAssignmentManagerLicenseAssignment[] licAssignments =
				licMgrObj.getLicenseAssignmentManager().queryAssignedLicenses(uuid);
			if (licAssignments == null || licAssignments.length == 0)
			{
				throw new SerializationException("License not found");
			}
			LicenseAssignmentManagerLicenseAssignment licInfoObj = licAssignments[0];
			return licInfoObj.getAssignedLicense().getEditionKey();
		}
		catch (Exception e)
		{
			throw new SerializationException(e.getMessage());
		}
	}
	
	private boolean isEsxBasicHost(String managedObjectId)
	{
		// The managed object id is passed as the entity id of the license query, so failures
		// propagate like getEditionKey2's.
		return isEsxBasicEdition(getEditionKey2(managedObjectId));
	}
	
	public boolean isHostEsxBasic(HostSystem host)
	{
		String hostuuid = host.getMOR().getVal();
		return isEsxBasicHost(hostuuid);
	}
	
	@Override
	protected boolean supportsVddk()
	{
		return false;
	}
	
	@Override
	public final long getSize(String path)
	{
		// A length of 0 counts as a failure, so an empty file costs five calls, with attempts
		// logged as 5 down to 1, and then ends with accessFail and 0.
		for (int i=5; i>0; i--)
		{
			long length = super.getSize(path);
			if (length != 0) return length;
			
			logMessage("getSize (" + i + ")");
		}
		vcHelper.logMessage("accessFail", path, null, new String[]{"getSize"});
		return 0;
	}

	@Override
	public final long getLastModified(String path)
	{
		// A modified time of 0 counts as a failure in the same five-attempt loop as getSize.
		for (int i=5; i>0; i--)
		{
			long modified = super.getLastModified(path);
			if (modified != 0)
				return modified;
			
			logMessage("getLastModified (" + i + ")");
		}
		
		vcHelper.logMessage("accessFail", path, null, new String[]{"getLastModified"});
		return 0;
	}
	
	@Override
	public final boolean exists(String path)
	{
		return existsWithRetry(path, false);
	}
	
	/**
	 * Only exceptions trigger a retry, so a false result is returned at once. After five failures
	 * it throws with the last exception's message, or an empty message if there was none.
	 */
	@SneakyThrows
	private boolean existsWithRetry(String path, boolean debug)
	{
		Exception ex = null;
		for (int i=5; i>0; i--)
		{
			try
			{
				return super.exists(path);
			}
			catch (Exception e)
			{
				ex = e;
				logMessage("exists (" + i + ")");
			}
		}
		
		vcHelper.logMessage("accessFail", path, null, new String[]{"exists"});
		throw new SerializationException(ex != null ? ex.getMessage() : "");
	}
	
	@Override
	public String toDsPath(String path)
	{
		if (path.startsWith("/vmfs"))
			return "ds://" + path;

		return path;
	}
	
	@Override
	protected final String getDatacenterPath(Datacenter dc)
	{
		return vcHelper.getInventoryPath(dc, false);
	}
	
	@Override
	protected final String getVmPath(VirtualMachine vm)
	{
		if (vm != null)
			return vcHelper.getMappedPath(vm, null, null);
		return null;
	}

	@Override
	public final String getVmInstanceUuid(VirtualMachine vm) {
		if (vm == null) return null;
		try {
			String uuid = getInstanceUuid2(vm);
			if (uuid != null && !"".equals(uuid)) return uuid;

			try {
				// reloading the VM may improve the chance of getting "instanceUuid"
				vm.reload();
				return getInstanceUuid2(vm);
			}
			catch(Exception e) {
			}
			return null;
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Uses "config.instanceUuid" at the VM level (instance_uuid).
	 */
	protected String getInstanceUuid2(VirtualMachine vm) {
		return vm.getConfig().getInstanceUuid();
	}

	/**
	 * Tries the instance UUID, reloads once if it is empty, then falls back to config uuid. A
	 * failed reload still reaches that fallback, and any other exception returns null.
	 */
	public static String getInstanceUuidOrUuid(VirtualMachine vm) {
		if (vm == null) return null;
		try {
			String uuid = vm.getConfig().getInstanceUuid();

			if (uuid == null || "".equals(uuid)) {
				try {
					// reloading the VM may improve the chance of getting "config.instanceUuid"
					vm.reload();
					uuid = vm.getConfig().getInstanceUuid();
				}
				catch(Exception e) {
					uuid = null;
				}
			}
			if (uuid == null || "".equals(uuid))
				uuid = vm.getConfig().getUuid();

			return uuid;
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Returns the value of the first "VirtualCenter.InstanceName" setting. A missing manager,
	 * missing settings, missing key or any exception gives the inherited serverName instead.
	 */
	protected String getVCenterInstanceName()
	{
		try
		{
			OptionManager optionManagerObj = getServiceInstance().getOptionManager();
			if(optionManagerObj != null)
			{
				OptionValue[] oValues = optionManagerObj.getSetting();
				if(oValues != null)
				{
					for(OptionValue optionValueObj : oValues)
					{
						if(optionValueObj.getKey().equals("VirtualCenter.InstanceName"))
						{
							return optionValueObj.getValue().toString();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{}
		
		return serverName;
	}
	
	public String getRootFolderName()
	{
		return EntityKind.RootFolder.toString();
	}

	public boolean isResourcePoolNode(InventoryNode folderNode)
	{
		for (String poolName : new String[]{EntityKind.RootResourcePool.toString()})
		{
			if (poolName.equals(folderNode.getTypeName()))
				return true;
		}
		return false;
	}
	
	public boolean isExcludedFolder(InventoryNode folderNode)
	{
		return false;
	}
	
	/**
	 * Each pair is inserted at index 0, so entries added later come first; a datacenter ends up
	 * ordered datastore, network, vm, host. Each folder is tried on its own, so one failed lookup
	 * drops only its pair, and a title is added only after its path succeeded, which keeps the two
	 * lists parallel. Any other entity type, or null, adds nothing.
	 */
	public void addEntityPath(
			ManagedEntity entity, 
			ArrayList nodePaths, ArrayList nodeTitles)
	{
		if (entity instanceof ComputeResource)
		{
			ComputeResource comp = (ComputeResource)entity;
			// For a compute resource, the path is its resource pool while the title is the
			// resource's own path.
			nodePaths.add(0, vcHelper.getInventoryPath(comp.getResourcePool(), false));
			nodeTitles.add(0, vcHelper.getInventoryPath(entity, false));
		}
		else if (entity instanceof Datacenter)
		{
			Datacenter dc = (Datacenter)entity;
			String nodeTitle = vcHelper.getInventoryPath(dc, false);
			try
			{
				// host
				nodePaths.add(0, vcHelper.getInventoryPath(dc.getHostFolder(), false));
				nodeTitles.add(0, nodeTitle);
			}
			catch (Exception e)
			{}
			
			try
			{
				// vm
				nodePaths.add(0, vcHelper.getInventoryPath(dc.getVmFolder(), false));
				nodeTitles.add(0, nodeTitle);
			}
			catch (Exception e)
			{}
			
			try
			{
				// network
				nodePaths.add(0, vcHelper.getInventoryPath(dc.getNetworkFolder(), false));
				nodeTitles.add(0, nodeTitle);
			}
			catch (Exception e)
			{}
			
			try
			{
				// datastore
				nodePaths.add(0, vcHelper.getInventoryPath(dc.getDatastoreFolder(), false));
				nodeTitles.add(0, nodeTitle);
			}
			catch (Exception e)
			{}
		}
	}
	
	/**
	 * The datacenter is added first, so the compute resource entries end up ahead of it in both
	 * lists.
	 */
	public final void addMappings(
			ManagedEntity entity, 
			ArrayList nodePaths, ArrayList nodeTitles)
	{
		addEntityPath(vcHelper.findDatacenter(entity), nodePaths, nodeTitles);
		addEntityPath(vcHelper.findComputeResource(entity), nodePaths, nodeTitles);
	}

	/**
	 * Any failure is logged as a fault and yields null.
	 */
	private InventoryNode listInventory(boolean vmOnly)
	{
		try
		{
			ListingContext context = ListingContext.create();
			context.setVCenterName(getVCenterInstanceName());
			context.setFilter(null, null);
			context.setVmOnly(vmOnly);

			return FolderNode.create(vcHelper,
					vcHelper.getServiceInstance().getRootFolder(), 
					context, 
					FolderType.RootFolder, 
					false);
		}
		catch (Exception e)
		{
			vcHelper.logFault(e, "fault", "vCenter", null, new String[]{"listVSphere"});
		}
		return null;
	}
	
	public final Collection listVSphereVMs()
	{
		return listVSphere(true);
	}

	public final Collection listVSphere(boolean vmOnly)
	{
		ArrayList inventoryLayouts = new ArrayList();
		
		InventoryNode rootFolder = listInventory(vmOnly);
		if (rootFolder != null)
			rootFolder.collect(inventoryLayouts, vmOnly);

		// An empty result is returned as null, not as an empty collection.
		return inventoryLayouts.size() > 0 ? inventoryLayouts : null; 
	}
	
	public static String encodeVcenterName(String vcenterName)
	{
		return ConnectionContext.urlDecode(vcenterName); 
	}
	
	public final boolean isVddkAvailable()
	{
		// Depends only on whether the helper has been cancelled.
		return !vcHelper.isCancelled();
	}
	
	public final void reportProgress(String phase, int percentage)
	{
		vcHelper.reportProgress(phase, percentage);
	}
	
	public final void setListener(NodeListener listener)
	{
		vcHelper.setListener(listener);
	}
	
	@SneakyThrows
	public final void startVmBackup(VmEntity vmNode, String enterpriseName, String userID, boolean canQuiesce)
	{
		// Quiescing falls back to false when the caller forbids it or when the SkipQuiesce system
		// property is set, whatever its value.
		boolean quiesce = DEFAULT_QUIESCE;
		if (!canQuiesce
				|| System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipQuiesce") != null)
		{
			quiesce = false;
		}

		if (vmNode.needsReset())
		{
			vmNode.reset();
		}

		try
		{
			createSnapshot(vmNode.getVirtualMachine(), vmNode.getDisplayName(), vmNode.getPath(), enterpriseName, userID, 
					false, quiesce);
			vmNode.setSnapshot(enterpriseName, userID);
		}
		catch (SerializationException e)
		{
			// Only SerializationException triggers rollback before being rethrown; other
			// exceptions skip it.
			vmNode.rollback();
			throw e;
		}
	}
	
	public final boolean isVmAllowed(VmEntity vmNode, String enterpriseName)
	{
		if (skipSnapshot) return false;
		return hasSnapshot(vmNode.getVirtualMachine(), enterpriseName);
	}

	/**
	 * The node's snapshot marker is cleared only after the snapshot is removed.
	 */
	public final void finishVm(VmEntity vmNode, String enterpriseName)
	{
		if (skipSnapshot) return;
		removeSnapshot(vmNode.getVirtualMachine(), vmNode.getDisplayName(), vmNode.getPath(), enterpriseName);
		vmNode.setSnapshot(null, null);
	}
	
	public final boolean isVmReady(VmEntity vmNode)
	{
		try
		{
			// handleQuestion returns true while a question is still pending, so the result is
			// inverted, and an exception counts as ready.
			return !handleQuestion(vmNode.getVirtualMachine(), vmNode.getDisplayName(), vmNode.getPath());
		}
		catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Returns false when there is no VM, no question, or the question was answered. It returns
	 * true when the helper gave no answer or anything threw.
	 */
	@Override
	public final boolean handleQuestion(VirtualMachine vm, String eventName, String description)
	{
		try
		{
			if (vm == null) return false;
			
			VirtualMachineQuestionInfo info = vm.getRuntime().getQuestion();
			if (info == null) return false;
			
			String fullQuestion = info.getText();
			// Text after the first colon is shown, so "ab:Continue?" becomes "Continue?"; a colon
			// at index 0 leaves the text unchanged.
			int index = fullQuestion.indexOf(":");
			if (index > 0)
			{
				fullQuestion = fullQuestion.substring(index + 1);
			}
			
			int defaultChoice = info.getChoice().getDefaultIndex();
			ElementDescription[] elemInfo = info.getChoice().getChoiceInfo();
			ArrayUtil[] choices = new ArrayUtil[elemInfo.length];
			for (int i=0; i<choices.length; i++)
			{
				choices[i] = new ArrayUtil(elemInfo[i].getKey(), elemInfo[i].getSummary());
			}
			
			String answer = vcHelper.invoke(
					eventName, description, null, 
					"choice", "Virtual Machine Message", fullQuestion, 
					choices, defaultChoice,
					false);
			if (answer != null)
			{
				// The chosen key is sent back under the question's id.
				vm.answerVM(info.getId(), answer);
				return false;
			}
			else
			{
				vcHelper.logMessage("vmNotReady", eventName, description, new String[]{fullQuestion});
			}
		}
		catch (Exception e)
		{}
		
		return true;
	}
	
	/**
	 * Exports the node's state into a fresh VM-only context and rebuilds the same kind of entity,
	 * VddkVmConfig or plain VmEntity, returning null on any failure.
	 */
	private VmEntity createVmCopy(VmEntity vmNode)
	{
		try
		{
			ListingContext context = ListingContext.create();
			vmNode.exportTo(context);
			context.setVmOnly(true);

			if (vmNode instanceof VddkVmConfig)
			{
				return VddkVmConfig.create(vcHelper, vmNode.getVirtualMachine(), context);
			}
			else
			{
				return VmEntity.create(vcHelper, vmNode.getVirtualMachine(), context, false);
			}
		}
		catch (Exception e)
		{}
		return null;
	}
	
	public final Object cloneVm(Object snapshot)
	{
		if (snapshot instanceof VmEntity)
		{
			VmEntity source = (VmEntity)snapshot;
			VmEntity copy = createVmCopy(source);
			// A copy is returned only if one was built and it does not equal the source; otherwise
			// the result is null.
			if (copy != null && !source.equals(copy))
			{
				copy.copyFrom(source);
				return copy;
			}
		}

		return null;
	}
	
	/**
	 * Builds the entity from a managed object id over the current server connection, returning
	 * null on failure.
	 */
	public final VmEntity getVm(String vmId)
	{
		try
		{
			ListingContext context = ListingContext.create();
			context.setVmOnly(true);

			return VmEntity.createFromMoRef(vcHelper, 
					vmId,
					getServiceInstance().getServerConnection(),
					context,
					false);
		}
		catch (Exception e)
		{}
		return null;
	}
	
	public static String getVmFolderName()
	{
		return "VMs";
	}
	
	public static String getVmHiddenFolderName()
	{
		return EntityKind.VmHiddenFolder.toString();
	}

	public static String getVmHiddenFolderPath()
	{
		return ConnectionContext.buildInventoryId(EntityKind.VmHiddenFolder.toString(), "VMs");
	}
	
	private void logMessage(String message)
	{
		vcHelper.logDebug("[VMHostVCenter]" + message);
	}
	
  // VDDK related
	public final void initVddk()
	{
		// When VDDK is disabled globally it returns before touching the flags. The library is
		// created only once and only if usable.
		if (com.ixdaria.afc.vmware.vddk.VddkSettings.disabled) return;

		vddkReady = true & isVddkCapable();
		vddkSupported = isVddkEnabled();
		notEsxBasic = !esxBasic;
		if (isVddkUsable() && vddkLibrary == null)
		{
			int major = 5;
			int minor = 0;
			// A server version such as "6.7.0" gives major 6 and minor 7, while fewer than two
			// parts keep 5.0. A non-numeric part throws NumberFormatException.
			String[] versions = com.ixdaria.afc.util.StringSplitter.split(serviceInstance.getAboutInfo().getVersion(), ".");
			if (versions.length >= 2)
			{
				major = Integer.valueOf(versions[0]);
				minor = Integer.valueOf(versions[1]);
			}
			// The logger writes to "vddk.debug" only if that file already exists, and its enabled
			// state is ORed into the library's debug flags.
			VddkCallbackLogger instance = new VddkCallbackLogger(this, vcHelper, "vddk.debug");
			vddkLibrary = com.ixdaria.afc.vmware.vddk.VddkLibrary.create(
				instance,
				(com.ixdaria.afc.vmware.vddk.VddkSettings.debug | instance.isLogEnabled()),
				(com.ixdaria.afc.vmware.vddk.VddkSettings.debug | (DebugSettings.vddkDebug | instance.isLogEnabled())),
				major,
				minor,
				null,
				com.ixdaria.afc.vmware.vddk.VddkSettings.dllStream,
				(com.ixdaria.afc.vmware.vddk.VddkSettings.debug | (DebugSettings.vddkDebug | instance.isLogEnabled())));
		}
	}
	
	public final boolean isVddkInitialized()
	{
		return vddkReady;
	}

	public final boolean isVddkSupportedFlag()
	{
		return vddkSupported;
	}
	
	public final boolean isNotEsxBasic()
	{
		return notEsxBasic;
	}
	
	private boolean isVddkUsable()
	{
		return (vddkReady && vddkSupported && notEsxBasic);
	}

	protected boolean isVddkEnabled()
	{
		return true;
	}
	
	/**
	 * Checks a single host's license; if the lookup fails it falls back to the server-wide flag
	 * captured by initVddk.
	 */
	public boolean isVddkOk(String hostMoRef)
	{
		try
		{
			return !isEsxBasicHost(hostMoRef); 
		}
		catch (Exception e)
		{}
		return notEsxBasic;
	}
	
	public final com.ixdaria.afc.vmware.vddk.VddkLibrary getVddkLibrary()
	{
		return vddkLibrary;
	}
	
	public String getVddkPath()
	{
		return getPath();
	}
	
	public final void logVddk(String message)
	{
		com.ixdaria.afc.vmware.vddk.VddkLibrary.log(vddkLibrary, "[VMHostVCenter]" + message);
	}

	public final boolean isVddkReady()
	{
		return this.vddkReady;
	}
	
	public static boolean isVddkFatalError(String message)
	{
		// Requires an exact string match, so null gives false; this list includes the message
		// thrown by connectVddkVm when the library is missing.
		if ("VDDK not support (VM hardware version)".equals(message) ||
		"VDDK not support (OS)".equals(message) ||
		"VDDK not support (Server version)".equals(message) ||
		"VDDK not support (Server license)".equals(message) ||
		"Change tracking option is not enabled (VDDK)".equals(message) ||
		"VDDK not support (VM virtual device)".equals(message) ||
		"VDDK not support (VM raw disk)".equals(message) ||
		"Fail to initialize library (VDDK)".equals(message))
			return true;
		else
			return false;
	}

	public static boolean isVddkSupportedOs()
	{
		return true;
	}
	
	@Override
	public final InputStream openStream(String url)
	{
		// The first registered VDDK stream whose URL equals the request is returned as the same
		// instance; otherwise the base class opens the URL.
		for (Iterator i=vddkConnections.iterator(); i.hasNext(); )
		{
			com.ixdaria.afc.vmware.vddk.VddkInputStream vddkStream = (com.ixdaria.afc.vmware.vddk.VddkInputStream)i.next();
			if (vddkStream.getUrl().equals(url))
				return vddkStream;
		}
		return super.openStream(url);
	}
	
	public final void addVddkConnection(com.ixdaria.afc.vmware.vddk.VddkInputStream stream)
	{
		// The stream is silently ignored when VDDK is not usable.
		if (isVddkUsable())
			vddkConnections.add(stream);
	}
	
	public final boolean allVddkConnectionsClosed()
	{
		// An empty list gives true. The list is cleared only when every stream is closed, and
		// otherwise kept unchanged.
		if (vddkConnections.size() > 0)
		{
			for (Iterator i=vddkConnections.iterator(); i.hasNext(); )
			{
				com.ixdaria.afc.vmware.vddk.VddkInputStream vddkStream = (com.ixdaria.afc.vmware.vddk.VddkInputStream)i.next();
				if (!vddkStream.isClosed())
				{
					return false;
				}
			}
			vddkConnections.clear();
		}
		return true;
	}

	public final void connectVddkVm(VddkVmConfig vmInfo)
		throws com.ixdaria.afc.vmware.vddk.VddkException
	{
		// The VM's support check runs before the library is touched.
		vmInfo.checkVddkSupport(false, false);

		com.ixdaria.afc.vmware.vddk.VddkLibrary library = vddkLibrary;
		if (library == null)
		{
			throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to initialize library (VDDK)");
		}
		// The VM is addressed as "vmPath=" followed by its inventory path, using this host's path,
		// user, password and VDDK path.
		com.ixdaria.afc.vmware.vddk.VddkConnection connect = library.connect(
				"vmPath=" + vcHelper.getInventoryPath(vmInfo.getVirtualMachine(), false),
				getPath(), getUser(), getPassword(), null, 0,
				null, getVddkPath());
		if (connect == null)
		{
			throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to connect VM (VDDK)", library.getLastError());
		}
		// The connection is stored on the library, which is where getVddkConnection reads it back.
		setVddkConnection(connect);
	}

   public final void disconnectVddkVm()
  {
    com.ixdaria.afc.vmware.vddk.VddkConnection connect = null;
    // With no stored connection this does nothing. A stored connection implies the library was
    // non-null when it was read.
    if ((connect = getVddkConnection()) != null)
    {
        com.ixdaria.afc.vmware.vddk.VddkLibrary library = vddkLibrary;
        com.ixdaria.afc.vmware.vddk.VddkConnection disconnect = connect;

      // Disconnect VddkConnect
      if (library != null && disconnect != null)
      {
        library.disconnect(disconnect);
      }
      // Set library.getConnection() to null.
      setVddkConnection((com.ixdaria.afc.vmware.vddk.VddkConnection) null);

    }

  }
	
	public final com.ixdaria.afc.vmware.vddk.VddkConnection getVddkConnection()
	{
		return (vddkLibrary != null) ? vddkLibrary.getConnection() : null;
	}

	private void setVddkConnection(com.ixdaria.afc.vmware.vddk.VddkConnection connect)
	{
		if (vddkLibrary != null)
			vddkLibrary.setConnection(connect);
	}
	
	public static boolean isFolderNode(InventoryNode t)
	{
		return (t != null
				&& !FolderType.VmFolder.toString().equals(t.getTypeName())
				&& !FolderType.DatastoreFolder.toString().equals(t.getTypeName())
				&& !FolderType.NetworkFolder.toString().equals(t.getTypeName())
				&& !FolderType.SettingsFolder.toString().equals(t.getTypeName()));
	}

	public static String getHostUuid(HostSystem hsObj)
	{
		// Returns "" for a null host or any lookup failure.
		try
		{
			if (hsObj == null) return "";
			return hsObj.getHardware().getSystemInfo().getUuid();
		}
		catch (Exception e)
		{}
		return "";
	}

	public String getHostId(HostSystem hsObj)
	{
		if (hsObj != null)
		{
			return ConnectionContext.urlDecode(ConnectionContext.getEntityName(hsObj));
		}
		return "";
	}
	
	public final String getClusterId(ManagedEntity objToSearch)
	{
		ComputeResource compObj = vcHelper.findComputeResource(objToSearch);
		if (compObj instanceof ClusterComputeResource)
		{
			return ConnectionContext.urlDecode(ConnectionContext.getEntityName(compObj));
		}
		return "";
	}
	
	public final ArrayList listHostSystems(ManagedEntity container)
	{
		ArrayList hosts = new ArrayList();
		InventoryNavigator nav = null;
		if (container != null)
			nav = new InventoryNavigator(container);

		if (nav == null)
			nav = getInventoryNavigator();

		if (nav != null)
		{
			try
			{
				ManagedEntity[] hostArray = nav.searchManagedEntities("HostSystem");
				for (ManagedEntity e : hostArray)
				{
					if (e instanceof HostSystem)
					{
						hosts.add((HostSystem)e);
					}
				}
			} 
			catch (Exception e)
			{}
		}
		return hosts;
	}

}
