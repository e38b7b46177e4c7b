package com.ixdaria.afc.vmware.attrib;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;

/** A managed entity of the inventory (a host, a datacenter) that a VM item refers to. */
public class VmEntity
{
	private final ManagedEntity entity;

	public VmEntity(ManagedEntity entity)
	{
		this.entity = entity;
	}

	public ManagedEntity getEntity()
	{
		return entity;
	}

	public ManagedObjectReference getReference()
	{
		return entity.getMOR();
	}
}
