/*
 * Wraps a vSphere Datastore as an inventory node that has no children. create builds the node with
 * placeholder header values, stores the datastore, then runs init with the listing state.
 * loadCustomValues fills the translated label and the entity reference, which writeData writes
 * after the base fields, so writeData needs loadCustomValues to have run first. The node's state
 * follows the datastore's accessibility, and only a connected node is refreshable.
 */
package com.alrero.backupcmd;

import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataOutput;
import java.util.ArrayList;

public final class VmDatastoreNode extends InventoryNode{
	
	private static final ObjectType type = ObjectType.Datastore;
	
	private String label = null;
	private EntityReference info = null;
	private Datastore datastore = null;
	
	private VmDatastoreNode(ConnectionContext aContext, Datastore aDatastore, ListingContext syncState)
	{
		// Starts from placeholder values: no flags, zero size and checksum, and an "<INIT>"
		// display name.
		this(aContext, (short)0, 0x0, 0x0, "<INIT>", EMPTY_BYTES);
		
		this.datastore = aDatastore;
		
		init(syncState);
	}
	
	private VmDatastoreNode(ConnectionContext aContext, short aFlags, int aSize,
			int aChecksum, String aDisplayName, byte[] aExData)
	{
		super (aContext, (short)0, 0x0, 0x0, aDisplayName, aExData);
	}
	
	public static VmDatastoreNode create(ConnectionContext aContext, Datastore aDatastore, ListingContext syncState) {
		// Returns null instead of a node when the context or datastore is missing, so callers must
		// check the result.
		if (aContext==null || aDatastore==null){
			return null;
		}
		else{
			return new VmDatastoreNode(aContext, aDatastore, syncState);
		}
	}
	
	@Override
	public final ObjectType getType2()
	{
		return type;
	}
	
	@Override
	public final String getTypeName(){
		return EntityKind.Datastore.toString();
	}
	
	@Override
	public final String getDisplayType(){
		return "Datastore";
	}
	
	@Override
	protected final ArrayList loadChildren(boolean aPredefinedOnly)
	{
		// Null means there are no children to load.
		return null;
	}
	
	@Override
	public final void loadCustomValues()
	{		
		super.loadCustomValues();
		
		// The label is the display name decoded through the connection context.
		this.label = getContext().translateEncodedName(getDisplayName());
		this.info = new EntityReference(getContext(), datastore.getMOR());
	}
	
	@Override
	public final void writeData(DataOutput aProvider)
	{
		super.writeData(aProvider);
		
		writeString(aProvider, this.label);
		this.info.writeTo(aProvider);
	}
	
	@Override
	public final ConnectionState getState()
	{
		if (this.datastore != null){
			Boolean isAccessible = this.datastore.getSummary().isAccessible();
			
			if (isAccessible){
				return ConnectionState.Connected;
			}
			else{
				return ConnectionState.InActive;
			}
		}
		else{
			// With no datastore, the state falls back to the base class's state.
			return super.getState();
		}
	}
	
	@Override
	public final boolean isRefreshable(){

		if (getState() == ConnectionState.Connected){
			return true;
		}
		else{
			return false;
		}
	}
	
	@Override
	public final boolean equals(Object aObject)
	{
		if (aObject == null){
			return false;
		} else if (!(aObject instanceof VmDatastoreNode)){
			return false;
		}
		
		VmDatastoreNode that = (VmDatastoreNode)aObject;
		
		// Equality depends only on the checksum, so nodes with different labels or datastores
		// still match when their checksums agree.
		if (getChecksum() == that.getChecksum())
			return true;
		else
			return false;
	}
	
	@Override
	public final ManagedEntity getEntity()
	{
		return (ManagedEntity)this.datastore;
	}
	
	@Override
	public final ExtensibleManagedObject getManagedObject()
	{
		return (ExtensibleManagedObject)this.datastore;
	}
}
