/*
 * Base class for backed-up inventory objects. Each node wraps a vSphere entity and records its
 * alias, unique id, parent reference, alarm-action flag, custom values, alarms and permissions,
 * then encodes them as a byte block that starts with a 128-byte header. Subclasses supply the
 * entity, the type names and the children, and must call init from their constructors. init sets
 * the identifier, the path and the include/exclude lists and loads the entity's details; getBytes2
 * or getChecksum then encode the data lazily. When children are listed, each one gets a path and a
 * resolved path under this node's own, and the list is sorted by path.
 */
package com.alrero.backupcmd;

import com.ixdaria.afc.util.BytePacker;
import com.ixdaria.afc.util.StringPacker;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public abstract class InventoryNode extends ExtensibleObjectConfig {
    /**
     * Shared zero-length array passed in by subclass constructors; ensureEncoded treats it like
     * null and encodes on first use.
     */
    protected static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Placeholder for the fixed 128-byte header at the start of every encoded block; ensureEncoded
     * later overwrites its start with kind, type, size, checksum and identifier.
     */
    private static byte[] HEADER_BYTES = new byte[0x80];

    static {
        for (int i = 0; i < 0x80; i++) {
            HEADER_BYTES[i] = 0;
        }
    }

    /**
     * First header field; init sets it to 1 when the ListingContext is enabled or absent,
     * otherwise it stays 0.
     */
    private short kind;
    /**
     * CRC32 of the encoded stream, truncated to an int.
     */
    private int checksum;
    /**
     * Length of the payload that follows the 128-byte header.
     */
    private int size;
    private String identifier;
    private String alias;
    private String uniqueId;
    /**
     * Slash-joined chain of type/label ids from the listing root down to this node; resolvedPath
     * is reset to the same value whenever setPath runs.
     */
    protected String path;
    protected String resolvedPath;
    /**
     * Encoded block; null or empty means it has not been encoded yet.
     */
    private byte[] data;
    private boolean alarmActionEnabled;
    /**
     * permissionNodes and alarmNodes are replaced during writeState with the objects that were
     * just serialized.
     */
    private PermissionNode[] permissionNodes;
    private AlarmSpecConfig[] alarmNodes;
    private EntityReference entityRef;
    protected boolean initialized;
    /**
     * Filled by init only for a consistent ListingContext; used by computeUniqueId and handed on
     * when children are listed.
     */
    protected ArrayList includeList;
    protected ArrayList excludeList;

    public abstract ObjectType getType2();

    public abstract String getTypeName();

    public abstract String getDisplayType();

    public abstract ManagedEntity getEntity();

    protected abstract ArrayList loadChildren(boolean recursive);

    protected InventoryNode(ConnectionContext ic, short flags, int checksum, int size, String name, byte[] data) {
        super(ic);
        this.kind = 0;
        this.size = 0;
        this.identifier = null;
        this.alias = null;
        this.uniqueId = null;
        this.path = null;
        this.resolvedPath = null;
        this.data = null;
        this.alarmActionEnabled = false;
        this.permissionNodes = null;
        this.alarmNodes = null;
        this.entityRef = null;
        this.initialized = false;
        this.includeList = null;
        this.excludeList = null;
        this.kind = flags;
        this.checksum = checksum;
        this.size = size;
        this.identifier = name;
        this.data = data;
    }

    /**
     * Forces encoding first; NetworkNode and ResourcePoolNode decide equality by this value alone.
     */
    public final int getChecksum() {
        ensureEncoded();
        return this.checksum;
    }

    public final byte[] getBytes2() {
        ensureEncoded();
        return this.data;
    }

    /**
     * Encodes only once: a non-empty data array is kept as it is, so later changes to the node are
     * not encoded again.
     */
    private void ensureEncoded() {
        if (this.data == null || this.data.length == 0) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(4096);
                try {
                    // The CRC covers exactly the bytes written through this stream, which are the
                    // 128 zero header bytes and the payload, not the header fields patched in
                    // afterwards.
                    CheckedOutputStream checked = new CheckedOutputStream(bytes, new CRC32());
                    try {
                        DataOutputStream out = new DataOutputStream(checked);
                        try {
                            // Reserve the header; it is filled in after the checksum is known
                            out.write(HEADER_BYTES);
                            try {
                                // An uninitialized node encodes as the header alone, which gives
                                // size 0.
                                if (this.initialized) {
                                    writeData(out);
                                }
                            } catch (Exception e) {
                                // A failing writeData is logged and the partial payload is kept,
                                // so encoding still finishes with whatever was written.
                                reportFault(e, "getInstance", null);
                                if (e.getCause() != null) {
                                    e.getCause().printStackTrace();
                                }
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        checked.close();
                    }
                    // Read after the streams are closed, once every written byte has passed
                    // through the checksum.
                    this.checksum = (int) checked.getChecksum().getValue();
                } finally {
                    bytes.close();
                }
                this.data = bytes.toByteArray();
                // For example, a 200-byte payload gives a 328-byte array and size 200.
                this.size = this.data.length - 0x80;
                // Header fields are packed in order from offset 0: kind (2 bytes), type ordinal
                // (2), size (4), checksum (4), then the identifier string, each call returning the
                // next offset.
                int offset = BytePacker.putShort(this.kind, this.data, 0, true);
                offset = BytePacker.putShort((short) getType2().ordinal(), this.data, offset, true);
                offset = BytePacker.putInt(this.size, this.data, offset, true);
                offset = BytePacker.putInt(this.checksum, this.data, offset, true);
                // Any exception from encoding or packing is dropped by the enclosing catch, which
                // leaves data as it was at that point.
                StringPacker.putString(this.identifier, "UTF8", this.data, offset, true);
            } catch (Exception e) {
            }
        }
    }

    public final String getEncodedData() {
        return CommandUtilBase.encode(getBytes2());
    }

    public final String getIdentifier() {
        return this.identifier;
    }

    /**
     * An empty alias counts the same as a missing one.
     */
    public final String getDisplayName() {
        if (this.alias == null || this.alias.length() == 0) {
            return this.identifier;
        }
        return this.alias;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public void loadCustomValues() {
        // The same entity supplies both the parent reference and the alarm-action flag; subclasses
        // can call bindEntity with two different objects.
        ManagedEntity am = getEntity();
        bindEntity(am, am);
    }

    @Override
    public void writeData(DataOutput out) {
        ManagedEntity am = getEntity();
        writeState(out, am, am);
    }

    /**
     * Stores the parent of main as entityRef and reads the alarm-action flag from vimbject; if the
     * read fails, the flag stays false.
     */
    protected final void bindEntity(ManagedEntity main, ManagedEntity vimbject) {
        if (main != null) {
            this.entityRef = new EntityReference(getContext(), ConnectionContext.getParentEntity(main));
        }
        // Reset before the read so that a thrown exception leaves false instead of an earlier
        // value.
        this.alarmActionEnabled = false;
        if (vimbject != null) {
            try {
                this.alarmActionEnabled = vimbject.getAlarmActionEabled();
            } catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * The order of these writes defines the encoded layout: alias, unique id, parent reference,
     * alarm flag, the superclass data, alarms, then permissions.
     */
    protected final void writeState(DataOutput out, ManagedEntity main, ManagedEntity vimbject) {
        writeString(out, this.alias);
        writeString(out, this.uniqueId);
        // entityRef stays null until bindEntity has run with a non-null main; writeCheckedObject
        // decides whether its body follows.
        if (writeCheckedObject(out, this.entityRef)) {
            this.entityRef.writeTo(out);
        }
        writeBoolean(out, this.alarmActionEnabled);
        super.writeData(out);
        Alarm[] alarms = null;
        // A failed alarm lookup is treated like having no alarms and is written as count 0.
        if (main != null) {
            AlarmManager am = getServiceInstance().getAlarmManager();
            try {
                alarms = am.getAlarm(main);
            } catch (Exception exception) {
                alarms = null;
            }
        }
        Alarm[] nodes = alarms;
        if (nodes == null) {
            writeShort(out, 0);
        } else {
            // Sorting by name makes the encoded bytes, and so the checksum, independent of the
            // order in which the server returns alarms.
            nodes = sortAlarms(nodes);
            writeShort(out, nodes.length);
            this.alarmNodes = new AlarmSpecConfig[nodes.length];
            for (int i = 0; i < nodes.length; i++) {
                Alarm framework = nodes[i];
                AlarmSpecConfig node = new AlarmSpecConfig(getContext(), framework.getAlarmInfo());
                node.serialize(out);
                this.alarmNodes[i] = node;
            }
        }
        Permission[] perms = null;
        if (vimbject != null) {
            perms = vimbject.getPermission();
        }
        writePermissions(out, perms);
    }

    /**
     * Copies the array into a list, sorts it by alarm name and returns a new array; null is passed
     * through.
     */
    private Alarm[] sortAlarms(Alarm[] alarms) {
        if (alarms != null) {
            ArrayList sorted = new ArrayList();
            for (Alarm framework : alarms) {
                sorted.add(framework);
            }
            Collections.sort(sorted, new AlarmNameComparator(this));
            alarms = (Alarm[])sorted.toArray(new Alarm[sorted.size()]);
        }
        return alarms;
    }

    private void writePermissions(DataOutput out, Permission[] permissions) {
        // A null array and an empty one both encode as count 0 and leave permissionNodes
        // unchanged.
        if (permissions == null) {
            writeShort(out, 0);
            return;
        }
        writeShort(out, permissions.length);
        if (permissions.length > 0) {
            this.permissionNodes = new PermissionNode[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                Permission permission = permissions[i];
                this.permissionNodes[i] = new PermissionNode(getContext(), permission);
                this.permissionNodes[i].writeTo(out);
            }
        }
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * A new path also resets resolvedPath to that path.
     */
    public final void setPath(String newpath) {
        this.path = newpath;
        setResolvedPath(null);
    }

    /**
     * The child's path becomes this path, a slash, and the child's buildIdentifier value, so
     * parent path P gives P/X; when this path is empty no slash is added.
     */
    private void assignPath(InventoryNode node) {
        if (node != null) {
            String key = "";
            if (this.path != null && this.path.length() > 0) {
                key = this.path + "/";
            }
            node.setPath(key + node.buildIdentifier());
        }
    }

    public String getLabel2() {
        return getDisplayName();
    }

    protected final String getResolvedPath() {
        return this.resolvedPath;
    }

    /**
     * Null means "same as path"; any other value, including an empty string, is stored as given.
     */
    protected void setResolvedPath(String value) {
        if (value == null) {
            this.resolvedPath = this.path;
        } else {
            this.resolvedPath = value;
        }
    }

    /**
     * Uses the same joining rule as assignPath but starts from resolvedPath; it must run after
     * assignPath, because setPath has just reset the child's resolved path.
     */
    private void assignResolvedPath(InventoryNode node) {
        if (node != null) {
            String key = "";
            if (this.resolvedPath != null && this.resolvedPath.length() > 0) {
                key = this.resolvedPath + "/";
            }
            node.setResolvedPath(key + node.buildIdentifier());
        }
    }

    /**
     * Joins the subclass type name with getLabel2, so each path segment depends on the alias or
     * the identifier.
     */
    private String buildIdentifier() {
        return ConnectionContext.buildInventoryId(getTypeName(), getLabel2());
    }

    public final Collection getChildren() {
        return listChildren(true);
    }

    /**
     * Children get their paths before sorting because NodePathComparator orders them by path.
     */
    public final Collection listChildren(boolean recursive) {
        ArrayList children = loadChildren(recursive);
        // A null result from loadChildren is passed straight through, and callers must handle it.
        if (children == null) {
            return children;
        }
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            InventoryNode node = (InventoryNode)iter.next();
            assignPath(node);
            assignResolvedPath(node);
        }
        Collections.sort(children, new NodePathComparator(this));
        return children;
    }

    /**
     * Adds this node to nodes unless the connection reports it as an excluded folder; a node the
     * connection marks with isResourcePoolNode is replaced by its own collected children, which
     * flattens them into the caller's list.
     */
    public final void collect(ArrayList nodes, boolean recursive) {
        if (getContext().getConnection().isExcludedFolder(this))
            return;
        if (getContext().getConnection().isResourcePoolNode(this)) {
            ArrayList children = loadChildren(recursive);
            if (children != null) {
                Iterator it = children.iterator();
                while (it.hasNext()) {
                    ((InventoryNode)it.next()).collect(nodes, recursive);
                }
            }
        } else {
            nodes.add(this);
        }
    }

    public final boolean hasNoChildren() {
        // Builds the children without recursion only to test whether there are any.
        ArrayList children = loadChildren(false);
        if (children == null || children.size() == 0) {
            return true;
        }
        return false;
    }

    public final String getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Returns the context's mapped path for the entity under the include and exclude lists, or
     * null when there is no entity; init calls it after those lists are set.
     */
    protected String computeUniqueId() {
        ManagedEntity am = getEntity();
        if (am != null) {
            return getContext().getMappedPath(am, this.includeList, this.excludeList);
        }
        return null;
    }

    public ConnectionState getState() {
        return ConnectionState.None;
    }

    public String getDescription() {
        return "";
    }

    public String getCategory() {
        return "";
    }

    public boolean isContainer() {
        return false;
    }

    public String getTitle() {
        return getLabel2();
    }

    public final ArrayList getSortedChildren() {
        // Assigns paths the same way as listChildren, but to the items from fetchItems, and sorts
        // them by identifier instead of by path.
        ArrayList children = fetchItems();
        if (children == null) {
            return children;
        }
        for (BackupFile2 item : (ArrayList<BackupFile2>) children) {
            assignPath(item);
            assignResolvedPath(item);
        }
        sortNodes(children);
        return children;
    }

    /**
     * Has no items by default, so getSortedChildren returns null unless a subclass overrides this.
     */
    protected ArrayList fetchItems() {
        return null;
    }

    protected final void sortNodes(ArrayList nodes) {
        Collections.sort(nodes, new ItemNameComparator(this));
    }

    public boolean accept(boolean setup) {
        return setup;
    }

    public String getRawPath() {
        return this.path;
    }

    /**
     * Requires a non-null path; returns resolvedPath only when it differs from path.
     */
    public String getChangedResolvedPath() {
        if (!this.path.equals(this.resolvedPath))
            return this.resolvedPath;
        return null;
    }

    public boolean isRefreshable() {
        return true;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public boolean isReadOnly() {
        return false;
    }

    /**
     * Copies only the two paths; identifier, data and every other field are left unchanged.
     */
    public final void copyFrom(InventoryNode node) {
        this.path = node.path;
        this.resolvedPath = node.resolvedPath;
    }

    /**
     * The order matters. The alias comes from the entity. The identifier comes from the ListingContext
     * name, or else the URL-decoded alias. The path is then built from type name and label. A
     * disabled ListingContext leaves kind 0 and the node uninitialized.
     */
    protected final void init(ListingContext node) {
        // Cleared first so that a failed reload leaves the node marked uninitialized and encoded
        // as the header alone.
        this.initialized = false;
        if (getEntity() != null) {
            this.alias = ConnectionContext.getEntityName(getEntity());
        }
        this.identifier = null;
        if (node != null) {
            this.identifier = node.getName();
        }
        if (this.identifier == null || this.identifier.length() == 0) {
            this.identifier = ConnectionContext.urlDecode(this.alias);
        }
        // Sets the path and resets resolvedPath; for a listed child, the parent's assignPath and
        // assignResolvedPath later replace both.
        setPath(buildIdentifier());
        if (node == null || node.isEnabled()) {
            this.kind = 1;
            // Include and exclude lists are filled only for a consistent ListingContext; otherwise they
            // stay null.
            if (node != null && node.isConsistent()) {
                this.includeList = new ArrayList();
                this.excludeList = new ArrayList();
                node.copyEntriesTo(this.includeList, this.excludeList);
            }
            // Needs the include and exclude lists just set, so it must run after them.
            this.uniqueId = computeUniqueId();
            try {
                // The subclass loadCustomValues runs here; when isRefreshable returns false the
                // node stays uninitialized and no payload is written.
                if (isRefreshable()) {
                    loadCustomValues();
                    this.initialized = true;
                }
            } catch (Exception exception) {
                // A load failure is logged and leaves initialized false instead of stopping
                // construction.
                reportFault(exception, "getInstance", null);
                if (exception.getCause() != null) {
                    exception.getCause().printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the identifier and lists back to the ListingContext; null is ignored.
     */
    public final void exportTo(ListingContext node) {
        if (node != null) {
            node.setName(this.identifier);
            node.setEntries(this.includeList, this.excludeList);
        }
    }

    protected final void reportError(Exception fault, String info) {
        reportFault(fault, "list", info);
    }

    /**
     * Every fault is logged under the key "fault" with the unique id and the identifier, plus the
     * action, the class name and the extra info.
     */
    private void reportFault(Exception fault, String action, String info) {
        String skey = "fault";
        String className = getClass().getName();
        getContext().logWithFault(fault, skey, this.uniqueId, this.identifier, new String[] { action, className, info });
    }

}
