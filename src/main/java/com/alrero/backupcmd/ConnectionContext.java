/*
 * Ties one VMHostVCenter connection to an optional NodeListener that receives log entries, faults,
 * progress and cancellation checks, with each message echoed to standard output when
 * DebugConfig.enabled is set. Instances come only from fromSource, which returns null for any
 * source that is not a VMHostVCenter. Static helpers walk the managed entity tree upward through
 * getParentEntity, which falls back to a virtual machine's resource pool when it has no parent.
 * getInventoryPath builds a slash-separated path from that walk, getMappedPath rewrites its prefix
 * through from/to path mappings, and findDatacenter and findComputeResource search the same chain
 * of ancestors. Until setListener is called, invoke returns null and log calls only reach
 * logDebug.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.event.GeneralEvent;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URLDecoder;
import java.util.ArrayList;


public final class ConnectionContext {
    /**
     * Set once from fromSource, which only passes a VMHostVCenter, so it is non-null in every
     * instance.
     */
    private VMHostVCenter connection;
    private Serializer manager;
    private GeneralEvent event;
    /**
     * Null until setListener; every callback path checks for null before use.
     */
    private NodeListener listener;
    private boolean stopped=false;

    /**
     * Returns null for null or empty input. A literal "+" is first turned into "%2B" so it
     * survives decoding instead of becoming a space: "a+b%2Fc" becomes "a%2Bb%2Fc" and decodes to
     * "a+b/c". If decoding throws, the input is returned unchanged.
     */
    public static String urlDecode(String value) {
        if (value==null ||value.length() ==0) {
            return null;
        }
        String result = value;
        try {
            result= URLDecoder.decode(com.ixdaria.afc.util.StringUtil.replaceAll(value,"+", "%2B"), "UTF-8");
        } catch (Exception e) {

        }
        return result;
    }
    /**
     * Prefixes the name with a two-digit code for its EntityKind and a dash, e.g. source Datastore
     * and name "ds1" give "32-ds1". A source that matches no kind, including null, yields the bare
     * name with no dash. RootFolder and RootServer share "01", and Vm and VddkVm share "15".
     */
    public static String buildInventoryId(String source, String name) {
        String id = "";
        if (EntityKind.GeneralFolder.toString().equals(source)) {
            id += "00";
        } else
        if (EntityKind.RootFolder.toString().equals(source) || EntityKind.RootServer.toString().equals(source)) {
            id += "01";
        } else
        if (EntityKind.DataCenter.toString().equals(source)) {
            id += "02";
        } else
        if (EntityKind.VmHiddenFolder.toString().equals(source)) {
            id += "99";
        } else
        if (EntityKind.HostFolder.toString().equals(source)) {
            id += "10";
        } else
        if (EntityKind.Cluster.toString().equals(source)) {
            id += "11";
        } else
        if (EntityKind.Host.toString().equals(source)) {
            id += "12";
        } else
        if (EntityKind.ResourcePool.toString().equals(source)) {
            id += "13";
        } else
        if (EntityKind.VApp.toString().equals(source)) {
            id += "14";
        } else
        if (EntityKind.Vm.toString().equals(source) || EntityKind.VddkVm.toString().equals(source)) {
            id += "15";
        } else
        if (EntityKind.VmFolder.toString().equals(source)) {
            id += "20";
        } else
        if (EntityKind.GeneralVmFolder.toString().equals(source)) {
            id += "21";
        } else
        if (EntityKind.VmTemplate.toString().equals(source)) {
            id += "22";
        } else
        if (EntityKind.DatastoreFolder.toString().equals(source)) {
            id += "30";
        } else
        if (EntityKind.DatastoreCluster.toString().equals(source)) {
            id += "31";
        } else
        if (EntityKind.Datastore.toString().equals(source)) {
            id += "32";
        } else
        if (EntityKind.NetworkFolder.toString().equals(source)) {
            id += "40";
        } else
        if (EntityKind.SwitchNetwork.toString().equals(source)) {
            id += "41";
        } else
        if (EntityKind.DistributedSwitch.toString().equals(source)) {
            id += "42";
        } else
        if (EntityKind.UplinkPortGroup.toString().equals(source)) {
            id += "43";
        } else
        if (EntityKind.DistributedPortGroup.toString().equals(source)) {
            id += "44";
        } else
        if (EntityKind.SettingsFolder.toString().equals(source)) {
            id += "50";
        } else
        if (EntityKind.VCenterLicensing.toString().equals(source)) {
            id += "51";
        } else
        if (EntityKind.VCenterServerSettings.toString().equals(source)) {
            id += "52";
        } else
        if (EntityKind.VCenterCustomAttributes.toString().equals(source)) {
            id += "53";
        } else
        if (EntityKind.VCenterMessageOfTheDay.toString().equals(source)) {
            id += "54";
        } else
        if (EntityKind.VCenterRoles.toString().equals(source)) {
            id += "55";
        } else
        if (EntityKind.VCenterHostProfiles.toString().equals(source)) {
            id += "56";
        } else
        if (EntityKind.VCenterScheduledTasks.toString().equals(source)) {
            id += "57";
        }

        if (id.length() > 0) {
            id += "-";
        }
        id += name;
        return id;

    }

    public static ConnectionContext fromSource(ResourceSource source) {
        if  (source instanceof VMHostVCenter) {
            return new ConnectionContext( (VMHostVCenter) source);
        }
        return null;
    }

    /**
     * Each context gets its own Serializer from Serializer.create().
     */
    private ConnectionContext(VMHostVCenter source) {
        listener = null;

        connection = source;
        manager = Serializer.create();
    }

    public final VMHostVCenter getConnection() { return connection; }
    public final Serializer getManager() {
        return manager;
    }

    public final void setEvent(GeneralEvent event) {
        this.event = event;
    }
    public final GeneralEvent getEvent() {
        return event;
    }

    public final void setListener(NodeListener listener) {
        this.listener = listener;
    }

    /**
     * Builds an OperationResult with no exception, attaches the details, and asks the listener for
     * a label; without a listener the result is null.
     */
    public final String invoke(String eventName, String entity, String[] bindValues, String operation, String message, String errorModuleName, ArrayUtil[] cases, int flags, boolean isImport) {
        if (listener!= null) {
            OperationResult op = new OperationResult(eventName,null, entity,operation,bindValues);
            op.setDetails(message, errorModuleName, cases, flags, isImport);
            return listener.getLabel(op);
        }
        return null;
    }


    /**
     * logMessage and logWithFault both report through onItemAdded and differ only in the exception
     * they carry; logFault reports through onItemRemoved and drops the operation name.
     */
    public final void logMessage(String eventName, String entity, String operation, String[] bindValues) {
        OperationResult op = new OperationResult(eventName,null, entity,operation,bindValues);

        if (listener != null) {
            listener.onItemAdded(op);
        }
        logDebug("Log - " + op.toString());
    }

    public final void logWithFault(Exception ex, String eventName, String entity, String operation, String[] bindValues) {
        OperationResult op = new OperationResult(eventName, ex,entity, operation,bindValues);

        if (listener != null) {
            listener.onItemAdded(op);
        }
        logDebug("Log with fault - " + op.toString());
    }

    public final void logFault(Exception ex, String eventName, String entity, String operation, String[] bindValues) {
        OperationResult op = new OperationResult (eventName, ex,entity, null,bindValues);

        if (listener!=null) {
            listener.onItemRemoved(op);
        }
        logDebug("Fault - " + op.toString());
    }

    public final void reportProgress(String item, int percentage) {
        if (listener!= null) {
            listener.onProgress(item, percentage);
        }
        logDebug("Progress - " + item + " (" + percentage + "%)");
    }

    /**
     * True only when a listener exists and its isActive returns true.
     */
    public final boolean isCancelled( ) {
        if (listener!= null && listener.isActive()) {
            return true;
        }
        return false;
    }
    public final ServiceInstance getServiceInstance() {
        return connection.getServiceInstance();
    }

    public final String translateName(String name) { return connection.translateName(name);}
    /**
     * Encodes the name before translating it; any exception along the way returns the name as
     * given.
     */
    public final String translateEncodedName(String name) {
        try {
            return connection.translateName(VMHostVCenter.encodeName(name));
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Datastores are named from getInfo().getName(); every other entity uses getName().
     */
    public static String getEntityName(ManagedEntity entity) {
        String name="";
        if (entity instanceof Datastore) {
            name = ((Datastore)entity).getInfo().getName();
            return name;
        }
        return entity.getName();
    }
    /**
     * Null input gives null. A virtual machine without a parent answers with its resource pool;
     * other failures while asking for the parent are swallowed and give null.
     */
    public static ManagedEntity getParentEntity(ManagedEntity entity) {
        if (entity ==null) {
            return null;
        }
        try {
            if (entity instanceof VirtualMachine) {
                if (entity.getParent()==null) {
                    return ((VirtualMachine)entity).getResourcePool();
                }
            }
        } catch (Exception e) {

        }
        try {
            return entity.getParent();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks upward and prepends each ancestor's name, leaving out the topmost entity that has no
     * parent, and ends the path with "/". Example: VM "web" in folder "prod", in folder "vm", in
     * datacenter "dc1", under a root folder gives "dc1/vm/prod/web/", or "dc1/vm/prod/" with
     * omitEntity. Any exception is reported through logFault and yields null.
     */
    public final String getInventoryPath(ManagedEntity entity, boolean omitEntity) {
        if (entity ==null) {
            return null;
        }
        try {
            String name="";

            ManagedEntity managedEntity =entity;
            if (!omitEntity) {
                name = getEntityName(managedEntity);
            }
            // A parentless folder is the root itself, so its own name is cleared and the result is
            // "".
            if (managedEntity instanceof Folder && getParentEntity(managedEntity)==null) {
                name= "";
            }

            managedEntity = getParentEntity(managedEntity);

            // the top-level entity (no parent) is not part of the path
            while (managedEntity !=null ) {
                // Stops before adding the ancestor that has no parent of its own, which keeps the
                // root out of the path.
                if (getParentEntity(managedEntity) ==null) {
                    break;
                }
                if (name.equals("")){
                    name = getEntityName(managedEntity);
                }else {
                    name = getEntityName(managedEntity) + "/" + name;
                }

                managedEntity = getParentEntity(managedEntity);
            }
            if (! name.equals("")) {
                name += "/";
            }

            return name;
        } catch (Exception e1) {
            logFault(e1, "instanceFault", entity.getClass().getName(), null, new String[]{"getMeInventory", getClass().getName()});
        }
        return null;

    }

    /**
     * Returns the entity itself when it is a Datacenter, else the nearest Datacenter ancestor,
     * else null.
     */
    public final Datacenter findDatacenter(ManagedEntity managedEntity) {
        if (managedEntity instanceof Datacenter) {
            return (Datacenter) managedEntity ;
        }
        ManagedEntity vm = getParentEntity(managedEntity);
        while (vm!=null) {
            if (vm instanceof Datacenter) {
                return (Datacenter) vm;
            }
            vm = getParentEntity(vm);
        }
        return null;
    }

    /**
     * Same upward search as findDatacenter, for the nearest ComputeResource.
     */
    public final ComputeResource findComputeResource(ManagedEntity managedEntity) {
        if (managedEntity instanceof ComputeResource) {
            return (ComputeResource) managedEntity ;
        }
        ManagedEntity vm = getParentEntity(managedEntity);
        while (vm!=null) {
            if (vm instanceof ComputeResource) {
                return (ComputeResource) vm;
            }
            vm = getParentEntity(vm);
        }
        return null;

    }

    /**
     * When either list is null, both are replaced by fresh lists filled from the connection's
     * mappings for this entity. Mappings are tried in order, and each one that prefixes the
     * current path is rewritten through StringUtil.replace with a limit of 1, so later mappings
     * see earlier rewrites. Example: "dc1/vm/prod/web/" with "dc1/vm/" mapped to
     * "dc2/vm/restored/" becomes "dc2/vm/restored/prod/web/", which is then trimmed to
     * "dc2/vm/restored/prod/web" and URL-decoded.
     */
    public final String getMappedPath(ManagedEntity managedEntity, ArrayList fromPaths, ArrayList toPaths) {
        if (managedEntity ==null) {
            return null;
        }
        String name = getInventoryPath(managedEntity,false);
        if (fromPaths==null || toPaths==null) {
            fromPaths = new ArrayList();
            toPaths = new ArrayList();
            connection.getPathMappings(managedEntity,fromPaths, toPaths);
        }
        for (int i = 0; i < fromPaths.size(); i++) {
            String mappedName = (String)fromPaths.get(i);
            if (name.startsWith(mappedName)) {
                name = com.ixdaria.afc.util.StringUtil.replace(name, mappedName,(String)toPaths.get(i), 1);
            }
        }


        // Because urlDecode turns an empty string into null, a path that is empty after trimming
        // comes back as null.
        return urlDecode(com.ixdaria.afc.util.StringUtil.trimTrailing(name, "/"));
    }

    /**
     * Copies the caller's lists only when both are non-null, otherwise empty lists are used. The
     * copies, not the caller's lists, are handed first to the connection and then to the listing
     * context.
     */
    public final void fillMappings(ListingContext context, ArrayList fromMappedVmPaths, ArrayList mappedFromVmPaths, ManagedEntity entity) {

        ArrayList fromPaths = new ArrayList();
        ArrayList toPaths = new ArrayList();
        if (fromMappedVmPaths!=null && mappedFromVmPaths!=null) {
            for (String name : (ArrayList<String>)fromMappedVmPaths) {
                fromPaths.add(name);
            }
            for (String name : (ArrayList<String>)mappedFromVmPaths) {
                toPaths.add(name);
            }

        }
        connection.updatePathMappings(entity,fromPaths, toPaths);
        context.setEntries(fromPaths,toPaths);
    }

    /**
     * Prints only when DebugConfig.enabled is true, prefixed by LogUtil.getPrefix().
     */
    public final void logDebug(String message) {
        if (DebugConfig.enabled) {
            System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + message);
        }
    }

}
