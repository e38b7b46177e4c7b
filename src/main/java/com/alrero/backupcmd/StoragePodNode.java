package com.alrero.backupcmd;

import com.vmware.vim25.StorageDrsConfigInfo;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.StoragePod;

import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Inventory node of a StoragePod entity, also referred to as a "Datastore
 * cluster". Its children are the datastores in its "childEntity" property,
 * and its Storage DRS configuration is serialized with it.
 *
 */
public final class StoragePodNode extends InventoryNode {
  /**
   * Every pod reports the same ObjectType.
   */
  private static final ObjectType type = ObjectType.StoragePod;

  private StorageDrsConfigSpecSerializer drsConfigSerializer = null;
  private StoragePod pod = null;

  /**
   * Default constructor
   * 
   * @param context
   *          contextual environment
   * @param data
   *          managed entity source identifier
   * @param syncState
   *          synchronization scope and state
   */
  private StoragePodNode(ConnectionContext context, StoragePod data, ListingContext syncState) {
    // Every pod starts with the name "<INIT>" and an empty hash. pod must be assigned before
    // init(syncState) runs.
    this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

    pod = data;
    init(syncState);
  }

  /**
   * Base constructor; the version arguments are ignored.
   * 
   * @param context
   *          contextual environment
   * @param major
   *          ignored
   * @param minor
   *          ignored
   * @param revision
   *          ignored
   * @param name
   *          name or label of the entity
   * @param hash
   *          passed on to the base class
   */
  private StoragePodNode(ConnectionContext context, short major, int minor, int revision, String name, byte[] hash) {
    // The version arguments are dropped, and the base class always receives zeros.
    super(context, (short)0, 0, 0, name, hash);
  }

  /**
   * Create an instance based on the passed in data argument
   * 
   * @param context
   *          the active configuration context to use
   * @param data
   *          the source VC data entity
   * @param syncState
   *          synchronization scope and state
   * @return StoragePodNode instance, or null if context or data is null
   */
  public static StoragePodNode create(ConnectionContext context, StoragePod data, ListingContext syncState) {
    if(context == null || data == null) {
      return null;
    }
    return new StoragePodNode(context, data, syncState);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ObjectType getType2() {
    return type;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getTypeName() {
    // The type name is DatastoreCluster, while the display type is "StoragePod".
    return EntityKind.DatastoreCluster.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String getDisplayType() {
    return "StoragePod";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final ArrayList loadChildren(boolean enabled) {
    if(pod == null) {
      return null;
    }

    ArrayList list = new ArrayList();
    // Each call uses a new ListingContext, so the enabled flag passed in here applies only to this
    // pod's children.
    ListingContext syncState = ListingContext.create();
    syncState.setEnabled(enabled);
    getContext().fillMappings(syncState, includeList, excludeList, pod);

    try {
      /* entities are datastore objects */
      ManagedEntity[] entities = pod.getChildEntity();
      // A pod with no child entities returns null, the same as an empty result.
      if(entities == null) {
        return null;
      }
      for(ManagedEntity child : entities) {
        if(child instanceof Datastore) {
          // The same syncState is shared by all children, so the name is cleared before each
          // create.
          syncState.setName(null);
          VmDatastoreNode storage = VmDatastoreNode.create(getContext(), (Datastore)child, syncState);
          if(storage != null) {
            storage.collect(list, enabled);
          }
        }
        else {
          // Children that are not datastores are reported and skipped.
          reportError(null, "unknown: " + getContext().getEntityName(child) + " (" + child.getClass().toString() + ")");
        }
      } /* foreach childEntity */
    } catch(Exception err) {
      // Any exception discards every child collected so far, and the method returns null.
      reportError(err, "");
      list.clear();
    }

    // An empty list is returned as null, never as an empty list.
    return (list.size() > 0) ? list : null;
  } /* loadChildren */

  /**
   * {@inheritDoc}
   */
  @Override
  public final void loadCustomValues() {
    super.loadCustomValues();

    // drsConfigSerializer is assigned only here, so this must run before writeData.
    StorageDrsConfigInfo config = pod.getPodStorageDrsEntry().getStorageDrsConfig();
    drsConfigSerializer = new StorageDrsConfigSpecSerializer(getContext(), config);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void writeData(DataOutput output) {
    super.writeData(output);

    // The Storage DRS configuration is written after the base entity data.
    drsConfigSerializer.write(output);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final boolean equals(Object obj) {
    // Two pods are equal when their checksums match, whatever their names or pod objects.
    if(obj == null || (obj instanceof StoragePodNode) == false) {
      return false;
    }
    StoragePodNode storagePod = (StoragePodNode)obj;
    return (getChecksum() == storagePod.getChecksum());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ManagedEntity getEntity() {
    return pod;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final ExtensibleManagedObject getManagedObject() {
    return pod;
  }

} // end StoragePodNode
